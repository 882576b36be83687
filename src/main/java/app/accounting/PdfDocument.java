/*
 * Writes a PDF file through a PdfStreams writer. newPage starts a page and returns a PdfGraphics
 * that draws into a new PdfPage, with drawSignatureText handed over as a callback. Graphic states
 * and images are written as objects on first request and cached by key, so repeated requests reuse
 * one object. close writes four Type1 fonts, then the Pages object with resources shared by all
 * pages, then each page and the trailer; drawing must be finished before it, and a second call
 * does nothing.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import lib.util.Diagnostics;
import lib.util.XDate;

public class PdfDocument implements AutoCloseable {

    private final File file;
    private PdfStreams writer;
    /**
     * Kept in creation order, which close relies on when it numbers the Kids entries.
     */
    private final ArrayList pages = new ArrayList();
    /**
     * Maps an alpha string to an entry such as "/GS1 12 0 R"; insertion order fixes the order of
     * the ExtGState listing.
     */
    private final Map graphicStates = new LinkedHashMap();
    /**
     * Keyed by Image, with entries such as "/Im1 14 0 R" that close lists under XObject.
     */
    private final Map images = new LinkedHashMap();
    /**
     * Defaults come from PageUnits; close writes whichever size is current then as the single
     * MediaBox.
     */
    private Dimension pageSize = PageUnits.getPageSize();
    private Insets margins = PageUnits.getMargins();
    private final String signatureText;

    /**
     * Passes no key or certificate, so pages carry no signature line.
     */
    public PdfDocument(File file) {
        this(file, null, null, false);
    }

    /**
     * The signature text is built only when showSignature is set and the certificate is not null.
     * Without it, pages carry no signature line.
     */
    public PdfDocument(File file, PrivateKey privateKey, X509Certificate certificate, boolean showSignature) {
        this.file = file;
        this.writer = new PdfStreams(file, privateKey, certificate);
        this.signatureText = showSignature ? buildSignatureText(certificate) : null;
    }

    /**
     * Serials longer than 8 characters are masked: "1234567890" keeps substring(3, 8) and becomes
     * "***45678**"; shorter serials appear whole and a null serial is left out.
     */
    private String buildSignatureText(X509Certificate certificate) {
        if (certificate == null)
            return null;

        CertificateInfo info = new CertificateInfo(certificate);
        String s = info.getSerial();
        if (s != null && s.length() > 8)
            s = "***" + s.substring(3, s.length() - 2) + "**";

        StringBuilder text = new StringBuilder();
        text.append("Firmado por ");
        text.append(info.getName());
        if (s != null)
            text.append(" - ").append(s);

        text.append(" el día ");
        text.append(new XDate());
        text.append(" con un certificado emitido por ");
        text.append(info.getIssuer());

        return text.toString();
    }

    /**
     * Both setters copy their argument, so later changes to the caller's object do not reach the
     * document.
     */
    public void setPageSize(Dimension dimension) {
        pageSize = new Dimension(dimension);
    }

    public void setMargins(Insets insets) {
        margins = new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Each page shifts its origin by the left and top margins, and by a further -5 in y when a
     * signature line is present.
     */
    public PdfGraphics newPage() {
        writer.beginPage();
        PdfPage page = new PdfPage();
        pages.add(page);
        PdfGraphics graphics = new PdfGraphics(pageSize.width, pageSize.height, this, page, writer, this::drawSignatureText);
        graphics.setStroke(new BasicStroke(1.0F));
        graphics.translate(margins.left, margins.top);
        if (signatureText != null)
            graphics.translate(0, -5);
        return graphics;
    }

    /**
     * Draws the signature line centred under the content area, squeezed to fit and placed on a
     * white box.
     */
    private void drawSignatureText(PdfGraphics graphics) {
        if (signatureText == null)
            return;
        FontStyle style = FontStyle.R;
        Font font = style.getFont();
        // With all margins zero, the default PageUnits margins are still subtracted, for example
        // 595 - 30 - 30 = 535, so the line stays off the paper edge.
        float availableWidth = (float) pageSize.width - (float) margins.left - (float) margins.right;
        float textWidth = style.stringWidth(signatureText);
        boolean noMargins = margins.left == 0 && margins.right == 0 && margins.top == 0 && margins.bottom == 0;
        if (noMargins) {
            Insets insets = PageUnits.getMargins();
            availableWidth -= insets.left + insets.right;
        }
        // Centres the text, for example (500 - 400) / 2 = 50; text wider than the space starts at
        // 0.
        float x = availableWidth < textWidth ? 0.0F : (availableWidth - textWidth) / 2.0F;
        // Combined with newPage's translations, the baseline lands at height - bottom + 2 on the
        // page, for example 842 - 40 + 2 = 804.
        float y = pageSize.height - margins.top - margins.bottom + 7;
        if (noMargins) {
            x += PageUnits.toPixels(10);
            y -= 2 + PageUnits.getMargins().bottom;
        }
        // Squeeze the text horizontally when it does not fit the available width
        if (availableWidth < textWidth) {
            // Scales only horizontally, for example 500 / 625 = 0.8, so the drawn width equals the
            // available width.
            font = font.deriveFont(AffineTransform.getScaleInstance(availableWidth / textWidth, 1.0D));
            textWidth = availableWidth;
        }
        // The box reaches 9 units above and 3 below the baseline and 1 unit past each end, hiding
        // whatever lies beneath.
        graphics.setColor(Color.white);
        graphics.fillRect((int) x - 1, (int) y - 9, (int) textWidth + 2, 12);
        graphics.setColor(Color.black);
        graphics.setFont(font);
        graphics.drawString(signatureText, x, y);
    }

    /**
     * The string is written verbatim as both the stroke (/CA) and fill (/ca) alpha, so it must be
     * a PDF number such as "0.5".
     */
    public String getGraphicsStateRef(String s) {
        String entry = (String) graphicStates.get(s);
        if (entry == null) {
            int i = writer.beginObject();
            writer.print("<<\n");
            writer.print("/CA " + s + "\n");
            writer.print("/ca " + s + "\n");
            writer.print("/AIS false\n");
            writer.print(">>\n");
            writer.endObject();
            // The number is taken from the size before insertion, so the first state is /GS1 and
            // later ones count up from there.
            entry = "/GS" + (graphicStates.size() + 1) + ' ' + i + " 0 R";
            graphicStates.put(s, entry);
        }
        // Only the resource name, without the object reference
        return entry.substring(0, entry.indexOf(' '));
    }

    /**
     * JPEG data in an ImageData is embedded unchanged; any other image is rasterised and deflated;
     * only the name, such as "/Im1", is returned.
     */
    public String getImageRef(Image image, ImageObserver observer) {
        String s = (String) images.get(image);
        if (s == null) {
            int i = writer.beginObject();
            if (image instanceof ImageData)
                writeJpegImage((ImageData) image);
            else
                writeFlateImage(image, observer);

            s = "/Im" + (images.size() + 1) + ' ' + i + " 0 R";
            images.put(image, s);
        }
        return s.substring(0, s.indexOf(' '));
    }

    /**
     * Declares DeviceRGB at 8 bits per component with DCTDecode, so the bytes must be a JPEG in
     * that colour layout.
     */
    private void writeJpegImage(ImageData jpeg) {
        int i = jpeg.pixelWidth();
        int j = jpeg.pixelHeight();
        byte data[] = jpeg.getData();
        writer.print("<< /Type /XObject\n");
        writer.print("/Subtype /Image\n");
        writer.print("/Width " + i + "\n");
        writer.print("/Height " + j + "\n");
        writer.print("/ColorSpace /DeviceRGB\n");
        writer.print("/BitsPerComponent 8\n");
        writer.print("/Length " + data.length + "\n");
        writer.print("/Filter /DCTDecode\n");
        writer.print(">>\n");
        writer.print("stream\n");
        writer.write(data);
        writer.print("endstream\n");
        writer.endObject();
    }

    /**
     * The image must be fully loaded: AWT reports -1 for an unknown width or height, and
     * BufferedImage rejects sizes below 1.
     */
    private void writeFlateImage(Image image, ImageObserver observer) {
        int i = image.getWidth(observer);
        int j = image.getHeight(observer);
        BufferedImage bgrImage = new BufferedImage(i, j, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = bgrImage.createGraphics();
        // Clearing to white first makes transparent pixels come out white, since the buffer has no
        // alpha.
        graphics.setBackground(Color.white);
        graphics.clearRect(0, 0, i, j);
        graphics.drawImage(image, 0, 0, observer);
        graphics.dispose();
        // The raster's backing array holds three bytes per pixel, row after row.
        byte pixels[] = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();
        // Pixels are stored as BGR; swap to RGB order
        for (int k = 0; k < pixels.length; k += 3) {
            byte blue = pixels[k];
            pixels[k] = pixels[k + 2];
            pixels[k + 2] = blue;
        }

        // DeflaterOutputStream produces the zlib format that FlateDecode expects; closing it
        // finishes the data before its size is read.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try {
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(pixels);
            }
        } catch (IOException e) {
            throw Diagnostics.toRuntimeException(e);
        }
        writer.print("<< /Type /XObject\n");
        writer.print("/Subtype /Image\n");
        writer.print("/Width " + i + "\n");
        writer.print("/Height " + j + "\n");
        writer.print("/ColorSpace /DeviceRGB\n");
        writer.print("/BitsPerComponent 8\n");
        writer.print("/Length " + compressed.size() + "\n");
        writer.print("/Filter /FlateDecode\n");
        writer.print(">>\n");
        writer.print("stream\n");
        try {
            // The compressed bytes go straight into the writer, whose output position /Length
            // above already accounts for.
            compressed.writeTo(writer);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        writer.print("endstream\n");
        writer.endObject();
    }

    public File getFile() {
        return file;
    }

    /**
     * A null writer marks the document as closed.
     */
    @Override
    public void close() {
        if (writer == null)
            return;
        // Object numbers for F1 (Helvetica), F1B, F2 (Courier) and F2B, referenced in the shared
        // font resources below.
        int i = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Helvetica\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();
        int j = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Helvetica-Bold\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();
        int k = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Courier\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();
        int l = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Courier-Bold\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();
        int pagesObject = writer.beginObject();
        writer.print("<< /Type /Pages\n");
        // The pages are assumed to be the objects written right after the Pages object, numbered
        // pagesObject+1 to pagesObject+n. This relies on PdfPage.writeTo writing exactly one object
        // per page, in list order. With no pages, the Kids array still names pagesObject+1.
        writer.print("/Kids [ " + (pagesObject + 1) + " 0 R\n");
        int pageCount = pages.size();
        // Starts at 2 because the first kid is already printed; with pagesObject 20 and 3 pages
        // the kids are 21, 22 and 23.
        for (int page = 2; page <= pageCount; page++)
            writer.print(pagesObject + page + " 0 R\n");

        writer.print("]\n");
        writer.print("/Count " + pageCount + "\n");
        writer.print("/MediaBox [0 0 ");
        writer.print(pageSize.width + " ");
        writer.print(pageSize.height + "]\n");
        writer.print("/Resources << /Font <<\n");
        writer.print("/F1 " + i + " 0 R\n");
        writer.print("/F1B " + j + " 0 R\n");
        writer.print("/F2 " + k + " 0 R\n");
        writer.print("/F2B " + l + " 0 R >>\n");
        // Each cached entry prints as a name followed by its reference, forming the pairs of the
        // ExtGState dictionary.
        if (!graphicStates.isEmpty()) {
            writer.print("/ExtGState <<\n");
            String s;
            for (Iterator iterator = graphicStates.values().iterator(); iterator.hasNext(); writer.print(s + "\n"))
                s = (String) iterator.next();

            writer.print(">>\n");
        }
        // Images are listed the same way under XObject.
        if (!images.isEmpty()) {
            writer.print("/XObject <<\n");
            String image;
            for (Iterator imageIterator = images.values().iterator(); imageIterator.hasNext(); writer.print(image + "\n"))
                image = (String) imageIterator.next();

            writer.print(">>\n");
        }
        // Closes the Resources dictionary and then the Pages dictionary.
        writer.print(">>\n");
        writer.print(">>\n");
        writer.endObject();
        // Each page receives pagesObject so it can refer back to its parent.
        for (Iterator pageIterator = pages.iterator(); pageIterator.hasNext();) {
            PdfPage page = (PdfPage) pageIterator.next();
            page.writeTo(writer, pagesObject);
        }

        // The trailer is given the Pages object number.
        writer.writeTrailer(pagesObject);
        writer.close();
        writer = null;
    }
}
