package app.accounting;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeMap;

/**
 * Diario de páginas (PAGES.map): copias de las páginas confirmadas modificadas desde el último
 * checkpoint. Cada hueco guarda el número de página (int) y la página; el índice página -> hueco se
 * reconstruye leyendo el fichero al abrirlo, y un hueco incompleto al final se descarta.
 */
final class Journal {
    private final File file;
    private final int pageSize;
    private final int slotSize;
    private final TreeMap<Integer, Integer> slots = new TreeMap<>();
    private RandomAccessFile raf;
    private FileChannel channel;
    private final ByteBuffer idBuffer = ByteBuffer.allocate(4);

    Journal(File file, int pageSize) throws IOException {
        this.file = file;
        this.pageSize = pageSize;
        // A slot is a 4-byte page number followed by the page: a page size of 4096 gives 4100-byte
        // slots.
        this.slotSize = pageSize + 4;
        raf = new RandomAccessFile(file, "rw");
        channel = raf.getChannel();
        // Integer division leaves out a trailing partial slot, and setLength below cuts it off the
        // file.
        long count = raf.length() / slotSize;
        for (int slot = 0; slot < count; slot++) {
            idBuffer.clear();
            channel.read(idBuffer, (long) slot * slotSize);
            slots.put(idBuffer.getInt(0), slot);
        }
        raf.setLength(count * slotSize);
    }

    int getPageCount() {
        return slots.size();
    }

    /** Primera página del diario, o -1 si está vacío. */
    int getFirstPage() {
        return slots.isEmpty() ? -1 : slots.firstKey();
    }

    /** Página siguiente en orden, o -1 si no hay más. */
    int getNextPage(int pageId) {
        Integer next = slots.higherKey(pageId);
        return next == null ? -1 : next;
    }

    /** Lee la copia de la página; false si la página no está en el diario. */
    boolean read(int pageId, ByteBuffer buffer) throws IOException {
        Integer slot = slots.get(pageId);
        if (slot == null) {
            return false;
        }
        buffer.rewind();
        // The 4 bytes of the page number are skipped.
        long pos = (long) slot * slotSize + 4;
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, pos + buffer.position()) < 0) {
                throw new IOException("Diario truncado: " + file);
            }
        }
        return true;
    }

    /** Guarda la página entera; devuelve los bytes de página escritos. */
    int write(int pageId, ByteBuffer buffer) throws IOException {
        Integer slot = slots.get(pageId);
        if (slot == null) {
            // A new page takes the next slot at the end, so slots stay numbered 0 to n-1.
            slot = slots.size();
            idBuffer.clear();
            idBuffer.putInt(0, pageId);
            // The page number is written before the page. If writing stops between the two, the
            // slot is short and is dropped on the next open.
            channel.write(idBuffer, (long) slot * slotSize);
            slots.put(pageId, slot);
        }
        // The whole buffer is written from position 0, whatever its position was before.
        buffer.rewind();
        long pos = (long) slot * slotSize + 4;
        int written = 0;
        while (buffer.hasRemaining()) {
            written += channel.write(buffer, pos + written);
        }
        return written;
    }

    void sync() throws IOException {
        // force(true) also flushes metadata, so a grown file length survives as well as the data.
        channel.force(true);
    }

    void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
            channel = null;
        }
    }

    void delete() throws IOException {
        close();
        slots.clear();
        // A file that cannot be deleted raises IOException. The index is already cleared by then.
        if (file.exists() && !FileUtils.delete(file)) {
            throw new IOException("No se ha podido borrar " + file);
        }
    }
}
