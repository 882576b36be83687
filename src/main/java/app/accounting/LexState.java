package app.accounting;

interface LexState {
  /**
   * Returns either a finished Token2 or the next LexState.
   */
  public Object next(StringBuilder builder, char ch);
}
