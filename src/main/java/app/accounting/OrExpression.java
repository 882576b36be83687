package app.accounting;

class OrExpression extends DeferredNode {
  
  final ExpressionContext parent;
  
  OrExpression(ExpressionContext parent, Token op) {
    super(parent.scope, op, null, true);
    this.parent = parent;
  }
  
  protected String describe() {
    return "||";
  }
  
  /**
   * Operands pop in reverse order, right first; the right side runs only when the left is false.
   */
  protected Node evaluate() {
    final Expression right = (Expression)parent.scope.operands.pop();
    final Expression left = (Expression)parent.scope.operands.pop();
    bindExpression(() -> left.asBoolean() || right.asBoolean());
    return next;
  }
  
}
