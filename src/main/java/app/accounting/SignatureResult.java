package app.accounting;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resultado de comprobar la firma XML (XAdES) de una factura: si es válida y el texto que se
 * imprime (el titular del certificado, o el motivo del fallo).
 */
final class SignatureResult {

    private final boolean valid;
    private final String text;

    private SignatureResult(boolean valid, String text) {
        this.valid = valid;
        this.text = text;
    }

    boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return text;
    }

    /** Comprueba la primera firma del documento con el certificado que ella misma incluye. */
    static SignatureResult verify(Node node) {
        // getOwnerDocument returns null for a Document node itself, so that case is handled
        // separately.
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0)
            return new SignatureResult(false, "La factura no está firmada.");
        X509Certificate[] signer = new X509Certificate[1];
        KeySelector selector = new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                    XMLCryptoContext context) throws KeySelectorException {
                if (keyInfo != null)
                    for (Object item : keyInfo.getContent())
                        if (item instanceof X509Data)
                            for (Object data : ((X509Data) item).getContent())
                                if (data instanceof X509Certificate) {
                                    // The first X509Certificate found in KeyInfo supplies the key.
                                    // Any later certificates are not looked at.
                                    signer[0] = (X509Certificate) data;
                                    Key key = signer[0].getPublicKey();
                                    return () -> key;
                                }
                throw new KeySelectorException("La firma no incluye el certificado.");
            }
        };
        try {
            // Only the first Signature element in document order is checked; any others are
            // ignored.
            DOMValidateContext context = new DOMValidateContext(selector, signatures.item(0));
            // Facturae's signature policy is SHA1 (XadesSigner signs with it), which secure validation forbids;
            // references and transforms are restricted below instead.
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            // XAdES signs its SignedProperties and the document by their Id attributes.
            markIds(context, doc.getDocumentElement());
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            for (Object item : signature.getSignedInfo().getReferences()) {
                Reference reference = (Reference) item;
                String uri = reference.getURI();
                if (uri != null && !uri.isEmpty() && !uri.startsWith("#"))
                    return new SignatureResult(false, "La firma hace referencia a un recurso externo.");
                for (Object transform : reference.getTransforms())
                    if (Transform.XSLT.equals(((Transform) transform).getAlgorithm()))
                        return new SignatureResult(false, "La firma usa una transformación no permitida.");
            }
            if (!signature.validate(context))
                return new SignatureResult(false, "La firma no es válida.");
            // The signer is set here because a successful validate() must have called select,
            // which only returns after storing the certificate.
            return new SignatureResult(true, "Firmada por: " + signer[0].getSubjectX500Principal().getName());
        } catch (Exception e) {
            // This also catches the selector's KeySelectorException, so a missing certificate
            // shows that message as the result text.
            return new SignatureResult(false, "No se puede comprobar la firma: " + e.getMessage());
        }
    }

    private static void markIds(DOMValidateContext context, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes created without a namespace have a null local name, so the node name is
            // used instead.
            String name = attributes.item(i).getLocalName() != null ? attributes.item(i).getLocalName() : attributes.item(i).getNodeName();
            // The match ignores case, so "Id", "ID" and "id" are all registered as ID attributes.
            if (name.equalsIgnoreCase("Id"))
                context.setIdAttributeNS(element, attributes.item(i).getNamespaceURI(), name);
        }
        for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                markIds(context, (Element) c);
    }
}
