package lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pasa una fórmula de ratio en notación habitual ("PC / (PN + PC)", "-365 * P / C") a notación
 * polaca inversa: operandos (códigos de epígrafe o números como "1.234,5") y operadores + - * /;
 * el menos unario se da como "-1".
 */
public final class Tokenizer {
	private Tokenizer() {
	}

	public static String[] tokenize(String formula) {
		List<String> out = new ArrayList<>();
		List<String> ops = new ArrayList<>();
		boolean operand = true; // se espera un operando (un '-' aquí es unario)
		int n = formula.length();
		for (int i = 0; i < n; ) {
			char c = formula.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(') {
				ops.add("(");
				i++;
				operand = true;
			} else if (c == ')') {
				while (!ops.isEmpty() && !last(ops).equals("(")) out.add(pop(ops));
				// A ')' with no matching '(' on the stack.
				if (ops.isEmpty()) throw new IllegalArgumentException("Paréntesis sin abrir: " + formula);
				pop(ops);
				i++;
				// After ')' an operator is expected, so a following '-' is binary.
				operand = false;
			} else if ("+-*/".indexOf(c) >= 0) {
				// The unary minus goes out as the token "-1". Example: "-365 * P / C" gives 365 -1
				// P * C /.
				String op = operand && c == '-' ? "-1" : String.valueOf(c);
				// A binary operator where an operand is expected, as in "* 2" or "(+ 3".
				if (operand && !op.equals("-1")) throw new IllegalArgumentException("Falta un operando: " + formula);
				// el unario se aplica a su operando y se asocia por la derecha
				while (!op.equals("-1") && !ops.isEmpty() && !last(ops).equals("(") && priority(last(ops)) >= priority(op)) {
					out.add(pop(ops));
				}
				ops.add(op);
				i++;
				operand = true;
			} else {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || ".,_".indexOf(formula.charAt(j)) >= 0)) j++;
				if (j == i) throw new IllegalArgumentException("Carácter no válido '" + c + "': " + formula);
				out.add(formula.substring(i, j));
				i = j;
				operand = false;
			}
		}
		while (!ops.isEmpty()) {
			String op = pop(ops);
			// A '(' left on the stack was never closed.
			if (op.equals("(")) throw new IllegalArgumentException("Paréntesis sin cerrar: " + formula);
			out.add(op);
		}
		return out.toArray(new String[0]);
	}

	private static int priority(String op) {
		// Unary above * and /, above + and -. Equal priorities pop first, so "A - B - C" gives A B
		// - C -.
		return op.equals("-1") ? 3 : op.equals("*") || op.equals("/") ? 2 : 1;
	}

	private static String last(List<String> ops) {
		return ops.get(ops.size() - 1);
	}

	private static String pop(List<String> ops) {
		return ops.remove(ops.size() - 1);
	}
}
