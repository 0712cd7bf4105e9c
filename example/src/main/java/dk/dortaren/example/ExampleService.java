/*
 * Offers greet, a guarded call written like a JAX-WS endpoint method. Its annotations ask for
 * VOCES_TRUSTED_SYSTEM security, maxCardAge 24, the "example" whitelist key and a
 * healthcare-professional check. The body reads the invoker from the Security header and takes the
 * acting user's CPR from the validated HSUID header. It then writes an audit entry and returns a
 * greeting naming the care provider.
 */
package dk.dortaren.example;

import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.dortaren.service.Audit;
import dk.dortaren.service.DGWSAnnotatedProvider;
import dk.dortaren.service.HealthcareProfCheck;
import dk.dortaren.service.SecurityCheck;
import dk.dortaren.service.SecurityLevel;
import dk.dortaren.service.util.DGWSInterceptorUtil;
import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.xml.ws.Holder;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * A guarded service, called the way a JAX-WS endpoint's method is: the headers are parameters.
 */
public class ExampleService {

    /**
     * whitelistKey "example" is the service_key of the row that ExampleMain.allow inserts with the
     * client's care provider id.
     */
    @SecurityCheck(requiredSecurity = SecurityLevel.VOCES_TRUSTED_SYSTEM, maxCardAge = 24, whitelistKey = "example")
    @HealthcareProfCheck(requiredSecurity = SecurityLevel.VOCES_TRUSTED_SYSTEM)
    public String greet(Security security, Holder<Header> medcom, HsuidHeader hsuid, String name) throws DGWSFault {
        String careProvider = DGWSAnnotatedProvider.getInvokerId(security);
        // The CPR comes from the result of validateHsuidHeader rather than straight from the
        // header. If that call throws, greet ends before any audit entry is written.
        String user = DGWSInterceptorUtil.validateHsuidHeader(hsuid).getValidatedBasicHsuidAttributes().getActingUserCivilRegistrationNumber();
        Audit.log("greet", null, careProvider, user);
        return "Hello " + name + ", from care provider " + careProvider;
    }
}
