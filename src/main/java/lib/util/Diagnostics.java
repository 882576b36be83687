package lib.util;

import app.accounting.RequiredFieldException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Central helper for stack traces, stderr output, exceptions, and JVM
 * feature detection.
 *
 * <p>Provides normalized error reporting (printing with entry class,
 * application name and JVM details), conversion of throwables (to
 * {@link java.lang.RuntimeException}, {@link IOException}, or SQL),
 * and static platform flags. Also runs actions against guarded
 * output streams.</p>
 *
 * <p>No acquirable resources are held. Static state (entry class name,
 * application name) is set once and used for error output.</p>
 *
 * @see DelegatingPrintStream
 */
public class Diagnostics {
	/**
	 * fully qualified name of the class that initalizes application.
	 */
	private static String entryClassName;
	private static String appName;
	/**
	 * platform flags.
	 */
	public static final boolean isWindows;
	public static final boolean isLinux;
	public static final boolean isMacOs;
	public static final boolean isJava9OrLater;
	public static final boolean isJava20OrLater;
	public static final boolean isJava21OrLater;
	public static final boolean isMacOs1010OrLater;
	public static final boolean isMacOs1016OrLater;

	static {
		final String contextOsName = System.getProperty("os.name").toLowerCase();
		final String contextOsVersion = System.getProperty("os.version");
		final String contextJavaVersion = System.getProperty("java.version");

		isWindows = contextOsName.startsWith("windows");
		isLinux = contextOsName.startsWith("linux");
		isMacOs = contextOsName.startsWith("mac os x");
		// The version order is used for Java versions such as "1.8.0" and "17.0.2"; the result decides
		// all three Java flags.
		isJava9OrLater = VersionComparator.compare(contextJavaVersion, "9") >= 0;
		isJava20OrLater = VersionComparator.compare(contextJavaVersion, "20") >= 0;
		isJava21OrLater = VersionComparator.compare(contextJavaVersion, "21") >= 0;
		// Arguments are given in the order (threshold, actual), so "<= 0" is true when the running
		// version is at or above the threshold.
		isMacOs1010OrLater = isMacOs && compareVersions("10.10", contextOsVersion) <= 0;
		isMacOs1016OrLater = isMacOs && compareVersions("10.16", contextOsVersion) <= 0;

		// Set in the static initializer so it takes effect before any class reading it loads,
		// provided Diagnostics is loaded first.
		System.setProperty("sun.java2d.d3d", "false");
	}

	private static int compareVersions(String version1, String version2) {
		String[] sub1 = splitVersion(version1);
		String[] sub2 = splitVersion(version2);

		int len = Math.min(sub1.length, sub2.length);
		for (int i = 0; i < len; ++i) {
			// A longer numeric part counts as larger before any text comparison, so "10" is
			// greater than "9"; parts of equal length then compare as strings.
			int n = sub1[i].length() - sub2[i].length();
			if (n != 0) {
				return n;
			}
			if ((n = sub1[i].compareTo(sub2[i])) != 0) {
				return n;
			}
		}
		// When all shared parts are equal, the version with more parts counts as larger, so
		// "10.10.1" is greater than "10.10".
		return sub1.length - sub2.length;
	}

