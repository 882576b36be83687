package lib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

public
class FileBase64Encoder {

    private final File file;
    private final String label;


    public
    FileBase64Encoder(File file, String label) {
        this.file  = file;
        this.label = label;
    }


    final
    String getLabel() {
        return this.label;
    }

    final
    void writeBase64(Writer result) throws IOException {

        try (InputStream in = new BufferedInputStream(
                new FileInputStream(this.file))) {
            // 57 input bytes encode to exactly one 76-character line.
            byte[] bytes = new byte[57];

            Base64.Encoder base64 = Base64.getEncoder();

            for (int n; (n = this.readFully(in, bytes)) > 0; ) {
                // If n < bytes.length, create a truncated byte[].
                byte[] chunk = (n < bytes.length)
                    ? Arrays.copyOf(bytes, n)
                    :       bytes;
                String base64ed = base64.encodeToString(chunk);
                // Every line, including the first, is preceded by CRLF, so the output starts with
                // a line break.
                result.append("\r\n").append(base64ed);
            } // end for read
        }
    } // end method writeBase64


    // Fill target as far as the stream allows; returns the number of bytes read.
    private
    int readFully(InputStream stream, byte[] target) throws IOException {
        int n;
        int read;
        // A single read may return fewer bytes than asked, so reading repeats until the buffer is
        // full or the stream ends.
        for (n = 0; n < target.length; n += read) {
            read = stream.read(target, n, target.length - n);
            // End of stream returns the partial count; zero means nothing was left.
            if (read < 0)
                return n;
        } // end for n

        assert n == target.length;
        return n;
    } // end method readFully
}
