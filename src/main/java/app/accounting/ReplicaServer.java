package app.accounting;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import lib.util.Diagnostics;
import lib.util.Digests;

/**
 * Réplica (Cont sync SERVIDOR [PUERTO [PUERTO_LOCAL]]): se registra en el servidor principal y
 * recibe de su StorageHost (SyncWorker, tag 28, y WalWriter, tag 32) los ficheros de las bases de
 * datos (ficheros enteros y diferencias de páginas de DirectorySync/PageDiffer), que guarda bajo
 * su propio directorio.
 */
public final class ReplicaServer implements Runnable {
    private final Socket socket;
    /** Última ruta recibida: un mensaje con ruta vacía se refiere a ella (StorageHost.dedupPath). */
    private String lastPath = "";
    /**
     * Registros de esquema (tipo 1) del WAL en curso de cada base de datos: su posición es el índice
     * de tabla de los registros 2, 3 y 4 (WriteAheadLog.addTable), y dan los tipos de sus columnas.
     */
    private static final Map<File, List<byte[]>> walPages = new HashMap<>();

    ReplicaServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Parámetros: servidor [puerto [puerto local]]");
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : MonitorServer.DEFAULT_PORT;
        // By default the replica listens on the port after the main server's.
        int localPort = args.length > 2 ? Integer.parseInt(args[2]) : port + 1;
        try (ServerSocket listener = new ServerSocket(localPort)) {
            // The listener is already bound before registering, so a connection the main server
            // opens right after its reply is not refused.
            register(args[0], port, localPort, 60000);
            System.out.println("Réplica de " + args[0] + ":" + port + " en el puerto " + localPort);
            serve(listener);
        }
    }

    /** Atiende, cada una en su hilo, las conexiones del StorageHost del principal. */
    static void serve(ServerSocket listener) throws IOException {
        while (true) {
            Thread thread = new Thread(new ReplicaServer(listener.accept()), "Réplica");
            // Daemon threads, so that if accept throws and main returns, open connections do not
            // keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Pide al servidor principal (por TLS, como exige ClientHandler) que envíe sus cambios a localPort. */
    static void register(String host, int port, int localPort, int timeout) throws IOException {
        try (Socket socket = SSLSocketFactory.getDefault().createSocket(host, port)) {
            FixedByteArrayOutput header = new FixedByteArrayOutput(4);
            // run checks the same two shorts on every incoming connection; both sides must agree
            // on them.
            header.writeShort(3028);
            header.writeShort(15);
            // The header goes straight to the socket stream before it is wrapped, so the wrapper
            // only handles the bytes that follow.
            socket.getOutputStream().write(header.getBuffer());
            DataWriter writer = new StreamDataWriter(SocketStreams.wrapOutput(socket, socket.getOutputStream()));
            writer.writeTag(28);
            writer.writeInt(localPort);
            writer.writeInt(timeout);
            writer.flush();
            if (new StreamDataReader(socket.getInputStream()).readUnsignedByte() != 28) {
                throw new IOException("Dato inesperado");
            }
        }
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream header = new DataInputStream(s.getInputStream());
            if (header.readShort() != 3028 || header.readShort() != 15) {
                throw new IOException("Número mágico erróneo");
            }
            DataReader in = new StreamDataReader(SocketStreams.wrapInput(s, s.getInputStream()));
            DataWriter out = new StreamDataWriter(SocketStreams.wrapOutput(s, s.getOutputStream()));
            int channel = in.readUnsignedByte();
            if (channel != 28 && channel != 32) {
                throw new IOException("Dato inesperado");
            }
            // The read timeout comes from the stream. A main server silent for longer ends this
            // thread with a logged SocketTimeoutException; 0 means no timeout.
            s.setSoTimeout(in.readInt());
            while (serve(in.readUnsignedByte(), in, out)) {
            }
        } catch (EOFException e) {
            // El servidor principal ha cerrado la conexión.
        } catch (Exception e) {
            LocalErrorLog.reportError(e);
        }
    }

    /** Atiende un mensaje; false cuando el principal pide reiniciar (38). */
    private boolean serve(int op, DataReader in, DataWriter out) throws IOException {
        switch (op) {
            case 0: // ping
            case 33: case 34: case 35: // inicio, fin o descarte de una edición
                // The path of 33 to 35 is read only to keep lastPath current and the stream
                // aligned.
                if (op != 0) path(in);
                return true;
            case 29:
                receiveFile(in);
                return true;
            case 32:
                receiveWal(path(in), in);
                return true;
            case 30:
                FileUtils.delete(path(in));
                return true;
            case 31:
                receiveDirectory(in, out);
                return true;
            case 36: { // el WAL de una base de datos pasa al histórico con el nombre dado
                File dir = path(in);
                // The long is read and dropped only to reach the history name.
                in.readLong();
                String history = in.readString();
                File wal = new File(dir, "WAL.dat"), walDir = new File(dir, "wal");
                File target = new File(walDir, history);
                if (!history.isEmpty() && (history.contains("..")
                        || !target.getCanonicalPath().startsWith(walDir.getCanonicalPath() + File.separator))) {
                    throw new IOException("Ruta de fichero no válida: " + history);
                }
                // With an empty name or no wal directory, the log is deleted instead of kept.
                if (walDir.isDirectory() && !history.isEmpty()) wal.renameTo(target);
                else FileUtils.delete(wal);
                return true;
            }
            case 37: case 38: case 39: // copia, reinicio y confirmación: todo lo anterior está guardado
                out.writeTag(op);
                out.flush();
                // 38 is still acknowledged before the loop in run ends and the socket closes.
                return op != 38;
            default:
                throw new IOException("Operación no permitida: " + op);
        }
    }

    /**
     * 32 (StorageHost.sendData, WalReader.readPage): un registro del WAL sin longitud, que se recorre
     * según su formato (WalReplayRecord) y se añade al WAL.dat de la réplica; al abrir la copia, la
     * recuperación (DurableWal.recover) aplica los confirmados. Un WAL.dat nuevo empieza con la
     * cabecera y los registros de esquema ya recibidos de ese log.
     */
    private static void receiveWal(File dir, DataReader in) throws IOException {
        GrowableByteOutput record = new GrowableByteOutput();
        // Records carry no length, so the end is found by parsing. Every byte read through tee is
        // also copied into record, which then holds the exact bytes to append.
        DataReader tee = new StreamDataReader(new InputStream() {
            @Override public int read() throws IOException {
                int b = in.readUnsignedByte();
                record.writeTag(b);
                return b;
            }
        });
        // The lock spans parsing and writing, so records from concurrent connections are neither
        // interleaved in WAL.dat nor appended against a half-updated schema list.
        synchronized (walPages) {
            List<byte[]> pages = walPages.computeIfAbsent(dir, d -> new ArrayList<>());
            int kind = tee.readUnsignedByte();
            // Schema records (kind 1) have no transaction number.
            int txId = kind == 1 ? 0 : tee.readInt();
            // El primer registro de un log nuevo (DurableWal.archiveWal pone a cero los números de transacción).
            File wal = new File(dir, "WAL.dat");
            // A log restart drops the known schemas and the file, so the write below starts a
            // fresh WAL.dat with the header.
            if (kind == 0 && txId == 1) {
                pages.clear();
                FileUtils.delete(wal);
            }
            switch (kind) {
                case 0: tee.readString(); tee.readString(); tee.readDate(); tee.readTime(); break;
                case 1: for (int n = skipSchema(tee); n > 0; n--) { tee.readString(); tee.readShort(); tee.readInt(); } break;
                case 2: case 3: case 4: {
                    // The table index is the schema's position in pages; a row whose schema has
                    // not arrived throws IndexOutOfBoundsException.
                    int[] types = columnTypes(pages.get(tee.readShort()));
                    skipRow(tee, types);
                    // An update holds two rows plus one bit per column, rounded up to bytes: 10
                    // columns give (10 + 7) / 8 = 2 bytes.
                    if (kind == 3) { skipRow(tee, types); tee.skip((types.length + 7) / 8); }
                    tee.readLong();
                    break;
                }
                case 5: case 6: break;
                default: throw new IOException("Tipo erróneo: " + kind);
            }
            // If WAL.dat is missing, for instance after 36 moved it, the rewritten file gets the
            // header and every schema already received, so its later rows stay readable.
            boolean created = !wal.exists();
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(wal, true)) {
                if (created) {
                    out.write(new byte[] {0x0B, (byte) 0xD4, 0, 3});
                    for (byte[] schema : pages) out.write(schema);
                }
                out.write(record.getBuffer(), 0, record.getCount());
            }
            // The schema is added after the write, so a new file does not get it twice.
            if (kind == 1) pages.add(record.toByteArray());
        }
    }

    private static int skipSchema(DataReader in) throws IOException {
        in.readString();
        return in.readShort();
    }

    /** Los tipos de las columnas de un registro de esquema: nombre, número de columnas y, de cada una, nombre, tipo SQL y escala. */
    private static int[] columnTypes(byte[] schema) throws IOException {
        DataReader in = new ByteArrayInput(schema);
        // The first byte is the record kind, kept because tee copied it into the record.
        in.readUnsignedByte();
        int[] types = new int[skipSchema(in)];
        for (int i = 0; i < types.length; i++) {
            in.readString();
            int sqlType = in.readShort();
            types[i] = SqlTypes.resolveCode(sqlType, in.readInt());
        }
        return types;
    }

    /** Una fila como Row.writeTo: la máscara de columnas con valor y sus valores. */
    private static void skipRow(DataReader in, int[] types) throws IOException {
        Object[] present = new Object[types.length];
        in.readBitFlags(present);
        // Only columns flagged present have a value in the stream.
        for (int i = 0; i < types.length; i++) if (present[i] != null) in.skipTypedValue(types[i]);
    }

    private File path(DataReader in) throws IOException {
        String path = in.readString();
        // An empty path reuses the previous one; lastPath belongs to this connection only.
        if (!path.isEmpty()) lastPath = path;
        return resolve(lastPath);
    }

    private static File resolve(String path) throws IOException {
        File file = new File(DataDirectory.getJarDir() + path);
        String base = new File(DataDirectory.getJarDir().isEmpty() ? "." : DataDirectory.getJarDir()).getCanonicalPath();
        if (path.contains("..") || !file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Ruta de fichero no válida: " + path);
        }
        return file;
    }

    /** 29: ruta, tamaño, fecha y los bytes del fichero, que sustituye al de la réplica. */
    private void receiveFile(DataReader in) throws IOException {
        File file = path(in);
        long size = in.readLong(), modified = in.readLong();
        file.getParentFile().mkdirs();
        // The data goes to a .sync file first, so a transfer that fails midway never replaces the
        // existing copy.
        File tmp = new File(file.getPath() + ".sync");
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            raf.setLength(0);
            receive(in, raf, 0, size);
        }
        // The target is deleted first because renameTo may fail when the target exists.
        FileUtils.delete(file);
        if (!tmp.renameTo(file)) throw new IOException("No se ha podido crear: " + file);
        file.setLastModified(modified);
    }

    /**
     * 31 (DirectorySync): se responde con los ficheros del directorio (true y su entrada, false al
     * final); luego llegan, hasta un nombre vacío, los ficheros nuevos enteros y las diferencias de
     * páginas de los cambiados.
     */
    private void receiveDirectory(DataReader in, DataWriter out) throws IOException {
        File dir = resolve(in.readString());
        Map<String, DatabaseFileEntry> entries = new HashMap<>();
        FileScanner scanner = new FileScanner(in, out, dir, null, false, null);
        for (DatabaseFileEntry entry; (entry = scanner.nextFromFiles()) != null; ) {
            entries.put(entry.name, entry);
            out.writeBoolean(true);
            entry.writeTo(out);
        }
        out.writeBoolean(false);
        out.flush();
        for (String name; !(name = in.readString()).isEmpty(); ) {
            long size = in.readLong();
            DatabaseFileEntry entry = entries.get(name);
            File file = resolve(name);
            file.getParentFile().mkdirs();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                if (entry == null) {
                    receive(in, raf, 0, size);
                    // Only new files named PAGES.dat get the 31 tag back once they are complete.
                    if (name.endsWith("PAGES.dat")) {
                        out.writeTag('\037');
                        out.flush();
                    }
                } else {
                    applyDiff(in, out, raf, entry.validSize, size);
                }
                // Trims a local file longer than the sender's size, and fixes the length after a
                // diff.
                raf.setLength(size);
            }
        }
    }

    /** La otra mitad de PageDiffer: por cada tanda de hasta 1024 páginas, hashes MD5 y páginas distintas. */
    private void applyDiff(DataReader in, DataWriter out, RandomAccessFile raf, long mine, long size) throws IOException {
        MessageDigest md5 = Digests.md5();
        byte[] page = new byte[4096], theirs = new byte[16384], ours = new byte[16384];
        // Only the range both copies share is compared; the sender's bytes beyond it come whole at
        // the end.
        long limit = Math.min(mine, size);
        try {
            for (long batch = 0; batch < limit; batch += 4096L * 1024) {
                // Batches cover 1024 pages of 4096 bytes. With limit 10000, n = (10000 + 4095) /
                // 4096 = 3, and the last page is 10000 − 8192 = 1808 bytes.
                int n = (int) Math.min(1024, (limit - batch + 4095) / 4096);
                in.readBytes(theirs, 0, n * 16);
                raf.seek(batch);
                for (int i = 0; i < n; i++) {
                    int len = (int) Math.min(limit - batch - i * 4096L, 4096);
                    raf.readFully(page, 0, len);
                    md5.reset();
                    md5.update(page, 0, len);
                    md5.digest(ours, i * 16, 16);
                }
                // Our hashes go back so both sides derive the same list of differing pages, which
                // then arrive in page order.
                out.writeRawBytes(ours, 0, n * 16);
                out.flush();
                for (int i = 0; i < n; i++) {
                    if (!Arrays.equals(theirs, i * 16, i * 16 + 16, ours, i * 16, i * 16 + 16)) {
                        long offset = batch + i * 4096L;
                        receive(in, raf, offset, Math.min(limit - offset, 4096));
                    }
                }
            }
        } catch (DigestException e) {
            throw Diagnostics.toIOException(e);
        }
        // When the sender's file is not longer, the length is 0 and nothing is read.
        receive(in, raf, limit, size - limit);
    }

    private static void receive(DataReader in, RandomAccessFile raf, long offset, long length) throws IOException {
        byte[] buffer = new byte[4096];
        raf.seek(offset);
        for (long n = length; n > 0; ) {
            int len = (int) Math.min(n, buffer.length);
            in.readBytes(buffer, 0, len);
            raf.write(buffer, 0, len);
            n -= len;
        }
    }
}
