/*
 * Integration tests for DGWSHeaderFactory that obtain DGWS headers from an STS, using a keystore
 * from the test build output. One test inspects the typed header objects and the other the same
 * headers rendered as XML strings. Both reuse assertNameIdValues, which extracts the SubjectDN and
 * IssuerDN sections of the NameID value by regex and checks that each expected fragment occurs in
 * them. The endpoint comes from the sts.url system property, with a fixed default.
 */
package dk.dortaren.service;

import dk.dortaren.util.headers.DGWSHeaderAsStringWrapper;
import dk.dortaren.util.headers.DGWSHeaderFactory;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import org.junit.Test;

public class DGWSHeaderFactoryIT {
	/**
	 * This relative path is resolved against the working directory, so the tests expect to run
	 * from the module directory after test resources have been copied.
	 */
	String stsKeyStoreFilePath = "target/test-classes/jks/validVocesVault.jks";
	String stsKeyStorePassword = "KEYSTORE_PASSWORD";
	String idCardSystemName = "DGWSHeaderFactoryTest";
	String idCardSubjectIdType = "medcom:cvrnumber";
	String expectedNameIdFormat = "medcom:other";
	/**
	 * Includes the SubjectDN= prefix because findPattern returns the whole match, prefix and
	 * braces included, not just the captured group.
	 */
	List<String> expectedNameIdValues = Arrays.asList("SubjectDN=", 
													  "SERIALNUMBER=CVR:30808460-UID:25351738", 
													  "CVR:30808460",
													  "CN=NETS DANID A/S - TU VOCES gyldig",
													  "CertSerial={1276276200}");
	List<String> expectedIssuerValues = Arrays.asList("CN=TRUST2408 Systemtest VIII CA",
													  "O=TRUST2408",
													  "C=DK");
	String idCardSubjectId = "30808460";
	String idCardSubjectName = "NETS DANID A/S - TU VOCES gyldig";
	/**
	 * Passed to the factory as the string 3. One test compares it as a number and the other as XML
	 * element text.
	 */
	int idCardLevel = 3;
	/**
	 * Can be overridden with -Dsts.url to point at another STS.
	 */
	String stsEndpoint = System.getProperty("sts.url", "http://sts.test.example:8080/sts/services/NewSecurityTokenService");
	String flowId = "test";

	@Test
	public void createDGWSHeadersTest() throws JAXBException, STSException {
	
		DGWSHeaderWrapper dgwsHeaders = DGWSHeaderFactory.createDGWSHeadersForTests(stsKeyStoreFilePath, 
																					stsKeyStorePassword, 
																					idCardSystemName, 
																					idCardSubjectIdType, 
																					idCardSubjectId, 
																					idCardSubjectName, 
																					Integer.toString(idCardLevel), 
																					stsEndpoint, 
																					flowId);
		assertNotNull(dgwsHeaders);
		assertNotNull(dgwsHeaders.getSecurityHeader());
		assertEquals(expectedNameIdFormat, dgwsHeaders.getSecurityHeader().getAssertion().getSubject().getNameID().getFormat());
		assertNameIdValues(dgwsHeaders.getSecurityHeader().getAssertion().getSubject().getNameID().getValue());
	
		assertNotNull(dgwsHeaders.getMedcomHeader());
		assertEquals(idCardLevel, dgwsHeaders.getMedcomHeader().getSecurityLevel().toInt());
		assertEquals(flowId, dgwsHeaders.getMedcomHeader().getLinking().getFlowID());
	}
	
	private void assertNameIdValues(String value) {

		// Because the group is greedy and the whole match is returned, a value such as
		// SubjectDN={A} IssuerDN={B} on one line gives a subjectText spanning from SubjectDN={ to
		// the last closing brace, so entries are found anywhere in that span.
		String subjectText = findPattern(value, "SubjectDN=\\{(.*)\\}");

		for (String entry : expectedNameIdValues) {
			assertTrue(subjectText.contains(entry));
		}
		
		assertExpectedIssuerValues(value);
	}
	
	private void assertExpectedIssuerValues(String value) {
		String issuerText = findPattern(value, "IssuerDN=\\{(.*)\\}");

		for (String entry : expectedIssuerValues) {
			assertTrue(issuerText.contains(entry));
		}
	}

	/**
	 * Fails the test, showing the pattern and the text, when there is no match; otherwise returns
	 * group(), which is the whole first match.
	 */
	private String findPattern(String text, String textPattern) {
		Matcher matcher = Pattern.compile(textPattern).matcher(text);
		assertTrue(String.format("regex: '%s' not found in text:\n[%s]", textPattern, text), matcher.find());
		return matcher.group();
	}

	@Test
	public void createDGWSHeadersAsStringTest() throws JAXBException, STSException {
	
		DGWSHeaderAsStringWrapper dgwsHeaders = DGWSHeaderFactory.createDGWSHeadersAsStringForTests(stsKeyStoreFilePath, 
																									stsKeyStorePassword, 
																									idCardSystemName, 
																									idCardSubjectIdType, 
																									idCardSubjectId, 
																									idCardSubjectName, 
																									Integer.toString(idCardLevel), 
																									stsEndpoint, 
																									flowId);
		assertNotNull(dgwsHeaders);
		assertNotNull(dgwsHeaders.getSecurityHeader());
		assertNameIdValues(dgwsHeaders.getSecurityHeader());
		
		assertNotNull(dgwsHeaders.getMedcomHeader());
		// The string form is checked by plain substring search, so these elements must appear with
		// no prefix or attributes.
		assertTrue(dgwsHeaders.getMedcomHeader().contains("<SecurityLevel>" + idCardLevel + "</SecurityLevel>"));
		assertTrue(dgwsHeaders.getMedcomHeader().contains("<FlowID>" + flowId + "</FlowID>"));
	}

}
