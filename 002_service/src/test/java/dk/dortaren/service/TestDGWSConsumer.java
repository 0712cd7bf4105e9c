/*
 * DGWSConsumer for tests that chooses how to get an ID card from the configured level. Levels up
 * to 2 are built locally with no STS call, level 4 is a user ID card signed here and posted
 * directly to the STS with Apache HttpClient, and other levels go through the base class. On the
 * level-four path the card is built from config keys and wrapped in a SecurityTokenRequest, and
 * the IDCard element is signed. requestToken then serialises the DOM, sendRequest posts it, and
 * the returned body is deserialised.
 */
package dk.dortaren.service;

import dk.dortaren.util.Config;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SignatureConfiguration;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Subclass of DGWSConsumer that builds ID cards on levels 1 and 2 locally and
 * requests level 4 (MOCES) ID cards from the STS itself
 */
public class TestDGWSConsumer extends DGWSConsumer {
	private static final Logger logger = Logger.getLogger(TestDGWSConsumer.class);
	/**
	 * Kept to read the level, care provider and user properties.
	 */
	private Config config;

	public TestDGWSConsumer(Config config) {
		super(config);
		this.config = config;
	}

	@Override
	public IDCard requestSecurityToken(String flowId) throws Exception {
		// Example: IDCARD_LEVEL 4 takes the level-four branch; 3 or any value above 4 goes to the
		// base class; a non-numeric value throws NumberFormatException.
		int requestedAuthLevel = Integer.parseInt(config.getProperty(RequiredClientKey.IDCARD_LEVEL));
		if (requestedAuthLevel <= 2) {
			return createIdCard(flowId);
		}else if (requestedAuthLevel == 4) {
			return requestSecurityTokenOnLevelFour(flowId);
		} else {
			return super.requestSecurityToken(flowId);
		}

	}

