/*
 * Records errors for the application. A default uncaught-exception handler sends uncaught
 * throwables to reportError. Each report goes to a new temporary file in a BD4.log directory under
 * the base directory, or to System.err when that directory could not be created. All shared state
 * sits behind one mutex. An identical error from the same database within an hour is only counted,
 * and that count is printed with the next distinct report. Errors other than AssertionError end
 * the process with exit code 1 after reporting.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import lib.util.LockScope;
import lib.util.Mutex;
import lib.util.ObjectUtil;

public final class LocalErrorLog {
    
    public static void installUncaughtHandler() {
        // Checking and setting the flag under the lock keeps concurrent callers from installing
        // the handler twice.
        try (LockScope autoLock = LocalErrorLog.lock.acquire()) {
            if (!LocalErrorLog.handlerInstalled) {
                Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                    LocalErrorLog.reportError(throwable);
                });
                LocalErrorLog.handlerInstalled = true;
            }
        }
    }
    
    public static void reportError(Throwable throwable) {
        LocalErrorLog.reportErrorFor(null, throwable);
    }
    public static void reportErrorFor(String dbDir, Throwable throwable) {
        // A failure while writing the report is swallowed unless it is itself fatal. The finally
        // block still exits when the original throwable was fatal, whether or not the report
        // succeeded.
        try {
            try {
                LocalErrorLog.writeErrorReport(dbDir, throwable);
            } catch (Throwable ex) {
                if (LocalErrorLog.isFatal(ex)) {
                    System.exit(1);
                }
            }
        } finally {
            if (LocalErrorLog.isFatal(throwable)) {
                System.exit(1);
            }
        }
    }
    
    private static void writeErrorReport(String dbDir, Throwable throwable) throws IOException {
        if (LocalErrorLog.isFatal(throwable)) {
            System.gc();
        }
        try (LockScope autoLock = LocalErrorLog.lock.acquire()) {
            // Example: one error raised three times within an hour, then a different one. The
            // first is printed, the next two only raise repeatCount, and the report for the new
            // error carries "Repeticiones: 2".
            if (LocalErrorLog.isRepeat(dbDir, throwable)) {
                LocalErrorLog.repeatCount++;
            } else {
                System.out.println(throwable);
                int repeatCount = LocalErrorLog.repeatCount;
                LocalErrorLog.repeatCount = 0;
                LocalErrorLog.lastDatabase = dbDir;
                LocalErrorLog.lastError = throwable;
                LocalErrorLog.lastErrorTime = System.currentTimeMillis();
                PrintStream ps = System.err;
                if (LocalErrorLog.logDir != null) {
                    // Each report gets its own uniquely named BD4_error_*.txt file; only that file
                    // is closed afterwards, never System.err.
                    ps = new PrintStream(File.createTempFile("BD4_error_", ".txt", LocalErrorLog.logDir));
                }
                ps.println("ERROR / " + throwable);
                ps.println(new Date());
                if (dbDir != null) {
                    ps.println("Base de datos: " + dbDir);
                }
                if (repeatCount > 0) {
                    ps.println(" Repeticiones: " + repeatCount);
                }
                throwable.printStackTrace(ps);
                if (LocalErrorLog.logDir != null) {
                    ps.close();
                }
            }
        }
    }
    
    private static boolean isFatal(Throwable throwable) {
        // AssertionError is left out, so failed assertions are logged without stopping the
        // program.
        return throwable instanceof Error && !(throwable instanceof AssertionError);
    }
    
    // Same error for the same database within the last hour
    private static boolean isRepeat(String dbDir, Throwable throwable) {
        // Fatal errors never count as repeats, so each one is written in full.
        return !LocalErrorLog.isFatal(throwable)
                && LocalErrorLog.lastError != null
                && ObjectUtil.equal(LocalErrorLog.lastDatabase, dbDir)
                && System.currentTimeMillis() - LocalErrorLog.lastErrorTime < 3600000L
                && LocalErrorLog.lastError.getClass().equals(throwable.getClass())
                && ObjectUtil.equal(LocalErrorLog.lastError.getMessage(), throwable.getMessage())
                && Arrays.equals(LocalErrorLog.lastError.getStackTrace(), throwable.getStackTrace());
    }
    
    private static final Mutex lock;
    private static final File logDir;
    
    private static boolean handlerInstalled;
    private static String lastDatabase;
    private static long lastErrorTime;
    private static Throwable lastError;
    private static int repeatCount;
    
    static {
        lock = new Mutex();
        
        // The log directory is created once, when the class loads; if it is missing and mkdir
        // fails, logDir stays null and reports go to System.err.
        String home = DatabasePaths.getBaseDirectory();
        File dir = new File(home).getAbsoluteFile();
        File logFile = new File(dir, "BD4.log");
        if (!logFile.exists() && !logFile.mkdir()) {
            logFile = null;
        }
        logDir = logFile;
    }
    
}
