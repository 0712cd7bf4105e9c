/*
 * Integration tests drive DGWSProvider's validation steps against one signed test document and an
 * in-memory HSQLDB whitelist. beforeClass loads the providertest configuration, creates and fills
 * the whitelist_config table, and converts the document into Medcom and Security JAXB headers
 * once. These headers and the connection are static state shared by every test. Before each test
 * the document is deep-cloned, so a test can alter nodes through NodeExtractor and convert the
 * altered copy without touching the originals. Failure tests catch DGWSFault, check its message
 * and code in assertFault, and get it rethrown so the expected attribute still passes.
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

/*
* These are integration tests for the complete functionality of the provider class
*   
*/
public class DGWSProviderIT {
  
  /**
   * Opened once in beforeClass and not closed here; TestDGWSProvider.isAllowed reads the whitelist
   * through it.
   */
  private static Connection connection;
  private static TestDGWSProvider provider = null;
  private static Document orgDocument;
  private static Header orgMedcomHeader;
  private static Security orgSecurityHeader;
  /**
   * Replaced by a fresh deep copy of orgDocument before each test, so edits made here never reach
   * orgDocument or the headers cached from it.
   */
  private static Document tamperDocument;

  /**
   * One whitelist_config row rendered as a literal SQL insert; values go between single quotes as
   * they are, so none of them may contain a quote.
   */
  private static class TestRow {
      String type;
      String key;
      String cvr;
      
      /**
       * Rows from this constructor get an empty service_type and service_key "test"; for example,
       * cvr 00000001 yields ('', 'test', '00000001').
       */
      private TestRow(String cvr) {           
          this("", "test", cvr);
      }
      
      public TestRow(String type, String key, String cvr) {
          this.type = type;
          this.key = key;
          this.cvr = cvr;            
      }
      
      /**
       * The column order here must match the value order in getValues, not the order the table
       * declares.
       */
      public String getColumns() {
          return "(" + "service_type, service_key, cvr" + ")";            
      }
      
      public String getValues() {
          return "(" + "'" + type + "', '" + key + "', '" + cvr +"')";            
      }

      /**
       * For example: insert into whitelist_config (service_type, service_key, cvr) values ('',
       * 'test', '00000002').
       */
      public String getInsert() {
          return "insert into whitelist_config " + getColumns() + " values " + getValues();            
      }
      
  }

