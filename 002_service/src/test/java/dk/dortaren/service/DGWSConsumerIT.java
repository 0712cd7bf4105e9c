/*
 * Integration tests for DGWSConsumer that check ID card requests, request signing and error
 * handling. Most tests use MockedResponseDGWSConsumer, which reads a canned STS response from a
 * test resource and captures the outgoing request in a TestURLConnection, so its signature and
 * certificate can be inspected. A few tests build a real DGWSConsumer or TestDGWSConsumer against
 * the configured endpoint. All tests share one TestConfig loaded once per class, and setupTest
 * clears its overrides before each test so values set by one test do not leak into the next.
 * Failure tests catch the exception, check its type and message with assertException and rethrow
 * it, so the expected attribute on @Test is satisfied.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.SecurityLevel;
import dk.dortaren.util.CertificateExtractor;
import dk.dortaren.util.ConfigException;
import dk.dortaren.util.ConfigInterface;
import dk.dortaren.util.Resource;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.xml.XmlUtil;
import dk.sosi.seal.xml.XmlUtilException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class DGWSConsumerIT {
	/**
	 * Shared by all tests; only its override map changes between tests, and setupTest resets that
	 * map.
	 */
	static TestConfig config;

	@BeforeClass
	public static void setupClass() throws FileNotFoundException {
		config = new TestConfig("testclient", Resource.getAbsolutePath(DGWSConsumerIT.class, "testclient.properties"));
	}

	@Before
	public void setupTest() {
		config.reset();
	}

	@Test
	public void testValidResponse() throws Exception {
		// The canned response must yield an assertion with id IDCard at security level 3 in the
		// resulting headers.
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.response.xml");
		consumer.initialise();

		DGWSHeaderWrapper openSOAPHeaders = consumer.getValidDGWSHeaders("1");
		assertEquals("IDCard", openSOAPHeaders.getSecurityHeader().getAssertion().getId());
		assertEquals(SecurityLevel.L3, openSOAPHeaders.getMedcomHeader().getSecurityLevel());

	}

	@Test(expected = SignatureInvalidModelBuildException.class)
	public void testCVRModified() throws Exception {
		// Signature validation of this canned response must fail with the asserted message; if
		// nothing is thrown, the expected attribute fails the test.
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.cvrmod.response.xml");
		consumer.initialise();
		try {
			consumer.requestSecurityToken();
		} catch (Exception e) {
			assertException(e, SignatureInvalidModelBuildException.class, "Signature could not be validated");
		}
	}

	@Test(expected = STSException.class)
	public void testSTSFault() throws Exception {
		// A SOAP fault in the response must surface as STSException carrying the fault text.
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.fault.xml");
		consumer.initialise();
		try {
			consumer.requestSecurityToken();
		} catch (Exception e) {
			assertException(e, STSException.class, "Authentication failed: certificate expired");
		}
	}

	@Test(expected = XmlUtilException.class)
	public void testSTSGarbledResponse() throws Exception {
		// The class name is compared exactly, so the parse error must reach the test as
		// XmlUtilException and not wrapped in another type.
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.garbled.xml");
		consumer.initialise();
		try {
			consumer.requestSecurityToken();
		} catch (Exception e) {
			assertException(e, XmlUtilException.class, "Unable to parse XML");
		}
	}

	@Test
	public void testRequestSigned() throws Exception {
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.response.xml");
		consumer.initialise();
		consumer.requestSecurityToken();

		// The captured request body is parsed back into a DOM so that the certificate embedded in
		// its signature can be read and its subject compared.
		String s = consumer.getRequest();
		Properties p = SignatureUtil.setupCryptoProviderForJVM();

		Element element = XmlUtil.readXml(p, s, false).getDocumentElement();
		X509Certificate cert = SignatureUtil.getCertificateFromSignature(element);

		String certName = "C=DK,O=NETS DANID A/S // CVR:30808460,SERIALNUMBER=CVR:30808460-UID:25351738+CN=NETS DANID A/S - TU VOCES gyldig";
		assertEquals(certName, cert.getSubjectDN().getName());
	}

	@Test
	public void testRequestWithMoces() throws Exception {
		// These overrides switch to a personal keystore at level 4, so TestDGWSConsumer takes its
		// own level-four path and sends a real signed request to the configured STS; the extra
		// keys feed the UserInfo it builds.
		config.set(RequiredClientKey.STS_KEYSTORE, "jks/Mette_Larsen_Laege.jks");
		config.set(RequiredClientKey.STS_KEYSTORE_PW, "KEYSTORE_PASSWORD");
		config.set(RequiredClientKey.IDCARD_LEVEL, "4");
		config.set(RequiredClientKey.IDCARD_CAREPROVIDER_ID, "46837428");
		config.set("cpr", "0101701234");
		config.set("givenName", "Mette");
		config.set("surName", "Larsen");
		config.set("email", "mette.larsen@mail.example");
		config.set("occupation", "Læge");
		config.set("role", "7170");
		config.set("authorizationCode", "ZZ001");
		TestDGWSConsumer consumer = new TestDGWSConsumer(config);
		consumer.initialise();
		IDCard response = consumer.requestSecurityToken("1234");
		assertTrue(response.isValidInTime());
	}

	@Test
	public void testRequestExtracteFromX509Certificate() throws FileNotFoundException, CertificateEncodingException, Exception {
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.response.xml");
		consumer.initialise();
		consumer.requestSecurityToken();
		String s = consumer.getRequest();
		Properties p = SignatureUtil.setupCryptoProviderForJVM();
		Element element = XmlUtil.readXml(p, s, false).getDocumentElement();
		X509Certificate cert = SignatureUtil.getCertificateFromSignature(element);
		// Both values come from the signing certificate's subject, and the care provider id must
		// equal the number after CVR: in the serial number.
		String subjectSerialNumber = CertificateExtractor.extractSubjectSerialNumber(cert);
		CareProvider careProvider = CertificateExtractor.extractCareProvider(cert);
		assertEquals("Comparing Careprovider element in X509 cerificate shown differs: ", "30808460", careProvider.getID());
		assertEquals("Comparing SubjectSerialNumber in X509 certificate differs: ", "CVR:30808460-UID:25351738", subjectSerialNumber);
	}

	@Test(expected = ConfigException.class)
	public void testNoConfig() throws ConfigException {
		try {
			// Uses a plain ClientConfig with a file that does not exist, so the failure reported
			// must be that no configuration could be loaded.
			ClientConfig c = new ClientConfig("testclient", "bogus.properties");
			new DGWSConsumer(c);
		} catch (ConfigException e) {
			assertException(e, ConfigException.class, "Cannot get property for testclient, no configuration could be loaded from:");
		}
	}

	@Test(expected = ConfigException.class)
	public void testNoKeystore() throws Exception {
		// Only the keystore path is overridden; the consumer constructor must reject it as
		// unreadable before any request is made.
		config.set(RequiredClientKey.STS_KEYSTORE, "nonexistingkeystore.jks");
		try {
			new DGWSConsumer(config);
		} catch (Exception e) {
			assertException(e, ConfigException.class, "testclient: Required file for sts.keystore cannot be read");
		}
	}

	@Test(expected = ConnectException.class)
	public void testBadSTSUrl() throws Exception {
		// Nothing is expected to listen on this local port, so the real HTTP path fails to
		// connect, and the message must name the URL.
		config.set(RequiredClientKey.STS_ENDPOINT, "http://localhost:23124/nobody/home");
		try {
			DGWSConsumer consumer = new DGWSConsumer(config);
			consumer.initialise();
			consumer.requestSecurityToken();
		} catch (Exception e) {
			assertException(e, ConnectException.class, "http://localhost:23124/nobody/home");
		}
	}

	@Test
	public void testExpiryEarlyWarning() throws Exception {
		// set returns the config, so both overrides can be chained; the keystore holds an expired
		// certificate.
		config.set(RequiredClientKey.STS_KEYSTORE, "jks/expiredVocesVault.jks").set(RequiredClientKey.STS_KEYSTORE_PW, "KEYSTORE_PASSWORD");
		MockedResponseDGWSConsumer consumer = new MockedResponseDGWSConsumer(config, "responsefiles/sts.response.xml");
		consumer.initialise();

		consumer.getValidDGWSHeaders("flowid");

		assertTrue("Consumer should have logged that the cert has or is about to expire", consumer.isLoggedAboutToExpire());
	}

	/**
	 * Compares the exact class by name, so a subclass of clazz fails. Checks that the message
	 * contains the given text, then always rethrows. A null message makes the contains call throw
	 * NullPointerException.
	 */
	private <T extends Exception> void assertException(T exception, Class clazz, String contains) throws T {
		assertEquals("Exception should be of the right type", clazz.getName(), exception.getClass().getName());
		assertTrue("Exception message should contain " + contains + " but was " + exception.getMessage(), exception.getMessage().contains(contains));
		throw exception;
	}

	/**
	 * Consumer whose network I/O is redirected. setupConnection opens the named response file from
	 * the test resources, and request hands the base class the capturing TestURLConnection instead
	 * of the connection it was given, so whatever is written can be read back with getRequest.
	 */
	private static class MockedResponseDGWSConsumer extends DGWSConsumer {
		private String mockResponseFile;
		private boolean loggedAboutToExpire;
		/**
		 * One capture buffer per consumer; it is never cleared, so it accumulates everything
		 * written on this instance.
		 */
		private TestURLConnection testURLConnection = new TestURLConnection();

		public MockedResponseDGWSConsumer(ConfigInterface config, String mockResponseFile) throws FileNotFoundException {
			super(config);
			this.mockResponseFile = mockResponseFile;
		}

		@Override
		protected void request(SecurityTokenRequest securityTokenRequest, URLConnection connection, Properties properties) throws IOException {
			super.request(securityTokenRequest, testURLConnection, properties);
		}

		protected URLConnection setupConnection() throws IOException {
			URL url = Resource.getURL(DGWSConsumerIT.class, mockResponseFile);
			return url.openConnection();
		}

		public String getRequest() {
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			return testURLConnection.getOutput();
		}

		public boolean isLoggedAboutToExpire() {
			return loggedAboutToExpire;
		}

		@Override
		protected void logEarlyWarning(Date notAfter, String subjectDN) {
			// The flag is set before delegating, so the test sees it while the real logging still
			// runs.
			loggedAboutToExpire = true;
			super.logEarlyWarning(notAfter, subjectDN);
		}
	}

	/**
	 * Connection that never touches the network: connect does nothing and all output goes into an
	 * in-memory buffer.
	 */
	private static class TestURLConnection extends URLConnection {
		// used to capture what has been sent
		public ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		/**
		 * URLConnection requires a URL, so this placeholder is built once and shared by all
		 * instances.
		 */
		private static URL dummy;
		static {
			try {
				dummy = new URL("http://dummy");
			} catch (MalformedURLException e) {
				// cannot happen
			}
		}

		private TestURLConnection() {
			super(dummy);
		}

		@Override
		public void connect() throws IOException {
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return outputStream;
		}

		public String getOutput() {
			return outputStream.toString();
		}
	}
}
