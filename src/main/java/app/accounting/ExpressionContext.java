package app.accounting;

import java.util.ArrayList;
import java.util.function.Function;

import lib.util.ObjectUtil;

/**
 * Código de una función de script, o del programa principal: mientras se analiza el script, los
 * métodos que llama el Interpreter añaden nodos a la cadena (lastNode es el último), y run() la
 * recorre. Las variables del programa principal ocupan las primeras posiciones de callStack; las
 * de una función, el marco que se reserva en la cima al llamarla.
 */
final class ExpressionContext implements NativeFunction {
    final Interpreter interpreter;
    private final String name;
    private final boolean main;
    Scope scope;
    TryFrame tryFrame;
    Node lastNode;
    private final Node first;
    int slotSize;
    private int paramCount;
    private Object result;

    // Estado del análisis: saltos de if/else pendientes, bucles y switch abiertos, y cuántos
    // valores deja en valueStack el código emitido.
    private final ArrayList branches = new ArrayList();
    private final ArrayList blocks = new ArrayList();
    private int depth;

    ExpressionContext(Interpreter interpreter, String name, boolean main) {
        this.interpreter = interpreter;
        this.name = name;
        this.main = main;
        // The main program declares straight into the constants scope; a function gets its own
        // Scope over the constants.
        this.scope = main ? interpreter.constants : new Scope(interpreter.constants, null);
        // The first node is a label carrying the name; describeTo skips it.
        this.first = this.lastNode = new Label(name);
    }

    // ------------------------------------------------------------------ ejecución

    @Override
    public Object run(Object[] args) {
        ObjectStack values = interpreter.valueStack;
        ObjectStack slots = interpreter.callStack;
        // Fewer arguments than parameters are allowed; the remaining parameter slots are not
        // written.
        if (args.length > paramCount) {
            throw new RuntimeException("Demasiados argumentos para '" + name + "'.");
        }
        if (!main) {
            // A function reserves its whole frame on top of callStack. Argument i goes to i -
            // slotSize, the slot of the i-th parameter, since parameters are declared first.
            slots.reserve(slotSize);
            for (int i = 0; i < args.length; i++) {
                slots.set(i - slotSize, args[i]);
            }
        }
        // base, tryFrame, result and the try states are saved because a recursive call runs these
        // same nodes and fields.
        int base = values.size();
        TryFrame savedFrame = tryFrame;
        Object savedResult = result;
        ArrayList savedFrames = saveFrames();
        tryFrame = null;
        result = null;
        try {
            Node node = first;
            // After a caught exception, execution resumes at the catch or finally node that
            // recover returns. If recover rethrows, the finally block below restores the saved
            // state.
            while (node != null) {
                try {
                    while (node != null) {
                        node = node.resolve();
                    }
                } catch (RuntimeException e) {
                    node = recover(e);
                }
            }
            return result;
        } finally {
            tryFrame = savedFrame;
            result = savedResult;
            restoreFrames(savedFrames);
            // Values this run left on valueStack are dropped, so the stack is back to its size at
            // entry.
            if (values.size() > base) {
                values.discard(values.size() - base);
            }
            if (!main) {
                slots.discard(slotSize);
            }
        }
    }

    /** Estado de los try de este código, que una llamada recursiva vuelve a usar. */
    private ArrayList saveFrames() {
        // Each TryStart's frame is saved with its depth, its caught flag and its pending
        // exception.
        ArrayList saved = new ArrayList();
        for (Node node = first; node != null; node = node.next) {
            if (node instanceof TryStart) {
                TryFrame frame = ((TryStart) node).frame;
                saved.add(new Object[] {frame, frame.depth, frame.caught, frame.pending});
            }
        }
        return saved;
    }

    private void restoreFrames(ArrayList saved) {
        for (Object o : saved) {
            Object[] s = (Object[]) o;
            TryFrame frame = (TryFrame) s[0];
            frame.depth = (Integer) s[1];
            frame.caught = (Boolean) s[2];
            frame.pending = (RuntimeException) s[3];
        }
    }

