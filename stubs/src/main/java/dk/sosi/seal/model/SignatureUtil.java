// Stand-in: Seal replacement (XML signatures with javax.xml.crypto.dsig, BouncyCastle certificates) for tests and the STS stand-in.
package dk.sosi.seal.model;

import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.KeySelector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class SignatureUtil {
    private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

    private SignatureUtil() {
    }

    public static Properties setupCryptoProviderForJVM() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return new Properties();
    }

    /** Enveloped RSA-SHA256 signature over the referenced ids, appended as last child of the signature sibling. */
    public static void sign(CredentialVault signer, Document doc, SignatureConfiguration cfg) {
        CredentialPair pair = signer.getSystemCredentialPair();
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        Element sibling = null;
        List<Element> withIds = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute(cfg.idAttributeName)) {
                withIds.add(e);
                if (sibling == null && cfg.signatureSiblingId.equals(e.getAttribute(cfg.idAttributeName))) {
                    sibling = e;
                }
            }
        }
        try {
            DOMSignContext context = new DOMSignContext(pair.getPrivateKey(), sibling);
            context.setDefaultNamespacePrefix("ds");
            for (Element e : withIds) {
                context.setIdAttributeNS(e, null, cfg.idAttributeName);
            }
            List<Transform> transforms = List.of(
                    FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            List<Reference> references = new ArrayList<>();
            for (String id : cfg.referenceIds) {
                references.add(FACTORY.newReference("#" + id, FACTORY.newDigestMethod(DigestMethod.SHA256, null),
                        transforms, null, null));
            }
            KeyInfoFactory keyInfos = FACTORY.getKeyInfoFactory();
            FACTORY.newXMLSignature(
                    FACTORY.newSignedInfo(
                            FACTORY.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                                    (C14NMethodParameterSpec) null),
                            FACTORY.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references),
                    keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(pair.getCertificate())))))
                    .sign(context);
        } catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
            throw new IllegalStateException("Unable to sign", e);
        }
        compact(sibling.getLastChild());
    }

    /** Signature check with the certificate in its KeyInfo; then, if asked, the federation's trust (PKIException). */
    public static boolean validate(Node signatureElement, Federation federation, CredentialVault vault,
            boolean checkTrust) {
        X509Certificate certificate = verify((Element) signatureElement);
        if (certificate != null && checkTrust) {
            federation.checkTrust(certificate);
        }
        return certificate != null;
    }

    public static X509Certificate getCertificateFromSignature(Element anyAncestorOfSignature) {
        Element data = Dom.first(anyAncestorOfSignature, Dom.DS, "X509Certificate");
        try {
            setupCryptoProviderForJVM();
            return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.getTextContent())));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to read the signature's certificate", e);
        }
    }

    /** The signing certificate if the signature verifies, else null. */
    static X509Certificate verify(Element signature) {
        try {
            X509Certificate certificate = getCertificateFromSignature(signature);
            DOMValidateContext context = new DOMValidateContext(
                    KeySelector.singletonKeySelector(certificate.getPublicKey()), signature);
            context.setIdAttributeNS((Element) signature.getParentNode(), null, "id");
            return FACTORY.unmarshalXMLSignature(context).validate(context) ? certificate : null;
        } catch (RuntimeException | MarshalException | XMLSignatureException e) {
            return null;
        }
    }

    /** Drops the line breaks of the base64 values outside SignedInfo, so the XML stays one line. */
    private static void compact(Node node) {
        for (Node n = node.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n instanceof Text text) {
                text.setData(text.getData().replaceAll("\\s", ""));
                if (text.getLength() == 0) {
                    node.removeChild(n);
                }
            } else if (!"SignedInfo".equals(n.getLocalName())) {
                compact(n);
            }
        }
    }
}
