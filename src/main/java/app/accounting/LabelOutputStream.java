package app.accounting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;

/*
 * Secuencia de salida que capta las
 * líneas generadas y las pone en el label de texto.
 */
class LabelOutputStream extends PrintStream {
    /**
     * One-byte buffer reused by write(int); both writes are synchronized, so it is not shared
     * between calls.
     */
    private byte[] buffer = new byte[1];
    private JLabel label;

    LabelOutputStream(JLabel label) {
        // The bytes collect in memory without auto-flush until a full line arrives.
        super(new ByteArrayOutputStream(), false);
        this.label = label;
    }

    @Override
    public synchronized void write(int b) {
        buffer[0] = (byte) b;
        // Single bytes go through the array path so line detection happens in one place.
        write(buffer, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        ByteArrayOutputStream baos = (ByteArrayOutputStream) this.out;
        // The buffer is decoded with the platform's default charset.
        String text = baos.toString();
        // Nothing is shown until a line ends with a newline.
        if (text.length() > 0 && text.endsWith("\n")) {
            // Poner la última línea en el label sin el salto de línea.
            String msg = text.substring(0, text.length() - 1);
            // When several lines arrived together, only the last complete one is shown.
            int i = msg.lastIndexOf((int) '\n');
            if (i != -1) {
                msg = msg.substring(i + 1);
            }
            // An empty line leaves the label and the buffer unchanged, so the lone newline stays
            // buffered.
            if (msg.length() > 0) {
                label.setText(msg);
                // Limpiar el buffer de la secuencia.
                baos.reset();
            }
        }
    }
}