    /** Lleva una excepción al catch o al finally del try activo; sin try, la relanza. */
    private Node recover(RuntimeException e) {
        TryFrame frame = tryFrame;
        if (frame == null) {
            throw e;
        }
        ObjectStack values = interpreter.valueStack;
        // The value stack is cut back to its size when the try started.
        if (values.size() > frame.depth) {
            values.discard(values.size() - frame.depth);
        }
        // caught is set first, so an exception thrown inside the catch goes to the finally or the
        // enclosing try, not to the same catch.
        if (frame.handlers != null && !frame.caught) {
            frame.caught = true;
            // The exception is stored in the catch variable's slot before the jump.
            interpreter.callStack.set(slotIndex(frame.handlers.slot), e);
            return frame.handlers;
        }
        if (frame.finallyTarget != null) {
            // Kept in pending so that TryEnd rethrows it after the finally.
            frame.pending = e;
            return frame.finallyTarget;
        }
        // This try has no handler left, so the search goes on in the enclosing try.
        tryFrame = frame.parent;
        return recover(e);
    }

    void reset() {
        // Any if, loop, switch or try still open at this point is a parse error.
        if (!branches.isEmpty() || !blocks.isEmpty() || tryFrame != null) {
            throw new RuntimeException("Bloque sin cerrar en '" + name + "'.");
        }
        result = null;
        depth = 0;
    }

    Expression[] popArguments(int count, boolean deferred) {
        Expression[] args = new Expression[count];
        // Popped in reverse, so args[0] is the first argument.
        for (int i = count - 1; i >= 0; i--) {
            args[i] = (Expression) interpreter.valueStack.pop();
        }
        return args;
    }

