package app.accounting;

import client.jdbc.ConnectionSession;
import client.jdbc.ProtocolConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import lib.util.Guard;
import lib.util.Mutex;

/**
 * Servidor del motor: abre las bases de datos y las sesiones de los ClientHandler (locales o por
 * socket) y lleva la cuenta de conexiones que ve el monitor.
 */
public final class MonitorServer {
    /**
     * Daemon threads, so pool threads still serving clients never keep the JVM from exiting. The
     * cached pool reuses idle threads and creates a new one for each concurrent client beyond
     * them.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "BD4");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards currentOutput, activeCount and the memory figures. adjustConnection and
     * refreshDisplay expect it to be held already.
     */
    final Mutex lock = new Mutex();
    /** Conexiones vivas por etiqueta "base;usuario;host". */
    final Map connectionCounts = new TreeMap();
    final NamedLocks nameLocks = new NamedLocks();
    final DbRegistry databases = new DbRegistry();
    final AccessControl hostReporter;
    final StorageHost registrar;
    /** Identificador de este arranque; el cliente detecta con él que el servidor se ha reiniciado. */
    final int version = (int) (System.currentTimeMillis() / 1000) | 1;
    final Runnable backupTask;
    final Runnable finishTask;
    DataWriter currentOutput;
    int activeCount;
    int freeMemoryMb, totalMemoryMb, peakMemoryMb;
    /**
     * Volatile so that the accept loop and openSession on other threads see the write made by
     * shutdown.
     */
    private volatile boolean running = true;
    /** Puerto por omisión del servidor (el que supone BackupRestorer para 127.0.0.1). */
    static final int DEFAULT_PORT = 4000;
    private ServerSocket listener;

    public MonitorServer() throws IOException {
        hostReporter = new AccessControl();
        // Takes lock itself before writing, because refreshDisplay expects it held. The same
        // runnable is passed to StorageHost twice and also kept as finishTask.
        Runnable refresh = () -> {
            try (Guard guard = lock.acquire()) {
                refreshDisplay();
            }
        };
        registrar = new StorageHost(refresh, refresh);
        backupTask = registrar::queueBackup;
        finishTask = refresh;
    }

    /**
     * Abre una sesión de user sobre database; action atiende el canal JDBC de la sesión e
     * interrupt le dice si el cliente ha cancelado.
     */
    public DatabaseSession openSession(String database, String user, PageAction action, BooleanTask interrupt, String host) throws IOException {
        // Checked before anything is opened, so no new session starts once shutdown has cleared
        // running.
        if (!running) {
            throw new DbException("El servidor se está cerrando.");
        }
        // The guard is closed when the block exits, both on return and when an exception is
        // thrown.
        try (ResourceGuard guard = new ResourceGuard(this)) {
            guard.acquire(database);
            DatabaseHandle handle = databases.get(executor, registrar, database);
            DatabaseSession session = handle.createConnection(handle.schema, user, action, interrupt, host);
            // Null means the database is held with exclusive access, as the message says.
            if (session == null) {
                throw new DbException("No es posible conectar a la base de datos '" + database + "' porque hay un acceso exclusivo.");
            }
            return session;
        }
    }

    /** Conexión en proceso: un ClientHandler local atiende su canal en el hilo del llamador. */
    public ConnectionSession openLocal(String database, String user) throws IOException {
        // Both names are upper-cased, so "demo" and "DEMO" reach the same database and user.
        ClientHandler handler = new ClientHandler(this, database.toUpperCase(), user.toUpperCase());
        return handler.session.getJdbcContext();
    }

    public void releaseSession(DatabaseSession session) throws IOException {
        session.close();
    }

    /**
     * Reflects running only: true until shutdown is called, whatever sessions are open.
     */
    boolean hasActiveSessions() {
        return running;
    }

    /** Avisa al monitor del cambio en las conexiones de una etiqueta; se llama con lock tomado. */
    void adjustConnection(int delta, String info) {
        // With no monitor attached the change is dropped. A failed write detaches the monitor, so
        // later notices are skipped until setCurrentOutput attaches another.
        if (currentOutput != null) {
            try {
                currentOutput.writeTag(20);
                currentOutput.writeInt(delta);
                currentOutput.writeString(info);
                currentOutput.flush();
            } catch (IOException e) {
                currentOutput = null;
            }
        }
    }

    void adjustActiveCount(int delta) {
        activeCount += delta;
    }

