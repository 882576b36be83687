package app.accounting;

import lib.util.XArray;

/**
 * SqlParser è un semplice parser per un linguaggio simile all'SQL.
 *
 */
public final class SqlParser {

    private final SqlLexer lexer = new SqlLexer();

    private SqlToken current = null;

    private int count; // contatore di parametri

    //==========================================================
    // API
    //----------------------------------------------------------

    public XArray parse(String s) {
        count = 0;
        lexer.setInput(s);
        current = lexer.nextToken();

        XArray ast = parseStatement();

        // Without this check, a valid prefix followed by extra tokens would be accepted silently.
        if (current.getCode() != 103)
            fail();

        return ast;
    }

    /**
     * Parses a bare expression list into postfix form. The same end-of-input check as parse()
     * applies.
     */
    public XArray parseList(String s) {
        count = 0;
        lexer.setInput(s);
        current = lexer.nextToken();

        XArray ast = new XArray();
        parseExpression(ast);

        if (current.getCode() != 103)
            fail();

        return ast;
    }

    /**
     * Number of code-68 tokens consumed by the last parse or parseList call. If that call threw,
     * the value counts only the tokens seen before the failure.
     */
    public int getCount() {
        return count;
    }

    //==========================================================
    // UTIL
    //----------------------------------------------------------

    private void fail() {
        String s = current.toString();
        int i = lexer.getPosition() - s.length();
        throw new SqlSyntaxException("" + i + " : " + s);
    }

    /**
     * Consumes the current token without putting it in the tree. This is used for punctuation and
     * keywords whose presence alone is enough.
     */
    private void expect(int code) {
        if (current.getCode() != code)
            fail();
        current = lexer.nextToken();
    }

    /**
     * Checks the token, records it in the tree, and advances. Every code-68 token passes through
     * here, which is why counting happens at this point.
     */
    private void expectAndAdd(XArray ast, int code) {
        if (current.getCode() != code)
            fail();

        if (code == 68)
            count++;

        ast.add(current);

        current = lexer.nextToken();
    }

    //==========================================================
    // STATEMENT
    //----------------------------------------------------------

    private XArray parseStatement() {
        XArray ast = new XArray();

        switch (current.getCode()) {
            case 3:
                expectAndAdd(ast, 3);
                parseInsertOrUpdateKind(ast);
                break;

            case 16:
                expectAndAdd(ast, 16);
                expectAndAdd(ast, 60);
                parseValuesList(ast);
                break;

            case 19:
                expectAndAdd(ast, 19);
                break;

            case 21:
                expectAndAdd(ast, 21);
                // Codes 65 and 50 are required but not stored. Only the name and the value that
                // follows end up in the tree.
                expect(65);
                expectAndAdd(ast, 60);
                expect(50);
                parsePrimary(ast);
                break;

            case 22:
                expectAndAdd(ast, 22);
                break;

            case 24:
                expectAndAdd(ast, 24);
                parseSource(ast);
                break;

            case 29:
                expectAndAdd(ast, 29);
                parseNullTest(ast);
                break;

            case 33:
                expectAndAdd(ast, 33);
                parseSourceItem(ast);
                break;

            case 38:
                expectAndAdd(ast, 38);
                parseDropKind(ast);
                break;

            case 39:
                expectAndAdd(ast, 39);
                parseInsert(ast);
                break;

            case 46:
                parseCreateOrSelect(ast);
                break;

            case 53:
                expectAndAdd(ast, 53);
                expectAndAdd(ast, 89);
                parseSelector(ast);
                // The string literal between codes 44 and 57 may be of either quote kind: code 84
                // or 34.
                expectAndAdd(ast, 44);
                parseStringLiteral(ast);
                expectAndAdd(ast, 57);
                break;

            case 76:
                expectAndAdd(ast, 76);
                parseUpdate(ast);
                break;

            case 77:
                expectAndAdd(ast, 77);
                parseOptionalIdent(ast);
                break;

            case 81:
                parseSelect(ast);
                break;

            case 83:
                expectAndAdd(ast, 83);
                parseCreateKind(ast);
                break;

            case 98:
                parseWithClause(ast);
                break;

            default: {
                parseExpression(ast);
                break;

            }

        }

        return ast;
    }

