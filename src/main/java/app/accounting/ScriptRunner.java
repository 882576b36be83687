/*
 * Loads and runs scripts through an interpreter. run parses the source into an interpreter and
 * registers native functions and Java classes as named constants before the statements are parsed,
 * so scripts can refer to them. After loading, run() executes the script, invoke calls a script
 * function by name and hasFunction checks whether one exists. The natives take an Object[] of
 * arguments and cast each entry, so an argument of the wrong type throws ClassCastException.
 */
package app.accounting;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Motor sencillo de scripts.
 */
public class ScriptRunner {
	private Interpreter interpreter;

	public void setScript(String source) {
		run(new StringReader(source));
	}

	public void run(Reader reader) {
		// Each instance loads only one script; this is checked only when assertions are enabled.
		assert interpreter == null;

		try (ScriptParser scriptParser = new ScriptParser(reader)) {
			// Registration must come after parse() has set the interpreter field, because
			// addFunction and setConstant go through it, and before parseStatements.
			interpreter = scriptParser.parse();
			registerFunctions();
			registerClasses();
			scriptParser.parseStatements();
		}

		// Runs after the parser has been closed by try-with-resources, and only if parsing did not
		// throw.
		interpreter.resetScopes();
	}

	protected void registerFunctions() {
		addFunction("assert", this::assertValue);
		addFunction("print", this::print);
		addFunction("newArray", this::newArray);
		addFunction("newArrayList", this::newArrayList);
		addFunction("newBigDecimal", this::newBigDecimal);
		addFunction("newError", this::newError);
		addFunction("newGregorianCalendar", args -> new GregorianCalendar());
		addFunction("newHashMap", args -> new HashMap<>());
		addFunction("newHashSet", args -> new HashSet<>());
		addFunction("newInteger", this::newInteger);
		addFunction("newLinkedHashMap", args -> new LinkedHashMap<>());
		addFunction("newLinkedHashSet", args -> new LinkedHashSet<>());
		addFunction("newStringBuilder", args -> new StringBuilder());
		addFunction("newStringTokenizer", this::newStringTokenizer);
		addFunction("newTreeMap", args -> new TreeMap<>());
	}

	protected void registerClasses() {
		// Each class object is stored as a constant under its simple name.
		setConstant("Arrays", Arrays.class);
		setConstant("BigDecimal", BigDecimal.class);
		setConstant("Calendar", Calendar.class);
		setConstant("Collections", Collections.class);
		setConstant("Integer", Integer.class);
		setConstant("Math", Math.class);
		setConstant("RoundingMode", RoundingMode.class);
	}

	public void addFunction(String name, NativeFunction function) {
		interpreter.addFunction(name, function);
	}

	public void setConstant(String name, Object value) {
		interpreter.setConstant(name, value);
	}

	public void run() {
		interpreter.execute();
	}

	public Object invoke(String name, Object... args) {
		return interpreter.call(name, args);
	}

	public boolean hasFunction(String name) {
		return interpreter.hasFunction(name);
	}

	private Object assertValue(Object[] args) {
		//noinspection ConstantAssertCondition
		assert (Boolean) args[0];
		return null;
	}

	private Object print(Object[] args) {
		System.out.println(args[0]);
		return null;
	}

	private Integer newInteger(Object[] args) {
		assert args.length == 1;
		// Expects a decimal string, for example "42" gives 42; text that is not a number throws
		// NumberFormatException.
		return Integer.valueOf((String) args[0]);
	}

	private BigDecimal newBigDecimal(Object[] args) {
		assert args.length == 1;
		String text = (String) args[0];

		// Only the exact strings "0", "1" and "10" reuse shared constants; "0.0" or "2.50" go to
		// the constructor and keep their own scale.
		return switch (text) {
			case "0" -> BigDecimal.ZERO;
			case "1" -> BigDecimal.ONE;
			case "10" -> BigDecimal.TEN;
			default -> new BigDecimal(text);
		};
	}

	private Object[] newArray(Object[] args) {
		return switch (args.length) {
			// Dimensions must be Integer values; newArray(2, 3) gives a 2×3 grid of nulls.
			case 1 -> new Object[(Integer) args[0]];
			case 2 -> new Object[(Integer) args[0]][(Integer) args[1]];
			case 3 -> new Object[(Integer) args[0]][(Integer) args[1]][(Integer) args[2]];
			default -> throw new RuntimeException("El array debe tener entre 1 y 3 dimensiones.");
		};
	}

	private ArrayList newArrayList(Object... args) {
		// Arrays.asList returns a fixed-size view, so its items are copied into a resizable
		// ArrayList.
		return args.length == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
	}

	private StringTokenizer newStringTokenizer(Object... args) {
		int i = 0;
		// Arguments are taken in order. A missing third one defaults to false, and a call with
		// none or with more than three fails in the switch.
		String first = i < args.length ? (String) args[i++] : null;
		String second = i < args.length ? (String) args[i++] : null;
		boolean third = i < args.length ? (Boolean) args[i++] : false;

		return switch (args.length) {
			case 1 -> new StringTokenizer(first);
			case 2 -> new StringTokenizer(first, second);
			case 3 -> new StringTokenizer(first, second, third);
			default -> throw new AssertionError();
		};
	}

	/**
	 * The exception is returned, not thrown, so the script decides whether to throw it.
	 */
	private RuntimeException newError(Object... args) {
		return switch (args.length) {
			case 0 -> new RuntimeException();
			case 1 -> new RuntimeException((String) args[0]);
			default -> throw new AssertionError();
		};
	}
}
