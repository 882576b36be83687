/*
 * Splits SQL text into SqlToken values, one per call, using a character-driven state machine.
 * nextToken passes each character to the current LexState. Past the end of input it passes '\0'
 * instead. A returned LexState consumes the character and takes over; a returned SqlToken ends the
 * call and leaves that character for the next call. The states are static method references that
 * share this instance's buffer, which startToken clears for each token, and the dispatch table
 * picks the state from a token's first character.
 */
package app.accounting;

import java.math.BigDecimal;

/**
 * Lexer driven by a flat dispatch table of LexState objects: each state
 * inspects the current character and either returns a SqlToken (done) or hands
 * off to another state, in which case the character is consumed.
 */
public final class SqlLexer {
  private int position;
  private String input;
  private StringBuilder buffer = new StringBuilder();

  /**
   * Initializes this lexer with an empty input. Set the input with
   * {@link #setInput(String)}.
   */
  public SqlLexer() {
    setInput("");
  }

  // Sets the input for this lexer.
  public void setInput(String input) {
    this.input = input;
    position = 0;
  }

  /**
   * Returns the next token from the input.
   *
   * @return the next token
   */
  public SqlToken nextToken() {
    LexState state = start;
    int length = input.length();
    while (true) {
      // Past the end the states see '\0', which the table maps to FIN_SENTENCIA, so repeated calls
      // at the end keep returning that token.
      char ch = position < length ? input.charAt(position) : '\0';
      Object result = state.next(buffer, ch);
      // A finished token does not advance position: in "f(a)", the ')' that ends "a" becomes the
      // first character of the next call.
      if (result instanceof SqlToken) {
        return (SqlToken) result;
      } else {
        ++position;
        state = (LexState) result;
      }
    }
  }

  /**
   * Returns the current position in the input.
   *
   * @return the current position in the input
   */
  public int getPosition() {
    return position;
  }

