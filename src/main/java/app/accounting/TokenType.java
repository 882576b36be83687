/*
 * Kinds of script tokens: keywords, identifier and literal kinds, operator and punctuation kinds,
 * then END and EOF.
 */
package app.accounting;

public enum TokenType {
	BREAK,
	
	CASE,
	CATCH,
	CONST,
	CONTINUE,
	
	DEFAULT,
	
	ELSE,
	
	FINALLY,
	FOR,
	FUNCTION,
	
	IF,
	
	NEW,
	NULL,
	
	RETURN,
	
	SWITCH,
	
	THROW,
	TRY,
	
	VAR,
	
	WHILE,
	
	ID,
	BOOLEAN,
	INTEGER,
	STRING,
	
	TIF,
	COLON,
	OR,
	AND,
	NEG,
	REL,
	ASSIGN,
	SUM,
	SUM2,
	MUL,
	OPASSIGN,
	LCB,
	RCB,
	LSB,
	RSB,
	LPAR,
	RPAR,
	DOT,
	COMMA,
	
	END,
	EOF
	;
	
	public static TokenType[] copyValues() {
		// Returns a new array, so callers may change it without affecting other callers.
		return values().clone();
	}
}
