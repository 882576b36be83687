/*
 * Runs the replica connection's command loop on a pool thread, taking uploads, deletes, backups,
 * sync markers and reboots from the host's pendingOps in queue order and writing each one as a
 * tagged message. The constructor connects and sends the timeout handshake, so the socket is live
 * before run starts. Session threads share the connection through syncFiles and sendPing, so each
 * operation runs inside synchronized(connection). When the loop ends, by reboot or failure, the
 * host and connection are closed and the host's stop and change callbacks run.
 */
package app.accounting;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lib.util.Alerts;
import lib.util.MonitorLock;

class SyncWorker implements Runnable {

    final SocketConnection connection;

    final StorageHost owner;

    SyncWorker(StorageHost owner) throws IOException {
        this.owner = owner;
        SocketConnection connection;
        connection = SocketConnection.connect(owner.host, owner.port);
        // CloseGuard closes the socket if the handshake write fails; release() keeps it open on
        // success.
        try (CloseGuard guard = new CloseGuard(this.connection = connection)) {
            DataWriter out = this.connection.getWriter();
            out.writeTag(28);
            out.writeInt(owner.timeout); out.flush();
            guard.release();
        }
    }

    public @Override void run() {
        // Closing the host here clears both tasks' state whenever the loop ends, reboot included.
        try (StorageHost host = owner; SocketConnection connection = this.connection) {
            while(true) {
                Map.Entry entry = nextOperation();
                int op = (int) entry.getValue();
                String path = (String) entry.getKey();
                // Las sesiones también escriben en esta conexión (StorageHost.syncFiles, sendPing).
                synchronized (connection) {
                switch (op) {
                    case 37: backup(); break;
                    // Reboot ends the loop, after which the host is closed.
                    case 38: reboot(); return;
                    case 39: acknowledge(path); break;
                    case 29: uploadFile(path); break;
                    case 30: deleteRemote(path); break;
                    // An unknown code ends the loop through the catch.
                    default: throw new IOException("Operación no permitida: " + op);
                }
                }
            }
        } catch (Throwable cause) {
            // Invalida el estado de interrupción si presenta una interrupción tardía.
            Thread.interrupted();
            owner.handleFailure(cause);
            String action = "Sincronización interrumpida.";
            System.out.println(action);
            if (!(cause instanceof CancellationException)) Alerts.show("Motor", action);
        } finally {
            // The interrupt status is cleared again because the finally also runs after the reboot
            // return, which skips the catch.
            Thread.interrupted();
            owner.onStop.run();
            owner.notifyChanged();
        }
    }

    private void uploadFile(String path) throws IOException {
        DataWriter out = connection.getWriter();
        File local = new File(DataDirectory.getJarDir() + path);
        // The size is taken before the file is opened and exactly that many bytes follow the
        // header, so a file that shrinks makes readFully throw EOFException and ends the loop.
        long sizeOnDisk = local.length();
        long n = sizeOnDisk;
        byte[] buffer = new byte[4096];
        try (DataInputStream in = new DataInputStream(new FileInputStream(local))) {
            out.writeTag(29);
            String remotePath = toRemotePath(path);
            out.writeString(remotePath);
            out.writeLong(sizeOnDisk);
            out.writeLong(DatabaseFileEntry.roundedModified(local));
            out.flush();
            int len;
            for (; n > 0; n -= len) {
                // Example: a 10000-byte file is sent in pieces of 4096, 4096 and 1808 bytes.
                len = (int) Math.min(n, buffer.length);
                in.readFully(buffer, 0, len);
                out.writeRawBytes(buffer, 0, len);
                out.flush();
            }
        } catch (FileNotFoundException client) { System.out.println("No se ha podido abrir: " + path); }
    }

    private void deleteRemote(String path) throws IOException {
        DataWriter out = connection.getWriter();
        out.writeTag(30);
        out.writeString(toRemotePath(path));
        out.flush();
    }

    private void acknowledge(String path) throws IOException {
        // Blocks until the replica answers 39, then wakes syncAndWait for this path.
        connection.sendRequest(39);
        connection.expect(39);
        try (MonitorLock lock = owner.waitLock.lock()) {
            owner.completedPaths.add(path);
            lock.signal();
        }
    }

    private void backup() throws IOException {
        connection.sendRequest(37);
    }

    private void reboot() throws IOException, InterruptedException, ExecutionException {
        connection.sendRequest(38);
        int code;
        // Any code other than 38 read in the meantime is expected to be 37 and is skipped.
        do {
            code = connection.readInt();
            if (code == 38) {
                // The dispatcher is shut down here, on the worker thread.
                owner.shutdownDispatcher();
                return;
            }
            assert code == 37;
        } while (true);
    }

    final void sendPing() throws IOException {
        // The lock is needed for callers outside run; Java monitors are reentrant, so a call made
        // while already holding it also works.
        synchronized (connection) { connection.sendRequest(0); }
    }

    private Map.Entry nextOperation() throws IOException, InterruptedException {
        while(true) {
            boolean idle;
            try (MonitorLock lock = owner.queueLock.lock()) {
                if (owner.pendingOps.isEmpty()) {
                    // Waits up to 5000 ms; a signal from a queue method ends the wait early.
                    lock.await(5000);
                    // Pings only if the host is still ready and the queue still empty; the ping is
                    // sent after the lock is released, so queue callers are not blocked by socket
                    // writes.
                    idle = owner.ready && owner.pendingOps.isEmpty();
                }
                else {
                    assert owner.ready;
                    Iterator it = owner.pendingOps.entrySet().iterator();
                    Map.Entry entry = (Map.Entry) it.next();
                    // Removes the oldest entry, so ops run in first-insertion order.
                    it.remove();
                    return entry;
                }
            }
            // Sin operaciones pendientes tras la espera: enviar un ping fuera del bloqueo.
            if (idle) sendPing();
        }
    }

    private String toRemotePath(String path) {
        // Example: on Windows "db\x.dat" becomes "db/x.dat".
        if (File.separatorChar != '/') path = path.replace(File.separatorChar, '/');
        return path;
    }
}
