/*
 * Runs the guarded example services outside an application server. It loads the "example"
 * application configuration, points Simple-JNDI at the bundled jndi folder and whitelists the
 * client's care provider. It then starts Weld, so the services it hands out are container-managed.
 * A DGWSConsumer built from the "exampleclient" configuration supplies Security and Medcom
 * headers, fetched anew before each of three calls. The calls are a greeting with a full HSUID
 * header, a deprecated echo, and a greeting whose HSUID header lacks the acting user's CPR; that
 * last call's DGWSFault is caught and printed.
 */
package dk.dortaren.example;

import dk.dortaren.hsuid.ActingUserCivilRegistrationNumberAttribute;
import dk.dortaren.hsuid.Attribute;
import dk.dortaren.hsuid.HealthcareServiceUserIdentificationHeaderUtil;
import dk.dortaren.hsuid.UserTypeAttribute;
import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.dortaren.service.ApplicationConfig;
import dk.dortaren.service.ClientConfig;
import dk.dortaren.service.DGWSConsumer;
import dk.dortaren.service.DGWSHeaderWrapper;
import dk.dortaren.service.RequiredClientKey;
import dk.dortaren.util.Resource;
import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.ws.Holder;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Hosts the guarded services in Weld SE and calls them with headers from the STS, as a JAX-WS
 * container would.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        ApplicationConfig.init("example");
        // org.osjava.sj.root is Simple-JNDI's root folder, so it must be set before allow creates
        // its first InitialContext; otherwise the lookup of java:/WhitelistDS cannot find the data
        // source defined under jndi.
        System.setProperty("org.osjava.sj.root", Resource.getAbsolutePath(ExampleMain.class, "jndi"));
        ClientConfig clientConfig = new ClientConfig("exampleclient");
        // The CVR stored is the client configuration's IDCARD_CAREPROVIDER_ID property, taken from
        // the same configuration the consumer is built from below.
        allow(clientConfig.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID));

        DGWSConsumer consumer = new DGWSConsumer(clientConfig);
        consumer.initialise();
        // A single flow id, "urn:uuid:" followed by a random UUID, is passed to all three header
        // fetches, so every call belongs to one flow.
        String flowId = "urn:uuid:" + UUID.randomUUID();
        HsuidHeader doctor = hsuid(new UserTypeAttribute(false), new ActingUserCivilRegistrationNumberAttribute("0101701234"));
        // try-with-resources shuts Weld down when the block ends, also after an exception. The
        // services are taken from the container rather than created with new, so their interceptor
        // bindings apply.
        try (WeldContainer container = new Weld().initialize()) {
            ExampleService service = container.select(ExampleService.class).get();
            DGWSHeaderWrapper headers = consumer.getValidDGWSHeaders(flowId);
            // greet takes the Medcom header in a Holder, as a JAX-WS in/out header parameter, so
            // the callee can replace the value it holds.
            Holder<Header> medcom = new Holder<Header>(headers.getMedcomHeader());
            System.out.println(service.greet(headers.getSecurityHeader(), medcom, doctor, "Mette"));
            // Reads medcom.value after greet returns, so it shows the header as it stands in the
            // holder, not necessarily the one fetched above.
            print(medcom.value);

            headers = consumer.getValidDGWSHeaders(flowId);
            // echo takes the Medcom header directly, without a Holder, so nothing is printed back
            // for this call.
            DeprecatedExampleService deprecatedService = container.select(DeprecatedExampleService.class).get();
            System.out.println(deprecatedService.echo(headers.getSecurityHeader(), headers.getMedcomHeader(), "ping"));

            // A healthcare professional's HSUID header without the acting user's CPR is refused.
            headers = consumer.getValidDGWSHeaders(flowId);
            medcom = new Holder<Header>(headers.getMedcomHeader());
            try {
                // The HSUID header carries only the user type. If no DGWSFault is thrown, the
                // greeting is discarded without being printed.
                service.greet(headers.getSecurityHeader(), medcom, hsuid(new UserTypeAttribute(false)), "Mette");
            } catch (DGWSFault fault) {
                System.out.println("Refused: " + fault.getFaultCode() + " (" + fault.getMessage() + ")");
            }
            // Runs whether or not the call was refused, so it shows what the holder contains after
            // a refusal.
            print(medcom.value);
        }
    }

    /**
     * Creates the whitelist table in the JNDI data source and allows the CVR for the key "example".
     */
    private static void allow(String cvr) throws Exception {
        // Only works once main has set org.osjava.sj.root.
        DataSource dataSource = (DataSource) new InitialContext().lookup("java:/WhitelistDS");
        // Both the connection and the stream are closed when the block ends. If
        // whitelist_config.sql is not on the classpath, the stream is null and readAllBytes throws
        // a NullPointerException.
        try (Connection connection = dataSource.getConnection();
                InputStream schema = ExampleMain.class.getResourceAsStream("/whitelist_config.sql")) {
            // The whole script is read as UTF-8 and sent in a single execute call.
            connection.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            PreparedStatement insert = connection.prepareStatement("insert into whitelist_config (service_key, service_type, cvr) values (?, ?, ?)");
            // "example" matches the whitelistKey named on ExampleService.greet's SecurityCheck
            // annotation.
            insert.setString(1, "example");
            insert.setString(2, "");
            insert.setString(3, cvr);
            insert.executeUpdate();
        }
    }

    private static HsuidHeader hsuid(Attribute... attributes) {
        // Arrays.asList gives a fixed-size list of the varargs, so hsuid() with no arguments
        // passes an empty list; the first argument is always "example".
        return HealthcareServiceUserIdentificationHeaderUtil.createHealthcareServiceUserIdentificationHeader("example", Arrays.asList(attributes));
    }

    private static void print(Header medcom) {
        // Expects a header that has a Linking part; the header's flow status is printed together
        // with the InResponseToMessageID from Linking.
        System.out.println("  outgoing Medcom header: " + medcom.getFlowStatus() + ", InResponseToMessageID "
                + medcom.getLinking().getInResponseToMessageID());
    }
}