  /**
  * Setup Provider class and database for usage in tests 
  * 
  * @throws Exception
  */
  @BeforeClass
  public static void beforeClass() throws Exception {
      String testName = "providertest";
      // Sets the property named providertest.properties to the file's absolute path before
      // ApplicationConfig.init is called with the same name.
      System.setProperty(testName + ".properties", 
              Resource.getAbsolutePath(DGWSProviderIT.class, testName + ".properties"));
      ApplicationConfig.init(testName);
      
      // Setup generic provider and helper classes
      provider = new TestDGWSProvider();
      STSUtil stsUtil = new STSUtil();

      // Setup database connection
      DriverManager.registerDriver(new jdbcDriver());
      // Named in-memory HSQLDB database with user SA and an empty password; no file is written.
      connection = DriverManager.getConnection("jdbc:hsqldb:mem:whitelist", "SA", "");
      Statement statement = connection.createStatement();
      // The composite primary key makes the batch fail if the same type, key and cvr are inserted
      // twice.
      statement.execute(
              "CREATE TABLE whitelist_config (\n" +
              "  service_key VARCHAR(50) NOT NULL,\n" +
              "  service_type VARCHAR(20) NOT NULL,\n" +
              "  cvr CHAR(8) NOT NULL,\n" +
              "  PRIMARY KEY (service_key, service_type, cvr)\n" +
              ");");
      statement.close();
      statement = connection.createStatement();
      // All three rows share type '' and key 'test' and differ only in cvr.
      List<TestRow> rows = Arrays.asList(
              new TestRow("00000001"),
              new TestRow("00000002"),
              // this cvr is in the testdata generated from STSUtil
              new TestRow("30808460")
      );
      for(TestRow row : rows) {
          statement.addBatch(row.getInsert());
      }
      // The table must be filled here, before any test reaches isAllowed.
      statement.executeBatch();
      statement.close();
      
      orgDocument = stsUtil.getTestDocument();
      // Generate medcom and saml jaxb object fitting the supplied Document
      orgMedcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, orgDocument);
      orgSecurityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, orgDocument);
  }

  /**
  * Create a new clone document for each testcase as the document object is both 
  * input and output, and is used for tampering
  *  
  * @throws SQLException
  */
  @Before
  public void setup() throws SQLException {
      // cloneNode(true) copies the whole tree, so a node changed in one test is back to its
      // original value in the next.
      tamperDocument = (Document) orgDocument.cloneNode(true);
  }
  
  /*
  * Test whitelist and valid messages
  */

  @Test
  public void testUserOrgInWhitelist() throws Exception {
    // Passes only if no fault is thrown, because the document's care provider CVR matches one of
    // the rows inserted in beforeClass.
    provider.validateWhitelist(orgSecurityHeader);
  }

  @Test(expected=DGWSFault.class)
  public void testUserOrgNotInWhitelist() throws Exception {
      // Override id in document
      NodeExtractor.CAREPROVIDER_ID.extractFrom(tamperDocument).setTextContent("19343630");
      try {
          // The altered copy is converted afresh, because the cached orgSecurityHeader still holds
          // the original id.
          provider.validateWhitelist(HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument));
      } catch (DGWSFault fault) {
          // assertFault rethrows, which satisfies expected=DGWSFault; if validateWhitelist returns
          // normally, nothing is thrown and the test fails.
          assertFault(fault, "CVR 19343630 is not in whitelist", "not_authorized");
      }
  }
   
  /**
   * Runs the full validation on the unaltered headers and expects it to complete without a fault.
   */
  @Test
  public void testCompleteValidate() throws DGWSFault {
    // This should not produce a Fault
      provider.validate(orgSecurityHeader, orgMedcomHeader);
  }

  /*
  * Missing headers trigger faults
  */
  
  @Test(expected=DGWSFault.class)
  public void testMissingSecurityHeader() throws DGWSFault {
      try {
          // A null security header must be rejected before any other check runs.
          provider.validate(null, orgMedcomHeader);
        } catch (DGWSFault fault) {
            assertFault(fault, "Security header is missing", "missing_required_header");
        }
  }

  @Test(expected=DGWSFault.class)
  public void testMissingMedcomHeader() throws DGWSFault {
      try {
          provider.validate(orgSecurityHeader, null);
        } catch (DGWSFault fault) {
            assertFault(fault, "Medcom header is missing", "missing_required_header");
        }
  }

  /*
  * Test tampering with security:assertion 
  */
  
  @Test(expected=DGWSFault.class)
  public void testSignatureInvalid() throws DGWSFault {
      // Change care provider name in signed content
      NodeExtractor.CAREPROVIDER_NAME.extractFrom(tamperDocument).setTextContent("Evil Corp");

      // Both headers are rebuilt from the altered copy, so the signed content no longer matches
      // its signature while the rest of the message stays intact.
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
      try {
          provider.validate(securityHeader, medcomHeader);
        } catch (DGWSFault fault) {
            assertFault(fault, "Signature could not be validated", "invalid_signature");
        }
  }
  
  @Test(expected=DGWSFault.class)
  public void testIdcardDigestInvalid() throws DGWSFault {
      // Change digest of the ID card
      NodeExtractor.IDCARD_DIGEST.extractFrom(tamperDocument).setTextContent("tyjf5ROluxsuq0AskQNmCmaH1qk=");

      // Only the stored ID card digest changes, so the content itself is untouched, yet validation
      // must still report an invalid signature.
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
      try {
          provider.validate(securityHeader, medcomHeader);
      } catch (DGWSFault fault) {
          assertFault(fault, "Signature could not be validated", "invalid_signature");
      }
  }
  
  @Test(expected=DGWSFault.class)
  public void testSamlTokenInFuture() throws DGWSFault {
      // Change NotBefore to 2050
      NodeExtractor.SAML_COND_NOTBEFORE.extractFrom(tamperDocument).setTextContent("2050-01-01T00:00:00Z");
      
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      try {
          // Calls validateConditions directly with the current time, so only the Conditions dates
          // are checked; a NotBefore in 2050 lies after now.
          provider.validateConditions(Calendar.getInstance(), securityHeader.getAssertion().getConditions());
      } catch (DGWSFault fault) {
          assertFault(fault, "SAML Assertion is not yet valid", "expired_idcard");
      }
  }
  
  @Test(expected=DGWSFault.class)
  public void testSamlTokenTooOld() throws DGWSFault {
      // Change NotOnOrAfter to year 2000
      NodeExtractor.SAML_COND_NOTONORAFTER.extractFrom(tamperDocument).setTextContent("2000-01-01T00:00:00Z");
      
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      try {
          // A NotOnOrAfter in 2000 lies before the current time, so the assertion counts as
          // expired.
          provider.validateConditions(Calendar.getInstance(), securityHeader.getAssertion().getConditions());
      } catch (DGWSFault fault) {
          assertFault(fault, "SAML Assertion has expired", "expired_idcard");
      }
  }
  
  /*
  * Use mock to test maxAge of IDcard
  */
  
  @Test(expected=DGWSFault.class)
  public void testIdCardOlderThan24Hrs() throws DGWSFault {
      // A strict control also checks call order and that every expected call happens; verify in
      // the finally block enforces this.
      IMocksControl control = EasyMock.createStrictControl();
      Calendar cal = Calendar.getInstance();
      // IDCard cannot be older than 24 hours
      cal.add(Calendar.HOUR, -24);
      // One second past 24 hours, so a limit of exactly 24 hours is exceeded; a test run at
      // 12:00:00 gives a created date of the previous day at 11:59:59.
      cal.add(Calendar.SECOND, -1);
      IDCard idCard = control.createMock(IDCard.class);
      EasyMock.expect(idCard.getCreatedDate()).andReturn(cal.getTime());
      control.replay();
      try {
          provider.validateIDCardMaxAge(idCard);
      } catch (DGWSFault fault) {
          assertFault(fault, "Service requires IDCard to be less than 24 hours old", "expired_idcard");
      } finally {
          // Runs even while the fault propagates, and fails the test if getCreatedDate was not
          // called exactly once.
          control.verify();
      }
  }

  /*
  * Use mock to provoke exception for insufficient security level
  */

  @Test(expected=DGWSFault.class)
  public void testSecurityLevelTooLow() throws DGWSFault {
      IMocksControl control = EasyMock.createStrictControl();
      IDCard idCard = control.createMock(IDCard.class);
      // The test expects level 2 to be below what validateSecurityLevel requires for the header
      // built from the unaltered tamperDocument.
      EasyMock.expect(idCard.getAuthenticationLevel()).andReturn(AuthenticationLevel.getEnumeratedValue(2));
      control.replay();
      try {
          provider.validateSecurityLevel(idCard, HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument));
      } catch (DGWSFault fault) {
          assertFault(fault, "Service requires security level", "security_level_failed");
      } finally {
          control.verify();
      }
  }
  
  
  
  /*
  * Test invalid signature    
  */
  
  @Test(expected=DGWSFault.class)
  public void testIdCardMissing() throws DGWSFault {
      // Remove signature
      NodeExtractor.SAML_SIGNATURE.removeFrom(tamperDocument);

      // With the assertion's signature node removed, validate must fail with the no-signature
      // message rather than a digest mismatch.
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
      try {
          provider.validate(securityHeader, medcomHeader);
      } catch (DGWSFault fault) {
          assertFault(fault, "ID Card has no signature", "invalid_signature");
      }   
  }
  
  @Test(expected=DGWSFault.class)
  public void testNonRepudiation() throws DGWSFault {
      // Request non-repudiation
      NodeExtractor.MEDCOM_NON_REP.extractFrom(tamperDocument).setTextContent("yes");
      try {
          // Only validateNonRepudiation runs, so the fault comes from the "yes" flag alone.
          provider.validateNonRepudiation(HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument));
      } catch (DGWSFault fault) {
          assertFault(fault, "Service does not support non-repudiation", "nonrepudiation_not_supported");
      }
  }

  /*
  * Certificate chain validation using SEAL test tools
  */  
  
  @Test(expected=DGWSFault.class)
  @Ignore("ESN - uses SEAL testtools")
  public void testChainInvalid() throws DGWSFault {
      // Generates messages with SEAL test classes
      // using an STS certificate from an invalid issuer
      ProviderMessageGenerator gen = new ProviderMessageGenerator(SignatureUtil.setupCryptoProviderForJVM());
      // Rewrites tamperDocument in place with an ID card signed by an STS certificate from an
      // invalid issuer; the test is ignored, so none of this runs.
      gen.generateIDCardSTSCertInvalidIssuer(tamperDocument);
      
      Security securityHeader = HeaderConverter.SECURITY.documentToJaxb(Security.class, tamperDocument);
      Header medcomHeader = HeaderConverter.MEDCOM.documentToJaxb(Header.class, tamperDocument);
      try {
          provider.validate(securityHeader, medcomHeader);
      } catch (DGWSFault fault) {
          assertFault(fault, "The supplied certificate is not a OCES Test certificate", "invalid_certificate");
      }
  }

  /*  
  Extract common assertions in fault to help readablility
  */
  
  private void assertFault(DGWSFault fault, String contains, String faultCode) throws DGWSFault {
      // Uses a substring check, so a message that carries extra detail, such as the security level
      // test's, still passes.
      Assert.assertTrue("Fault message should contain " + contains, fault.getMessage().contains(contains));
      Assert.assertEquals("Fault code should match", faultCode, fault.getFaultCode());
      // Rethrowing lets the test's expected=DGWSFault succeed after the message and code have been
      // checked.
      throw fault;
  }
  
  /**
   * Shared by every test; isAllowed consults Whitelist with the configured WHITELIST_ID key and
   * the static test connection, so beforeClass must run first.
   */
  private static class TestDGWSProvider extends DGWSProvider {
      
      protected boolean isAllowed(String id) {
        return Whitelist.isAllowed(id, ApplicationConfig.ApplicationRequiredKey.WHITELIST_ID.getValue(), connection);
      }
  }
}