    /** Envía al monitor las conexiones activas y la memoria; se llama con lock tomado. */
    void refreshDisplay() {
        if (currentOutput != null) {
            try {
                currentOutput.writeTag(19);
                currentOutput.writeInt(activeCount);
                currentOutput.writeInt(freeMemoryMb);
                currentOutput.writeInt(totalMemoryMb);
                currentOutput.writeInt(peakMemoryMb);
                currentOutput.flush();
            } catch (IOException e) {
                currentOutput = null;
            }
        }
    }

    /** Otro monitor toma la consola: el anterior recibe 22 y deja de recibir líneas. */
    void setCurrentOutput(DataWriter output) {
        // Setting the same writer again sends no 22. A write failure on the old monitor is
        // ignored, and it is replaced either way.
        if (currentOutput != null && currentOutput != output) {
            try {
                currentOutput.writeTag(22);
                currentOutput.flush();
            } catch (IOException e) {
                // El monitor anterior ya se ha ido.
            }
        }
        currentOutput = output;
    }

    /** Tras registrarse una réplica, arranca el envío de cambios hacia ella. */
    void startMonitoring() {
        registrar.startWorker(executor);
        registrar.startDispatcher(executor);
        registrar.setReady();
    }

    /** Atiende las conexiones por socket: cada una la lleva un ClientHandler en el executor. */
    public void listen(int port) throws IOException {
        // With port 0 the system picks a free port, which is why the printed port is read back
        // from listener.
        listener = new ServerSocket(port);
        System.out.println("Servidor BD4 en el puerto " + listener.getLocalPort());
        // Desde aquí la consola va al monitor que se conecte (ConsoleCapture).
        System.setOut(new ConsoleCapture(this));
        // shutdown closes listener, which makes accept throw. Because running is already false,
        // the loop then ends quietly; any other accept failure is rethrown and ends listen.
        while (running) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                if (!running) break;
                throw e;
            }
            // Disables Nagle's algorithm, so small request and reply frames go out at once.
            socket.setTcpNoDelay(true);
            // Effectively final copy for the lambda.
            Socket accepted = socket;
            executor.execute(() -> serve(accepted));
        }
    }

    /**
     * Con un almacén de claves en la JVM (javax.net.ssl.keyStore), el cliente que empieza un saludo
     * TLS (byte 22) sigue por TLS, que exige el registro de una réplica (ClientHandler.handleRegistration);
     * los demás siguen en claro en el mismo puerto.
     */
    private void serve(Socket socket) {
        try {
            if (System.getProperty("javax.net.ssl.keyStore") != null) {
                // Bounds the wait for the first byte to 3 seconds. The timeout stays set on the
                // socket afterwards, and a timeout ends in the catch below, which closes the
                // socket.
                socket.setSoTimeout(3000);
                PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
                int first = in.read();
                in.unread(first);
                // For TLS the peeked byte is read back and handed to createSocket as
                // already-consumed input, so the handshake still sees it. autoClose true makes
                // closing the TLS socket close the plain one as well.
                socket = first == 22 ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                        socket, new ByteArrayInputStream(new byte[] {(byte) in.read()}), true) : new PeekedSocket(socket, in);
            }
            new ClientHandler(this, socket);
        } catch (IOException e) {
            try {
                // socket may be the wrapper here. Both the TLS socket (autoClose) and PeekedSocket
                // close the underlying socket.
                socket.close();
            } catch (IOException ignored) {
                // Ya cerrado.
            }
        }
    }

    /** Socket en claro cuyo primer byte ya se leyó para ver si era TLS: lo devuelve al leer. */
    private static final class PeekedSocket extends Socket {
        /**
         * Only the overridden methods reach the wrapped socket. Any other Socket method acts on
         * this unconnected base instance.
         */
        private final Socket socket;
        private final InputStream in;

        PeekedSocket(Socket socket, InputStream in) {
            this.socket = socket;
            this.in = in;
        }

        /**
         * The pushback stream, so the peeked byte is read first.
         */
        @Override public InputStream getInputStream() { return in; }
        @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
        @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
        @Override public void close() throws IOException { socket.close(); }
    }

    /** Cont bd4 [puerto]: servidor por socket, con la consola para el monitor. */
    public static void main(String[] args) throws IOException {
        MonitorServer server = new MonitorServer();
        // Las conexiones propias de los procedimientos (jdbc:bd4://NOMBRE) las atiende este servidor.
        ProtocolConnection.setFactory(server::openLocal);
        // A non-numeric argument throws NumberFormatException before anything listens.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        server.listen(port);
    }

    void shutdown() {
        // Cleared first, so the accept failure caused by closing listener ends the loop quietly
        // and openSession rejects new sessions. listener is null if listen never ran.
        running = false;
        registrar.close();
        executor.shutdown();
        try {
            if (listener != null) listener.close();
        } catch (IOException e) {
            // Ya estaba cerrado.
        }
    }
}
