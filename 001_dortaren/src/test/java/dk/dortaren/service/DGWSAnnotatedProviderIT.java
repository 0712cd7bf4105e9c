/*
 * Integration tests for the validation checks of DGWSAnnotatedProvider, run against a signed test
 * document from STSUtil and an in-memory HSQLDB whitelist table. beforeClass runs once: it points
 * the configuration at a test properties file, creates the provider, fills the table with three
 * CVR rows, and converts the original document into shared Medcom and Security JAXB headers.
 * Before each test, setup makes a deep copy of the document that the test may change. Tamper tests
 * edit one node through NodeExtractor, convert the copy again and expect a DGWSFault, whose
 * message and code assertFault checks before rethrowing it. Service requirements come from the
 * SecurityCheck annotation on SecurityCheckInstance.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.dortaren.hsuid.STSUtil;
import dk.dortaren.util.Resource;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.testtools.testrequest.ProviderMessageGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.interceptor.InvocationContext;

import org.easymock.EasyMock;
import org.easymock.IMocksControl;
import org.hsqldb.jdbcDriver;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;
import org.w3c.dom.Document;

public class DGWSAnnotatedProviderIT {

    private static Connection connection;
    private static TestDGWSProvider provider = null;
    private static Document orgDocument;
    private static Header orgMedcomHeader;
    private static Security orgSecurityHeader;
    private static Document tamperDocument;

    @BeforeClass
    public static void beforeClass() throws Exception {
        String testName = "providertest";
        // The property name is the test name plus ".properties", and it is set before
        // ApplicationConfig.init is called with that same base name.
        System.setProperty(testName + ".properties", Resource.getAbsolutePath(DGWSAnnotatedProviderIT.class, testName + ".properties"));
        ApplicationConfig.init(testName);
        provider = new TestDGWSProvider();
        STSUtil stsUtil = new STSUtil();

        DriverManager.registerDriver(new jdbcDriver());
        // HSQLDB keeps an in-memory database only while a connection to it stays open, so the
        // connection is held in a static field for the whole class; TestDGWSProvider queries it.
        connection = DriverManager.getConnection("jdbc:hsqldb:mem:whitelist1", "SA", "");

        Statement statement = connection.createStatement();
        // The primary key spans all three columns, so inserting a duplicate (key, type, cvr) row
        // would make the batch fail.
        statement.execute("CREATE TABLE whitelist_config (\n"
                + "  service_key VARCHAR(50) NOT NULL,\n"
                + "  service_type VARCHAR(20) NOT NULL,\n"
                + "  cvr CHAR(8) NOT NULL,\n"
                + "  PRIMARY KEY (service_key, service_type, cvr)\n"
                + ");");
        statement.close();
        statement = connection.createStatement();
        // Each row gets type "" and key "test" from the one-argument constructor;
        // testUserOrgInWhitelist passes only if the care provider CVR in the test document is one
        // of these.
        List<TestRow> rows = Arrays.asList(new TestRow("00000001"), new TestRow("00000002"), new TestRow("30808460"));
        for (TestRow row : rows) {
            statement.addBatch(row.getInsert());
        }
        statement.executeBatch();
        statement.close();

        // The document is parsed and converted only once; every test shares these headers, so no
        // test may change them.
        orgDocument = stsUtil.getTestDocument();
        orgMedcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, orgDocument);
        orgSecurityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, orgDocument);
    }

    @Before
    public void setup() throws SQLException {
        // A deep clone keeps one test's edits from reaching orgDocument or the tests that run
        // after it.
        tamperDocument = (Document)orgDocument.cloneNode(true);
    }

    @Test
    public void testUserOrgInWhitelist() throws Exception {
        // Passes when no fault is thrown; TestDGWSProvider ignores the annotation's whitelistKey
        // and looks up the configured WHITELIST_ID.
        provider.validateWhitelist(orgSecurityHeader, getSecurityCheck().whitelistKey());
    }

    @Test(expected = DGWSFault.class)
    public void testUserOrgNotInWhitelist() throws Exception {
        // This CVR is not inserted in beforeClass, and the expected fault message quotes it back.
        NodeExtractor.CAREPROVIDER_ID.extractFrom(tamperDocument).setTextContent("19343630");
        try {
            provider.validateWhitelist(HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument), getSecurityCheck().whitelistKey());
        } catch (DGWSFault fault) {
            // assertFault rethrows, which satisfies expected = DGWSFault; if validate throws
            // nothing, JUnit fails the test because the expected exception is missing.
            assertFault(fault, "CVR 19343630 is not in whitelist", "not_authorized");
        }
    }

    @Test
    public void testCompleteValidate() throws DGWSFault {
        // The invocation context passed here is null (see createInvocationContext).
        provider.validate(orgSecurityHeader, orgMedcomHeader, getSecurityCheck(), createInvocationContext());
    }

    @Test(expected = DGWSFault.class)
    public void testMissingSecurityHeader() throws DGWSFault {
        try {
            provider.validate(null, orgMedcomHeader, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "Security header is missing", "missing_required_header");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testMissingMedcomHeader() throws DGWSFault {
        try {
            provider.validate(orgSecurityHeader, null, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "Medcom header is missing", "missing_required_header");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testSignatureInvalid() throws DGWSFault {
        // The name is changed after signing, so the signed content no longer matches its
        // signature.
        NodeExtractor.CAREPROVIDER_NAME.extractFrom(tamperDocument).setTextContent("Evil Corp");
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
        try {
            provider.validate(securityHeader, medcomHeader, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "Signature could not be validated", "invalid_signature");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testIdcardDigestInvalid() throws DGWSFault {
        // Replacing the digest value breaks signature validation and produces the same fault as a
        // tampered body.
        NodeExtractor.IDCARD_DIGEST.extractFrom(tamperDocument).setTextContent("tyjf5ROluxsuq0AskQNmCmaH1qk=");
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
        try {
            provider.validate(securityHeader, medcomHeader, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "Signature could not be validated", "invalid_signature");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testSamlTokenInFuture() throws DGWSFault {
        // The NotBefore value lies after the current time that is passed to validateConditions, so
        // the assertion is not yet valid.
        NodeExtractor.SAML_COND_NOTBEFORE.extractFrom(tamperDocument).setTextContent("2050-01-01T00:00:00Z");
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        try {
            provider.validateConditions(Calendar.getInstance(), securityHeader.getAssertion().getConditions());
        } catch (DGWSFault fault) {
            assertFault(fault, "SAML Assertion is not yet valid", "expired_idcard");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testSamlTokenTooOld() throws DGWSFault {
        // The NotOnOrAfter value lies in the past, so the assertion counts as expired.
        NodeExtractor.SAML_COND_NOTONORAFTER.extractFrom(tamperDocument).setTextContent("2000-01-01T00:00:00Z");
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        try {
            provider.validateConditions(Calendar.getInstance(), securityHeader.getAssertion().getConditions());
        } catch (DGWSFault fault) {
            assertFault(fault, "SAML Assertion has expired", "expired_idcard");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testIdCardOlderThan24Hrs() throws DGWSFault {
        // A strict control plus verify in finally requires that getCreatedDate is called exactly
        // once.
        IMocksControl control = EasyMock.createStrictControl();
        Calendar cal = Calendar.getInstance();
        // The card is dated 24 hours and 1 second ago, just past maxCardAge = 24. For example, at
        // 12:00:00 it was created at 11:59:59 the previous day.
        cal.add(Calendar.HOUR, -24);
        cal.add(Calendar.SECOND, -1);
        IDCard idCard = control.createMock(IDCard.class);
        EasyMock.expect(idCard.getCreatedDate()).andReturn(cal.getTime());
        control.replay();
        try {
            provider.validateIDCardMaxAge(idCard, getSecurityCheck().maxCardAge());
        } catch (DGWSFault fault) {
            assertFault(fault, "Service requires IDCard to be less than 24 hours old", "expired_idcard");
        } finally {
            control.verify();
        }
    }

    @Test
    public void testIdCardOutsideItsValidity() {
        // The card is valid from one hour ago for two hours: a minute before its creation and a
        // minute after its expiry, it is refused.
        Calendar created = Calendar.getInstance();
        created.add(Calendar.HOUR, -1);
        Calendar expiry = (Calendar) created.clone();
        expiry.add(Calendar.HOUR, 2);
        // This is a plain mock with anyTimes(), so validateIDCardExpiration may read either date
        // as often as it likes.
        IDCard idCard = EasyMock.createMock(IDCard.class);
        EasyMock.expect(idCard.getCreatedDate()).andReturn(created.getTime()).anyTimes();
        EasyMock.expect(idCard.getExpiryDate()).andReturn(expiry.getTime()).anyTimes();
        EasyMock.replay(idCard);
        // Calendar.getTime returns a new Date, so moving the calendars here leaves the recorded
        // answers unchanged while making them one minute outside the card's validity.
        created.add(Calendar.MINUTE, -1);
        expiry.add(Calendar.MINUTE, 1);
        for (Calendar at : new Calendar[] {created, expiry}) {
            try {
                DGWSValidator.validateIDCardExpiration(at, idCard);
                // Assert.fail throws AssertionError, which the DGWSFault catch below does not
                // swallow.
                Assert.fail("The card must be refused at " + at.getTime());
            } catch (DGWSFault fault) {
                Assert.assertEquals("expired_idcard", fault.getFaultCode());
            }
        }
    }

    @Test(expected = DGWSFault.class)
    public void testSecurityLevelTooLow() throws DGWSFault {
        IMocksControl control = EasyMock.createStrictControl();
        IDCard idCard = control.createMock(IDCard.class);
        // The card reports level 2 while the annotation requires VOCES_TRUSTED_SYSTEM, and the
        // test expects the check to refuse it.
        EasyMock.expect(idCard.getAuthenticationLevel()).andReturn(AuthenticationLevel.getEnumeratedValue(2));
        control.replay();
        try {
            provider.validateSecurityLevel(idCard, HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument), getSecurityCheck().requiredSecurity());
        } catch (DGWSFault fault) {
            assertFault(fault, "Service requires security level", "security_level_failed");
        } finally {
            control.verify();
        }
    }

    @Test(expected = DGWSFault.class)
    public void testIdCardMissing() throws DGWSFault {
        // Removing the SAML signature element leaves an ID card without a signature, which
        // validate reports as invalid_signature.
        NodeExtractor.SAML_SIGNATURE.removeFrom(tamperDocument);
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
        try {
            provider.validate(securityHeader, medcomHeader, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "ID Card has no signature", "invalid_signature");
        }
    }

    @Test(expected = DGWSFault.class)
    public void testNonRepudiation() throws DGWSFault {
        // Setting the Medcom non-repudiation flag to "yes" asks for a feature the provider
        // refuses.
        NodeExtractor.MEDCOM_NON_REP.extractFrom(tamperDocument).setTextContent("yes");
        try {
            provider.validateNonRepudiation(HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument));
        } catch (DGWSFault fault) {
            assertFault(fault, "Service does not support non-repudiation", "nonrepudiation_not_supported");
        }
    }

    @Test(expected = DGWSFault.class)
    @Ignore("ABC - uses SEAL testtools")
    public void testChainInvalid() throws DGWSFault {
        ProviderMessageGenerator gen = new ProviderMessageGenerator(SignatureUtil.setupCryptoProviderForJVM());
        // The generator rewrites the copied document with an ID card whose STS certificate has an
        // invalid issuer.
        gen.generateIDCardSTSCertInvalidIssuer(tamperDocument);
        Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
        Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
        try {
            provider.validate(securityHeader, medcomHeader, getSecurityCheck(), createInvocationContext());
        } catch (DGWSFault fault) {
            assertFault(fault, "The supplied certificate is not a OCES Test certificate", "invalid_certificate");
        }
    }

    /**
     * Checks that the message contains the given substring and that the code matches exactly, then
     * rethrows the fault so the test's expected attribute is met. A failed assertion raises
     * AssertionError instead.
     */
    private void assertFault(DGWSFault fault, String contains, String faultCode) throws DGWSFault {
        Assert.assertTrue("Fault message should contain "+contains, fault.getMessage().contains(contains));
        Assert.assertEquals("Fault code should match", faultCode, fault.getFaultCode());
        throw fault;
    }

    /**
     * Replaces the whitelist lookup so it uses the static HSQLDB connection; it works only after
     * beforeClass has opened it.
     */
    private static class TestDGWSProvider extends DGWSAnnotatedProvider {

        @Override
        protected boolean isAllowed(String id, String whitelistKey) {
            // The whitelistKey argument is ignored, and the configured WHITELIST_ID value is used
            // as the key.
            return Whitelist.isAllowed(id, ApplicationConfig.ApplicationRequiredKey.WHITELIST_ID.getValue(), connection);
        }

    }

    /**
     * Builds literal INSERT statements by joining strings; the values come only from the constants
     * in beforeClass.
     */
    private static class TestRow {
        String type;
        String key;
        String cvr;

        private TestRow(String cvr) {
            this("", "test", cvr);
        }

        public TestRow(String type, String key, String cvr) {
            this.type = type;
            this.key = key;
            this.cvr = cvr;
        }

        public String getColumns() {
            return "(service_type, service_key, cvr)";
        }

        public String getValues() {
            return "('" + type + "', '" + key + "', '" + cvr + "')";
        }

        /**
         * The column list (type, key, cvr) is in the same order as getValues.
         */
        public String getInsert() {
            return "insert into whitelist_config " + getColumns() + " values " + getValues();
        }
    }

    /**
     * Every validate call in these tests gets a null context.
     */
    private InvocationContext createInvocationContext() {
        return null;
    }

    private static SecurityCheck getSecurityCheck() {
        // getAnnotation finds it only if SecurityCheck is retained at runtime; otherwise it
        // returns null and the callers throw NullPointerException.
        return SecurityCheckInstance.class.getAnnotation(SecurityCheck.class);
    }

    /**
     * maxCardAge 24 matches the 24-hour message expected in testIdCardOlderThan24Hrs.
     */
    @SecurityCheck(maxCardAge = 24, requiredSecurity = SecurityLevel.VOCES_TRUSTED_SYSTEM, whitelistKey = "")
    public class SecurityCheckInstance {
    }
}
