/*
 * Pulls values out of the subject DN text with regular expressions. The serial number comes
 * straight from the DN, and the CVR is the eight digits after CVR: inside that serial number. The
 * organisation is the O value with any trailing " // CVR:" part removed. A pattern that finds
 * nothing yields null instead of an exception.
 */
package dk.dortaren.util;

import dk.sosi.seal.model.CareProvider;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the OCES subject serial number and the care provider (CVR) from a certificate's subject,
 * e.g. C=DK,O=Org // CVR:30808460,SERIALNUMBER=CVR:30808460-UID:25351738+CN=Name.
 */
public final class CertificateExtractor {
    private static final Pattern SERIAL_NUMBER = Pattern.compile("SERIALNUMBER=([^,+]+)");
    /**
     * Serial CVR:30808460-UID:25351738 gives 30808460; only the first match counts.
     */
    private static final Pattern CVR = Pattern.compile("CVR:(\\d{8})");
    /**
     * The lazy match stops before " // CVR:" and its digits, or at the next comma, plus or end, so
     * O=Org // CVR:30808460 gives Org.
     */
    private static final Pattern ORGANISATION = Pattern.compile("O=([^,+]*?)(?: // CVR:\\d+)?(?:[,+]|$)");

    private CertificateExtractor() {
    }

    public static String extractSubjectSerialNumber(X509Certificate certificate) {
        return find(SERIAL_NUMBER, certificate.getSubjectDN().getName());
    }

    public static CareProvider extractCareProvider(X509Certificate certificate) {
        String organisation = find(ORGANISATION, certificate.getSubjectDN().getName());
        return new CareProvider("medcom:cvrnumber", find(CVR, extractSubjectSerialNumber(certificate)), organisation);
    }

    private static String find(Pattern pattern, String text) {
        // A null DN or serial number is matched as empty text and yields null, so
        // extractCareProvider then builds a care provider with null fields rather than throwing.
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
