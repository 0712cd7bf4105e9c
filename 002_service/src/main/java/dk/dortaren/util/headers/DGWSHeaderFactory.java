/*
 * Builds a ConfigInterface from the method arguments, keyed by the RequiredClientKey property
 * keys, and runs a DGWSConsumer on it: initialise, then getValidDGWSHeaders for the given flow.
 * Each call uses a new consumer, so every call asks the STS for a new ID card. The string form
 * marshals the two resulting JAXB headers as XML fragments, each with its own namespace prefix
 * mapper. An STSException passes through unchanged; any other failure becomes an
 * IllegalStateException naming the endpoint.
 */
package dk.dortaren.util.headers;

import dk.dortaren.service.DGWSConsumer;
import dk.dortaren.service.DGWSHeaderWrapper;
import dk.dortaren.service.RequiredClientKey;
import dk.dortaren.service.STSException;
import dk.dortaren.service.SealNamespacePrefixMapper;
import dk.dortaren.util.ConfigInterface;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Gets DGWS headers from an STS for tests, with the client settings given as parameters instead of
 * a properties file.
 */
public final class DGWSHeaderFactory {
    /**
     * A property of the JAXB reference implementation; a marshaller that does not support it
     * throws PropertyException from setProperty.
     */
    private static final String PREFIX_MAPPER = "com.sun.xml.bind.namespacePrefixMapper";

    private DGWSHeaderFactory() {
    }

    public static DGWSHeaderWrapper createDGWSHeadersForTests(String stsKeyStoreFilePath, String stsKeyStorePassword, String idCardSystemName,
            String idCardSubjectIdType, String idCardSubjectId, String idCardSubjectName, String idCardLevel, String stsEndpoint, String flowId)
            throws STSException {
        // The map is keyed by toString of each key, which is the property key such as
        // sts.endpoint, the form the consumer looks values up in.
        Map<String, String> values = new HashMap<String, String>();
        values.put(RequiredClientKey.STS_KEYSTORE.toString(), stsKeyStoreFilePath);
        values.put(RequiredClientKey.STS_KEYSTORE_PW.toString(), stsKeyStorePassword);
        values.put(RequiredClientKey.IDCARD_SYSTEM_NAME.toString(), idCardSystemName);
        values.put(RequiredClientKey.IDCARD_CAREPROVIDER_ID_TYPE.toString(), idCardSubjectIdType);
        values.put(RequiredClientKey.IDCARD_CAREPROVIDER_ID.toString(), idCardSubjectId);
        values.put(RequiredClientKey.IDCARD_CAREPROVIDER_NAME.toString(), idCardSubjectName);
        values.put(RequiredClientKey.IDCARD_LEVEL.toString(), idCardLevel);
        values.put(RequiredClientKey.STS_ENDPOINT.toString(), stsEndpoint);
        // A key missing from the map simply yields null; no required-key or data-type checks apply
        // here.
        ConfigInterface config = new ConfigInterface() {
            public String getProperty(String key) {
                return values.get(key);
            }

            // new File resolves a relative keystore path against the JVM's working directory.
            public File getRelativeFile(Enum<?> key) {
                return new File(getProperty(key));
            }
        };
        try {
            DGWSConsumer consumer = new DGWSConsumer(config);
            consumer.initialise();
            return consumer.getValidDGWSHeaders(flowId);
        } catch (STSException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to get DGWS headers from " + stsEndpoint, e);
        }
    }

    /**
     * The same headers as XML text: the Security header with the prefixes it was signed with, the
     * Medcom header in the default namespace.
     */
    public static DGWSHeaderAsStringWrapper createDGWSHeadersAsStringForTests(String stsKeyStoreFilePath, String stsKeyStorePassword,
            String idCardSystemName, String idCardSubjectIdType, String idCardSubjectId, String idCardSubjectName, String idCardLevel,
            String stsEndpoint, String flowId) throws JAXBException, STSException {
        DGWSHeaderWrapper headers = createDGWSHeadersForTests(stsKeyStoreFilePath, stsKeyStorePassword, idCardSystemName, idCardSubjectIdType,
                idCardSubjectId, idCardSubjectName, idCardLevel, stsEndpoint, flowId);
        NamespacePrefixMapper defaultNamespace = new NamespacePrefixMapper() {
            @Override
            public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
                // Where no prefix is required the element goes into the default namespace; where
                // one is required the marshaller's suggestion is kept.
                return requirePrefix ? suggestion : "";
            }
        };
        return new DGWSHeaderAsStringWrapper(marshal(headers.getSecurityHeader(), new SealNamespacePrefixMapper()),
                marshal(headers.getMedcomHeader(), defaultNamespace));
    }

    private static String marshal(Object header, NamespacePrefixMapper prefixMapper) throws JAXBException {
        // A new JAXBContext for the header's class on every call; it also covers the classes that
        // class references, such as Timestamp and AssertionType for Security.
        Marshaller marshaller = JAXBContext.newInstance(header.getClass()).createMarshaller();
        marshaller.setProperty(PREFIX_MAPPER, prefixMapper);
        // JAXB_FRAGMENT leaves out the XML declaration, so the text can be placed inside another
        // document such as a SOAP header.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(header, writer);
        return writer.toString();
    }
}
