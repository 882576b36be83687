package app.accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import lib.util.Diagnostics;

/**
 * Salida de un fichero PDF: numera los objetos, anota su posición para la tabla de referencias y,
 * con clave y certificado, firma el documento al escribir el trailer (PdfSigner).
 */
public class PdfStreams extends OutputStream {
	private final File file;
	private final PrivateKey privateKey;
	private final X509Certificate certificate;
	private OutputStream out;
	private long position;
	/** Posición de cada objeto; el objeto n está en n - 1. */
	private final ArrayList<Long> offsets = new ArrayList<>();

	public PdfStreams(File file, PrivateKey privateKey, X509Certificate certificate) {
		this.file = file;
		this.privateKey = privateKey;
		this.certificate = certificate;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch(IOException e) {
			throw Diagnostics.toRuntimeException(e);
		}
		print("%PDF-1.4\n");
		// A comment line with high bytes right after the header marks the file as binary for PDF
		// readers.
		write(new byte[] {'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
	}

	/** Escribe el texto en ISO-8859-1, sin excepciones comprobadas. */
	public static void writeString(OutputStream out, String text) {
		try {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		} catch(IOException e) {
			throw Diagnostics.toRuntimeException(e);
		}
	}

	public void print(String text) {
		writeString(this, text);
	}

	@Override
	public void write(int b) {
		// Every write ends in write(byte[], int, int), so position counts each byte exactly once.
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
		} catch(IOException e) {
			throw Diagnostics.toRuntimeException(e);
		}
		// position counts bytes still in the buffer too, so it always equals the file offset of
		// the next byte.
		position += len;
	}

	/** Empieza un objeto nuevo y devuelve su número. */
	public int beginObject() {
		// Numbers start at 1 and follow the order of beginObject; the offset is taken before the
		// "obj" line.
		offsets.add(position);
		int number = offsets.size();
		print(number + " 0 obj\n");
		return number;
	}

	public void endObject() {
		print("endobj\n");
	}

	/** Al empezar cada página vuelca al fichero lo escrito de las anteriores. */
	public void beginPage() {
		try {
			out.flush();
		} catch(IOException e) {
			throw Diagnostics.toRuntimeException(e);
		}
	}

	/**
	 * Escribe el catálogo, la firma si la hay, la tabla de referencias y el trailer; pages es el
	 * objeto Pages del documento.
	 */
	public void writeTrailer(int pages) {
		PdfSigner signer = privateKey == null || certificate == null ? null : new PdfSigner(privateKey, certificate);
		String acroForm = "";
		if(signer != null) {
			// The signature objects are written before the catalog, which has to name the field in
			// /AcroForm.
			acroForm = "/AcroForm << /Fields [" + signer.writeObjects(this, pages + 1) + " 0 R] /SigFlags 3 >>\n";
		}
		int catalog = beginObject();
		print("<< /Type /Catalog\n/Pages " + pages + " 0 R\n" + acroForm + ">>\n");
		endObject();
		long xref = position;
		StringBuilder sb = new StringBuilder();
		// Entry 0 is the free-list head, so the table has one entry more than objects; each entry
		// is exactly 20 bytes.
		sb.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for(long offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root ").append(catalog).append(" 0 R >>\n");
		sb.append("startxref\n").append(xref).append("\n%%EOF\n");
		print(sb.toString());
		// Signing rewrites the file in place, so every byte must be on disk first; an unsigned
		// document stays open for the caller to close.
		if(signer != null) {
			close();
			signer.sign(file);
		}
	}

	long getPosition() {
		return position;
	}

	@Override
	public void close() {
		// A second close, e.g. after signing, does nothing.
		if(out == null) {
			return;
		}
		try {
			out.close();
		} catch(IOException e) {
			throw Diagnostics.toRuntimeException(e);
		} finally {
			out = null;
		}
	}
}
