// Stand-in: Seal replacement (ID card model) for tests and the STS stand-in.
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public abstract class IDCard {
    String id;
    String version;
    String issuer;
    String nameIdFormat;
    String nameId;
    String username;
    String password;
    Date created;
    Date expiry;
    AuthenticationLevel level;
    X509Certificate certificate;
    /** The card's saml:Assertion once parsed or signed; it is then serialized as is. */
    Element element;

    IDCard() {
    }

    /** A new card: random id, version 1.0.1, valid from now for 24 hours. */
    IDCard(String issuer, AuthenticationLevel level, String username, String password, X509Certificate certificate,
            String alternativeIdentifier) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        this.id = UUID.randomUUID().toString();
        this.version = "1.0.1";
        this.issuer = issuer;
        this.level = level;
        this.username = username;
        this.password = password;
        this.certificate = certificate;
        this.created = Date.from(now);
        this.expiry = Date.from(now.plus(24, ChronoUnit.HOURS));
        this.nameIdFormat = "medcom:other";
        this.nameId = alternativeIdentifier != null ? alternativeIdentifier
                : "SubjectDN={" + certificate.getSubjectDN().getName() + "},IssuerDN={"
                        + certificate.getIssuerDN().getName() + "},CertSerial={" + certificate.getSerialNumber() + "}";
    }

    public AuthenticationLevel getAuthenticationLevel() {
        return level;
    }

    public String getVersion() {
        return version;
    }

    public Date getCreatedDate() {
        return created;
    }

    public Date getExpiryDate() {
        return expiry;
    }

    public boolean isValidInTime() {
        Date now = new Date();
        return !now.before(created) && now.before(expiry);
    }
}
