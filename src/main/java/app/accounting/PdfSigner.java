package app.accounting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.util.Diagnostics;

/**
 * Firma PKCS#7 separada (adbe.pkcs7.detached) de un PDF: reserva el hueco de la firma al escribir
 * el documento y, una vez cerrado el fichero, calcula el resumen de los bytes fuera del hueco y lo
 * rellena con el CMS SignedData.
 */
final class PdfSigner {
	private static final int SIGNATURE_SIZE = 16384;
	/**
	 * Ten-digit fields leave room for any real range; the final range is padded with spaces to
	 * exactly this length so no later byte moves.
	 */
	private static final String BLANK_RANGE = "[0 0000000000 0000000000 0000000000]";

	private final PrivateKey key;
	private final X509Certificate certificate;
	private long byteRangeAt, contentsStart, contentsEnd;

	PdfSigner(PrivateKey key, X509Certificate certificate) {
		this.key = key;
		this.certificate = certificate;
	}

	/** Escribe el diccionario de firma y su campo; devuelve el número del campo. */
	int writeObjects(PdfStreams w, int firstPage) {
		int sig = w.beginObject();
		w.print("<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached\n");
		w.print("/M (D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ")\n/ByteRange ");
		// The three positions are recorded while writing, because the gaps are filled in only
		// after the file is closed.
		byteRangeAt = w.getPosition();
		w.print(BLANK_RANGE + "\n/Contents ");
		contentsStart = w.getPosition();
		// Two hex digits per byte: 32768 zeros between the angle brackets, whatever the CMS's real
		// size.
		w.print("<" + "0".repeat(SIGNATURE_SIZE * 2) + ">");
		contentsEnd = w.getPosition();
		w.print("\n>>\n");
		w.endObject();
		int field = w.beginObject();
		w.print("<< /Type /Annot /Subtype /Widget /FT /Sig /T (Firma) /V " + sig + " 0 R /Rect [0 0 0 0] /F 132 /P "
				+ firstPage + " 0 R >>\n");
		w.endObject();
		return field;
	}

	/** Completa el rango de bytes y la firma en el fichero ya cerrado. */
	void sign(File file) {
		try(RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			long length = raf.length();
			// The range excludes the brackets and the hex between them; e.g. start 1000, end
			// 33770, length 40000 gives "[0 1000 33770 6230]".
			StringBuilder range = new StringBuilder("[0 " + contentsStart + " " + contentsEnd + " " + (length - contentsEnd) + "]");
			while(range.length() < BLANK_RANGE.length()) {
				range.append(' ');
			}
			raf.seek(byteRangeAt);
			raf.write(range.toString().getBytes(StandardCharsets.ISO_8859_1));
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			digest(raf, md, 0, contentsStart);
			digest(raf, md, contentsEnd, length - contentsEnd);
			byte[] cms = buildCms(md.digest());
			// The CMS must fit into the reserved hex digits, at most SIGNATURE_SIZE bytes.
			if(cms.length > SIGNATURE_SIZE) {
				throw new IOException("La firma no cabe en el documento.");
			}
			StringBuilder hex = new StringBuilder();
			for(byte b : cms) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			// The +1 skips the '<'; digits not overwritten stay zero.
			raf.seek(contentsStart + 1);
			raf.write(hex.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch(IOException | GeneralSecurityException e) {
			throw Diagnostics.toRuntimeException(e);
		}
	}

	private static void digest(RandomAccessFile raf, MessageDigest md, long from, long count) throws IOException {
		byte[] buffer = new byte[8192];
		raf.seek(from);
		while(count > 0) {
			// Reads exactly count bytes; an end of file before that raises an error instead of
			// signing a short digest.
			int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
			if(n < 0) {
				throw new IOException("Fin de fichero inesperado");
			}
			md.update(buffer, 0, n);
			count -= n;
		}
	}

	private byte[] buildCms(byte[] digest) throws GeneralSecurityException {
		// EC keys sign with ECDSA; any other key algorithm is treated as RSA.
		boolean ec = key.getAlgorithm().equals("EC");
		byte[] sha256 = der(0x30, oid("2.16.840.1.101.3.4.2.1"), new byte[] {5, 0});
		byte[] data = oid("1.2.840.113549.1.7.1");
		// The second attribute carries the digest of the PDF bytes as an OCTET STRING.
		byte[] attributes = concat(
				der(0x30, oid("1.2.840.113549.1.9.3"), der(0x31, data)),
				der(0x30, oid("1.2.840.113549.1.9.4"), der(0x31, der(0x04, digest))));
		Signature signature = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
		signature.initSign(key);
		// Se firman los atributos codificados como SET, aunque en el SignerInfo van como [0]
		signature.update(der(0x31, attributes));
		byte[] signerInfo = der(0x30,
				der(0x02, BigInteger.ONE.toByteArray()),
				der(0x30, certificate.getIssuerX500Principal().getEncoded(), der(0x02, certificate.getSerialNumber().toByteArray())),
				sha256,
				der(0xA0, attributes),
				ec ? der(0x30, oid("1.2.840.10045.4.3.2")) : der(0x30, oid("1.2.840.113549.1.1.1"), new byte[] {5, 0}),
				der(0x04, signature.sign()));
		byte[] signedData = der(0x30,
				der(0x02, BigInteger.ONE.toByteArray()),
				der(0x31, sha256),
				der(0x30, data),
				der(0xA0, certificate.getEncoded()),
				der(0x31, signerInfo));
		return der(0x30, oid("1.2.840.113549.1.7.2"), der(0xA0, signedData));
	}

	private static byte[] oid(String dotted) {
		String[] parts = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one byte: "2.16" gives 2 * 40 + 16 = 96.
		out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
		for(int i = 2; i < parts.length; i++) {
			long v = Long.parseLong(parts[i]);
			int shift = 0;
			// Later arcs are base 128, high bit set on every byte but the last; 840 becomes 0x86
			// 0x48.
			while((v >> (shift + 7)) != 0) {
				shift += 7;
			}
			for(; shift > 0; shift -= 7) {
				out.write((int) (0x80 | ((v >> shift) & 0x7F)));
			}
			out.write((int) (v & 0x7F));
		}
		return der(0x06, out.toByteArray());
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** Elemento DER con la etiqueta y el contenido dados. */
	static byte[] der(int tag, byte[]... parts) {
		byte[] content = concat(parts);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		// Short length form below 128; otherwise 0x81 to 0x83 and one to three length bytes, e.g.
		// 300 bytes gives 82 01 2C.
		if(len < 0x80) {
			out.write(len);
		} else if(len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if(len < 0x10000) {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len);
		} else {
			out.write(0x83);
			out.write(len >> 16);
			out.write(len >> 8);
			out.write(len);
		}
		out.writeBytes(content);
		return out.toByteArray();
	}
}
