/*
 * Evaluates a deferred || node: pops the right then left operand from the interpreter's value
 * stack, pushes a lambda where right is read only when left is false, and continues with next.
 */
package app.accounting;

class OrExpression extends DeferredNode {
  
  final ExpressionContext parent;
  
  OrExpression(ExpressionContext parent, Token op) {
    super(parent.interpreter, op, null, true);
    this.parent = parent;
  }
  
  protected String describe() {
    return "||";
  }
  
  protected Node evaluate() {
    final Expression right = (Expression)parent.interpreter.valueStack.pop();
    final Expression left = (Expression)parent.interpreter.valueStack.pop();
    push(() -> left.asBoolean() || right.asBoolean());
    return next;
  }
  
}
