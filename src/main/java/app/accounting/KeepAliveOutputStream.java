package app.accounting;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Un {@code java.io.OutputStream} que puede
 * mantener la conexión viva enviando paquetes
 * periódicos de mantenimiento.
 */
public final class KeepAliveOutputStream extends OutputStream {

    private Socket socket;
    private final OutputStream out;
    private final Lock lock = new ReentrantLock();
    private lib.util.RepeatingTask timer;

    private boolean idle=true;
    private int pingCount;
    private long lastActivity;

    /**
     * Constructor, crea un {@code KeepAliveOutputStream} que
     * envuelve el flujo {@code out}. El objeto {@code socket}
     * se cierra una vez se cierra este flujo.
     *
     * @param socket el socket que abre este flujo.
     * @param out un flujo para ocultar.
     */
    public KeepAliveOutputStream(Socket socket, OutputStream out) {
        this.socket = socket;
        this.out = out;
    }

    /**
     * Activa un temporizador para el envío de paquetes
     * de mantenimiento de la conexión.
     */
    public void startKeepAlive() {
        if (timer != null) throw new AssertionError();
        // The first ping comes after 10 s and then every 10 s; it calls assert if started twice.
        timer = lib.util.RepeatingTask.schedule(10000, 10000, this::sendPing);
    }

    private void sendPing() {
        lock.lock();
        try {
            // Pings are sent only while the stream is not idle, that is, after a flush and before
            // the next write.
            if (idle) return;
            // The stream closes after 20 s without activity, or after 360 pings (about an hour at
            // 10 s each).
            if (isStale() || pingCount >= 360) close();
            else {
                ++pingCount;
                lastActivity = System.currentTimeMillis();
                out.write(0x00);
                out.flush();
            }
        } catch (IOException e) {
            try { close(); } catch (IOException ignored) {}
        } finally {
            lock.unlock();
        }
    }

    /**
     * Changing state resets the ping count and the activity time; going idle restarts the timer
     * from now.
     */
    private void setIdle(boolean idle) {
        if (this.idle != idle) {
            pingCount = 0;
            this.idle=(idle);
            lastActivity = System.currentTimeMillis();
            if (idle) {
                if(timer != null) timer.restart(lastActivity);
            }
        }
    }

    @Override public void flush() throws IOException {
        lock.lock(); try {
            out.flush();
            setIdle(false);
        } catch (IOException e) { fail(e); }
        finally { lock.unlock(); }
    }

    @Override public void close() throws IOException {
        lock.lock(); try {
            // The try-with-resources closes the socket; setting it to null makes any repeated
            // close do nothing.
            try(Socket s=socket) {
                if(s == null) return;

                socket = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                setIdle(true);
                out.close();
            }
        } finally { lock.unlock(); }
    }

    @Override public void write(int b) throws IOException {
        lock.lock(); try {
            setIdle(true);
            this.out.write(b);
        } catch (IOException e) { fail(e); }
        finally { lock.unlock(); }
    }

    @Override public void write(byte[] b, int off, int len) throws IOException {
        lock.lock(); try {
            setIdle(true);
            this.out.write(b, off, len);
        } catch (IOException e) { fail(e); }
        finally { lock.unlock(); }
    }

    /**
     * @return {@code true} si el flujo de salida subyacente está cerrado.
     */
    public boolean isClosed() {
        lock.lock(); try {
            // Checking whether the stream is closed can itself close a stale stream, and it resets
            // the ping count.
            try { if(isStale()) close(); } catch (IOException ignored) {}
            pingCount=0;
            return socket==null;
        } finally { lock.unlock(); }
    }

    private boolean isStale() {
        return !idle && lastActivity > 0 && System.currentTimeMillis() - lastActivity > 20000;
    }

    /**
     * Any write or flush failure closes the stream before the exception is thrown again.
     */
    private void fail(IOException e) throws IOException {
        try { close(); } catch (IOException ignored) {}
        if (e != null) throw e;
    }

}
