/*
 * Exposes echo, which ignores both DGWS headers and returns the text after "Echo: "; when the
 * class is container-managed, its calls first pass through DGWSInterceptor.
 */
package dk.dortaren.example;

import dk.dortaren.service.DGWSInterceptor;
import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.interceptor.Interceptors;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * A service guarded the deprecated way, with the requirements of ApplicationConfig.
 */
@SuppressWarnings("deprecation")
@Interceptors(DGWSInterceptor.class)
public class DeprecatedExampleService {

    public String echo(Security security, Header medcom, String text) throws DGWSFault {
        return "Echo: " + text;
    }
}