    /**
     * The token code alone does not settle it. A code-58 token must also have the text "*".
     */
    private void parseSelector(XArray ast) {
        switch (current.getCode()) {
            case 58: // "*"
                if (!current.toString().equals("*"))
                    fail();
                expectAndAdd(ast, 58);
                break;

            case 60:
                expectAndAdd(ast, 60);
                break;

            default:
                fail();
        }
    }

    private void parseStringLiteral(XArray ast) {
        int code = current.getCode();

        if (code == 84 || code == 34)
            expectAndAdd(ast, code);
        else
            fail();
    }

    private void parseOptionalIdent(XArray ast) {
        if (current.getCode() == 60)
            expectAndAdd(ast, 60);
    }

    private void parseSource(XArray ast) {
        switch (current.getCode()) {
            case 25:
                expectAndAdd(ast, 25);
                expectAndAdd(ast, 60);
                break;

            case 71:
                expectAndAdd(ast, 71);
                expectAndAdd(ast, 60);
                expect(20);
                expectAndAdd(ast, 68);
                break;

            case 89:
                expectAndAdd(ast, 89);
                expectAndAdd(ast, 60);
                // The nested terms go into their own sublist. This keeps them apart from the
                // keyword and name stored at this level.
                expect(49);
                XArray list = new XArray();
                ast.add(list);
                parseTerm(list);
                parseJoinChain(list);
                expect(32);
                break;

            case 99:
                expectAndAdd(ast, 99);
                expectAndAdd(ast, 60);
                expect(20);
                parsePrimary(ast);
                parseAssignments(ast);
                break;

            case 101:
                expectAndAdd(ast, 101);
                expectAndAdd(ast, 60);
                // Code 7 is consumed but not stored. The tree then holds 81, the item list, 37, a
                // name, and an optional limit.
                expect(7);
                expectAndAdd(ast, 81);
                XArray items = new XArray();
                ast.add(items);
                parseGroupOrStar(items);
                expectAndAdd(ast, 37);
                expectAndAdd(ast, 60);
                parseLimit(ast);
                break;

            default:
                fail();
        }
    }

    /**
     * Shares its leading keyword codes with parseSource, but only a single name may follow.
     */
    private void parseSourceItem(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case 25:
            case 71:
            case 89:
            case 99:
            case 101:
                expectAndAdd(ast, code);
                break;

            default:
                fail();
        }

