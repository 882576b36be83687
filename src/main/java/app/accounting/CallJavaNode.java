/*
 * Calls a public Java method, named by the token text, on a receiver through reflection. evaluate
 * pops argCount argument expressions and then the receiver, and either pushes a lambda doing the
 * call (deferred) or calls at once. invoke evaluates the receiver and the arguments only when it
 * runs, searches for the method again only when the receiver's class differs from the last one
 * seen, and packs varargs with adaptArgs before Method.invoke. Any exception or AssertionError is
 * rethrown through wrapError.
 */
package app.accounting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

class CallJavaNode extends DeferredNode {
    private final int argCount;
    private Class targetClass;
    private Method method;
    private boolean varArgs;
    /**
     * Starts true only for nodes built with sync false, and is cleared on the first pop, so the
     * receiver is put in truthCache at most once.
     */
    private boolean firstCall;
    final ExpressionContext interp;

    CallJavaNode(ExpressionContext interp, Token token, int argCount, boolean sync) {
        super(interp.interpreter, token,token.text,sync);
        this.interp = interp;
        this.argCount = argCount;
        this.firstCall = !sync;
    }

    @Override
    protected String describe() {
        return "callj ";
    }

    private Expression advance() {
        Expression expression = (Expression) interp.interpreter.valueStack.pop();
        if (firstCall) {
            firstCall = false;
            // Mark the receiver on the first direct call.
            interp.interpreter.truthCache.put(expression, true);
        }
        return expression;
    }

    @Override
    protected Node evaluate() {
        Expression[] expressions = interp.popArguments(argCount, deferred);
        // The receiver is popped after the arguments because it lies beneath them on the value
        // stack.
        Expression expression = advance();
        if (deferred) {
            push(() -> invoke(expression, expressions));
        } else {
            invoke(expression, expressions);
            assert interp.interpreter.valueStack.isEmpty() ;
        }
        return next;
    }

    private Object invoke(Expression self, Expression[] expressions) {
        try {
            Object target = self.run();
            Object[] args = interp.evaluateArgs(expressions);
            Class javaClass = interp.classOf(target);
            // The Method is cached per receiver class. Calls on a String and then on a List
            // trigger a second search, while repeated calls on one class reuse the cached Method.
            if (targetClass != javaClass) lookupMethod(javaClass, args);
            return method.invoke(target, adaptArgs(args));
        } catch (Exception | AssertionError e) {
            throw wrapError(e);
        }
    }

    /**
     * Packs trailing arguments into one array for varargs. For example, with m(a, Object...) and
     * args (1, 2, 3), the result is [1, [2, 3]]. With a single varargs parameter, args pass
     * through unchanged only when they are one array that the parameter accepts.
     */
    private Object[] adaptArgs(Object[] args) {
        if (!varArgs) return args;
        int argCount = method.getParameterCount();
        if (argCount == 1 && args.length == 1 && method.getParameterTypes()[0].isInstance(args[0])) return args;
        int lastParameter = argCount - 1;
        // Too few arguments for the fixed parameters: for m(a, b, Object...) with args (1),
        // lastParameter 2 exceeds length 1.
        if (lastParameter > args.length) throw makeError("Wrong number of arguments.");
        Object[] validated = new Object[argCount];
        System.arraycopy(args, 0, validated, 0, lastParameter);
        // Exactly the fixed arguments were given, so the varargs slot gets Interpreter.EMPTY; for
        // example, m(a, Object...) called with args (1).
        if (lastParameter == args.length) validated[lastParameter] = Interpreter.EMPTY;
        else {
            Object[] rest = new Object[args.length - lastParameter];
            System.arraycopy(args, lastParameter, rest, 0, rest.length);
            validated[lastParameter] = rest;
        }
        return validated;
    }

    private void lookupMethod(Class klass, Object[] args) {
        this.targetClass = klass;
        searchMethods(klass, args);
        if (method == null) throw makeError("Not found");
    }

    private void searchMethods(Class klass, Object[] args) {
        // For a non-public class, the search tries its interfaces in declared order and then its
        // superclass, stopping at the first type that yields a method.
        if ((klass.getModifiers() & Modifier.PUBLIC) == 0) {
            for (Class anInterface : klass.getInterfaces()) {
                searchMethods(anInterface, args);
                if (method != null) return;
            }
            searchMethods(klass.getSuperclass(), args);
            return;
        }
        method = null;
        Method found = null;
        Method compatible = null;
        for (Method method : klass.getMethods()) {
            if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
                if (method.getName().equals(value)) {
                    if (found == null) found = method;
                    if (method.getParameterCount() == args.length) {
                        if (compatible == null) compatible = method;
                        this.method = method;
                        Class[] types = method.getParameterTypes();
                        for (int i = 0; i < args.length; i++) {
                            if (!isCompatible(types[i], args[i])) {
                                this.method = null;
                                break;
                            }
                        }
                        if (this.method != null) break;
                    }
                }
            }
        }
        // Chooses the first method whose name and count match and whose every argument passes
        // isCompatible. Failing that, it takes the first name-and-count match, then the first name
        // match. With foo(String) and args (5), foo(String) is still chosen and the mismatch
        // surfaces at invoke.
        if (this.method == null) {
            if (compatible != null) this.method = compatible;
            else if (found != null) this.method = found;
        }
        if (this.method != null) {
            Parameter[] parameters = this.method.getParameters();
            varArgs = parameters.length > 0 && parameters[parameters.length - 1].isVarArgs();
        }
    }

    /**
     * Boxed Integer and Boolean values are also accepted for int and boolean parameters, since
     * isInstance is false for primitive classes. A null argument never matches, so it reaches a
     * method only through the fallbacks.
     */
    private boolean isCompatible(Class c, Object v) {
        return v != null && (v instanceof Integer && c.equals(int.class) ||
                v instanceof Boolean && c.equals(boolean.class)
                || c.isInstance(v));
    }
}
