/*
 * Turns SQL-like text into a tree of nested XArray lists whose leaves are the SqlToken objects
 * read from SqlLexer, using recursive descent with one token of lookahead. parse and parseList
 * reset the PARAM counter, give the text to the shared lexer, read the first token into current,
 * run the grammar, and then require the end-of-sentence token. Every rule reads current and moves
 * on through expect, which drops the token, or expectAndAdd, which stores it, so commas and
 * parentheses are consumed but never stored. Statements dispatch on their leading keyword, absent
 * optional parts leave nothing in the tree, and expressions are written in postfix order with
 * operands before their operator. Any mismatch goes through fail, which throws SqlSyntaxException
 * with an offset and the offending token text.
 */
package app.accounting;

import lib.util.XArray;

/**
 * SqlParser è un semplice parser per un linguaggio simile all'SQL.
 *
 */
public final class SqlParser {

    /**
     * One lexer serves every call on this parser. parse and parseList replace its input, so a
     * second call on the same instance restarts the token stream that current and count belong to.
     */
    private final SqlLexer lexer = new SqlLexer();

    /**
     * Holds the single lookahead token. It stays null until the first parse or parseList call, and
     * afterwards only expect and expectAndAdd advance it.
     */
    private SqlToken current = null;

    private int count; // contatore di parametri

    //==========================================================
    // API
    //----------------------------------------------------------

    public XArray parse(String s) {
        // The counter is reset before any token is read, so getCount covers this call only.
        // setInput and the first nextToken then prime current, which every rule reads before it
        // consumes anything.
        count = 0;
        lexer.setInput(s);
        current = lexer.nextToken();

        // parseStatement picks the grammar from the first token and falls back to a bare
        // expression when no statement keyword matches.
        XArray ast = parseStatement();

        // The statement must use up the whole input. For "COMMIT COMMIT" the first COMMIT
        // completes the statement, current is then the second COMMIT instead of FIN_SENTENCIA, and
        // the call fails.
        if (current.getCode() != SqlToken.FIN_SENTENCIA)
            fail();

        return ast;
    }

    /**
     * Same setup as parse, but the input is read as one expression into a single flat postfix
     * list. For "a + 1", with a lexed as IDENTIFICE and + as ADDOP, the result is [a, 1, +].
     */
    public XArray parseList(String s) {
        count = 0;
        lexer.setInput(s);
        current = lexer.nextToken();

        XArray ast = new XArray();
        // No statement keywords are recognised on this path, so a leading SELECT or COMMIT fails
        // inside parsePrimary.
        parseExpression(ast);

        if (current.getCode() != SqlToken.FIN_SENTENCIA)
            fail();

        return ast;
    }

    /**
     * Number of PARAM tokens consumed by the last parse or parseList call. If that call threw,
     * the value counts only the tokens seen before the failure.
     */
    public int getCount() {
        return count;
    }

    //==========================================================
    // UTIL
    //----------------------------------------------------------

    private void fail() {
        // The token text serves both as the message body and as the length used to step back from
        // the lexer position.
        String s = current.toString();
        // The offset is the lexer position minus the text length. For example, a position of 12
        // with text "FROM" reports 8.
        int i = lexer.getPosition() - s.length();
        // fail throws on every path. Callers that reach it in a switch default or an else branch
        // therefore never run the lines after it.
        throw new SqlSyntaxException("" + i + " : " + s);
    }

    /**
     * Used for tokens that carry no information in the tree, such as parentheses, commas, ON, IS,
     * AS, TO, and the RELOP in a name = value pair.
     */
    private void expect(int code) {
        if (current.getCode() != code)
            fail();
        // Advancing only after a successful check leaves current on the offending token, which
        // lets fail report it.
        current = lexer.nextToken();
    }

    /**
     * Checks the token, records it in the tree, and advances. Every PARAM token passes through
     * here, which is why counting happens at this point.
     */
    private void expectAndAdd(XArray ast, int code) {
        if (current.getCode() != code)
            fail();

        // The increment happens only after the code check has passed. A PARAM seen where another
        // code is expected fails without being counted.
        if (code == SqlToken.PARAM)
            count++;

        // The token object from the lexer goes into the tree unchanged, so leaves can be compared
        // by getCode.
        ast.add(current);

        // The advance comes after the add, because current must still be the matched token while
        // it is being stored.
        current = lexer.nextToken();
    }

    //==========================================================
    // STATEMENT
    //----------------------------------------------------------

    private XArray parseStatement() {
        // Each statement gets its own top-level list. Its first element is normally the leading
        // keyword token, followed by whatever the chosen rule appends.
        XArray ast = new XArray();

        // For INSERT, SELECT and UPDATE the keyword is not added here, because the delegated rule
        // matches and stores it itself.
        switch (current.getCode()) {
            // ALTER takes a PROCEDURE, TABLE or USER form. The USER form here requires a SET list,
            // unlike CREATE USER.
            case SqlToken.ALTER:
                expectAndAdd(ast, SqlToken.ALTER);
                parseInsertOrUpdateKind(ast);
                break;

            // CALL stores the procedure name, then an optional parenthesised list of literal or
            // PARAM values.
            case SqlToken.CALL:
                expectAndAdd(ast, SqlToken.CALL);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                parseValuesList(ast);
                break;

            case SqlToken.CHECKPOINT:
                expectAndAdd(ast, SqlToken.CHECKPOINT);
                break;

            case SqlToken.COMMENT:
                expectAndAdd(ast, SqlToken.COMMENT);
                // ON and IS are required but not stored. Only the name and the value that
                // follows end up in the tree.
                expect(SqlToken.ON);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                expect(SqlToken.IS);
                // The comment text can only be a single literal, NULL or PARAM. Expressions are
                // rejected here.
                parsePrimary(ast);
                break;

            case SqlToken.COMMIT:
                expectAndAdd(ast, SqlToken.COMMIT);
                break;

            // CREATE accepts DATABASE, PROCEDURE, TABLE, USER or VIEW. Any other token fails in
            // parseSource.
            case SqlToken.CREATE:
                expectAndAdd(ast, SqlToken.CREATE);
                parseSource(ast);
                break;

            // DELETE is followed either by FROM, a name and an optional WHERE, or by SAVEPOINT and
            // a name.
            case SqlToken.DELETE:
                expectAndAdd(ast, SqlToken.DELETE);
                parseNullTest(ast);
                break;

            // DROP stores the object kind and then a required name, giving a three-element list
            // such as [DROP, TABLE, t].
            case SqlToken.DROP:
                expectAndAdd(ast, SqlToken.DROP);
                parseSourceItem(ast);
                break;

            // GET reads a DATABASE, PROCEDURE or TABLE form through parseDropKind.
            case SqlToken.GET:
                expectAndAdd(ast, SqlToken.GET);
                parseDropKind(ast);
                break;

            // GRANT and REVOKE share one shape. GRANT ends with TO and its grantees, while REVOKE
            // ends with FROM.
            case SqlToken.GRANT:
                expectAndAdd(ast, SqlToken.GRANT);
                parseInsert(ast);
                break;

            case SqlToken.INSERT:
                parseCreateOrSelect(ast);
                break;

            // LOCK yields [LOCK, TABLE, name or *, IN, mode, MODE]. The IN and MODE keywords are
            // kept in the tree.
            case SqlToken.LOCK:
                expectAndAdd(ast, SqlToken.LOCK);
                expectAndAdd(ast, SqlToken.TABLE);
                parseSelector(ast);
                // Between IN and MODE comes the lock mode, SHARED or EXCLUSIVE.
                expectAndAdd(ast, SqlToken.IN);
                parseLockMode(ast);
                expectAndAdd(ast, SqlToken.MODE);
                break;

            case SqlToken.REVOKE:
                expectAndAdd(ast, SqlToken.REVOKE);
                parseUpdate(ast);
                break;

            // A bare ROLLBACK yields [ROLLBACK]. A following name is appended only when the next
            // token is IDENTIFICE.
            case SqlToken.ROLLBACK:
                expectAndAdd(ast, SqlToken.ROLLBACK);
                parseOptionalIdent(ast);
                break;

            case SqlToken.SELECT:
                parseSelect(ast);
                break;

            // SET is followed by CHECKPOINT MODE, EXCLUSIVE MODE, SHARED MODE or SAVEPOINT name.
            case SqlToken.SET:
                expectAndAdd(ast, SqlToken.SET);
                parseCreateKind(ast);
                break;

            case SqlToken.UPDATE:
                parseWithClause(ast);
                break;

            // Any other leading token, such as a literal, a parenthesis or a sign, starts an
            // expression. The statement list then holds only postfix output, for example [1, 2, +]
            // for "1 + 2".
            default: {
                parseExpression(ast);
                break;

            }

        }

        return ast;
    }