        expectAndAdd(ast, 60);
    }

    /**
     * Each term gets its own sublist. Its first token is the discriminator code, so a term list
     * can be walked without knowing term lengths.
     */
    private void parseTerm(XArray ast) {
        XArray term = new XArray();
        ast.add(term);

        switch (current.getCode()) {
            case 36:
                parseCallTerm(term);
                parseTail(term);
                break;

            case 45:
                parseSubterm(term);
                break;

            case 60:
                parseSimpleTerm(term);
                break;

            case 69:
                parseQualified(term);
                break;

            case 97:
                parseUnaryTerm(term);
                break;

            default:
                fail();
        }
    }

    private void parseSimpleTerm(XArray ast) {
        expectAndAdd(ast, 60);
        parseOperand(ast);
        parseOptionalClause(ast);
        parseOptionalOrder(ast);
    }

    private void parseQualified(XArray ast) {
        expectAndAdd(ast, 69);
        expectAndAdd(ast, 51);
        parseArguments(ast);
    }

    private void parseUnaryTerm(XArray out) {
        expectAndAdd(out, 97);
        parseArguments(out);
    }

    private void parseSubterm(XArray ast) {
        expectAndAdd(ast, 45);
        parseArguments(ast);
    }

    /**
     * Arguments are wrapped in their own list. The parentheses are dropped, and at least one item
     * is required.
     */
    private void parseArguments(XArray ast) {
        expect(49);
        XArray arglist = new XArray();
        ast.add(arglist);
        parseItemList(arglist);
        parseItemTail(arglist);
        expect(32);
    }

    /**
     * Shape: 36 51 ( name [, name]* ) 74 name. The name list is stored as one nested array.
     */
    private void parseCallTerm(XArray ast) {
        expectAndAdd(ast, 36);
        expectAndAdd(ast, 51);
        expect(49);
        XArray arglist = new XArray();
        ast.add(arglist);
        expectAndAdd(arglist, 60);
        parseNameList(arglist);
        expect(32);
        expectAndAdd(ast, 74);
        expectAndAdd(ast, 60);
    }

    private void parseTail(XArray ast) {
        if (current.getCode() == 65) {
            expectAndAdd(ast, 65);
            expectAndAdd(ast, 29);
            parseKeywordOpt(ast);
        }
    }

    private void parseKeywordOpt(XArray ast) {
        switch (current.getCode()) {
            case 17:
                expectAndAdd(ast, 17);
                break;

            case 83:
                expectAndAdd(ast, 83);
                expectAndAdd(ast, 62);
                break;

            default:
                fail();
        }
    }

    private void parseOptionalClause(XArray ast) {
        if (current.getCode() == 61) {
             expectAndAdd(ast, 61);
             expectAndAdd(ast, 62);
        }
    }

    private void parseOptionalOrder(XArray ast) {
        if (current.getCode() == 28) {
            expectAndAdd(ast, 28);
            parseDirection(ast);
        }
    }

    private void parseDirection(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case 13:
            case 15:
            case 63:
            case 64:
                expectAndAdd(ast, code);
                break;

            default:
                fail();
        }

    }

    /**
     * The right recursion is bounded by the input length. Very long lists could exhaust the stack,
     * as with every *Tail method here.
     */
    private void parseJoinChain(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseTerm(out);
            parseJoinChain(out);
        }
    }

    private void parseOperand(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case 6:
            case 10:
            case 12:
            case 26:
            case 47:
            case 85:
            case 86:
            case 90:
            case 91:
            case 92:
                expectAndAdd(ast, code);
                break;

            case 11:
            case 18:
                parseQualifiedOperand(ast);
                break;

            case 27:
                expectAndAdd(ast, code);
                parseOptionalAlias(ast);
                break;

            case 54:
                expectAndAdd(ast, code);
                parseQualifiedOperand(ast);
                break;

            case 59:
                expectAndAdd(ast, code);
                parseOptionalAlias(ast);
                break;

            default:
                fail();
        }
    }

    /**
     * Called from case 54 after that token has already been stored. This is why only 18 or 11 is
     * accepted as the next token.
     */
    private void parseQualifiedOperand(XArray out) {
        int code = current.getCode();

        if (code == 18 || code == 11) {
            expectAndAdd(out, code);
        } else {
            fail();
        }

        parseOptionalAlias(out);
    }

    /**
     * The alias in parentheses is a code-63 token, which is a numeric literal elsewhere. The
     * parentheses themselves are not stored.
     */
    private void parseOptionalAlias(XArray ast) {
        if (current.getCode() == 49) {
            expect(49);
            expectAndAdd(ast, 63);
            expect(32);
        }
    }

    private void parseItemList(XArray ast) {
        XArray list = new XArray();
        ast.add(list);
        expectAndAdd(list, 60);
        parseOptionalSign(list);
    }

    private void parseOptionalSign(XArray ast) {
        int code = current.getCode();

        if (code == 8 || code == 30) {
            expectAndAdd(ast, code);
        }
    }

    private void parseItemTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseItemList(out);
            parseItemTail(out);
        }
    }

    private void parseAssignments(XArray out) {
        if (current.getCode() == 83) {
            expectAndAdd(out, 83);
            parseAssignment(out);
            parseAssignmentTail(out);
        }
    }

    /**
     * Both the token code (75) and the text "=" are checked. The code alone would also accept
     * other operators that share code 75.
     */
    private void parseAssignment(XArray out) {
        XArray pair = new XArray();
        out.add(pair);
        expectAndAdd(pair, 60);
        if (!current.toString().equals("=")) fail();
        expect(75); // '='
        parsePrimary(pair);
    }

    private void parseAssignmentTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseAssignment(out);
            parseAssignmentTail(out);
        }
    }

    private void parseInsertOrUpdateKind(XArray ast) {
        switch (current.getCode()) {
            case 71:
                expectAndAdd(ast, 71);
                expectAndAdd(ast, 60);
                expect(20);
                expectAndAdd(ast, 68);
                break;

            case 89:
                expectAndAdd(ast, 89);
                expectAndAdd(ast, 60);
                parseOptionalColumns(ast);
                break;

            case 99:
                expectAndAdd(ast, 99);
                expectAndAdd(ast, 60);
                parseOptionalValuesAlt(ast);
                expectAndAdd(ast, 83);
                parseSetPair(ast);
                parseSetPairTail(ast);
                break;

            default:
                fail();
        }
    }

    private void parseOptionalColumns(XArray ast) {
        if (current.getCode() == 49) {
            expect(49);
            parseColumnSpec(ast);
            parseColumnTail(ast);
            expect(32);
        }
    }

    private void parseColumnSpec(XArray ast) {
        XArray list = new XArray();
        ast.add(list);

        switch (current.getCode()) {
            case 1:
                expectAndAdd(list, 1);
                parseColumnValue(list);
                break;

            case 33:
                expectAndAdd(list, 33);
                parseColumnValueAlt(list);
                break;

            case 3:
                expectAndAdd(list, 3);
                parseSimpleTerm(list);
                break;

            default:
                fail();
        }
    }

    private void parseColumnTail(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            parseColumnSpec(ast);
            parseColumnTail(ast);
        }
    }

    private void parseColumnValue(XArray ast) {
        switch (current.getCode()) {
            case 97:
                parseUnaryTerm(ast);
                break;

            case 36:
                parseCallTerm(ast);
                parseTail(ast);
                break;

            case 45:
                parseSubterm(ast);
                break;

            case 63:
                expectAndAdd(ast, 63);
                parseSimpleTerm(ast);
                break;

            case 60:
                parseSimpleTerm(ast);
                break;

            default:
                fail();
        }
    }

    private void parseColumnValueAlt(XArray out) {
        switch (current.getCode()) {
            case 97:
                parseUnaryTerm(out);
                break;

            case 36:
                parseCallTerm(out);
                break;

            case 45:
                parseSubterm(out);
                break;

            case 60:
                expectAndAdd(out, 60);
                break;

            default:
                fail();
        }
    }

    /**
     * The optional value comes after a comma, code 20, and is appended without a wrapper.
     */
    private void parseOptionalValuesAlt(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parsePrimary(out);
        }
    }

    private void parseSetPair(XArray out) {
        XArray pair = new XArray();
        out.add(pair);
        expectAndAdd(pair, 60);
        if (!current.toString().equals("=")) fail();
        expect(75); // '='
        parsePrimary(pair);
    }

    private void parseSetPairTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseSetPair(out);
            parseSetPairTail(out);
        }
    }

    /**
     * Shape: 46 48 name ( name,... ) 100 ( values ) followed by any number of 45 ( names ) groups.
     * The name list and the value list are each nested once.
     */
    private void parseCreateOrSelect(XArray ast) {
        expectAndAdd(ast, 46);
        expectAndAdd(ast, 48);
        expectAndAdd(ast, 60);
        expect(49);

        XArray list = new XArray();
        ast.add(list);

        expectAndAdd(list, 60);
        parseNameList(list);

        expect(32);
        expectAndAdd(ast, 100);

        expect(49);

        XArray vals = new XArray();
        ast.add(vals);

        parsePrimary(vals);
        parseOrderItemsTailAlt(vals);

        expect(32);

        parseUnionTail(ast);
    }

    private void parseOptionalList(XArray out) {
        if (current.getCode() == 49) {
            expect(49);
            XArray list = new XArray();
            out.add(list);
            expectAndAdd(list, 60);
            parseNameList(list);
            expect(32);
        }
    }

    private void parseNameList(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            expectAndAdd(ast, 60);
            parseNameList(ast);
        }
    }

    private void parseOrderItemsTailAlt(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parsePrimary(out);
            parseOrderItemsTailAlt(out);
        }
    }

    private void parseUnionTail(XArray ast) {
        if (current.getCode() == 45) {
            expectAndAdd(ast, 45);
            expect(49);

            XArray list = new XArray();
            ast.add(list);
            expectAndAdd(list, 60);
            parseNameList(list);

            expect(32);
            parseUnionTail(ast);
        }
    }

    /**
     * Each assignment is stored as [name, [postfix expr]] inside one values list. The first pair
     * is built in parseWithBody and the following ones in parseValuePairs.
     */
    private void parseWithClause(XArray ast) {
        expectAndAdd(ast, 98);
        parseOptionalNot(ast);
        expectAndAdd(ast, 60);
        parseWithBody(ast);
        parseLimit(ast);
    }

    private void parseWithBody(XArray ast) {
        if (current.getCode() == 83) {
            expectAndAdd(ast, 83);
            XArray values = new XArray();
            ast.add(values);
            XArray value = new XArray();
            values.add(value);
            expectAndAdd(value, 60);
            expect(75);
            XArray expr = new XArray();
            value.add(expr);
            parseExpression(expr);
            parseValuePairs(values);
        }
    }

    private void parseValuePairs(XArray ast) {
        if (current.getCode() == 20) {
            XArray pair = new XArray(2);
            ast.add(pair);
            expect(20);
            expectAndAdd(pair, 60);
            expect(75);
            XArray value = new XArray();
            pair.add(value);
            parseExpression(value);
            parseValuePairs(ast);
        }
    }

    private void parseNullTest(XArray out) {
        if (current.getCode() == 37) {
            expectAndAdd(out, 37);
            expectAndAdd(out, 60);
            parseLimit(out);
        } else {
            expectAndAdd(out, 78);
            expectAndAdd(out, 60);
        }
    }

    /**
     * The clause order is fixed: the quantifier and distinct flags are optional, the group clause
     * (37) is required, then the optional limit, order, fetch and join clauses follow.
     */
    private void parseSelect(XArray ast) {
        expectAndAdd(ast, 81);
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

    private void parseQuantifier(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case 34:
            case 84:
                expectAndAdd(ast, code);
                break;

            default:
        }
    }

    private void parseDistinct(XArray ast) {
        if (current.getCode() == 31) {
            expectAndAdd(ast, 31);
        }
    }

    /**
     * A lone code-58 star stands for all columns. Otherwise one or more comma-separated columns
     * are read, and each gets its own sublist.
     */
    private void parseSelectItem(XArray ast) {
        int code = current.getCode();

        switch (code) {
            case 58:
                expectAndAdd(ast, code);
                break;

            default:
                parseSelectColumn(ast);
                parseSelectColumnTail(ast);
        }
    }

    private void parseSelectColumn(XArray ast) {
        XArray arr = new XArray();
        ast.add(arr);
        int code = current.getCode();

        switch (code) {
            case 9:
            case 87:
                expectAndAdd(arr, code);
                expect(49);
                parseAliasedColumn(arr);
                break;

            case 23:
                expectAndAdd(arr, code);
                parseAsClause(arr);
                break;

            case 55:
            case 56:
                expectAndAdd(arr, code);
                expect(49);
                parseExpression(arr);
                expect(32);
                break;

            default:
                parseExpression(arr);
        }
    }

    private void parseSelectColumnTail(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            parseSelectColumn(ast);
            parseSelectColumnTail(ast);
        }
    }

    /**
     * The code-31 token is stored after its name, in postfix style, to match parseAsClauseTail.
     */
    private void parseAliasedColumn(XArray out) {
        if (current.getCode() == 31) {
            SqlToken tok = current;
            expect(31);
            expectAndAdd(out, 60);
            expect(32);
            out.add(tok);
        } else {
            parseExpression(out);
            expect(32);
        }
    }

    private void parseGroupOrStar(XArray out) {
        if (current.getCode() == 58) {
            if (!current.toString().equals("*")) fail();
            expectAndAdd(out, 58);
        } else {
            expectAndAdd(out, 60);
            parseGroupTail(out);
        }
    }

    private void parseGroupTail(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            expectAndAdd(ast, 60);
            parseGroupTail(ast);
        }
    }

    /**
     * The code-37 clause is required here. A select without it fails.
     */
    private void parseGroupBy(XArray ast) {
        expectAndAdd(ast, 37);
        XArray items = new XArray();
        ast.add(items);
        XArray item = new XArray();
        items.add(item);
        expectAndAdd(item, 60);
        parseOptionalOrderDir(item);
        parseGroupByTail(items);
    }

    private void parseGroupByTail(XArray list) {
        if (current.getCode() == 20) {
            expect(20);
            parseGroupItem(list);
            parseGroupByTail(list);
        }
    }

    private void parseGroupItem(XArray ast) {
        XArray item = new XArray();
        ast.add(item);

        expectAndAdd(item, 60);

        parseParenArgs(item);
        parseOptionalOrderDir(item);
    }

    /**
     * An empty pair of parentheses is allowed and adds nothing to the tree, because parseArgList
     * checks for the closing code 32 first.
     */
    private void parseParenArgs(XArray out) {
        if (current.getCode() == 49) {
            expect(49);
            parseArgList(out);
            expect(32);
        }
    }

    private void parseOptionalOrderDir(XArray ast) {
        if (current.getCode() == 7) {
            expect(7);
            expectAndAdd(ast, 60);
        } else if (current.getCode() == 60) {
            expectAndAdd(ast, 60);
        }
    }

    private void parseArgList(XArray out) {
        if (current.getCode() != 32) {
            XArray list = new XArray();
            out.add(list);
            XArray item = new XArray();
            list.add(item);
            parseExpression(item);
            parseArgListTail(list);
        }
    }

    private void parseArgListTail(XArray list) {
        if (current.getCode() == 20) {
            expect(20);
            XArray item = new XArray();
            list.add(item);
            parseExpression(item);
            parseArgListTail(list);
        }
    }

    private void parseOptionalNot(XArray ast) {
        if (current.getCode() == 17) {
            expectAndAdd(ast, 17);
        }
    }

    private void parseLimit(XArray ast) {
        if (current.getCode() == 102) {
            expectAndAdd(ast, 102);
            XArray expr = new XArray();
            ast.add(expr);
            parseExpression(expr);
        }
    }

    private void parseOptionalOrderBy(XArray ast) {
        if (current.getCode() == 40) {
            expectAndAdd(ast, 40);
            expectAndAdd(ast, 14);
            XArray list = new XArray();
            ast.add(list);

            parseOrderItem(list);
            parseOrderItemsTail(list);
        }
    }

    private void parseOrderItemsTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseOrderItem(out);
            parseOrderItemsTail(out);
        }
    }

    private void parseOrderItem(XArray ast) {
        int code = current.getCode();

        if (code == 60 || code == 63) {
            expectAndAdd(ast, code);
        } else {
            fail();
        }
    }

    private void parseFetch(XArray out) {
        if (current.getCode() == 41) {
            expectAndAdd(out, 41);
            XArray expr = new XArray();
            out.add(expr);
            parseExpression(expr);
        }
    }

    private void parseJoin(XArray out) {
        if (current.getCode() == 67) {
            expectAndAdd(out, 67);
            expectAndAdd(out, 14);

            XArray list = new XArray();
            out.add(list);

            parseJoinItem(list);
            parseJoinOptional(list);
            parseOn(out);
        }
    }

    private void parseJoinItem(XArray out) {
        XArray items = new XArray(2);
        out.add(items);

        int code = current.getCode();

        if (code == 60 || code == 63) {
            expectAndAdd(items, code);
        } else {
            fail();
        }
        parseJoinOptionalTail(items);
    }

    private void parseJoinOptionalTail(XArray out) {
        int code = current.getCode();

        if (code == 8 || code == 30) {
            expectAndAdd(out, code);
        }
    }

    private void parseJoinOptional(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseJoinItem(out);
            parseJoinOptional(out);
        }
    }

    private void parseOn(XArray out) {
        if (current.getCode() == 45) {
            expectAndAdd(out, 45);
            XArray items = new XArray();
            out.add(items);
            parseCondition(items);
            parseConditionTail(items);
        }
    }

    /**
     * Each condition has exactly three parts: name, operator 75, primary. It is stored in infix
     * order, not postfix.
     */
    private void parseCondition(XArray out) {
        XArray items = new XArray(3);
        out.add(items);

        expectAndAdd(items, 60);
        expectAndAdd(items, 75);
        parsePrimary(items);
    }

    private void parseConditionTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parseCondition(out);
            parseConditionTail(out);
        }
    }

    /**
     * Either the 2 70 form or one or more targets, then 65 name 93 and a final part. The final
     * part is either a list of names or code 72.
     */
    private void parseInsert(XArray ast) {
        if (current.getCode() == 2) {
            expectAndAdd(ast, 2);
            expectAndAdd(ast, 70);
            expect(65);
        } else {
            XArray list = new XArray();
            ast.add(list);
            parseInsertTarget(list);
            parseInsertTargetTail(list);
            expect(65);
        }
        expectAndAdd(ast, 60);
        expect(93);
        parseWhereOrEnd(ast);
    }

    private void parseInsertTarget(XArray out) {
        XArray node = new XArray();
        out.add(node);
        int code = current.getCode();

        switch (code) {
            case 29:
            case 46:
                expectAndAdd(node, code);
                break;

            case 81:
            case 98:
                expectAndAdd(node, code);
                parseOptionalList(node);
                break;

            default:
                fail();
        }
    }

    private void parseInsertTargetTail(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            parseInsertTarget(ast);
            parseInsertTargetTail(ast);
        }
    }

    private void parseUpdate(XArray ast) {
        if (current.getCode() == 2) {
            expectAndAdd(ast, 2);
            expectAndAdd(ast, 70);
            expect(65);
        } else {
            XArray list = new XArray();
            ast.add(list);
            parseUpdateTarget(list);
            parseUpdateTargetTail(list);
            expect(65);
        }
        expectAndAdd(ast, 60);
        expect(37);

        parseWhereOrEnd(ast);
    }

    private void parseUpdateTarget(XArray out) {
        XArray node = new XArray();
        out.add(node);
        int code = current.getCode();

        switch (code) {
            case 29:
            case 46:
                expectAndAdd(node, code);
                break;

            case 81:
            case 98:
                expectAndAdd(node, code);
                parseOptionalList(node);
                break;

            default:
                fail();
        }
    }

    private void parseUpdateTargetTail(XArray ast) {
        if (current.getCode() == 20) {
            expect(20);
            parseUpdateTarget(ast);
            parseUpdateTargetTail(ast);
        }
    }

    /**
     * A list of names is nested in its own array, while code 72 is stored flat. The consumer can
     * tell them apart by element type.
     */
    private void parseWhereOrEnd(XArray out) {
        switch (current.getCode()) {
            case 60:
                XArray ast = new XArray();
                out.add(ast);
                expectAndAdd(ast, 60);
                parseNameList(ast);
                break;

            case 72:
                expectAndAdd(out, 72);
                break;

            default:
                fail();
        }
    }

    private void parseValuesList(XArray ast) {
        if (current.getCode() == 49) {
            expect(49);
            XArray value = new XArray();
            ast.add(value);
            parsePrimary(value);
            parseValuesTail(value);
            expect(32);
        }
    }

    private void parseValuesTail(XArray out) {
        if (current.getCode() == 20) {
            expect(20);
            parsePrimary(out);
            parseValuesTail(out);
        }
    }

    private void parseCreateKind(XArray ast) {
        switch (current.getCode()) {
            case 19:
                expectAndAdd(ast, 19);
                expectAndAdd(ast, 57);
                break;

            case 34:
                expectAndAdd(ast, 34);
                expectAndAdd(ast, 57);
                break;

            case 78:
                expectAndAdd(ast, 78);
                expectAndAdd(ast, 60);
                break;

            case 84:
                expectAndAdd(ast, 84);
                expectAndAdd(ast, 57);
                break;

            default:
                fail();
        }
    }

    private void parseDropKind(XArray ast) {
        switch (current.getCode()) {
            case 25:
               expectAndAdd(ast, 25);
               parseDropOption(ast);
               break;

            case 71:
                expectAndAdd(ast, 71);
                expectAndAdd(ast, 60);
                break;

            case 89:
                expectAndAdd(ast, 89);
                expectAndAdd(ast, 79);
                parseDropTail(ast);
                break;

            default:
                fail();
        }
    }

    private void parseDropTail(XArray ast) {
        if (current.getCode() == 60) {
            expectAndAdd(ast, 60);
        } else {
            parsePrimary(ast);
        }
    }

    /**
     * Any token other than 79 must be 80, or the call fails.
     */
    private void parseDropOption(XArray ast) {
        if (current.getCode() == 79) {
            expectAndAdd(ast, 79);
        } else {
            expectAndAdd(ast, 80);
        }
    }

    //==========================================================
    // EXPRESSIONS -- RPN
    //----------------------------------------------------------

    private void parseExpression(XArray out) {
        parseAndExpr(out);
        parseOrChain(out);
    }

    private void parseOrChain(XArray out) {
        if (current.getCode() == 66) {
            // The operator token is kept before expect() moves past it, and it is appended only
            // after its right operand. This gives the postfix order. Each tail recursion adds one
            // more operator, so chains group to the left.
            SqlToken tok = current;
            expect(66);
            parseAndExpr(out);
            out.add(tok);
            parseOrChain(out);
        }
    }

    private void parseAndExpr(XArray out) {
        parseComparison(out);
        parseAndTail(out);
    }

    private void parseAndTail(XArray out) {
        if (current.getCode() == 4) {
            SqlToken tok = current;
            expect(4);
            parseComparison(out);
            out.add(tok);
            parseAndTail(out);
        }
    }

    /**
     * A leading code-61 token is held and emitted after the whole comparison. It therefore applies
     * to the complete "x op y", not to x alone.
     */
    private void parseComparison(XArray out) {
        SqlToken tok = null;
        if (current.getCode() == 61) {
            tok = current;
            expect(61);
        }

        parseAddTerm(out);
        parseComparisonOp(out);

        if (tok != null) out.add(tok);
    }

    private void parseComparisonOp(XArray out) {
        switch (current.getCode()) {
            case 52: {
                SqlToken tok = current;
                expect(52);

                // After code 52 the right side must be a single primary value. After code 75
                // (which is also used as '=') a parenthesized full expression is also allowed.
                parsePrimary(out);

                out.add(tok);
                break;
            }
            case 75: {
                SqlToken tok = current;
                expect(75);
                parseRhs(out);
                out.add(tok);
                break;
            }
            default:
        }
    }

    private void parseRhs(XArray out) {
        if (current.getCode() == 49) {
            expect(49);
            // Parentheses only group tokens. They are consumed with expect() and never appear in
            // the output.
            parseExpression(out);
            expect(32);
        } else {
            parseAddTerm(out);
        }
    }

    /**
     * Parses an additive term. A leading sign token (code 88) first pushes a synthetic integer 0
     * (code 63), so a unary sign becomes a binary one in the postfix output. The sign text must be
     * "+" or "-", or an AssertionError is thrown when folding.
     */
    private void parseAddTerm(XArray out) {
        SqlToken tok = null;

        // a leading sign is applied to an implicit 0
        if (current.getCode() == 88) {
            tok = current;
            expect(88);
            out.add(SqlToken.of(63, 0));
        }

        parseMulTerm(out);

        if (tok != null) {
            // fold "0 +/- number" into a single number token
            int n = out.size();
            if (n >= 2 &&
                 out.get(n - 1) instanceof SqlToken &&
                 out.get(n - 2) instanceof SqlToken &&
                 ((SqlToken) out.get(n - 1)).getCode() == 63 &&
                 ((SqlToken) out.get(n - 2)).getCode() == 63) {

                SqlToken a = (SqlToken) out.get(n - 2);
                SqlToken b = (SqlToken) out.get(n - 1);
                // Assumes every code-63 token carries an Integer object. Both the token made by
                // SqlToken.of above and the ones the lexer produces are read this way. The int
                // arithmetic wraps on overflow and is not checked.
                int ia = (Integer) a.getObject();
                int ib = (Integer) b.getObject();
                int value;

                switch (tok.toString()) {
                    case "+": value = ia + ib; break;
                    case "-": value = ia - ib; break;
                    default:
                        throw new AssertionError();
                }

                // The last entry is removed before the one below it is overwritten, so index n - 2
                // stays valid. The two tokens become one, and the output shrinks by one entry.
                out.remove(n - 1);
                out.set(n - 2, SqlToken.of(63, value));

            } else {
                out.add(tok);
            }
        }

        parseAddTail(out);
    }

    private void parseAddTail(XArray out) {
        if (current.getCode() == 88) {
            SqlToken tok = current;
            expect(88);
            parseMulTerm(out);
            out.add(tok);
            parseAddTail(out);
        }
    }

    private void parseMulTerm(XArray out) {
        parseUnary(out);
        parseMulTail(out);
    }

    private void parseMulTail(XArray out) {
        // Code 58 acts as the multiplication operator here. Elsewhere the same code stands for "*"
        // as a wildcard, and those places also check the token text.
        if (current.getCode() == 58) {
            SqlToken tok = current;
            expect(58);
            parseUnary(out);
            out.add(tok);
            parseMulTail(out);
        }
    }

    /**
     * A parenthesized sub-expression, a bare name (60), or a primary literal. Any other token
     * fails inside parsePrimary.
     */
    private void parseUnary(XArray out) {
        switch (current.getCode()) {
            case 49:
                expect(49);
                parseExpression(out);
                expect(32);
                break;

            case 60:
                expectAndAdd(out, 60);
                break;

            default:
                parsePrimary(out);
        }
    }

    private void parseAsClause(XArray out) {
        if (current.getCode() == 49) {
            expect(49);
            parseAsClauseTail(out);
        }
    }

    private void parseAsClauseTail(XArray out) {
        int code = current.getCode();

        switch (code) {
            case 31: {
                SqlToken tok = current;
                expect(code);

                expectAndAdd(out, 60);
                expect(32);

                out.add(tok);
                break;
            }
            case 58: {
                expect(code);
                expect(32);
                break;
            }
            case 60: {
                expectAndAdd(out, code);
                expect(32);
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
        int code = current.getCode();

        switch (code) {
            case 13:
            case 15:
            case 62:
            case 63:
            case 64:
                expectAndAdd(out, code);
                break;

            case 68:
                expectAndAdd(out, 68);
                break;

            default:
                fail();
        }
    }
}
