/*
 * Recursive-descent parser for a small scripting language that emits code while it reads, through
 * emit, scope and control-flow helpers inherited from ParserBase. Each parse method inspects the
 * next token with peekType and consumes it with expect, so the order of the emit calls is the
 * order of the generated code. Scopes, loops, switches, try blocks and functions are opened and
 * closed in matching pairs around their bodies. Expression methods run from lowest to highest
 * precedence: ternary, ||, &&, negation, relational, additive and multiplicative operators, and
 * then literals, names, calls and member access.
 */
package app.accounting;

import java.io.Reader;

class ScriptParser extends ParserBase
{
    protected ScriptParser(final Reader input)
    {
        super(new Lexer(input));
    }

    /**
     * Parses top-level statements and function declarations. It stops at the first token that
     * starts neither and leaves that token unconsumed.
     */
    protected void parseStatements()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case LCB :
                case VAR :
                case CONST :
                case ID :
                case IF :
                case FOR :
                case WHILE :
                case SWITCH :
                case RETURN :
                case BREAK :
                case CONTINUE :
                case THROW :
                case TRY :
                {
                    parseStatement(true);
                    break;
                }
                case FUNCTION :
                {
                    parseFunction();
                    break;
                }
                default :
                {
                    _loop_ = false;
                    break;
                }
            }
        }
    }

    private void parseStatement(final boolean scoped)
    {
        // A braced block opens its own scope only when scoped is true. Loop bodies pass false
        // because parseFor and parseWhile have already opened one.
        if(peekType() == TokenType.LCB)
        {
            expect(TokenType.LCB);

            if(scoped)
                openScope();

            parseStatementList();
            expect(TokenType.RCB);

            if(scoped)
                closeScope();
        }
        else
            parseStatementBody();
    }

    private void parseStatementList()
    {
        // Stops at RCB, CASE or DEFAULT, so the same list serves blocks, function bodies and
        // switch cases. The caller consumes the stop token.
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case RCB :
                case CASE :
                case DEFAULT :
                {
                    _loop_ = false;
                    break;
                }
                default :
                {
                    parseStatement(true);
                    break;
                }
            }
        }
    }

    private void parseStatementBody()
    {
        switch(peekType())
        {
            case VAR :
            {
                parseVarDecl();
                break;
            }
            case CONST :
            {
                parseConstDecl();
                break;
            }
            case ID :
            {
                parseIdStatement();
                expect(TokenType.END);
                break;
            }
            case IF :
            {
                parseIf();
                break;
            }
            case FOR :
            {
                parseFor();
                break;
            }
            case WHILE :
            {
                parseWhile();
                break;
            }
            case SWITCH :
            {
                parseSwitch();
                break;
            }
            case RETURN :
            {
                parseReturn();
                break;
            }
            case BREAK :
            {
                parseBreak();
                break;
            }
            case CONTINUE :
            {
                parseContinue();
                break;
            }
            case THROW :
            {
                parseThrow();
                break;
            }
            // TRY reaches this default. Any other unmatched token is also sent to parseTry, where
            // expect demands TRY.
            default :
                parseTry();
        }
    }

    private void parseVarDecl()
    {
        expect(TokenType.VAR);
        expect(TokenType.ID);

        // The name is declared before its initializer is parsed. Each later comma-separated name
        // is handled the same way in parseVarDeclRest.
        declareVariable();

        parseVarInit();
        parseVarDeclRest();
        expect(TokenType.END);
    }

    private void parseVarInit()
    {
        if(peekType() == TokenType.ASSIGN)
        {
            // prepareAssign runs before ASSIGN and the value are consumed, and emitStore closes
            // the pair afterwards. false is the isExpression flag for statement context.
            prepareAssign(false);
            expect(TokenType.ASSIGN);
            parseExpression();
            emitStore(false);
        }
    }

    private void parseVarDeclRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case COMMA :
                {
                    expect(TokenType.COMMA);
                    expect(TokenType.ID);

                    declareVariable();

                    parseVarInit();
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseConstDecl()
    {
        expect(TokenType.CONST);

        final Token token = expect(TokenType.ID);

        expect(TokenType.ASSIGN);
        // Constant values are computed while parsing. parseConstValue returns a Java object that
        // defineConstant records under the name token, so every constant must be a literal or a
        // no-argument call.
        defineConstant(token, parseConstValue());
        parseConstDeclRest();
        expect(TokenType.END);
    }

    /**
     * The text is read before the token is consumed, so it belongs to the value token. The ID and
     * NEW forms accept only empty argument lists, and their result comes from callNoArgs.
     */
    private Object parseConstValue()
    {
        final String text = currentText();

        switch(peekType())
        {
            case ID :
            {
                expect(TokenType.ID);
                expect(TokenType.LPAR);
                expect(TokenType.RPAR);
                return callNoArgs(text);
            }
            case INTEGER :
            {
                expect(TokenType.INTEGER);
                // Integer.valueOf throws NumberFormatException for digits beyond int range, such
                // as 3000000000.
                return Integer.valueOf(text);
            }
            case STRING :
            {
                expect(TokenType.STRING);
                return text;
            }
            case BOOLEAN :
            {
                expect(TokenType.BOOLEAN);
                // Boolean.valueOf gives true only for the text true, ignoring case; any other text
                // gives false.
                return Boolean.valueOf(text);
            }
            default :
            {
                // Any other token must be NEW. The type name gets a "new" prefix, so new Foo()
                // calls callNoArgs("newFoo").
                expect(TokenType.NEW);

                final String name = currentText();
                expect(TokenType.ID);
                expect(TokenType.LPAR);
                expect(TokenType.RPAR);
                return callNoArgs("new" + name);
            }
        }
    }

    private void parseConstDeclRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case COMMA :
                {
                    expect(TokenType.COMMA);
                    // Each item after a comma is a name and a value, without the CONST keyword.
                    final Token token = expect(TokenType.ID);

                    expect(TokenType.ASSIGN);
                    defineConstant(token, parseConstValue());
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseIdStatement()
    {
        // A statement that starts with a name is a call, a member or index chain, or an
        // assignment. The token after the name decides which.
        final Token token = expect(TokenType.ID);

        switch(peekType())
        {
            case LPAR :
            {
                // Call statements pass isMember false, so each argument is followed by emitArg.
                parseCall(token, false, false);
                parseMemberAccess(false);
                break;
            }
            case DOT :
            case LSB :
            {
                emitAccess(token, true);
                parseMemberAccess(false);
                break;
            }
            default :
                // Any other token after the name must start an assignment: ASSIGN, OPASSIGN or
                // SUM2.
                parseAssignment(false);
        }
    }

    private void parseAssignment(final boolean isExpression)
    {
        prepareAssign(isExpression);

        // The operator text is read before expect moves past the token, because emitStore needs
        // it.
        final String op = currentText();

        switch(peekType())
        {
            case SUM2 :
            {
                expect(TokenType.SUM2);
                // This form has no right-hand side. The trailing true separates it from the form
                // in parseIdentifierTerm, where SUM2 comes before the name and false is passed.
                emitStore(op, isExpression, true);
                break;
            }
            case ASSIGN :
            {
                expect(TokenType.ASSIGN);
                parseExpression();
                emitStore(isExpression);
                break;
            }
            default :
            {
                // Any other token must be OPASSIGN; emitStore receives its text together with the
                // parsed value.
                expect(TokenType.OPASSIGN);
                parseExpression();
                emitStore(op, isExpression);
            }
        }
    }

    private void parseCall(final Token token, final boolean isExpression, final boolean isMember)
    {
        expect(TokenType.LPAR);

        final int count = parseArgs(isMember);

        expect(TokenType.RPAR);

        // The token after RPAR is peeked before emitting, so a call followed by DOT or LSB is
        // flagged as chained. Member calls are always flagged.
        final TokenType type = peekType();

        emitCall(token, count, isExpression, isMember || type == TokenType.DOT || type == TokenType.LSB);
    }

    private int parseArgs(final boolean isMember)
    {
        int count = 0;

        if(peekType() != TokenType.RPAR)
        {
            parseExpression();

            // With isMember true, arguments are parsed without emitArg; otherwise emitArg follows
            // each argument as soon as it is parsed. An empty list gives count 0.
            if(!isMember)
                emitArg();

            count = parseArgsRest(isMember);
        }

        return count;
    }

    private int parseArgsRest(final boolean isMember)
    {
        // Counting starts at 1 for the argument already parsed by parseArgs, so f(a, b, c) gives
        // 3.
        int count = 1;

        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case COMMA :
                {
                    expect(TokenType.COMMA);
                    parseExpression();

                    if(!isMember)
                        emitArg();

                    count++;
                    break;
                }
                default :
                    _loop_ = false;
            }
        }

        return count;
    }

    private void parseFunction()
    {
        expect(TokenType.FUNCTION);
        expect(TokenType.ID);
        // openFunction runs after the name and before the parameters, so the parameters are
        // declared inside the function. The body is a plain statement list with no extra
        // openScope.
        openFunction();
        expect(TokenType.LPAR);
        parseParams();
        expect(TokenType.RPAR);
        expect(TokenType.LCB);
        parseStatementList();
        expect(TokenType.RCB);
        closeFunction();
    }

    private void parseParams()
    {
        if(peekType() == TokenType.ID)
        {
            expect(TokenType.ID);

            // declareParam follows each parameter name; an empty list declares none.
            declareParam();

            parseParamsRest();
        }
    }

    private void parseParamsRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case COMMA :
                {
                    expect(TokenType.COMMA);
                    expect(TokenType.ID);

                    declareParam();
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseIf()
    {
        expect(TokenType.IF);
        expect(TokenType.LPAR);
        parseExpression();
        expect(TokenType.RPAR);

        // emitIfJump comes after the condition and before the then-branch. closeIf runs only after
        // any else branch has been parsed.
        emitIfJump();

        parseStatement(true);
        parseElse();
        closeIf();
    }

    private void parseElse()
    {
        if(peekType() == TokenType.ELSE)
        {
            expect(TokenType.ELSE);
            openElse();

            // else if is parsed recursively. The nested parseIf does its own emitIfJump and
            // closeIf before the outer closeIf runs.
            if(peekType() == TokenType.IF)
                parseIf();
            else
                parseStatement(true);
        }
    }

    private void parseFor()
    {
        expect(TokenType.FOR);

        // One scope covers the init clause, the condition, the update and the body, which is why
        // the body is parsed with scoped false.
        openScope();

        expect(TokenType.LPAR);

        if(peekType() != TokenType.END)
            parseForInit();

        expect(TokenType.END);

        // cond starts as the last node after the init clause, so even with no condition it names a
        // node for jumpTo.
        Node cond = lastNode();

        if(peekType() != TokenType.END)
        {
            // When a condition is present, emitConditionJump is emitted before it and cond moves
            // to that node.
            emitConditionJump();
            cond = lastNode();
            parseExpression();
        }

        expect(TokenType.END);

        final Node loop = jumpTo(cond);

        markLabel();

        // The update clause accepts only a statement that starts with a name, such as i = i + 1.
        // It is parsed before RPAR and takes no END.
        if(peekType() != TokenType.RPAR)
            parseIdStatement();

        expect(TokenType.RPAR);

        // Only when jumpTo yields a node is the tail of the update linked to loop, cond's value
        // set to loop, and emitIfJump emitted before the body.
        if(loop != null)
        {
            link(lastNode(), loop);
            cond.setValue(loop);
            emitIfJump();
        }

        parseStatement(false);
        closeLoop();
    }

    private void parseForInit()
    {
        switch(peekType())
        {
            case VAR :
            {
                expect(TokenType.VAR);
                expect(TokenType.ID);

                declareVariable();

                prepareAssign(false);
                expect(TokenType.ASSIGN);
                parseExpression();
                emitStore(false);
                break;
            }
            // ID falls through to the empty default. Any other token leaves the init clause
            // unparsed, and the following expect(END) in parseFor checks it.
            case ID :
                parseIdStatement();
            default :
        }
    }

    private void parseWhile()
    {
        expect(TokenType.WHILE);

        openScope();

        markLabel();

        // loop is the label node, so the comparison below can tell whether the condition emitted
        // exactly one node after it.
        final Node loop = lastNode();

        expect(TokenType.LPAR);
        parseExpression();
        expect(TokenType.RPAR);

        final Node cond = lastNode();

        // A condition that is a single node with value Boolean.TRUE, as in while(true), gets
        // jumpTo(loop) instead of a conditional jump.
        if(loop.next == cond && Boolean.TRUE.equals(cond.value))
            jumpTo(loop);
        else
            emitIfJump();

        parseStatement(false);

        closeLoop();
    }

    private void parseSwitch()
    {
        expect(TokenType.SWITCH);
        expect(TokenType.LPAR);
        parseExpression();
        expect(TokenType.RPAR);

        // openSwitch is called after the subject expression is emitted and before any case label
        // is added.
        openSwitch();

        expect(TokenType.LCB);
        parseCases();
        expect(TokenType.RCB);
        closeSwitch();
    }

    private void parseCases()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case CASE :
                {
                    expect(TokenType.CASE);
                    // addCase receives the label as an Integer or a String before that case's
                    // statements are parsed.
                    addCase(parseCaseLabel());
                    expect(TokenType.COLON);
                    parseStatementList();
                    break;
                }
                case DEFAULT :
                {
                    expect(TokenType.DEFAULT);
                    expect(TokenType.COLON);

                    // After default the loop ends. A CASE written after it is left for expect(RCB)
                    // in parseSwitch.
                    openDefault();
                    parseStatementList();

                    //default has to be the last case
                    _loop_ = false;
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private Object parseCaseLabel()
    {
        if(peekType() == TokenType.INTEGER)
            return Integer.valueOf(expect(TokenType.INTEGER).text);

        return expect(TokenType.STRING).text;
    }

    private void parseReturn()
    {
        expect(TokenType.RETURN);

        // A bare return emits null, so emitReturn has a value on both paths.
        if(peekType() == TokenType.END)
        {
            emitNull();
            expect(TokenType.END);
        }
        else
        {
            parseExpression();
            expect(TokenType.END);
        }

        emitReturn();
    }

    private void parseBreak()
    {
        expect(TokenType.BREAK);
        expect(TokenType.END);
        emitBreak();
    }

    private void parseContinue()
    {
        expect(TokenType.CONTINUE);
        expect(TokenType.END);
        emitContinue();
    }

    private void parseThrow()
    {
        expect(TokenType.THROW);
        parseExpression();
        // Unlike return, the value is emitted before END is checked.
        emitThrow();
        expect(TokenType.END);
    }

    private void parseTry()
    {
        // The try block has its own scope, closed before the handlers are parsed. openTry and
        // closeTry bracket the whole statement, handlers included.
        openScope();
        openTry();
        expect(TokenType.TRY);
        expect(TokenType.LCB);
        parseStatementList();
        expect(TokenType.RCB);
        closeScope();
        parseCatchOrFinally();
    }

    private void parseCatchOrFinally()
    {
        // A try needs catch, finally, or both. Without CATCH, parseFinally demands FINALLY.
        if(peekType() == TokenType.CATCH)
        {
            parseCatch();
            parseOptionalFinally();
        }
        else
            parseFinally();

        closeTry();
    }

    private void parseCatch()
    {
        openScope();
        expect(TokenType.CATCH);
        expect(TokenType.LPAR);
        expect(TokenType.ID);

        // Both declarations run inside the scope opened for the catch block, after the name and
        // before RPAR.
        declareVariable();
        declareCatchVar();

        expect(TokenType.RPAR);
        expect(TokenType.LCB);
        parseStatementList();
        expect(TokenType.RCB);
        closeScope();
    }

    private void parseFinally()
    {
        openScope();
        openFinally();
        expect(TokenType.FINALLY);
        expect(TokenType.LCB);
        parseStatementList();
        expect(TokenType.RCB);
        closeScope();
    }

    private void parseOptionalFinally()
    {
        if(peekType() == TokenType.FINALLY)
            parseFinally();
    }

    private void parseExpression()
    {
        // Precedence is built bottom-up. parseAndOperand handles && and tighter operators, and
        // parseOrRest then folds ||. In a || b ? c : d, the condition is a || b.
        parseAndOperand();
        parseOrRest();
        parseTernary();
    }

    private void parseTernary()
    {
        if(peekType() == TokenType.TIF)
        {
            expect(TokenType.TIF);

            // The condition is already emitted. Each branch calls parseExpression, so a ? b : c ?
            // d : e nests the second ternary in the else branch.
            emitIfJump();
            parseExpression();
            expect(TokenType.COLON);

            openElse();
            parseExpression();
            closeIf();
        }
    }

    private void parseAndOperand()
    {
        parseNotOperand();
        parseAndRest();
    }

    private void parseOrRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case OR :
                {
                    expect(TokenType.OR);
                    parseAndOperand();
                    emitOp("||");
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseNotOperand()
    {
        // The negation applies to the operand before any relational operator, so !a < b parses as
        // (!a) < b.
        if(peekType() == TokenType.NEG)
        {
            expect(TokenType.NEG);
            parseUnary();
            emitOp("!");
            parseRelational();
        }
        else
        {
            parseUnary();
            parseRelational();
        }
    }

    private void parseAndRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case AND :
                {
                    expect(TokenType.AND);
                    // && binds tighter than ||. For a || b && c, the emitted order is a, b, c, &&,
                    // ||.
                    parseNotOperand();
                    emitOp("&&");
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseUnary()
    {
        if(peekType() == TokenType.SUM)
        {
            // The sign is read before the token is consumed. A leading + is consumed and has no
            // effect.
            final boolean opposite = "-".equals(currentText());

            expect(TokenType.SUM);
            parseAdditive();

            // The sign covers only the first multiplicative chain. For -a * b + c, a * b is
            // emitted, then "-1", then + c.
            if(opposite)
                emitOp("-1");

            parseAddRest();
        }
        else
        {
            parseAdditive();
            parseAddRest();
        }
    }

    private void parseRelational()
    {
        if(peekType() == TokenType.REL)
        {
            final String rel = currentText();

            expect(TokenType.REL);
            // The right side is parseUnary, so only one relational operator is taken. In a < b <
            // c, parsing stops after b and the second REL is left to the caller.
            parseUnary();
            emitOp(rel);
        }
    }

    private void parseAdditive()
    {
        // This handles one multiplicative chain, and parseAddRest folds the SUM operators between
        // such chains.
        parsePrimaryOrParen();
        parseMulRest();
    }

    private void parseAddRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case SUM :
                {
                    final String sum = currentText();

                    expect(TokenType.SUM);
                    parseAdditive();
                    // Folding is left to right: a - b - c emits a, b, -, c, -.
                    emitOp(sum);
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parsePrimaryOrParen()
    {
        if(peekType() == TokenType.LPAR)
        {
            expect(TokenType.LPAR);
            // Parentheses restart a full expression, ternary included.
            parseExpression();
            expect(TokenType.RPAR);
        }
        else
            parseLiteralOrPrimary();
    }

    private void parseMulRest()
    {
        for(boolean _loop_ = true; _loop_;)
        {
            switch(peekType())
            {
                case MUL :
                {
                    final String mul = currentText();

                    expect(TokenType.MUL);
                    parsePrimaryOrParen();
                    // Operands here are primaries or parenthesised expressions, folded left to
                    // right like the SUM operators.
                    emitOp(mul);
                    break;
                }
                default :
                    _loop_ = false;
            }
        }
    }

    private void parseLiteralOrPrimary()
    {
        switch(peekType())
        {
            case INTEGER :
            {
                expect(TokenType.INTEGER);
                emitInt();
                break;
            }
            case STRING :
            {
                expect(TokenType.STRING);
                emitString();
                // Among literals, only strings may be followed by a member or index chain.
                parseMemberAccess(true);
                break;
            }
            case BOOLEAN :
            {
                expect(TokenType.BOOLEAN);
                emitBoolean();
                break;
            }
            case NULL :
            {
                expect(TokenType.NULL);
                emitNull();
                break;
            }
            default :
                parseIdentifierTerm();
        }
    }

    private void parseIdentifierTerm()
    {
        switch(peekType())
        {
            case ID :
            {
                final Token token = expect(TokenType.ID);

                switch(peekType())
                {
                    case LPAR :
                    {
                        // In an expression, a name followed by LPAR is parsed with isMember true,
                        // so its arguments are not followed by emitArg, unlike a call statement.
                        parseCall(token, false, true);
                        parseMemberAccess(true);
                        break;
                    }
                    case ASSIGN :
                    case OPASSIGN :
                    case SUM2 :
                    {
                        // isExpression true is passed on to prepareAssign and emitStore.
                        parseAssignment(true);
                        break;
                    }
                    default :
                    {
                        emitAccess(token, true);
                        parseMemberAccess(true);
                    }
                }
                break;
            }
            case SUM2 :
            {
                // In this form SUM2 comes before the name. Its text is read before the token is
                // consumed, and false as the last emitStore argument separates it from the form in
                // parseAssignment.
                final String sum = currentText();

                expect(TokenType.SUM2);
                expect(TokenType.ID);

                prepareAssign(true);
                emitStore(sum, true, false);
                break;
            }
            default :
            {
                expect(TokenType.NEW);

                final Token token = expect(TokenType.ID);

                // The type name gets the "new" prefix, as in parseConstValue, while the new token
                // keeps the line and column of the type name.
                parseCall(new Token(TokenType.ID, "new" + token.text, token.line, token.column), false, true);
                parseMemberAccess(true);
            }
        }
    }

    private void parseMemberAccess(final boolean isExpression)
    {
        switch(peekType())
        {
            case DOT :
            {
                expect(TokenType.DOT);

                final Token id = expect(TokenType.ID);

                // In statement context, the last member name is treated as a call, even without
                // parentheses.
                if(peekType() == TokenType.LPAR || !isExpression && peekType() != TokenType.DOT && peekType() != TokenType.LSB)
                    parseCall(id, true, isExpression);
                else
                    emitLoad(id);

                // Recursion handles the chain one link at a time, so a.b[0].c takes three passes.
                parseMemberAccess(isExpression);
                break;
            }
            case LSB :
            {
                expect(TokenType.LSB);
                // The index expression is emitted before parseIndexOrAssign decides between a
                // store and a read.
                parseExpression();
                expect(TokenType.RSB);
                parseIndexOrAssign(isExpression);
                break;
            }
            default :
        }
    }

    private void parseIndexOrAssign(final boolean isExpression)
    {
        if(peekType() == TokenType.ASSIGN)
        {
            expect(TokenType.ASSIGN);
            parseExpression();
            // A store ends the chain; no member access is parsed after it.
            emitIndexStore(isExpression);
        }
        else
        {
            emitGet();
            parseMemberAccess(isExpression);
        }
    }
}
