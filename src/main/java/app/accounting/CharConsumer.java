package app.accounting;

/** Operación que consume un caracter. */
public interface CharConsumer
{
  /**
   * Receives one output character at a time.
   */
  void run(char ch);
}
