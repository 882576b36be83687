package app.accounting;

/**
 * Página de un PdfDocument: su contenido se escribe como objeto en cuanto la página se termina, y
 * el objeto de la página, al cerrar el documento.
 */
public class PdfPage {
	/**
	 * 0 means setContent was never called, and writeTo then leaves out /Contents.
	 */
	private int contentObject;

	/** Escribe el contenido comprimido de la página. */
	public void setContent(PdfStreams writer, byte[] deflated) {
		// setContent must run before writeTo, since the page object refers to this object's
		// number.
		contentObject = writer.beginObject();
		writer.print("<< /Length " + deflated.length + " /Filter /FlateDecode >>\nstream\n");
		writer.write(deflated);
		writer.print("\nendstream\n");
		writer.endObject();
	}

	/** Escribe el objeto de la página, hijo del objeto Pages indicado. */
	public void writeTo(PdfStreams writer, int parent) {
		writer.beginObject();
		writer.print("<< /Type /Page\n/Parent " + parent + " 0 R\n");
		if(contentObject != 0) {
			writer.print("/Contents " + contentObject + " 0 R\n");
		}
		writer.print(">>\n");
		writer.endObject();
	}
}