	private static String[] splitVersion(String s) {
		StringTokenizer tokenizer = new StringTokenizer(s, ".");
		String[] sub = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			sub[i++] = tokenizer.nextToken();
		}
		assert sub.length == i;
		return sub;
	}

	/**
	 * Records the class that called this method as entry class, once.
	 */
	public static void recordCaller() {
		recordCallerAt(2);
	}

	/**
	 * Records an entry class using the stack element selected by frameIndex, once.
	 *
	 * @param frameIndex index into the current stack trace
	 */
	public static void recordCallerAt(int frameIndex) {
		if (entryClassName == null) {
			// Index 0 is this method and 1 is its caller; recordCaller passes 2 so the frame is
			// the caller of recordCaller. Later calls have no effect once a name is set.
			entryClassName = new Exception().getStackTrace()[frameIndex].getClassName();
		}
	}

	/**
	 * Returns the recorded entry class.
	 *
	 * @return entry class name
	 */
	public static String getEntryClassName() {
		return entryClassName;
	}

	/**
	 * Stores the application name included in normalized error output, once.
	 *
	 * @param s application name
	 */
	public static void setAppName(String s) {
		if (appName == null) {
			appName = s;
		}
	}

	/**
	 * Prints an error to stderr using the structured layout.
	 *
	 * @param e throwable to print
	 */
	public static void printError(Throwable e) {
		printErrorTo(System.err, e);
	}

	/**
	 * Prints an error to a supplied stream with application, JVM and stack-trace metadata.
	 *
	 * @param out destination stream
	 * @param e throwable to print
	 */
	public static void printErrorTo(PrintStream out, Throwable e) {
		try {
			String msg = messageOf(e);
			// The "#StackTrace#" marker lets messageOf cut this metadata off again when such text
			// is reused as a message.
			out.println(msg + "\n");
			out.println("#StackTrace#");

			if (entryClassName != null) {
				out.print(entryClassName + "  ");
			}
			if (appName != null) {
				out.print(appName + "  ");
			}
			out.print(System.getProperty("os.name") + " ");
			out.print(System.getProperty("os.version") + "  ");
			out.print(System.getProperty("java.vendor") + " ");
			out.println(System.getProperty("java.version") + "\n");

			e.printStackTrace(out);
			out.println();
			out.flush();
		}
		finally {
			// Any Error other than AssertionError ends the process with status 1, even if printing
			// itself threw.
			if (e instanceof Error) {
				if (!(e instanceof AssertionError)) {
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Prints one plain line to stderr.
	 *
	 * @param msg line text
	 */
	public static void printErrorLine(String msg) {
		printLineTo(System.err, msg);
	}

	/**
	 * Prints one plain line to a supplied stream and flushes it.
	 *
	 * @param out destination stream
	 * @param msg line text
	 */
	public static void printLineTo(PrintStream out, String msg) {
		out.println(msg);
		out.flush();
	}

	/** Flushes both process streams and terminates the JVM with status zero. */
	public static void exit() {
		exitWith(0);
	}

	/**
	 * Flushes both process streams and terminates the JVM.
	 *
	 * @param status exit status
	 */
	public static void exitWith(int status) {
		System.err.flush();
		System.out.flush();
		System.exit(status);
	}

	/**
	 * Runs an action against System.out, guarded when System.out is a guarded stream.
	 *
	 * @param action action to run
	 */
	public static void runSafely(final ThrowingRunnable action)
		throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException
	{
		runSafelyTo(System.out, action);
	}

	/**
	 * Runs an action through the guarded stream behind a supplied stream, or directly
	 * when the stream is not guarded.
	 *
	 * @param out target stream
	 * @param action action to run
	 */
	public static void runSafelyTo(PrintStream out, final ThrowingRunnable action)
		throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException
	{
		if (out instanceof GuardedPrintStream) {
			runOnGuardedStream((GuardedPrintStream)out, action);
		}
		else if (out instanceof DelegatingPrintStream &&
			(out = ((DelegatingPrintStream)out).getDelegate()) instanceof GuardedPrintStream)
		{
			runOnGuardedStream((GuardedPrintStream)out, action);
		}
		else {
			action.run();
		}
	}

	private static void runOnGuardedStream(GuardedPrintStream out, final ThrowingRunnable action) {
		try {
			// One-element array so the lambda can hand the caught throwable back out after
			// runGuarded returns.
			Throwable[] t = new Throwable[] { null };
			out.runGuarded(() -> {
				try {
					action.run();
				}
				catch (AssertionError | Exception e) {
					t[0] = e;
				}
			});
			if (t[0] != null) {
				// Adds the current thread's stack to the one captured inside the guarded run, so
				// the trace also shows who called runSafely.
				appendCallerStack(t[0]);
				if (t[0] instanceof AssertionError) {
					throw (AssertionError)t[0];
				}
				throw (Exception)t[0];
			}
		}
		catch (Throwable ex) {
			// Rethrows without wrapping, so the checked exceptions declared by runSafelyTo reach
			// callers in their original type.
			throw sneakyThrow(ex);
		}
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T)ex;
	}

	private static void appendCallerStack(Throwable e) {
		StackTraceElement[] thrownTrace = e.getStackTrace();
		StackTraceElement[] callerTrace = new Exception().getStackTrace();
		// Frame 0 of the new stack is appendCallerStack itself and is dropped, hence the minus
		// one.
		StackTraceElement[] joined = new StackTraceElement[thrownTrace.length + callerTrace.length - 1];
		System.arraycopy(thrownTrace, 0, joined, 0, thrownTrace.length);
		System.arraycopy(callerTrace, 1, joined, thrownTrace.length, callerTrace.length - 1);
		e.setStackTrace(joined);
	}

	/**
	 * Returns the guarded state of System.out, or false when it is not a guarded stream.
	 *
	 * @return true when stdout is guarded
	 */
	public static boolean isSafeStdout() {
		return isSafeStream(System.out);
	}

	/**
	 * Returns the guarded state of a stream, or false when it is not a guarded stream.
	 *
	 * @param out stream to inspect
	 * @return true when the stream is guarded
	 */
	public static boolean isSafeStream(PrintStream out) {
		if (out instanceof GuardedPrintStream) {
			return ((GuardedPrintStream)out).isGuarded();
		}
		else if (out instanceof DelegatingPrintStream &&
			(out = ((DelegatingPrintStream)out).getDelegate()) instanceof GuardedPrintStream)
		{
			return ((GuardedPrintStream)out).isGuarded();
		}
		return false;
	}

	/**
	 * Converts a throwable to its log/display text without generated stack trace details.
	 *
	 * @param ex throwable to describe
	 * @return text without generated stack trace details
	 */
	public static String describe(Throwable ex) {
		return messageOf(ex);
	}

	/**
	 * Converts a checked or runtime throwable to RuntimeException while preserving Error.
	 *
	 * @param ex throwable to convert
	 * @return runtime exception equivalent
	 */
	public static RuntimeException toRuntimeException(Throwable ex) {
		if (ex instanceof Error) {
			// Errors are thrown, never returned, so a caller's "throw toRuntimeException(e)" still
			// propagates Errors as themselves.
			throw (Error)ex;
		}
		else if (ex instanceof RuntimeException) {
			return (RuntimeException)ex;
		}
		else if (ex instanceof InterruptedException) {
			// Restores the interrupt flag that catching InterruptedException cleared, so later
			// blocking calls still see it.
			Thread.currentThread().interrupt();
		}
		RuntimeException e = new RuntimeException(messageOf(ex));
		e.setStackTrace(ex.getStackTrace());
		return e;
	}

	/**
	 * Converts a throwable to IOException.
	 *
	 * @param ex throwable to convert
	 * @return IOException equivalent
	 */
	public static IOException toIOException(Throwable ex) {
		if (ex instanceof Error) {
			throw (Error)ex;
		}
		else if (ex instanceof IOException) {
			return (IOException)ex;
		}
		else if (ex instanceof InterruptedException) {
			return toInterruptedIOException((InterruptedException)ex);
		}
		IOException e = new IOException(messageOf(ex));
		e.setStackTrace(ex.getStackTrace());
		return e;
	}

	/**
	 * Converts an interrupted wait to InterruptedIOException after restoring interruption state.
	 *
	 * @param ex interruption source
	 * @return interrupted I/O equivalent
	 */
	public static InterruptedIOException toInterruptedIOException(InterruptedException ex) {
		Thread.currentThread().interrupt();
		InterruptedIOException e = new InterruptedIOException(messageOf(ex));
		e.setStackTrace(ex.getStackTrace());
		return e;
	}

	/**
	 * Converts a throwable to SQLException.
	 *
	 * @param ex throwable to convert
	 * @return SQLException equivalent
	 */
	public static SQLException toSQLException(Throwable ex) {
		if (ex instanceof Error) {
			throw (Error)ex;
		}
		else if (ex instanceof SQLException) {
			return (SQLException)ex;
		}
		else if (ex instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
		SQLException e = new SQLException(ex);
		e.setStackTrace(ex.getStackTrace());
		return e;
	}

	/**
	 * Extracts the message before normalized stack-trace text is appended.
	 *
	 * @param ex throwable to inspect
	 * @return message without generated stack trace details
	 */
	public static String messageOf(Throwable ex) {
		String msg = ex.getMessage();
		if (msg == null || msg.length() == 0) {
			return ex.toString();
		}
		int p = msg.indexOf("#StackTrace#");
		if (p >= 0) {
			// Also trims newlines just before the marker, matching the blank lines printErrorTo
			// writes ahead of it.
			while (p > 0 && msg.charAt(p-1) == '\n') {
				--p;
			}
			msg = msg.substring(0, p);
		}
		return msg;
	}

	/**
	 * Returns the current system time in seconds.
	 *
	 * @return timestamp value in seconds
	 */
	public static int currentTimeSeconds() {
		// Value fits in an int only up to 2^31 - 1 seconds after the epoch; beyond that the cast
		// wraps negative.
		return (int)(System.currentTimeMillis() / 1000);
	}

	/**
	 * Instantiates a reflected class using its no-argument constructor.
	 *
	 * @param type class to instantiate
	 * @param initargs arguments passed to the no-argument constructor
	 * @return new instance
	 * @throws IllegalAccessException constructor is not accessible
	 * @throws InstantiationException class cannot be instantiated
	 * @throws NoSuchMethodException no-argument constructor is missing
	 * @throws InvocationTargetException constructor throws an exception
	 */
	@SuppressWarnings("unchecked")
	public static Object instantiate(Class type, Object...initargs)
		throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		// initargs reach a constructor with no parameters, so any non-empty array makes
		// newInstance throw IllegalArgumentException.
		return type.getDeclaredConstructor().newInstance(initargs);
	}
}
