package app.accounting;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Firma XAdES-EPES envolvente de las facturas Facturae: la firma XMLDSig (RSA) del documento
 * entero y de las propiedades firmadas (hora de la firma, certificado del firmante, política de
 * firma de Facturae y rol "emisor"), con el certificado en KeyInfo.
 */
class XadesSigner {
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String DS = XMLSignature.XMLNS;

	private final KeyStoreCredentials credentials;
	private final String policyUrl, policyHash;
	private final boolean sha1;

	/** @param algorithm "SHA1" o "SHA256": resumen de las referencias y de la firma RSA. */
	XadesSigner(KeyStoreCredentials credentials, String policyUrl, String policyHash, String algorithm) {
		this.credentials = credentials;
		this.policyUrl = policyUrl;
		this.policyHash = policyHash;
		// Any other value, null included, selects SHA-256.
		this.sha1 = "SHA1".equals(algorithm);
	}

	/** El documento firmado en UTF-8; la fecha y hora dadas son la hora de la firma. */
	byte[] sign(RecordWriter xml, XDate date, XTime time) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// The XML signature API works on namespace-aware DOM nodes.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		X509Certificate cert = credentials.getCertificate();
		// This one id links the Signature element, the Target of QualifyingProperties, the
		// SignedProperties Id and the document reference id.
		String id = "Signature-" + Long.toHexString(System.nanoTime());
		String digestUri = sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256;
		DigestMethod digest = fac.newDigestMethod(digestUri, null);

		Element qualifying = doc.createElementNS(XADES, "xades:QualifyingProperties");
		// createElementNS adds no xmlns attribute. Declaring the prefix here puts it in place when
		// the properties are canonicalized for their digest.
		qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
		// Target points back at the Signature element, which receives the same id in
		// newXMLSignature.
		qualifying.setAttribute("Target", "#" + id);
		Element signed = add(qualifying, XADES, "xades:SignedProperties", null);
		signed.setAttribute("Id", id + "-SignedProperties");
		// Marking Id as an ID attribute lets the "#...-SignedProperties" reference resolve. The
		// sign context registers it again below.
		signed.setIdAttribute("Id", true);
		Element props = add(signed, XADES, "xades:SignedSignatureProperties", null);
		add(props, XADES, "xades:SigningTime", signingTime(date, time));
		Element certificate = add(add(props, XADES, "xades:SigningCertificate", null), XADES, "xades:Cert", null);
		digestOf(add(certificate, XADES, "xades:CertDigest", null), digestUri,
			Base64.getEncoder().encodeToString(MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(cert.getEncoded())));
		Element serial = add(certificate, XADES, "xades:IssuerSerial", null);
		// getName() gives the issuer in RFC 2253 form.
		add(serial, DS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
		add(serial, DS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
		Element policy = add(add(props, XADES, "xades:SignaturePolicyIdentifier", null), XADES, "xades:SignaturePolicyId", null);
		add(add(policy, XADES, "xades:SigPolicyId", null), XADES, "xades:Identifier", policyUrl);
		// El resumen publicado de la política de Facturae es SHA-1.
		digestOf(add(policy, XADES, "xades:SigPolicyHash", null), DigestMethod.SHA1, policyHash);
		add(add(add(props, XADES, "xades:SignerRole", null), XADES, "xades:ClaimedRoles", null), XADES, "xades:ClaimedRole", "emisor");

		// The empty URI with the enveloped transform digests the whole document, leaving out the
		// signature element that is added to it.
		Reference document = fac.newReference("", digest,
			List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, id + "-Ref");
		// The Type value marks this reference as the XAdES signed properties. It digests only the
		// SignedProperties element inside the object.
		Reference properties = fac.newReference("#" + id + "-SignedProperties", digest, null,
			"http://uri.etsi.org/01903#SignedProperties", null);
		SignedInfo info = fac.newSignedInfo(
			fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
			fac.newSignatureMethod(sha1 ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256, null),
			List.of(document, properties));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))));
		// The qualifying properties go inside a ds:Object of the signature, so they are embedded
		// in the document along with it.
		XMLObject object = fac.newXMLObject(List.of(new DOMStructure(qualifying)), null, null, null);
		XMLSignature signature = fac.newXMLSignature(info, keyInfo, List.of(object), id, null);
		// With the root element as the parent, the signature is appended as the root's last child.
		DOMSignContext context = new DOMSignContext(credentials.getPrivateKey(), doc.getDocumentElement());
		// Elements the API creates get the ds prefix, matching the ds: names already used in the
		// properties.
		context.setDefaultNamespacePrefix("ds");
		// The reference dereferencer uses this registration to find the element by its Id during
		// sign.
		context.setIdAttributeNS(signed, null, "Id");
		signature.sign(context);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The identity transform writes the signed tree as it stands, with no indentation.
		// Whitespace added after signing would change the digested content.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static Element add(Element parent, String ns, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static void digestOf(Element parent, String algorithm, String value) {
		// DigestMethod must come before DigestValue, as XMLDSig orders them.
		add(parent, DS, "ds:DigestMethod", null).setAttribute("Algorithm", algorithm);
		add(parent, DS, "ds:DigestValue", value);
	}

	/** Fecha y hora locales en formato xsd:dateTime con la zona del equipo. */
	private static String signingTime(XDate date, XTime time) {
		// Uses the default time zone. The XXX pattern prints it as an offset such as +01:00, or as
		// Z when the offset is zero.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// With no time given, the time of day already held in date is kept.
		if (time != null) {
			Calendar t = Calendar.getInstance();
			t.setTime(time);
			c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
			c.set(Calendar.SECOND, t.get(Calendar.SECOND));
		}
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(c.getTime());
	}
}