    Object[] evaluateArgs(Expression[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].run();
        }
        return values;
    }

    /** Clase cuyos miembros se buscan: la propia clase si el valor es una clase (miembros estáticos). */
    Class classOf(Object value) {
        return value instanceof Class ? (Class) value : value.getClass();
    }

    void describeTo(StringBuilder s) {
        for (Node node = first.next; node != null; node = node.next) {
            s.append(node.getGroup()).append(':').append(node.getIndex()).append('\t').append(node.describe());
            // Jump targets are nodes and are not printed.
            if (node.value != null && !(node.value instanceof Node)) {
                s.append(' ').append(node.value);
            }
            s.append('\n');
        }
    }

    // ------------------------------------------------------------------ variables

    /** Posición en callStack: absoluta para el programa principal, relativa a la cima en una función. */
    private int slotIndex(int slot) {
        // Example: a function with slotSize 3 declares slots -1, -2 and -3, which map to -3, -2
        // and -1 from the top. slotSize is read at run time, after parsing has fixed it.
        return slot >= 0 ? slot : -slot - 1 - slotSize;
    }

    void declareVariable(Token token) {
        // Main variables count up from 0; function variables count down from -1.
        int slot = main ? slotSize++ : -++slotSize;
        scope.declareSlot(token, slot);
    }

    void declareParam(Token token) {
        declareVariable(token);
        paramCount++;
    }

    /** Apila la posición de la variable que se va a asignar (prepareAssign). */
    void setFlag(Token token, boolean deferred) {
        int slot = scope.resolveSlot(token);
        // The stack index is worked out at run time from the slot resolved now.
        append(new Leaf(token, token.text, () -> slotIndex(slot), deferred), 1);
    }

    /** Apila el valor de una variable o constante (emitAccess). */
    void assignBoolLocal(Token token, boolean deferred) {
        if (scope.isConstant(token.text)) {
            // A constant is read once at parse time, and its value is built into the node.
            Object constant = scope.getConstant(token.text);
            append(new Leaf(token, token.text, () -> constant, deferred), 1);
        } else {
            int slot = scope.resolveSlot(token);
            append(new Leaf(token, token.text, () -> interpreter.callStack.get(slotIndex(slot)), deferred), 1);
        }
    }

    void pushValue(Token token, Object value) {
        append(new Leaf(token, value, () -> value, true), 1);
    }

    // ------------------------------------------------------------------ expresiones

    /** Operador del analizador: "||", "&&", "!", "-1" (cambio de signo), relacionales y aritméticos. */
    void defineName(Token token, String op) {
        switch (op) {
            // Unary operators leave the depth unchanged; binary ones pop two values and push one.
            case "!": append(new NotExpr(this, token), 0); return;
            case "-1": append(new NegateExpr(this, token), 0); return;
            case "||": append(new OrExpression(this, token), -1); return;
            case "&&": append(new AndNode(this, token), -1); return;
            case "==": append(new EqualsNode(this, token), -1); return;
            case "!=": append(new Op(token, op, 2, e -> () -> !ObjectUtil.equal(e[0].run(), e[1].run())), -1); return;
            case "<": append(new LessNode(this, token), -1); return;
            case "<=": append(new LessEqualNode(this, token), -1); return;
            case ">": append(new GreaterNode(this, token), -1); return;
            case ">=": append(new GreaterEqualNode(this, token), -1); return;
            case "+": append(new AddNode(this, token), -1); return;
            // Subtraction takes integers only, through asInt.
            case "-": append(new Op(token, op, 2, e -> () -> e[0].asInt() - e[1].asInt()), -1); return;
            case "*": append(new MultiplyNode(this, token), -1); return;
            case "/": append(new DivideNode(this, token), -1); return;
            case "%": append(new ModuloNode(this, token), -1); return;
            default: throw new RuntimeException("Operador desconocido" + token.describePosition());
        }
    }

    /** Asignación con "=" (emitStore). */
    void assignBool(Token token, boolean deferred) {
        // A deferred store leaves its value on the stack, so one fewer value is removed.
        append(new AssignNode(this, token, deferred), deferred ? -1 : -2);
    }

    /** Asignación con operador: "+=", "-=", "*=", "/=" (emitStore). */
    void lookupName(Token token, String op, boolean deferred) {
        int effect = deferred ? -1 : -2;
        switch (op) {
            case "+=": append(new AddAssignNode(this, token, deferred), effect); return;
            case "-=":
                // a -= b is emitted as a += -b.
                append(new NegateExpr(this, token), 0);
                append(new AddAssignNode(this, token, deferred), effect);
                return;
            case "*=": append(new MultiplyAssignNode(this, token, deferred), effect); return;
            case "/=": append(new DivideAssignNode(this, token, deferred), effect); return;
            default: throw new RuntimeException("Operador desconocido" + token.describePosition());
        }
    }

    /** Incremento o decremento "++"/"--", prefijo o sufijo (emitStore). */
    void defineNameOptional(Token token, String op, boolean deferred, boolean postfix) {
        if (op.equals("++")) {
            // Only "++" is tested; any other operator is treated as "--".
            append(new IncrementNode(this, token, deferred, postfix), deferred ? 0 : -1);
            return;
        }
        // "--" adds -1. As a postfix value, the extra op adds 1 back to the stored value, so x = 5
        // stores 4 and gives 5.
        pushValue(token, -1);
        append(new AddAssignNode(this, token, deferred), deferred ? -1 : -2);
        if (deferred && postfix) {
            append(new Op(token, "x--", 1, e -> () -> e[0].asInt() + 1), 0);
        }
    }

    /** Atributo de un objeto o longitud de un array (emitLoad). */
    void pushBlock(Token token) {
        append(new AttributeNode(this, token), 0);
    }

    /** Elemento de un array, lista, mapa o cadena (emitGet). */
    void emitCall(Token token) {
        append(new KeyGetNode(this, token), -1);
    }

    /** Asignación a un elemento (emitIndexStore). */
    void setOptional(Token token, boolean deferred) {
        append(new KeySetNode(this, token, deferred), deferred ? -2 : -3);
    }

    /** Llamada a una función del script o a un método Java del valor apilado (emitCall). */
    void setVariableAt(Token token, int argCount, boolean method, boolean deferred) {
        if (method) {
            // A method call pops the target and the arguments, and a deferred call pushes one
            // result: two arguments give -2 when deferred and -3 otherwise.
            append(new CallJavaNode(this, token, argCount, deferred), deferred ? -argCount : -argCount - 1);
        } else {
            append(new CallFunctionNode(this, token, argCount, deferred), deferred ? 1 - argCount : -argCount);
        }
    }

    /** Separa los argumentos de una llamada que es una sentencia (emitArg). */
    void emitAdd(Token token) {
        append(new Label("arg"), 0);
    }

    // ------------------------------------------------------------------ sentencias

    void enterScope(Token token) {
        append(new BeginNode(this, token), 0);
    }

    void popBlock(Token token) {
        append(new EndNode(this, token), 0);
    }

    /** Salto condicional de un if, de un bucle o de "?:" (emitIfJump). */
    void branchIf(Token token) {
        // The node before the if is kept so that a ?: can unlink the IfNode later.
        Branch branch = new Branch(lastNode, new IfNode(this, token));
        append(branch.ifNode, -1);
        // This is the depth after the condition is popped; the then part of a ?: raises it by one.
        branch.depth = depth;
        branches.add(branch);
    }

    void branchElse(Token token) {
        Branch branch = (Branch) branches.get(branches.size() - 1);
        branch.beforeGoto = lastNode;
        branch.gotoNode = new GotoNode(this, token, null);
        append(branch.gotoNode, 0);
        ElseNode elseNode = new ElseNode(this, token);
        append(elseNode, 0);
        branch.ifNode.value = elseNode;
        // The then part left a value: this is the conditional operator.
        branch.ternary = depth == branch.depth + 1;
    }

    /** Fin del if (closeIf). El operador "?:" se rehace como un solo nodo sin saltos. */
    void emitStatement(Token token) {
        Branch branch = (Branch) branches.remove(branches.size() - 1);
        if (branch.ternary) {
            Node elseNode = (Node) branch.ifNode.value;
            branch.before.next = branch.ifNode.next;
            branch.beforeGoto.next = elseNode.next;
            // Unlinking the IfNode leaves the condition on the stack, and skipping the goto and
            // ElseNode makes both parts run straight through. Depth goes from d + 2 to d + 3, and
            // the ?: op brings it back to d + 1. Only the chosen part runs when the expression is
            // evaluated.
            depth++;
            append(new Op(token, "?:", 3, e -> () -> e[0].asBoolean() ? e[1].run() : e[2].run()), -2);
            return;
        }
        EndIfNode end = new EndIfNode(this, token);
        append(end, 0);
        // With an else, the then part's goto jumps to the end; without one, the false jump does.
        if (branch.gotoNode != null) {
            branch.gotoNode.value = end;
        } else {
            branch.ifNode.value = end;
        }
    }

    /** Salto al principio de la condición de un for; el destino lo pone el analizador. */
    void emitConditionJump(Token token) {
        append(new GotoNode(this, token, null), 0);
    }

    /** Punto al que vuelve el bucle y al que salta continue (markLabel). */
    void loopStart(Token token) {
        // branches.size() is recorded so that loopEnd can find the branch the loop condition
        // opened.
        Block loop = new Block(new Label("loop"), branches.size());
        append(loop.label, 0);
        blocks.add(loop);
    }

    /** Fin del bucle: vuelve al principio y cierra el ámbito que abrió el bucle (closeLoop). */
    void loopEnd(Token token) {
        Block loop = (Block) blocks.remove(blocks.size() - 1);
        append(new GotoNode(this, token, loop.label), 0);
        EndNode end = new EndNode(this, token);
        append(end, 0);
        // A branch opened after loopStart and still open belongs to the loop condition; its false
        // jump leaves the loop.
        if (branches.size() > loop.branchCount) {
            ((Branch) branches.remove(branches.size() - 1)).ifNode.value = end;
        }
        loop.close(end);
    }

    void breakLoop(Token token) {
        if (blocks.isEmpty()) {
            throw new RuntimeException("'break' fuera de un bucle" + token.describePosition());
        }
        // break targets the innermost loop or switch; its target is set when that block closes.
        GotoNode jump = new GotoNode(this, token, null);
        append(jump, 0);
        ((Block) blocks.get(blocks.size() - 1)).breaks.add(jump);
    }

    void continueLoop(Token token) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block block = (Block) blocks.get(i);
            // continue skips switch blocks and goes to the start of the innermost loop.
            if (block.switchNode == null) {
                append(new GotoNode(this, token, block.label), 0);
                return;
            }
        }
        throw new RuntimeException("'continue' fuera de un bucle" + token.describePosition());
    }

    void openSwitch(Token token) {
        Block block = new Block(null, branches.size());
        block.switchNode = new SwitchNode(token);
        append(block.switchNode, -1);
        blocks.add(block);
    }

    /** Etiqueta case (addCase). */
    void assignLiteral(Token token, Object value) {
        SwitchNode switchNode = currentSwitch(token);
        CaseNode caseNode = new CaseNode(this, token, value);
        append(caseNode, 0);
        switchNode.cases.add(caseNode);
    }

    void openDefault(Token token) {
        SwitchNode switchNode = currentSwitch(token);
        switchNode.defaultNode = new DefaultNode(this, token);
        append(switchNode.defaultNode, 0);
    }

    void closeSwitch(Token token) {
        Block block = (Block) blocks.remove(blocks.size() - 1);
        Label end = new Label("endswitch");
        append(end, 0);
        block.switchNode.end = end;
        block.close(end);
    }

    private SwitchNode currentSwitch(Token token) {
        Block block = blocks.isEmpty() ? null : (Block) blocks.get(blocks.size() - 1);
        // The innermost open block must be a switch, so a case inside a loop inside a switch is
        // refused.
        if (block == null || block.switchNode == null) {
            throw new RuntimeException("'case' fuera de un switch" + token.describePosition());
        }
        return block.switchNode;
    }

    void emitReturn(Token token) {
        append(new Exit(token, true), -1);
    }

    /** throw (emitThrow). */
    void returnValue(Token token) {
        append(new Exit(token, false), -1);
    }

    /** Entrada en un try (openTry). */
    void tryBlock(Token token) {
        // While parsing, tryFrame links the open tries; at run time it is the active try.
        tryFrame = new TryFrame(tryFrame);
        append(new TryStart(token, tryFrame), 0);
    }

    /** Variable del catch: salto que evita el catch y el propio catch (declareCatchVar). */
    void catchBlock(Token token) {
        // The try body ends with this jump over the catch.
        GotoNode skip = new GotoNode(this, token, null);
        append(skip, 0);
        append(new CatchNode(this, token, skip), 0);
    }

    void finallyBlock(Token token) {
        append(new FinallyNode(this, token), 0);
    }

    /** Fin del try (closeTry): relanza la excepción que solo tenía finally. */
    void finishStatement() {
        TryFrame frame = tryFrame;
        TryEnd end = new TryEnd(frame);
        append(end, 0);
        // A catchTarget with no target yet is pointed at TryEnd.
        if (frame.catchTarget != null && frame.catchTarget.value == null) {
            frame.catchTarget.value = end;
        }
        tryFrame = frame.parent;
    }

    private void append(Node node, int stackEffect) {
        // depth counts the values the emitted code leaves on valueStack, and the ?: detection
        // relies on it.
        lastNode.next = node;
        lastNode = node;
        depth += stackEffect;
    }

    // ------------------------------------------------------------------ nodos propios

    private static final class Branch {
        final Node before;
        final IfNode ifNode;
        int depth;
        Node beforeGoto;
        GotoNode gotoNode;
        boolean ternary;

        Branch(Node before, IfNode ifNode) {
            this.before = before;
            this.ifNode = ifNode;
        }
    }

    /** Bucle o switch abierto: destino de break (y de continue si es bucle). */
    private static final class Block {
        final Node label;
        final int branchCount;
        final ArrayList breaks = new ArrayList();
        SwitchNode switchNode;

        Block(Node label, int branchCount) {
            this.label = label;
            this.branchCount = branchCount;
        }

        void close(Node end) {
            for (Object jump : breaks) {
                ((GotoNode) jump).value = end;
            }
        }
    }

    /** Marca sin efecto en la ejecución. */
    private final class Label extends Node {
        private final String text;

        Label(String text) {
            super(ExpressionContext.this.interpreter);
            this.text = text;
        }

        @Override
        protected String describe() {
            return text;
        }

        @Override
        protected Node resolve() {
            return next;
        }
    }

    /** Valor de una constante, de una variable o posición de una variable. */
    private final class Leaf extends DeferredNode {
        private final Expression expression;

        Leaf(Token token, Object value, Expression expression, boolean deferred) {
            super(ExpressionContext.this.interpreter, token, value, deferred);
            this.expression = expression;
        }

        @Override
        protected String describe() {
            return "push  ";
        }

        @Override
        protected Node evaluate() {
            if (deferred) {
                push(expression);
            } else {
                interpreter.valueStack.push(expression);
            }
            return next;
        }
    }

    /** Operación sobre los arity valores de la cima. */
    private final class Op extends DeferredNode {
        private final String text;
        private final int arity;
        private final Function<Expression[], Expression> build;

        Op(Token token, String text, int arity, Function<Expression[], Expression> build) {
            super(ExpressionContext.this.interpreter, token, null, true);
            this.text = text;
            this.arity = arity;
            this.build = build;
        }

        @Override
        protected String describe() {
            return text;
        }

        @Override
        protected Node evaluate() {
            // Operands are popped in reverse, so operands[0] is the leftmost. build only wraps
            // them; the work happens when the new expression is run.
            Expression[] operands = new Expression[arity];
            for (int i = arity - 1; i >= 0; i--) {
                operands[i] = (Expression) interpreter.valueStack.pop();
            }
            push(build.apply(operands));
            return next;
        }
    }

    private final class SwitchNode extends Node {
        final ArrayList cases = new ArrayList();
        Node defaultNode;
        Node end;

        SwitchNode(Token token) {
            super(ExpressionContext.this.interpreter, token, null);
        }

        @Override
        protected String describe() {
            return "switch";
        }

        @Override
        protected Node resolve() {
            // Cases are compared in order with ObjectUtil.equal and the first match wins. Without
            // a match, execution goes to default or past the switch.
            Object key = ((Expression) interpreter.valueStack.pop()).run();
            for (Object c : cases) {
                if (ObjectUtil.equal(((Node) c).value, key)) {
                    return (Node) c;
                }
            }
            return defaultNode != null ? defaultNode : end;
        }
    }

    /** return (termina la función con el valor) o throw (lanza el valor). */
    private final class Exit extends Node {
        private final boolean isReturn;

        Exit(Token token, boolean isReturn) {
            super(ExpressionContext.this.interpreter, token, null);
            this.isReturn = isReturn;
        }

        @Override
        protected String describe() {
            return isReturn ? "return" : "throw ";
        }

        @Override
        protected Node resolve() {
            Object value = ((Expression) interpreter.valueStack.pop()).run();
            if (isReturn) {
                result = value;
                // Returning null ends the node loop in run(), which then returns result.
                return null;
            }
            if (value instanceof RuntimeException) {
                throw (RuntimeException) value;
            }
            // A RuntimeException is thrown as is and any other Throwable is wrapped. Any other
            // value, null included, becomes makeError of its text, for example "null".
            throw value instanceof Throwable ? new RuntimeException((Throwable) value) : makeError(String.valueOf(value));
        }
    }

    private final class TryStart extends Node {
        private final TryFrame frame;

        TryStart(Token token, TryFrame frame) {
            super(ExpressionContext.this.interpreter, token, null);
            this.frame = frame;
        }

        @Override
        protected String describe() {
            return "try   ";
        }

        @Override
        protected Node resolve() {
            // Reset on each entry, so a try inside a loop starts with no pending exception and an
            // unused catch.
            frame.depth = interpreter.valueStack.size();
            frame.caught = false;
            frame.pending = null;
            tryFrame = frame;
            return next;
        }
    }

    private final class TryEnd extends Node {
        private final TryFrame frame;

        TryEnd(TryFrame frame) {
            super(ExpressionContext.this.interpreter);
            this.frame = frame;
        }

        @Override
        protected String describe() {
            return "endtry";
        }

        @Override
        protected Node resolve() {
            // The enclosing try is active again before a pending exception is rethrown into it.
            tryFrame = frame.parent;
            RuntimeException pending = frame.pending;
            if (pending != null) {
                frame.pending = null;
                throw pending;
            }
            return next;
        }
    }
}
