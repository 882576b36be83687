/*
 * Sends the changes in a file to a peer page by page, with pages of 4096 bytes compared by MD5.
 * For each block of up to 1024 pages it writes the local digests to output, reads the same number
 * of digest bytes back from reader, and writes the raw bytes of every page whose two digests
 * differ. Pages are compared only up to the smaller of the two valid sizes. Pages of raf from
 * there up to oldFile's valid size are sent whole without hashing.
 */
package app.accounting;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.DigestException;
import java.security.MessageDigest;

import lib.util.Diagnostics;
import lib.util.Digests;

public class PageDiffer
{
    private final String        path;
    private final MessageDigest md5 = Digests.md5();
    private final byte[]        pageBuffer = new byte[4096];
    /**
     * Room for 1024 digests of 16 bytes each, which is one block; oldHashes holds the peer's
     * digests for the same block.
     */
    private final byte[]        newHashes = new byte[16384];
    private final byte[]        oldHashes = new byte[16384];
    
    public PageDiffer(String path)
    {
        this.path = path;
    }
    
    public void writeDiff(DataReader reader, DataWriter output, DatabaseFileEntry oldFile, DatabaseFileEntry newFile, RandomAccessFile raf)
            throws IOException
    {
        final long oldLen = oldFile.validSize;
        final long newLen = newFile.validSize;
        final long readLimit = Math.min(oldLen, newLen);
        int hashPos = 0;
        for (long offset = 0; offset < readLimit; offset += 4096)
        {
            // After 1024 pages the slot wraps to 0, which makes pageChanged hash the next block.
            // For example, at offset 4096 × 1024 hashPos has reached 16384 and is reset.
            if (hashPos == newHashes.length)
                hashPos = 0;
            if (pageChanged(reader, output, raf, readLimit, offset, hashPos))
                copyPage(output, raf, readLimit, offset);
            hashPos += 16;
        }

        for (long offset = readLimit; offset < oldLen; offset += 4096)
            copyPage(output, raf, oldLen, offset);
    }
    
    private void copyPage(DataWriter output, RandomAccessFile input, long limit, long offset)
            throws IOException
    {
        // The last page may be short. For example, with limit 10000 and offset 8192 only 1808
        // bytes are sent.
        int len = (int) Math.min(limit - offset, 4096);
        input.seek(offset);
        input.readFully(pageBuffer, 0, len);
        output.writeRawBytes(pageBuffer, 0, len);
        output.flush();
    }

    private boolean pageChanged(DataReader reader, DataWriter output, RandomAccessFile raf, long readLimit, long offset, int hashPos)
            throws IOException
    {
        // The first page of each block triggers hashing of the whole block, and later pages only
        // compare their 16-byte slot.
        if (hashPos == 0)
            hashPages(reader, output, raf, readLimit, offset);
        int end = hashPos + 16;
        for (int i = hashPos; i < end; i++)
            if (newHashes[i] != oldHashes[i])
                return true;
        return false;
    }
    
    /**
     * Reads consecutive pages from offset, stopping at 1024 pages or at readLimit, and stores and
     * sends each digest.
     */
    private void hashPages(DataReader reader, DataWriter output, RandomAccessFile raf, long readLimit, long offset)
            throws IOException
    {
        long lastTime = System.currentTimeMillis();
        long remain = readLimit - offset;
        assert remain > 0;
        raf.seek(offset);
        int hashPos = 0;
        for (int i = 0; i < 1024 && remain > 0; i++)
        {
            int len = (int) Math.min(remain, 4096);
            raf.readFully(pageBuffer, 0, len);
            remain -= len;
            try
            {
                md5.reset();
                md5.update(pageBuffer, 0, len);
                // digest returns the number of bytes it wrote; anything other than 16 is treated
                // as an error.
                if (md5.digest(newHashes, hashPos, 16) != 16)
                    throw new IOException("Tamaño inesperado de MD5.");
                output.writeRawBytes(newHashes, hashPos, 16);
                hashPos += 16;
                long now = System.currentTimeMillis();
                // During a long block, digests written so far are flushed at least every five
                // seconds.
                if (now - lastTime > 5000)
                {
                    lastTime = now;
                    output.flush();
                }
            }
            catch (DigestException ex)
            {
                throw Diagnostics.toIOException(ex);
            }
        }
        output.flush();
        // Runs after the final flush and reads exactly as many digest bytes as were written for
        // this block.
        reader.readBytes(oldHashes, 0, hashPos);
    }
}