	private IDCard createIdCard(String flowId) throws Exception {
		try {
			int requestedAuthLevel = Integer.parseInt(config.getProperty(RequiredClientKey.IDCARD_LEVEL));
			String systemName = config.getProperty(RequiredClientKey.IDCARD_SYSTEM_NAME);
			String careProviderIdType = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID_TYPE);
			String careProviderId = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID);
			String careProviderName = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_NAME);

			AuthenticationLevel level = AuthenticationLevel.getEnumeratedValue(requestedAuthLevel);

			CareProvider careProvider = new CareProvider(careProviderIdType, careProviderId, careProviderName);

			// Level 1 carries no credentials; level 2 gets a fixed placeholder username and
			// password.
			String username = (requestedAuthLevel == 1) ? null : "username";
			String password = (requestedAuthLevel == 1) ? null : "password";

			return getFactory().createNewSystemIDCard(systemName, careProvider, level, username, password, null, null);

		} catch (Exception e) {
			throw e;
		}

	}

	private IDCard requestSecurityTokenOnLevelFour(String flowId) throws Exception {
		// Reads the level from config again, so the card gets whatever level the config holds.
		int requestedAuthLevel = Integer.parseInt(config.getProperty(RequiredClientKey.IDCARD_LEVEL));
		String systemName = config.getProperty(RequiredClientKey.IDCARD_SYSTEM_NAME);
		String careProviderIdType = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID_TYPE);
		String careProviderId = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID);
		String careProviderName = config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_NAME);
		String cpr = config.getProperty("cpr");
		String givenName = config.getProperty("givenName");
		String surName = config.getProperty("surName");
		String email = config.getProperty("email");
		String occupation = config.getProperty("occupation");
		String role = config.getProperty("role");
		String authorizationCode = config.getProperty("authorizationCode");

		AuthenticationLevel level = AuthenticationLevel.getEnumeratedValue(requestedAuthLevel);

		CareProvider careProvider = new CareProvider(careProviderIdType, careProviderId, careProviderName);
		try {
			// The personal data comes from extra keys outside RequiredClientKey, which the test
			// sets as overrides.
			UserInfo userInfo = new UserInfo(cpr, givenName, surName, email, occupation, role, authorizationCode);

			// The card carries the certificate returned by getCertificate.
			UserIDCard userIDCard = getFactory().createNewUserIDCard(systemName, userInfo, careProvider, level, 
																		null, null, getCertificate(), null);
			
			SecurityTokenRequest securityTokenRequest = getFactory().createNewSecurityTokenRequest();
			securityTokenRequest.setIDCard(userIDCard);
			Document doc = securityTokenRequest.serialize2DOMDocument();
			// explicitly sign the ID card in the request before sending it
			SignatureConfiguration signatureConfiguration = new SignatureConfiguration(new String[] { "IDCard" }, "IDCard", "id");

			// Signs the serialised document in place, with IDCard as the referenced element, so
			// serialisation must come first and any change to the document afterwards would
			// invalidate the signature.
			SignatureUtil.sign(getFactory().getSignatureProvider(), doc, signatureConfiguration);

			SecurityTokenResponse response = requestToken(doc);
			// An STS fault becomes an STSException with the fault string; otherwise the card
			// issued by the STS is returned.
			if (response.isFault()) {
				throw new STSException(response.getFaultString());
			}else {
				return response.getIDCard();
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
    /**
     * Used both to encode the request body and to decode the response.
     */
    private static final Charset UTF_8 = Charset.forName("utf-8");
    
    protected SecurityTokenResponse requestToken(Document securityTokenRequest) throws Exception {
        // Starts empty so the error log has a value even when sending fails before any response
        // arrives.
        String response = "";
        
        try {
            String requestXml = XmlUtil.node2String(securityTokenRequest, false, true);
            logger.debug("Request being send to STS: " + requestXml);
            // Posted with SOAP action Issue to the endpoint taken from the base class.
            response = sendRequest(getSTSServerEndpoint(), "Issue", requestXml);
            logger.debug("Response from STS: " + response);
            return getFactory().deserializeSecurityTokenResponse(response);

        } catch (Exception e) {
            logger.debug("Error caught while retreiving security token. Response was:\n" + response);
            throw e;
        }
    }
    
    private static String sendRequest(String url, String soapAction, String postBody) throws IOException {
        // A new client per call; the finally block shuts down its connection manager so no
        // connection outlives the call.
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        try {
            // Connection timeout of 30000 milliseconds, that is 30 seconds.
            defaultHttpClient.getParams().setParameter("http.connection.timeout",30000);
            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader(new BasicHeader("Content-Type", "text/xml; charset=utf-8"));
            httpPost.addHeader(new BasicHeader("SOAPAction", '"' + soapAction + '"'));
            httpPost.addHeader(new BasicHeader("X-NSI-GW-PARTITION", "test"));
            httpPost.addHeader(new BasicHeader("SOSIGW_PARTITION", "test"));

            httpPost.setEntity(new StringEntity(postBody, UTF_8));

            HttpResponse response = defaultHttpClient.execute(httpPost);
            String result = "";

            int statusCode = response.getStatusLine().getStatusCode();
            // Status 500 is read like 200 because SOAP faults come back with status 500 and must
            // reach the deserialiser as a fault response.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                InputStream is = null;
                try {
                    is = response.getEntity().getContent();
                    result = IOUtils.toString(is, UTF_8);
                } finally {
                    if (is != null) {
                    	is.close();
                    }
                }
            } else if (statusCode == HttpStatus.SC_ACCEPTED) {
                // 202 Accepted is treated as having no body and yields an empty string.
                return "";
            } else {
                result = response.getStatusLine().getReasonPhrase();
                // Any other status fails with the code and reason phrase, for example HTTP POST
                // failed (404): Not Found.
                throw new IOException("HTTP POST failed (" + statusCode + "): " + result);
            }
            return result;
        } finally {
            defaultHttpClient.getConnectionManager().shutdown();
        }
    }
    
    
}
