/*
 * Describes one output column of a stored query, built from a four-element XArray: result column
 * index (may be null), name, JDBC type and a text. For script columns the text is a call such as
 * f(1,'x'), which is split into functionName and args so the export thread can invoke the script
 * function. For other columns the whole text is kept as functionName and parsed as a constant
 * value.
 */
package app.accounting;

import java.sql.Types;
import java.util.StringTokenizer;

import lib.util.XArray;

class QueryFieldInfo {

    final Integer columnIndex;
    final String name, functionName;
    final int type;
    final Object[] args;

    /**
     * The size checks below run only when assertions are enabled for SqlQueryWindow.
     */
    private static final boolean assertionsDisabled = !SqlQueryWindow.class.desiredAssertionStatus();

    QueryFieldInfo(XArray array) {
        int index = 0;
        columnIndex = (Integer) array.get(index++);
        name = (String) array.get(index++);
        type = (Integer) array.get(index++);
        String text = (String) array.get(index++);
        // The array must hold exactly the four fields read above.
        if (!assertionsDisabled && array.size() != index) {
            throw new AssertionError();
        }
        functionName = stripArgs(text);
        args = parseArgs(text);
    }

    /**
     * Returns the text before the first '(' or the whole text; "total(2)" gives "total", and null
     * stays null.
     */
    private String stripArgs(String text) {
        if (text == null) {
            return null;
        }
        int open = text.indexOf('(');
        return open == -1 ? text : text.substring(0, open);
    }

    private Object[] parseArgs(String text) {
        // Only script columns get arguments; for any other type the result is null. For "fmt('a',
        // 3)", start is 4 and close is 10, giving the tokens "'a'" and "3", so args is ["a", 3].
        if (type == Types.NULL && text != null) {
            int start = text.indexOf('(') + 1;
            int close = text.indexOf(')');
            if (start > 0 && start < close) {
                StringTokenizer tokenizer = new StringTokenizer(text.substring(start, close), ",");
                Object[] values = new Object[tokenizer.countTokens()];
                for (int j = 0; j < values.length; ++j) {
                    String token = tokenizer.nextToken().trim();
                    int lastIndex = token.length() - 1;
                    char first = token.charAt(0);
                    char last = token.charAt(lastIndex);
                    // Tokens wrapped in matching single or double quotes become strings; every
                    // other token must parse as an int, or NumberFormatException is thrown.
                    if (first == '"' && last == '"' || first == '\'' && last == '\'') {
                        values[j] = token.substring(1, lastIndex);
                    } else {
                        values[j] = Integer.parseInt(token);
                    }
                }
                if (!assertionsDisabled && tokenizer.hasMoreElements()) {
                    throw new AssertionError();
                }
                return values;
            }
            // A script call without parentheses, or with empty ones, shares the single EMPTY_ARGS
            // array.
            return SqlQueryWindow.EMPTY_ARGS;
        }
        return null;
    }

}
