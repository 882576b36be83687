/*
 * Tests ScriptRunner, which takes a script source, runs it once to declare its functions and
 * constants, and then calls those functions by name through invoke. Each test loads a script with
 * load and compares the Java values that invoke returns. The cases cover recursion, loops with
 * continue, switch with fall-through, the ternary operator, nested try, catch and finally,
 * uncaught throws reaching Java, a recursive call inside a catch, const lists and varargs calls
 * into Java.
 */
package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScriptRunnerTest {

    /**
     * setScript must come before run, and run must come before any invoke, or no function is
     * declared.
     */
    private static ScriptRunner load(String source) {
        ScriptRunner runner = new ScriptRunner();
        runner.setScript(source);
        runner.run();
        return runner;
    }

    @Test
    void functionsLoopsAndSwitchGiveTheSameResultOnEveryCall() {
        ScriptRunner runner = load(String.join("\n",
                "function fact(n) { if (n <= 1) return 1; return n * fact(n - 1); }",
                "function odd(n) { var s = 0; for (var i = 0; i < n; i++) { if (i % 2 == 0) continue; s += i; } return s; }",
                "function kind(x) { switch (x) { case 1: return 'one'; case 2: case 3: return 'few'; default: return 'many'; } }",
                "function size(x) { return 'v=' + (x > 5 ? 'big' : 'small'); }"));
        // Two passes show that no call leaves behind state that changes a later result.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(720, runner.invoke("fact", 6));
            // odd(10) adds the odd i from 1 to 9: 1 + 3 + 5 + 7 + 9 = 25.
            assertEquals(25, runner.invoke("odd", 10));
            // case 2 has no body and falls through to case 3's return.
            assertEquals("few", runner.invoke("kind", 3));
            assertEquals("many", runner.invoke("kind", 9));
            assertEquals("v=big", runner.invoke("size", 7));
            assertEquals("v=small", runner.invoke("size", 2));
        }
    }

    @Test
    void catchAndFinallyRunAndAnUncaughtThrowReachesTheCaller() {
        ScriptRunner runner = load(String.join("\n",
                "function guarded() { var l = newArrayList();",
                "  try { try { throw newError('x'); } finally { l.add('finally'); } }",
                "  catch (e) { l.add('caught ' + e.getMessage()); }",
                "  return l; }",
                "function fail() { throw newError('sin capturar'); }"));
        // The inner finally runs before the outer catch, so "finally" comes before "caught x".
        assertEquals(List.of("finally", "caught x"), runner.invoke("guarded"));
        // A throw that no script catch handles reaches Java as a RuntimeException that keeps the
        // script's message.
        RuntimeException error = assertThrows(RuntimeException.class, () -> runner.invoke("fail"));
        assertEquals("sin capturar", error.getMessage());
    }

    @Test
    void aRecursiveCallInACatchLeavesTheCallersTryAsItWas() {
        // Trace of outer(): g(1, l) throws 'a'; its catch adds "catch" and calls g(0, l), whose
        // finally adds "finally"; it then throws 'b'; the first g's finally adds "finally", and
        // outer's catch adds "b".
        ScriptRunner runner = load(String.join("\n",
                "function g(n, l) { try { if (n > 0) throw newError('a'); }",
                "  catch (e) { l.add('catch'); if (l.size() < 3) g(0, l); throw newError('b'); }",
                "  finally { l.add('finally'); } }",
                "function outer() { var l = newArrayList(); try { g(1, l); } catch (e) { l.add(e.getMessage()); } return l; }"));
        // The inner call's try must not make the caller's catch run a second time.
        assertEquals(List.of("catch", "finally", "finally", "b"), runner.invoke("outer"));
    }

    @Test
    void aConstantListDeclaresEachNameOnce() {
        ScriptRunner runner = load(String.join("\n",
                "const IVA = 21, RECARGO = 5;",
                "function tipo() { return IVA + RECARGO; }"));
        // Both names in the one const list are defined: 21 + 5 = 26.
        assertEquals(26, runner.invoke("tipo"));
    }

    @Test
    void severalArgumentsToALoneVarargsParameterArePackedIntoItsArray() {
        // Three string arguments to Arrays.asList, whose only parameter is varargs, are packed
        // into a single array.
        ScriptRunner runner = load("function cuentas() { return Arrays.asList('430', '572', '700'); }");
        assertEquals(List.of("430", "572", "700"), runner.invoke("cuentas"));
    }
}
