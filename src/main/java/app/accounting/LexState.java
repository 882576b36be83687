package app.accounting;

interface LexState {
  /**
   * Returns either a finished SqlToken or the next LexState.
   */
  public Object next(StringBuilder builder, char ch);
}
