package app.accounting;

/**
 * Savepoint: journal operation count and pin depth at the time it was set.
 */
public record Savepoint2(String name, int opCount, int pinCount) {
}
