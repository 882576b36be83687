package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TokenizerTest {

	@Test
	void ratioFormulasBecomePostfix() {
		// The parentheses make the sum come before the division.
		assertArrayEquals(new String[] {"PC", "PN", "PC", "+", "/"}, Tokenizer.tokenize("PC / (PN + PC)"));
		assertArrayEquals(new String[] {"365", "-1", "P", "*", "C", "/"}, Tokenizer.tokenize("-365 * P / C"));
		// "1.234,5" stays one token, with its dot and comma.
		assertArrayEquals(new String[] {"A", "P", "-", "1.234,5", "+"}, Tokenizer.tokenize("A - P + 1.234,5"));
		// An unbalanced parenthesis is rejected.
		assertThrows(IllegalArgumentException.class, () -> Tokenizer.tokenize("(A + P"));
	}
}