    /**
     * The token code alone does not settle it. A MULOP token must also have the text "*".
     */
    private void parseSelector(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.MULOP: // "*"
                // The check runs before expectAndAdd, so a MULOP with any other text fails while
                // it is still current.
                if (!current.toString().equals("*"))
                    fail();
                expectAndAdd(ast, SqlToken.MULOP);
                break;

            case SqlToken.IDENTIFICE:
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                break;

            // Anything other than a MULOP or a name fails, which covers an empty table reference
            // after LOCK TABLE.
            default:
                fail();
        }
    }

    private void parseLockMode(XArray ast) {
        int code = current.getCode();

        // Only SHARED and EXCLUSIVE get past this check. Passing the current code to expectAndAdd
        // cannot fail, so that call just stores the token and advances.
        if (code == SqlToken.SHARED || code == SqlToken.EXCLUSIVE)
            expectAndAdd(ast, code);
        else
            fail();
    }

    /**
     * An absent name adds nothing, so callers get a shorter list instead of a placeholder.
     */
    private void parseOptionalIdent(XArray ast) {
        if (current.getCode() == SqlToken.IDENTIFICE)
            expectAndAdd(ast, SqlToken.IDENTIFICE);
    }

    private void parseSource(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.DATABASE:
                expectAndAdd(ast, SqlToken.DATABASE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                break;

            // The PARAM after the comma goes through expectAndAdd, so CREATE PROCEDURE counts one
            // parameter.
            case SqlToken.PROCEDURE:
                expectAndAdd(ast, SqlToken.PROCEDURE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                expect(SqlToken.COMMA);
                expectAndAdd(ast, SqlToken.PARAM);
                break;

            // Everything between the parentheses goes into one nested list. Each definition adds
            // its own sublist through parseTerm, and at least one definition is required.
            case SqlToken.TABLE:
                expectAndAdd(ast, SqlToken.TABLE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                expect(SqlToken.LEFT_PAREN);
                XArray list = new XArray();
                ast.add(list);
                parseTerm(list);
                parseJoinChain(list);
                expect(SqlToken.RIGHT_PAREN);
                break;

            // After the name and comma comes one literal or PARAM. The optional SET pairs are then
            // appended to the statement list itself, not to a wrapper.
            case SqlToken.USER:
                expectAndAdd(ast, SqlToken.USER);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                expect(SqlToken.COMMA);
                parsePrimary(ast);
                parseAssignments(ast);
                break;

            case SqlToken.VIEW:
                expectAndAdd(ast, SqlToken.VIEW);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                // AS is consumed but not stored. The tree then holds SELECT, the item list, FROM, a
                // name, and an optional limit.
                expect(SqlToken.AS);
                expectAndAdd(ast, SqlToken.SELECT);
                XArray items = new XArray();
                ast.add(items);
                // The selected items go into their own list, either a checked "*" or
                // comma-separated names.
                parseGroupOrStar(items);
                expectAndAdd(ast, SqlToken.FROM);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                // The WHERE part is optional. When present it adds the WHERE token and a sublist
                // holding the postfix condition.
                parseLimit(ast);
                break;

            default:
                fail();
        }
    }

    /**
     * The kind token is stored whichever of the five is matched, and the name after it is required
     * in every case.
     */
    private void parseSourceItem(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case SqlToken.DATABASE:
            case SqlToken.PROCEDURE:
            case SqlToken.TABLE:
            case SqlToken.USER:
            case SqlToken.VIEW:
                expectAndAdd(ast, code);
                break;

            default:
                fail();
        }

        // This runs only when the switch did not fail, because fail throws.
        expectAndAdd(ast, SqlToken.IDENTIFICE);
    }

    private void parseTerm(XArray ast) {
        // The sublist is attached before it is filled, so the definition keeps its position in the
        // list whether it is short or long.
        XArray term = new XArray();
        ast.add(term);

        // The first token picks the definition type: FOREIGN KEY, INDEX, a column (IDENTIFICE),
        // PRIMARY KEY or UNIQUE.
        switch (current.getCode()) {
            case SqlToken.FOREIGN:
                parseCallTerm(term);
                parseTail(term);
                break;

            case SqlToken.INDEX:
                parseSubterm(term);
                break;

            case SqlToken.IDENTIFICE:
                parseSimpleTerm(term);
                break;

            case SqlToken.PRIMARY:
                parseQualified(term);
                break;

            case SqlToken.UNIQUE:
                parseUnaryTerm(term);
                break;

            default:
                fail();
        }
    }

    /**
     * Reads a column definition in this order: name, type, optional NOT NULL, optional DEFAULT
     * literal. For example, name, DECIMAL_TYPE, (10), NOT, NULL is stored as [name, DECIMAL_TYPE,
     * 10, NOT, NULL].
     */
    private void parseSimpleTerm(XArray ast) {
        expectAndAdd(ast, SqlToken.IDENTIFICE);
        parseOperand(ast);
        parseOptionalClause(ast);
        parseOptionalOrder(ast);
    }

    /**
     * PRIMARY KEY, UNIQUE and INDEX differ only in their leading tokens, and all three finish in
     * parseArguments.
     */
    private void parseQualified(XArray ast) {
        expectAndAdd(ast, SqlToken.PRIMARY);
        expectAndAdd(ast, SqlToken.KEY);
        parseArguments(ast);
    }

    private void parseUnaryTerm(XArray out) {
        expectAndAdd(out, SqlToken.UNIQUE);
        parseArguments(out);
    }

    private void parseSubterm(XArray ast) {
        expectAndAdd(ast, SqlToken.INDEX);
        parseArguments(ast);
    }

    /**
     * The column list goes into one sublist, with each column in an inner list that carries its
     * optional ASC or DESC. For example, (a ASC, b) becomes [[a, ASC], [b]].
     */
    private void parseArguments(XArray ast) {
        expect(SqlToken.LEFT_PAREN);
        XArray arglist = new XArray();
        ast.add(arglist);
        parseItemList(arglist);
        parseItemTail(arglist);
        expect(SqlToken.RIGHT_PAREN);
    }

    /**
     * Produces [FOREIGN, KEY, [col, col...], REFERENCES, table]. The local columns are flat inside
     * their sublist, and at least one is required.
     */
    private void parseCallTerm(XArray ast) {
        expectAndAdd(ast, SqlToken.FOREIGN);
        expectAndAdd(ast, SqlToken.KEY);
        expect(SqlToken.LEFT_PAREN);
        XArray arglist = new XArray();
        ast.add(arglist);
        expectAndAdd(arglist, SqlToken.IDENTIFICE);
        parseNameList(arglist);
        expect(SqlToken.RIGHT_PAREN);
        expectAndAdd(ast, SqlToken.REFERENCES);
        expectAndAdd(ast, SqlToken.IDENTIFICE);
    }

    /**
     * The ON DELETE suffix is optional. Once ON is seen, DELETE and an action must follow.
     */
    private void parseTail(XArray ast) {
        if (current.getCode() == SqlToken.ON) {
            expectAndAdd(ast, SqlToken.ON);
            expectAndAdd(ast, SqlToken.DELETE);
            parseKeywordOpt(ast);
        }
    }

    /**
     * The action must be CASCADE or SET NULL, and both tokens of SET NULL are stored.
     */
    private void parseKeywordOpt(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.CASCADE:
                expectAndAdd(ast, SqlToken.CASCADE);
                break;

            case SqlToken.SET:
                expectAndAdd(ast, SqlToken.SET);
                expectAndAdd(ast, SqlToken.NULL);
                break;

            default:
                fail();
        }
    }

    /**
     * Once NOT is seen, NULL must follow, and both tokens are stored.
     */
    private void parseOptionalClause(XArray ast) {
        if (current.getCode() == SqlToken.NOT) {
             expectAndAdd(ast, SqlToken.NOT);
             expectAndAdd(ast, SqlToken.NULL);
        }
    }

    private void parseOptionalOrder(XArray ast) {
        // DEFAULT takes exactly one literal from LOGIC, CHAR, INTEGER or DECIMAL. NULL and PARAM,
        // which parsePrimary would accept, fail here.
        if (current.getCode() == SqlToken.DEFAULT) {
            expectAndAdd(ast, SqlToken.DEFAULT);
            parseDirection(ast);
        }
    }

    private void parseDirection(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case SqlToken.LOGIC:
            case SqlToken.CHAR:
            case SqlToken.INTEGER:
            case SqlToken.DECIMAL:
                expectAndAdd(ast, code);
                break;

            default:
                fail();
        }

    }

    /**
     * Each comma adds one more definition sublist and recurses, so the recursion depth grows with
     * the number of definitions.
     */
    private void parseJoinChain(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseTerm(out);
            parseJoinChain(out);
        }
    }

    private void parseOperand(XArray ast) {
        int code = current.getCode();

        switch (code) {
            // These types are stored as a single token with no length or other suffix.
            case SqlToken.ARRAY:
            case SqlToken.BIGINT:
            case SqlToken.BIT:
            case SqlToken.DATE_TYPE:
            case SqlToken.INTEGER_TYPE:
            case SqlToken.SMALLINT:
            case SqlToken.STRUCT:
            case SqlToken.TIME:
            case SqlToken.TIMESTAMP:
            case SqlToken.TINYINT:
                expectAndAdd(ast, code);
                break;

            // BINARY and CHAR_TYPE are not stored here. parseQualifiedOperand matches and stores
            // them itself, together with an optional length.
            case SqlToken.BINARY:
            case SqlToken.CHAR_TYPE:
                parseQualifiedOperand(ast);
                break;

            // DECIMAL_TYPE and NCHAR take an optional parenthesised INTEGER directly after the
            // type token.
            case SqlToken.DECIMAL_TYPE:
                expectAndAdd(ast, code);
                parseOptionalAlias(ast);
                break;

            // LONG is stored first, then one of CHAR_TYPE or BINARY must follow, giving for
            // example [LONG, CHAR_TYPE] or [LONG, BINARY, 8].
            case SqlToken.LONG:
                expectAndAdd(ast, code);
                parseQualifiedOperand(ast);
                break;

            case SqlToken.NCHAR:
                expectAndAdd(ast, code);
                parseOptionalAlias(ast);
                break;

            default:
                fail();
        }
    }

    /**
     * Called from case LONG after that token has already been stored. This is why only CHAR_TYPE or BINARY is
     * accepted as the next token.
     */
    private void parseQualifiedOperand(XArray out) {
        int code = current.getCode();

        if (code == SqlToken.CHAR_TYPE || code == SqlToken.BINARY) {
            expectAndAdd(out, code);
        } else {
            fail();
        }

        // This is reached only after a matching token, because fail throws before it.
        parseOptionalAlias(out);
    }

    /**
     * The alias in parentheses is an INTEGER token, which is a numeric literal elsewhere. The
     * parentheses themselves are not stored.
     */
    private void parseOptionalAlias(XArray ast) {
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            expectAndAdd(ast, SqlToken.INTEGER);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    /**
     * Each named column gets its own sublist, so an ASC or DESC stays attached to the column it
     * follows.
     */
    private void parseItemList(XArray ast) {
        XArray list = new XArray();
        ast.add(list);
        expectAndAdd(list, SqlToken.IDENTIFICE);
        parseOptionalSign(list);
    }

    private void parseOptionalSign(XArray ast) {
        int code = current.getCode();

        // Any other token leaves the sublist holding only the name.
        if (code == SqlToken.ASC || code == SqlToken.DESC) {
            expectAndAdd(ast, code);
        }
    }

    /**
     * Each comma adds one more column sublist. A trailing comma fails because a name is then
     * required.
     */
    private void parseItemTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseItemList(out);
            parseItemTail(out);
        }
    }

    /**
     * The SET list is optional. When present it adds SET, then one [name, value] pair per
     * assignment, with the "=" dropped.
     */
    private void parseAssignments(XArray out) {
        if (current.getCode() == SqlToken.SET) {
            expectAndAdd(out, SqlToken.SET);
            parseAssignment(out);
            parseAssignmentTail(out);
        }
    }

    /**
     * Both the token code (75) and the text "=" are checked. The code alone would also accept
     * other operators that share RELOP.
     */
    private void parseAssignment(XArray out) {
        XArray pair = new XArray();
        out.add(pair);
        expectAndAdd(pair, SqlToken.IDENTIFICE);
        if (!current.toString().equals("=")) fail();
        expect(SqlToken.RELOP); // '='
        // The assigned value must be a literal, NULL or PARAM. Expressions are not accepted in
        // this position.
        parsePrimary(pair);
    }

    private void parseAssignmentTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseAssignment(out);
            parseAssignmentTail(out);
        }
    }

    /**
     * ALTER forms: PROCEDURE name, PARAM; TABLE name with an optional parenthesised change list;
     * or USER name, an optional ", value", then SET with at least one pair.
     */
    private void parseInsertOrUpdateKind(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.PROCEDURE:
                expectAndAdd(ast, SqlToken.PROCEDURE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                expect(SqlToken.COMMA);
                expectAndAdd(ast, SqlToken.PARAM);
                break;

            case SqlToken.TABLE:
                expectAndAdd(ast, SqlToken.TABLE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                parseOptionalColumns(ast);
                break;

            case SqlToken.USER:
                expectAndAdd(ast, SqlToken.USER);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                parseOptionalValuesAlt(ast);
                // Here SET is required, so ALTER USER name with nothing after it fails.
                expectAndAdd(ast, SqlToken.SET);
                parseSetPair(ast);
                parseSetPairTail(ast);
                break;

            default:
                fail();
        }
    }

    /**
     * The change list is optional, but once "(" is seen at least one ADD, DROP or ALTER entry must
     * follow before ")".
     */
    private void parseOptionalColumns(XArray ast) {
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            parseColumnSpec(ast);
            parseColumnTail(ast);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    /**
     * Each change entry gets its own sublist that starts with its keyword token.
     */
    private void parseColumnSpec(XArray ast) {
        XArray list = new XArray();
        ast.add(list);

        switch (current.getCode()) {
            case SqlToken.ADD:
                expectAndAdd(list, SqlToken.ADD);
                // ADD accepts any full definition: a column, UNIQUE, FOREIGN KEY with optional ON
                // DELETE, INDEX, or an INTEGER followed by a column.
                parseColumnValue(list);
                break;

            case SqlToken.DROP:
                expectAndAdd(list, SqlToken.DROP);
                // DROP takes a narrower form. A bare name is accepted, and FOREIGN KEY takes no ON
                // DELETE tail.
                parseColumnValueAlt(list);
                break;

            case SqlToken.ALTER:
                // ALTER restates a column with its type and optional NOT NULL and DEFAULT.
                expectAndAdd(list, SqlToken.ALTER);
                parseSimpleTerm(list);
                break;

            default:
                fail();
        }
    }

    private void parseColumnTail(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseColumnSpec(ast);
            parseColumnTail(ast);
        }
    }

    /**
     * Unlike parseTerm, this adds no wrapper of its own. The definition tokens go straight into
     * the change entry after ADD.
     */
    private void parseColumnValue(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.UNIQUE:
                parseUnaryTerm(ast);
                break;

            case SqlToken.FOREIGN:
                parseCallTerm(ast);
                parseTail(ast);
                break;

            case SqlToken.INDEX:
                parseSubterm(ast);
                break;

            // The INTEGER token is stored in front of the column definition that follows it.
            case SqlToken.INTEGER:
                expectAndAdd(ast, SqlToken.INTEGER);
                parseSimpleTerm(ast);
                break;

            case SqlToken.IDENTIFICE:
                parseSimpleTerm(ast);
                break;

            default:
                fail();
        }
    }

    private void parseColumnValueAlt(XArray out) {
        switch (current.getCode()) {
            case SqlToken.UNIQUE:
                parseUnaryTerm(out);
                break;

            case SqlToken.FOREIGN:
                parseCallTerm(out);
                break;

            case SqlToken.INDEX:
                parseSubterm(out);
                break;

            // A bare name is enough for DROP. No type may follow it.
            case SqlToken.IDENTIFICE:
                expectAndAdd(out, SqlToken.IDENTIFICE);
                break;

            default:
                fail();
        }
    }

    /**
     * The optional value comes after a COMMA and is appended without a wrapper.
     */
    private void parseOptionalValuesAlt(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parsePrimary(out);
        }
    }

    /**
     * Uses the same [name, value] layout and the same text check for "=" as parseAssignment.
     */
    private void parseSetPair(XArray out) {
        XArray pair = new XArray();
        out.add(pair);
        expectAndAdd(pair, SqlToken.IDENTIFICE);
        if (!current.toString().equals("=")) fail();
        expect(SqlToken.RELOP); // '='
        parsePrimary(pair);
    }

    private void parseSetPairTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseSetPair(out);
            parseSetPairTail(out);
        }
    }

    /**
     * Produces [INSERT, INTO, table, [columns], VALUES, [values]], followed by zero or more INDEX,
     * [names] groups.
     */
    private void parseCreateOrSelect(XArray ast) {
        expectAndAdd(ast, SqlToken.INSERT);
        expectAndAdd(ast, SqlToken.INTO);
        expectAndAdd(ast, SqlToken.IDENTIFICE);
        expect(SqlToken.LEFT_PAREN);

        XArray list = new XArray();
        ast.add(list);

        // At least one column name is required, and the rest are appended flat by parseNameList.
        expectAndAdd(list, SqlToken.IDENTIFICE);
        parseNameList(list);

        expect(SqlToken.RIGHT_PAREN);
        expectAndAdd(ast, SqlToken.VALUES);

        expect(SqlToken.LEFT_PAREN);

        XArray vals = new XArray();
        ast.add(vals);

        // Each value is a single literal, NULL or PARAM, so VALUES with two PARAM tokens raises
        // count by two.
        parsePrimary(vals);
        parseOrderItemsTailAlt(vals);

        expect(SqlToken.RIGHT_PAREN);

        parseUnionTail(ast);
    }

    /**
     * Used after SELECT or UPDATE in privilege targets. The column names sit in a sublist only
     * when parentheses are present.
     */
    private void parseOptionalList(XArray out) {
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            XArray list = new XArray();
            out.add(list);
            expectAndAdd(list, SqlToken.IDENTIFICE);
            parseNameList(list);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    /**
     * Assumes the caller has already stored the first name. Each comma then appends one more name
     * at the same level.
     */
    private void parseNameList(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            expectAndAdd(ast, SqlToken.IDENTIFICE);
            parseNameList(ast);
        }
    }

    private void parseOrderItemsTailAlt(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parsePrimary(out);
            parseOrderItemsTailAlt(out);
        }
    }

    /**
     * The INDEX groups can repeat. Each group adds the INDEX token and then a sublist of one or
     * more names.
     */
    private void parseUnionTail(XArray ast) {
        if (current.getCode() == SqlToken.INDEX) {
            expectAndAdd(ast, SqlToken.INDEX);
            expect(SqlToken.LEFT_PAREN);

            XArray list = new XArray();
            ast.add(list);
            expectAndAdd(list, SqlToken.IDENTIFICE);
            parseNameList(list);

            expect(SqlToken.RIGHT_PAREN);
            parseUnionTail(ast);
        }
    }

    /**
     * Produces [UPDATE, optional CASCADE, table, optional SET and pairs, optional WHERE and
     * condition].
     */
    private void parseWithClause(XArray ast) {
        expectAndAdd(ast, SqlToken.UPDATE);
        parseOptionalNot(ast);
        expectAndAdd(ast, SqlToken.IDENTIFICE);
        parseWithBody(ast);
        parseLimit(ast);
    }

    /**
     * The SET part becomes [SET, [[name, [expr]], ...]]. Each pair holds the name and a sublist
     * with the postfix value expression.
     */
    private void parseWithBody(XArray ast) {
        if (current.getCode() == SqlToken.SET) {
            expectAndAdd(ast, SqlToken.SET);
            XArray values = new XArray();
            ast.add(values);
            XArray value = new XArray();
            values.add(value);
            expectAndAdd(value, SqlToken.IDENTIFICE);
            // Here only the RELOP code is checked and the token is dropped. The text is not
            // compared with "=" as it is in parseAssignment.
            expect(SqlToken.RELOP);
            XArray expr = new XArray();
            value.add(expr);
            parseExpression(expr);
            parseValuePairs(values);
        }
    }

    /**
     * Each comma-separated assignment adds one [name, [expr]] pair. The value can be a full
     * expression, not just a primary.
     */
    private void parseValuePairs(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            XArray pair = new XArray(2);
            ast.add(pair);
            expect(SqlToken.COMMA);
            expectAndAdd(pair, SqlToken.IDENTIFICE);
            expect(SqlToken.RELOP);
            XArray value = new XArray();
            pair.add(value);
            parseExpression(value);
            parseValuePairs(ast);
        }
    }

    private void parseNullTest(XArray out) {
        if (current.getCode() == SqlToken.FROM) {
            expectAndAdd(out, SqlToken.FROM);
            expectAndAdd(out, SqlToken.IDENTIFICE);
            parseLimit(out);
        } else {
            // Any token other than FROM must be SAVEPOINT, or expectAndAdd fails.
            expectAndAdd(out, SqlToken.SAVEPOINT);
            expectAndAdd(out, SqlToken.IDENTIFICE);
        }
    }

    /**
     * Clauses are read in a fixed order: optional EXCLUSIVE or SHARED, optional DISTINCT, items,
     * required FROM, then optional WHERE, GROUP BY, HAVING and ORDER BY. A clause out of that
     * order is left unread, and parse then fails its end check.
     */
    private void parseSelect(XArray ast) {
        expectAndAdd(ast, SqlToken.SELECT);
        parseQuantifier(ast);
        parseDistinct(ast);
        XArray items = new XArray();
        ast.add(items);
        parseSelectItem(items);
        parseGroupBy(ast);
        parseLimit(ast);
        parseOptionalOrderBy(ast);
        parseFetch(ast);
        parseJoin(ast);
    }

    /**
     * Either EXCLUSIVE or SHARED may follow SELECT. Any other token adds nothing and is left for
     * the next clause.
     */
    private void parseQuantifier(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case SqlToken.EXCLUSIVE:
            case SqlToken.SHARED:
                expectAndAdd(ast, code);
                break;

            default:
        }
    }

    private void parseDistinct(XArray ast) {
        if (current.getCode() == SqlToken.DISTINCT) {
            expectAndAdd(ast, SqlToken.DISTINCT);
        }
    }

    /**
     * A lone MULOP star stands for all columns. Otherwise one or more comma-separated columns
     * are read, and each gets its own sublist.
     */
    private void parseSelectItem(XArray ast) {
        int code = current.getCode();

        switch (code) {
            // Unlike parseSelector and parseGroupOrStar, this does not compare the MULOP text with
            // "*".
            case SqlToken.MULOP:
                expectAndAdd(ast, code);
                break;

            default:
                parseSelectColumn(ast);
                parseSelectColumnTail(ast);
        }
    }

    /**
     * Each select column gets its own sublist. Function tokens come first, and their arguments
     * follow inside the same sublist.
     */
    private void parseSelectColumn(XArray ast) {
        XArray arr = new XArray();
        ast.add(arr);
        int code = current.getCode();

        switch (code) {
            // The "(" is consumed here, and the matching ")" is consumed inside parseAliasedColumn
            // on both of its branches.
            case SqlToken.AVG:
            case SqlToken.SUM:
                expectAndAdd(arr, code);
                expect(SqlToken.LEFT_PAREN);
                parseAliasedColumn(arr);
                break;

            // Parentheses after COUNT are optional. A bare COUNT yields just [COUNT].
            case SqlToken.COUNT:
                expectAndAdd(arr, code);
                parseAsClause(arr);
                break;

            // MAX and MIN take a full expression, stored in postfix order after the function
            // token.
            case SqlToken.MAX:
            case SqlToken.MIN:
                expectAndAdd(arr, code);
                expect(SqlToken.LEFT_PAREN);
                parseExpression(arr);
                expect(SqlToken.RIGHT_PAREN);
                break;

            // A plain column is an expression, so a + 1 is stored as [a, 1, +] in its sublist.
            default:
                parseExpression(arr);
        }
    }

    private void parseSelectColumnTail(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseSelectColumn(ast);
            parseSelectColumnTail(ast);
        }
    }

    /**
     * The DISTINCT token is stored after its name, in postfix style, to match parseAsClauseTail.
     */
    private void parseAliasedColumn(XArray out) {
        // SUM(DISTINCT x) gives [SUM, x, DISTINCT]. The DISTINCT token is held in tok until the
        // name and ")" have been read.
        if (current.getCode() == SqlToken.DISTINCT) {
            SqlToken tok = current;
            expect(SqlToken.DISTINCT);
            expectAndAdd(out, SqlToken.IDENTIFICE);
            expect(SqlToken.RIGHT_PAREN);
            out.add(tok);
        } else {
            parseExpression(out);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    private void parseGroupOrStar(XArray out) {
        if (current.getCode() == SqlToken.MULOP) {
            // In the view item list the MULOP text is checked, so a MULOP with any other text
            // fails.
            if (!current.toString().equals("*")) fail();
            expectAndAdd(out, SqlToken.MULOP);
        } else {
            expectAndAdd(out, SqlToken.IDENTIFICE);
            parseGroupTail(out);
        }
    }

    /**
     * Each comma appends one more name directly to the item list, with no sublist per name.
     */
    private void parseGroupTail(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            expectAndAdd(ast, SqlToken.IDENTIFICE);
            parseGroupTail(ast);
        }
    }

    /**
     * The FROM clause is required here. A select without it fails.
     */
    private void parseGroupBy(XArray ast) {
        expectAndAdd(ast, SqlToken.FROM);
        XArray items = new XArray();
        ast.add(items);
        // Each source gets its own sublist. For example, FROM t1 a, t2 AS b yields [FROM, [[t1,
        // a], [t2, b]]].
        XArray item = new XArray();
        items.add(item);
        // The first source takes no parenthesised arguments. Only later sources, read through
        // parseGroupItem, may have them.
        expectAndAdd(item, SqlToken.IDENTIFICE);
        parseOptionalOrderDir(item);
        parseGroupByTail(items);
    }

    private void parseGroupByTail(XArray list) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseGroupItem(list);
            parseGroupByTail(list);
        }
    }

    /**
     * A later source is a name, then optional arguments in parentheses, then an optional alias,
     * all in one sublist.
     */
    private void parseGroupItem(XArray ast) {
        XArray item = new XArray();
        ast.add(item);

        expectAndAdd(item, SqlToken.IDENTIFICE);

        parseParenArgs(item);
        parseOptionalOrderDir(item);
    }

    /**
     * An empty pair of parentheses is allowed and adds nothing to the tree, because parseArgList
     * checks for the closing RIGHT_PAREN first.
     */
    private void parseParenArgs(XArray out) {
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            parseArgList(out);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    private void parseOptionalOrderDir(XArray ast) {
        // AS is dropped, so "t AS b" and "t b" give the same tree. Any bare name right after a
        // source is taken as its alias.
        if (current.getCode() == SqlToken.AS) {
            expect(SqlToken.AS);
            expectAndAdd(ast, SqlToken.IDENTIFICE);
        } else if (current.getCode() == SqlToken.IDENTIFICE) {
            expectAndAdd(ast, SqlToken.IDENTIFICE);
        }
    }

    /**
     * The arguments go into one list that holds a separate postfix sublist per argument. For
     * example, f(a, b + 1) yields [f, [[a], [b, 1, +]]].
     */
    private void parseArgList(XArray out) {
        if (current.getCode() != SqlToken.RIGHT_PAREN) {
            XArray list = new XArray();
            out.add(list);
            XArray item = new XArray();
            list.add(item);
            parseExpression(item);
            parseArgListTail(list);
        }
    }

    /**
     * Each comma adds one more argument sublist. A trailing comma fails because an expression is
     * required.
     */
    private void parseArgListTail(XArray list) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            XArray item = new XArray();
            list.add(item);
            parseExpression(item);
            parseArgListTail(list);
        }
    }

    private void parseOptionalNot(XArray ast) {
        // Only CASCADE is accepted here, and when it is absent nothing is stored.
        if (current.getCode() == SqlToken.CASCADE) {
            expectAndAdd(ast, SqlToken.CASCADE);
        }
    }

    /**
     * Shared by SELECT, UPDATE, DELETE FROM and CREATE VIEW. It adds WHERE and then a sublist with
     * the postfix condition.
     */
    private void parseLimit(XArray ast) {
        if (current.getCode() == SqlToken.WHERE) {
            expectAndAdd(ast, SqlToken.WHERE);
            XArray expr = new XArray();
            ast.add(expr);
            parseExpression(expr);
        }
    }

    /**
     * GROUP BY stores both keywords, then a flat sublist of one or more names or INTEGER
     * positions.
     */
    private void parseOptionalOrderBy(XArray ast) {
        if (current.getCode() == SqlToken.GROUP) {
            expectAndAdd(ast, SqlToken.GROUP);
            expectAndAdd(ast, SqlToken.BY);
            XArray list = new XArray();
            ast.add(list);

            parseOrderItem(list);
            parseOrderItemsTail(list);
        }
    }

    private void parseOrderItemsTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseOrderItem(out);
            parseOrderItemsTail(out);
        }
    }

    /**
     * No ASC or DESC is accepted here, unlike the ORDER BY items.
     */
    private void parseOrderItem(XArray ast) {
        int code = current.getCode();

        if (code == SqlToken.IDENTIFICE || code == SqlToken.INTEGER) {
            expectAndAdd(ast, code);
        } else {
            fail();
        }
    }

    /**
     * HAVING adds its token and then a sublist with the postfix condition.
     */
    private void parseFetch(XArray out) {
        if (current.getCode() == SqlToken.HAVING) {
            expectAndAdd(out, SqlToken.HAVING);
            XArray expr = new XArray();
            out.add(expr);
            parseExpression(expr);
        }
    }

    /**
     * ORDER BY stores both keywords, then a list of item sublists. The optional INDEX conditions
     * are read only after an ORDER BY.
     */
    private void parseJoin(XArray out) {
        if (current.getCode() == SqlToken.ORDER) {
            expectAndAdd(out, SqlToken.ORDER);
            expectAndAdd(out, SqlToken.BY);

            XArray list = new XArray();
            out.add(list);

            parseJoinItem(list);
            parseJoinOptional(list);
            parseOn(out);
        }
    }

    /**
     * Each ordering item is its own sublist holding a name or INTEGER and an optional ASC or DESC.
     */
    private void parseJoinItem(XArray out) {
        XArray items = new XArray(2);
        out.add(items);

        int code = current.getCode();

        if (code == SqlToken.IDENTIFICE || code == SqlToken.INTEGER) {
            expectAndAdd(items, code);
        } else {
            fail();
        }
        parseJoinOptionalTail(items);
    }

    private void parseJoinOptionalTail(XArray out) {
        int code = current.getCode();

        if (code == SqlToken.ASC || code == SqlToken.DESC) {
            expectAndAdd(out, code);
        }
    }

    private void parseJoinOptional(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseJoinItem(out);
            parseJoinOptional(out);
        }
    }

    /**
     * INDEX is followed by one or more comma-separated conditions, all collected in one sublist.
     */
    private void parseOn(XArray out) {
        if (current.getCode() == SqlToken.INDEX) {
            expectAndAdd(out, SqlToken.INDEX);
            XArray items = new XArray();
            out.add(items);
            parseCondition(items);
            parseConditionTail(items);
        }
    }

    /**
     * Each condition is a [name, RELOP, value] triple. The RELOP token is kept here, and the value
     * must be a literal, NULL or PARAM.
     */
    private void parseCondition(XArray out) {
        XArray items = new XArray(3);
        out.add(items);

        expectAndAdd(items, SqlToken.IDENTIFICE);
        expectAndAdd(items, SqlToken.RELOP);
        parsePrimary(items);
    }

    private void parseConditionTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseCondition(out);
            parseConditionTail(out);
        }
    }

    /**
     * Either the 2 70 form or one or more targets, then 65 name 93 and a final part. The final
     * part is either a list of names or PUBLIC.
     */
    private void parseInsert(XArray ast) {
        // ALL PRIVILEGES stores both tokens, and the ON after them is required but dropped.
        if (current.getCode() == SqlToken.ALL) {
            expectAndAdd(ast, SqlToken.ALL);
            expectAndAdd(ast, SqlToken.PRIVILEGES);
            expect(SqlToken.ON);
        } else {
            // Otherwise the privileges go into one list, with one sublist per target.
            XArray list = new XArray();
            ast.add(list);
            parseInsertTarget(list);
            parseInsertTargetTail(list);
            expect(SqlToken.ON);
        }
        // The object name is stored, and the TO after it is dropped.
        expectAndAdd(ast, SqlToken.IDENTIFICE);
        expect(SqlToken.TO);
        parseWhereOrEnd(ast);
    }

    /**
     * Each target is its own sublist. DELETE and INSERT stand alone, while SELECT and UPDATE may
     * add a parenthesised column list.
     */
    private void parseInsertTarget(XArray out) {
        XArray node = new XArray();
        out.add(node);
        int code = current.getCode();

        switch (code) {
            case SqlToken.DELETE:
            case SqlToken.INSERT:
                expectAndAdd(node, code);
                break;

            case SqlToken.SELECT:
            case SqlToken.UPDATE:
                expectAndAdd(node, code);
                parseOptionalList(node);
                break;

            default:
                fail();
        }
    }

    private void parseInsertTargetTail(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseInsertTarget(ast);
            parseInsertTargetTail(ast);
        }
    }

    /**
     * Mirrors parseInsert but expects FROM in place of TO. The two target rules accept the same
     * tokens, so a change to the privilege grammar has to be made in both.
     */
    private void parseUpdate(XArray ast) {
        if (current.getCode() == SqlToken.ALL) {
            expectAndAdd(ast, SqlToken.ALL);
            expectAndAdd(ast, SqlToken.PRIVILEGES);
            expect(SqlToken.ON);
        } else {
            XArray list = new XArray();
            ast.add(list);
            parseUpdateTarget(list);
            parseUpdateTargetTail(list);
            expect(SqlToken.ON);
        }
        expectAndAdd(ast, SqlToken.IDENTIFICE);
        expect(SqlToken.FROM);

        parseWhereOrEnd(ast);
    }

    /**
     * Accepts the same forms as parseInsertTarget, each in its own sublist.
     */
    private void parseUpdateTarget(XArray out) {
        XArray node = new XArray();
        out.add(node);
        int code = current.getCode();

        switch (code) {
            case SqlToken.DELETE:
            case SqlToken.INSERT:
                expectAndAdd(node, code);
                break;

            case SqlToken.SELECT:
            case SqlToken.UPDATE:
                expectAndAdd(node, code);
                parseOptionalList(node);
                break;

            default:
                fail();
        }
    }

    private void parseUpdateTargetTail(XArray ast) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parseUpdateTarget(ast);
            parseUpdateTargetTail(ast);
        }
    }

    /**
     * A list of names is nested in its own array, while PUBLIC is stored flat. The consumer can
     * tell them apart by element type.
     */
    private void parseWhereOrEnd(XArray out) {
        switch (current.getCode()) {
            // One or more names go into a single sublist, with the first name required.
            case SqlToken.IDENTIFICE:
                XArray ast = new XArray();
                out.add(ast);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                parseNameList(ast);
                break;

            // PUBLIC is stored directly in the statement list, with no wrapper.
            case SqlToken.PUBLIC:
                expectAndAdd(out, SqlToken.PUBLIC);
                break;

            default:
                fail();
        }
    }

    private void parseValuesList(XArray ast) {
        // The list is optional. Without "(" the CALL statement ends after the procedure name.
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            XArray value = new XArray();
            ast.add(value);
            // At least one value is required, so CALL p() fails in parsePrimary on the ")".
            parsePrimary(value);
            parseValuesTail(value);
            expect(SqlToken.RIGHT_PAREN);
        }
    }

    private void parseValuesTail(XArray out) {
        if (current.getCode() == SqlToken.COMMA) {
            expect(SqlToken.COMMA);
            parsePrimary(out);
            parseValuesTail(out);
        }
    }

    /**
     * Each SET form stores exactly two tokens: a keyword and either MODE or a savepoint name.
     */
    private void parseCreateKind(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.CHECKPOINT:
                expectAndAdd(ast, SqlToken.CHECKPOINT);
                expectAndAdd(ast, SqlToken.MODE);
                break;

            case SqlToken.EXCLUSIVE:
                expectAndAdd(ast, SqlToken.EXCLUSIVE);
                expectAndAdd(ast, SqlToken.MODE);
                break;

            case SqlToken.SAVEPOINT:
                expectAndAdd(ast, SqlToken.SAVEPOINT);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                break;

            case SqlToken.SHARED:
                expectAndAdd(ast, SqlToken.SHARED);
                expectAndAdd(ast, SqlToken.MODE);
                break;

            default:
                fail();
        }
    }

    /**
     * The DATABASE form takes SCHEME or SCRIPT, the PROCEDURE form takes a name, and the TABLE
     * form takes SCHEME followed by a name or a literal.
     */
    private void parseDropKind(XArray ast) {
        switch (current.getCode()) {
            case SqlToken.DATABASE:
               expectAndAdd(ast, SqlToken.DATABASE);
               parseDropOption(ast);
               break;

            case SqlToken.PROCEDURE:
                expectAndAdd(ast, SqlToken.PROCEDURE);
                expectAndAdd(ast, SqlToken.IDENTIFICE);
                break;

            case SqlToken.TABLE:
                expectAndAdd(ast, SqlToken.TABLE);
                expectAndAdd(ast, SqlToken.SCHEME);
                parseDropTail(ast);
                break;

            default:
                fail();
        }
    }

    private void parseDropTail(XArray ast) {
        // If the token is not a name, parsePrimary takes it, so a literal or PARAM is accepted in
        // its place.
        if (current.getCode() == SqlToken.IDENTIFICE) {
            expectAndAdd(ast, SqlToken.IDENTIFICE);
        } else {
            parsePrimary(ast);
        }
    }

    private void parseDropOption(XArray ast) {
        // Any token other than SCHEME must be SCRIPT, or expectAndAdd fails.
        if (current.getCode() == SqlToken.SCHEME) {
            expectAndAdd(ast, SqlToken.SCHEME);
        } else {
            expectAndAdd(ast, SqlToken.SCRIPT);
        }
    }

    //==========================================================
    // EXPRESSIONS -- RPN
    //----------------------------------------------------------

    private void parseExpression(XArray out) {
        // Precedence runs from OR (lowest) to AND, comparison, addition, multiplication and unary.
        // For example, a OR b AND c yields [a, b, c, AND, OR].
        parseAndExpr(out);
        parseOrChain(out);
    }

    /**
     * OR groups to the left, because each operator is written before the recursion reads the next
     * operand. a OR b OR c yields [a, b, OR, c, OR].
     */
    private void parseOrChain(XArray out) {
        if (current.getCode() == SqlToken.OR) {
            SqlToken tok = current;
            expect(SqlToken.OR);
            parseAndExpr(out);
            // The operator is added after its right operand, which gives the postfix order.
            out.add(tok);
            parseOrChain(out);
        }
    }

    private void parseAndExpr(XArray out) {
        parseComparison(out);
        parseAndTail(out);
    }

    /**
     * Mirrors parseOrChain one level tighter. a AND b AND c yields [a, b, AND, c, AND].
     */
    private void parseAndTail(XArray out) {
        if (current.getCode() == SqlToken.AND) {
            SqlToken tok = current;
            expect(SqlToken.AND);
            parseComparison(out);
            out.add(tok);
            parseAndTail(out);
        }
    }

    /**
     * A leading NOT token is held and emitted after the whole comparison. It therefore applies
     * to the complete "x op y", not to x alone.
     */
    private void parseComparison(XArray out) {
        SqlToken tok = null;
        if (current.getCode() == SqlToken.NOT) {
            tok = current;
            expect(SqlToken.NOT);
        }

        parseAddTerm(out);
        // Only one comparison operator is read. In a = 1 = 2 the second "=" is left unread, and
        // parse then fails its end check.
        parseComparisonOp(out);

        // For example, NOT a = 1 yields [a, 1, =, NOT].
        if (tok != null) out.add(tok);
    }

    private void parseComparisonOp(XArray out) {
        // With no LIKE or RELOP, nothing is added, so a bare additive term can stand alone as an
        // operand of AND or OR.
        switch (current.getCode()) {
            case SqlToken.LIKE: {
                SqlToken tok = current;
                expect(SqlToken.LIKE);

                // After LIKE the right side must be a single primary value. After RELOP
                // (which is also used as '=') a parenthesized full expression is also allowed.
                parsePrimary(out);

                // The operator goes after both sides: a LIKE 'x' yields [a, 'x', LIKE].
                out.add(tok);
                break;
            }
            case SqlToken.RELOP: {
                SqlToken tok = current;
                expect(SqlToken.RELOP);
                // The right-hand side is parsed before the operator is stored, so a = b + 1 yields
                // [a, b, 1, +, =].
                parseRhs(out);
                out.add(tok);
                break;
            }
            default:
        }
    }

    private void parseRhs(XArray out) {
        // A parenthesised right side can hold AND and OR, but it ends at its ")". In a = (1) + 2
        // the "+ 2" is left unread, and parse fails at the end check.
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            parseExpression(out);
            expect(SqlToken.RIGHT_PAREN);
        } else {
            parseAddTerm(out);
        }
    }

    /**
     * Parses an additive term. A leading sign token (ADDOP) first pushes a synthetic integer 0
     * (INTEGER), so a unary sign becomes a binary one in the postfix output. The sign text must be
     * "+" or "-", or an AssertionError is thrown when folding.
     */
    private void parseAddTerm(XArray out) {
        SqlToken tok = null;

        // a leading sign is applied to an implicit 0
        if (current.getCode() == SqlToken.ADDOP) {
            // The sign is held while its operand is parsed, and the 0 is pushed first so the
            // operand lands after it.
            tok = current;
            expect(SqlToken.ADDOP);
            out.add(SqlToken.of(SqlToken.INTEGER, 0));
        }

        // A sign applies to one multiplicative term, so -2 * 3 yields [0, 2, 3, *, -] without
        // folding.
        parseMulTerm(out);

        if (tok != null) {
            // fold "0 +/- number" into a single number token
            int n = out.size();
            // Folding happens only when the term was a single INTEGER. For -5 the output holds [0,
            // 5], which folds to [-5]. For -a it holds [0, a], which does not fold and becomes [0,
            // a, -].
            if (n >= 2 &&
                 out.get(n - 1) instanceof SqlToken &&
                 out.get(n - 2) instanceof SqlToken &&
                 ((SqlToken) out.get(n - 1)).getCode() == SqlToken.INTEGER &&
                 ((SqlToken) out.get(n - 2)).getCode() == SqlToken.INTEGER) {

                SqlToken a = (SqlToken) out.get(n - 2);
                SqlToken b = (SqlToken) out.get(n - 1);
                // Assumes every INTEGER token carries an Integer object. Both the token made by
                // SqlToken.of above and the ones the lexer produces are read this way. The int
                // arithmetic wraps on overflow and is not checked.
                int ia = (Integer) a.getObject();
                int ib = (Integer) b.getObject();
                int value;

                // The sign text picks the operation. With ia = 0 and ib = 5, "-" gives -5.
                switch (tok.toString()) {
                    case "+": value = ia + ib; break;
                    case "-": value = ia - ib; break;
                    default:
                        throw new AssertionError();
                }

                // The last entry is removed first. Index n - 2 is unaffected by that removal, so
                // set can then overwrite the pushed 0 with the result.
                out.remove(n - 1);
                out.set(n - 2, SqlToken.of(SqlToken.INTEGER, value));

            } else {
                // Without folding, the sign is appended as a binary operator after its operand.
                out.add(tok);
            }
        }

        // A sign is accepted only at the start of an additive term. In a - -1 the second "-"
        // reaches parsePrimary and fails, while a - (-1) parses and folds to [a, -1, -].
        parseAddTail(out);
    }

    /**
     * ADDOP groups to the left: a - b + c yields [a, b, -, c, +].
     */
    private void parseAddTail(XArray out) {
        if (current.getCode() == SqlToken.ADDOP) {
            SqlToken tok = current;
            expect(SqlToken.ADDOP);
            parseMulTerm(out);
            out.add(tok);
            parseAddTail(out);
        }
    }

    /**
     * Multiplication binds tighter than ADDOP because this rule completes before parseAddTail
     * looks for "+" or "-".
     */
    private void parseMulTerm(XArray out) {
        parseUnary(out);
        parseMulTail(out);
    }

    private void parseMulTail(XArray out) {
        // MULOP acts as the multiplication operator here. Elsewhere the same code stands for "*"
        // as a wildcard, and those places also check the token text.
        if (current.getCode() == SqlToken.MULOP) {
            SqlToken tok = current;
            expect(SqlToken.MULOP);
            parseUnary(out);
            // 2 * 3 * 4 yields [2, 3, *, 4, *].
            out.add(tok);
            parseMulTail(out);
        }
    }

    private void parseUnary(XArray out) {
        switch (current.getCode()) {
            // Parentheses are not stored. The grouping shows only through the order of the postfix
            // entries.
            case SqlToken.LEFT_PAREN:
                expect(SqlToken.LEFT_PAREN);
                parseExpression(out);
                expect(SqlToken.RIGHT_PAREN);
                break;

            case SqlToken.IDENTIFICE:
                expectAndAdd(out, SqlToken.IDENTIFICE);
                break;

            default:
                // Anything else must be a literal, NULL or PARAM. A sign in this position fails,
                // because signs are handled only by parseAddTerm.
                parsePrimary(out);
        }
    }

    /**
     * With no "(" the COUNT sublist holds only the COUNT token.
     */
    private void parseAsClause(XArray out) {
        if (current.getCode() == SqlToken.LEFT_PAREN) {
            expect(SqlToken.LEFT_PAREN);
            parseAsClauseTail(out);
        }
    }

    private void parseAsClauseTail(XArray out) {
        int code = current.getCode();

        switch (code) {
            // COUNT(DISTINCT x) yields [COUNT, x, DISTINCT], the same postfix layout that
            // parseAliasedColumn uses.
            case SqlToken.DISTINCT: {
                SqlToken tok = current;
                expect(code);

                expectAndAdd(out, SqlToken.IDENTIFICE);
                expect(SqlToken.RIGHT_PAREN);

                out.add(tok);
                break;
            }
            // The star is dropped, so COUNT(*) and a bare COUNT yield the same [COUNT] sublist.
            case SqlToken.MULOP: {
                expect(code);
                expect(SqlToken.RIGHT_PAREN);
                break;
            }
            case SqlToken.IDENTIFICE: {
                expectAndAdd(out, code);
                expect(SqlToken.RIGHT_PAREN);
                break;
            }
            default:
                fail();
        }
    }

    //==========================================================
    // LEAF
    //----------------------------------------------------------

    private void parsePrimary(XArray out) {
        // These are the only tokens accepted as a literal value. Every value position that calls
        // this method accepts nothing else.
        int code = current.getCode();

        switch (code) {
            case SqlToken.LOGIC:
            case SqlToken.CHAR:
            case SqlToken.NULL:
            case SqlToken.INTEGER:
            case SqlToken.DECIMAL:
                expectAndAdd(out, code);
                break;

            case SqlToken.PARAM:
                // PARAM takes its own case so that it goes through expectAndAdd, which increments
                // count.
                expectAndAdd(out, SqlToken.PARAM);
                break;

            default:
                fail();
        }
    }
}