  private static LexState appendTo(StringBuilder builder, char c, LexState next) {
    builder.append(c);
    return next;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static SqlToken keywordToken(StringBuilder builder) {
    return SqlToken.of(SqlToken.IDENTIFICE, builder.toString().toUpperCase());
  }

  private static final LexState start = SqlLexer::startToken;
  /**
   * Quotes and whitespace are kept out of the buffer, so quoted values hold only their content.
   * The table is indexed by the low eight bits of c. When the entry is a finished token such as
   * ERROR, it is returned at once and c stays unconsumed.
   */
  private static Object startToken(StringBuilder builder, char c) {
    builder.setLength(0);
    if (!Character.isWhitespace(c) && c != '\'' && c != '"') {
      builder.append(c);
    }
    return dispatch[c & 0xFF];
  }

  private static final LexState lineComment = SqlLexer::lineCommentBody;

  /**
   * Consumes up to and including the newline, then restarts at start, which discards the '/' left
   * in the buffer.
   */
  private static Object lineCommentBody(StringBuilder builder, char c) {
    switch (c) {
      case '\n':
      case '\0':
        return start;
      default:
        return lineComment;
    }
  }

  private static final LexState questionMark = SqlLexer::questionMarkToken;
  private static Object questionMarkToken(StringBuilder builder, char c) {
    return SqlToken.forCode(SqlToken.PARAM);
  }

  private static final LexState quotedString = SqlLexer::quotedBody;

  /**
   * The closing quote moves to stringEnd, which emits the buffered content as CHAR on the
   * following character without consuming it.
   */
  private static Object quotedBody(StringBuilder builder, char c) {
    switch (c) {
      case '\\':
        return escape;
      case '\'':
        return stringEnd;
      case '\0':
        // Unterminated quoted text yields ERROR rather than a partial string.
        return SqlToken.forCode(SqlToken.ERROR);
      default:
        return appendTo(builder, c, quotedString);
    }
  }

  private static final LexState stringEnd = SqlLexer::stringEndToken;
  private static Object stringEndToken(StringBuilder builder, char c) {
    return SqlToken.of(SqlToken.CHAR, builder.toString());
  }

  private static final LexState escape = SqlLexer::escapeBody;
  /**
   * Only \' and \\ are accepted, so 'it\'s' yields CHAR "it's"; any other escaped character yields
   * ERROR.
   */
  private static Object escapeBody(StringBuilder builder, char c) {
    switch (c) {
      case '\'':
      case '\\':
        return appendTo(builder, c, quotedString);
      default:
        return SqlToken.forCode(SqlToken.ERROR);
    }
  }

  private static final LexState comma = SqlLexer::commaToken;
  private static Object commaToken(StringBuilder builder, char c) {
    return SqlToken.forCode(SqlToken.COMMA);
  }

  private static final LexState openParen = SqlLexer::openParenToken;
  private static Object openParenToken(StringBuilder builder, char c) {
    return SqlToken.forCode(SqlToken.LEFT_PAREN);
  }

  private static final LexState closeParen = SqlLexer::closeParenToken;
  private static Object closeParenToken(StringBuilder builder, char c) {
    return SqlToken.forCode(SqlToken.RIGHT_PAREN);
  }

  private static final LexState star = SqlLexer::starToken;
  private static Object starToken(StringBuilder builder, char c) {
    // The buffer already holds '*', so "*=" finishes through equalsSign as relational operator
    // "*=", while a lone "*" is a multiplicative operator.
    return c == '=' ? appendTo(builder, c, equalsSign) : SqlToken.forMulOp(builder.toString());
  }

  private static final LexState slash = SqlLexer::slashOrComment;
  private static Object slashOrComment(StringBuilder builder, char c) {
    return c == '/' ? lineComment : SqlToken.forMulOp(builder.toString());
  }

  private static final LexState angleBracket = SqlLexer::angleOperator;
  /**
   * '<' or '>' followed by '>' or '=' forms a two-character operator such as "<>" or ">=";
   * otherwise the single character is emitted.
   */
  private static Object angleOperator(StringBuilder builder, char c) {
    switch (c) {
      case '>':
      case '=':
        return appendTo(builder, c, equalsSign);
      default:
        return SqlToken.forRelOp(builder.toString());
    }
  }
  
  private static final LexState equalsSign = SqlLexer::equalsToken;
  private static Object equalsToken(StringBuilder builder, char c) {
    return SqlToken.forRelOp(builder.toString());
  }

  private static final LexState plusMinus = SqlLexer::plusMinusToken;
  /**
   * A sign always stands alone, so "-5" lexes as an additive operator followed by INTEGER 5.
   */
  private static Object plusMinusToken(StringBuilder builder, char c) {
    return SqlToken.forAddOp(builder.toString());
  }

  private static final LexState identifier = SqlLexer::identifierStart;
  /**
   * Words of letters only go to forKeyword upper-cased, so "select" gives "SELECT". A digit or '_'
   * switches to identifierTail and a '.' to dotted, and both of those end as IDENTIFICE tokens.
   */
  private static Object identifierStart(StringBuilder builder, char c) {
    return Character.isLetter(c)
      ? appendTo(builder, c, identifier)
      : Character.isDigit(c) || c == '_'
      ? appendTo(builder, c, identifierTail)
      : c == '.'
      ? appendTo(builder, c, dotted)
      : SqlToken.forKeyword(builder.toString().toUpperCase());
  }
  
  private static final LexState identifierTail = SqlLexer::identifierBody;
  private static Object identifierBody(StringBuilder builder, char c) {
    return isWordChar(c)
      ? appendTo(builder, c, identifierTail)
      : c == '.'
      ? appendTo(builder, c, dotted)
      : keywordToken(builder);
  }
  
  private static final LexState dotted = SqlLexer::dottedBody;
  private static Object dottedBody(StringBuilder builder, char c) {
    // After a dot only a letter or '*' may follow, as in "t.col" or "t.*"; anything else yields
    // ERROR.
    return Character.isLetter(c)
      ? appendTo(builder, c, identifierTail)
      : c == '*'
      ? appendTo(builder, c, wildcardAfterDot)
      : SqlToken.forCode(SqlToken.ERROR);
  }
  
  private static final LexState wildcardAfterDot = SqlLexer::wildcardBody;
  /**
   * "t.*" is accepted only when a non-word character other than '.' follows, as in "t.*,"; "t.*x"
   * yields ERROR.
   */
  private static Object wildcardBody(StringBuilder builder, char c) {
    return !isWordChar(c) && c != '.' ? keywordToken(builder) : SqlToken.forCode(SqlToken.ERROR);
  }

  private static final LexState stringLiteral = SqlLexer::stringBody;
  /**
   * Double-quoted names have no escapes; stringDone emits the content upper-cased as IDENTIFICE,
   * so "my col" in double quotes yields MY COL.
   */
  private static Object stringBody(StringBuilder builder, char c) {
    switch (c) {
      case '\"':
        return stringDone;
      case '\0':
        return SqlToken.forCode(SqlToken.ERROR);
      default:
        return appendTo(builder, c, stringLiteral);
    }
  }
      
  private static final LexState stringDone = SqlLexer::stringClose;
  private static Object stringClose(StringBuilder builder, char c) {
    return keywordToken(builder);
  }
 
  private static final LexState number = SqlLexer::numberBody;
  private static Object numberBody(StringBuilder builder, char c) {
    return Character.isDigit(c)
      ? appendTo(builder, c, number)
      : c == '.'
      ? appendTo(builder, c, decimal)
      : integerToken(builder.toString());
  }

  private static SqlToken integerToken(String text) {
    // Whole numbers beyond the int range keep their value as a decimal token.
    try {
      // For example "3000000000" exceeds 2147483647, so Integer.valueOf throws and the same digits
      // become DECIMAL 3000000000.
      return SqlToken.of(SqlToken.INTEGER, Integer.valueOf(text));
    } catch (NumberFormatException e) {
      return SqlToken.of(SqlToken.DECIMAL, new BigDecimal(text));
    }
  }

  private static final LexState decimal = SqlLexer::decimalBody;
  /**
   * Entered from number after a '.' or straight from a leading '.', so "12.5" and ".5" both end as
   * DECIMAL.
   */
  private static Object decimalBody(StringBuilder builder, char c) {
    return Character.isDigit(c)
      ? appendTo(builder, c, decimal)
      : SqlToken.of(SqlToken.DECIMAL, new BigDecimal(builder.toString()));
  }

  // Maps the first character of a token to its state, or to a finished token.
  private static final Object[] dispatch = new Object[256];
  static {
    // Static initializers run in textual order, so the state fields above are already set here; if
    // this block ran before them, the table would be filled with nulls.
    dispatch[0] = SqlToken.forCode(SqlToken.FIN_SENTENCIA);
    // Letters map to identifier, digits to number, whitespace back to start so it is skipped, and
    // everything else to ERROR; the assignments below override the punctuation.
    for (char c = 1; (c < dispatch.length); c++) {
      dispatch[c] = Character.isLetter(c)
        ? identifier
        : Character.isDigit(c)
        ? number
        : Character.isWhitespace(c)
        ? start
        : SqlToken.forCode(SqlToken.ERROR);
    }
    dispatch['#'] = dispatch['_'] = identifierTail;
    dispatch['"'] = stringLiteral;
    dispatch['\''] = quotedString;
    dispatch[','] = comma;
    dispatch['?'] = questionMark;
    dispatch['.'] = decimal;
    dispatch['('] = openParen;
    dispatch[')'] = closeParen;
    dispatch['*'] = star;
    dispatch['/'] = slash;
    dispatch['<'] = dispatch['>'] = angleBracket;
    dispatch['='] = equalsSign;
    dispatch['+'] = dispatch['-'] = plusMinus;
  }
}
