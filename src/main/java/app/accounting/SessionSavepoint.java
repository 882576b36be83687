package app.accounting;

/**
 * Savepoint: journal operation count and pin depth at the time it was set.
 */
public record SessionSavepoint(String name, int opCount, int pinCount) {
}
