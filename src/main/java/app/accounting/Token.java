/*
 * An immutable token with its type, text and source line and column. describePosition builds a
 * suffix for messages, and toString gives the type and text.
 */
package app.accounting;

class Token {
	protected final TokenType type;
	protected final String text;
	protected final int line;
	protected final int column;

	protected Token(TokenType type, String text, int line, int column) {
		this.type = type;
		this.text = text;
		this.line = line;
		this.column = column;
	}

	protected String describePosition() {
		return " (" + line + ":" + column + "): " + text;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Token ");
		sb.append(type);
		sb.append(": ");
		sb.append(text);

		return sb.toString();
	}
}
