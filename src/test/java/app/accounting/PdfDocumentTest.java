package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfDocumentTest {
	@TempDir
	Path dir;

	private static String latin1(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * A null key and certificate give an unsigned file.
	 */
	private static File write(File file, PrivateKey key, X509Certificate cert) {
		try(PdfDocument doc = new PdfDocument(file, key, cert, false)) {
			for(int page = 1; page <= 2; page++) {
				Graphics2D g = doc.newPage();
				TextBlock text = new TextBlock(0, 0, 300, 100, FontStyle.BODY, HAlign.LEFT);
				text.append("Hoja " + page);
				Block.paintChild(Orientation.forPdf(), g, text);
				g.drawRect(10, 10, 50, 20);
				g.dispose();
			}
		}
		return file;
	}

	@Test
	void pdfIsWrittenAndReadBack() throws Exception {
		byte[] pdf = Files.readAllBytes(write(dir.resolve("a.pdf").toFile(), null, null).toPath());
		String text = latin1(pdf);
		assertTrue(text.startsWith("%PDF-1.4"));
		assertTrue(text.contains("/Count 2"));
		// Every cross-reference entry points at its object
		int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 10).trim().split("\\s")[0]);
		// Only in-use entries ("n") match, with 10-digit offsets; the free entry of object 0 does
		// not.
		Matcher m = Pattern.compile("(\\d{10}) 00000 n").matcher(text.substring(xref));
		// Matched entries are expected to belong to objects 1, 2, 3 and so on, in order.
		int object = 1;
		while(m.find()) {
			int offset = Integer.parseInt(m.group(1));
			assertTrue(text.startsWith(object + " 0 obj", offset), "object " + object);
			object++;
		}
		// Two pages produce at least eight objects.
		assertTrue(object > 8);
		// The page contents inflate to drawing operators with the text of each page
		StringBuilder contents = new StringBuilder();
		Matcher s = Pattern.compile("/FlateDecode >>\nstream\n").matcher(text);
		while(s.find()) {
			int end = text.indexOf("\nendstream", s.end());
			// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets into pdf.
			byte[] data = new byte[end - s.end()];
			System.arraycopy(pdf, s.end(), data, 0, data.length);
			contents.append(latin1(new InflaterInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes()));
		}
		assertTrue(contents.indexOf("Hoja 1") >= 0 && contents.indexOf("Hoja 2") >= 0, contents.toString());
		assertTrue(contents.indexOf(" re") >= 0);
	}

	@Test
	void signedPdfDigestCoversTheFileOutsideTheSignature() throws Exception {
		File store = dir.resolve("k.p12").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Prueba", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secreto", "-keypass", "secreto").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "secreto".toCharArray());
		}
		PrivateKey key = (PrivateKey) ks.getKey("k", "secreto".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("k");
		byte[] pdf = Files.readAllBytes(write(dir.resolve("s.pdf").toFile(), key, cert).toPath());
		String text = latin1(pdf);
		Matcher r = Pattern.compile("/ByteRange \\[0 (\\d+) (\\d+) (\\d+)\\]").matcher(text);
		assertTrue(r.find());
		// ByteRange [0 a b c]: bytes 0..a and b..b+c are signed; the gap a..b holds the hex
		// signature.
		int a = Integer.parseInt(r.group(1)), b = Integer.parseInt(r.group(2)), c = Integer.parseInt(r.group(3));
		// The second range reaches the end of the file.
		assertEquals(pdf.length, b + c);
		assertEquals('<', pdf[a]);
		assertEquals('>', pdf[b - 1]);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(pdf, 0, a);
		md.update(pdf, b, c);
		byte[] digest = md.digest();
		// The brackets are dropped, leaving the hex text between them.
		byte[] cms = HexFormat.of().parseHex(text.substring(a + 1, b - 1));
		String der = HexFormat.of().formatHex(cms);
		// The CMS carries the digest of the signed ranges and the signer's certificate
		assertTrue(der.contains(HexFormat.of().formatHex(digest)));
		assertTrue(der.contains(HexFormat.of().formatHex(cert.getEncoded())));
	}
}
