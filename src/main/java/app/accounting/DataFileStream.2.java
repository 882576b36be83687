package app.accounting;

/**
 * Declares no members.
 */
class DataFileStream {
}
