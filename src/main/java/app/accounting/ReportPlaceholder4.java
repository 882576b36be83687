/*
 * Declares an empty package-private class with no members.
 */
package app.accounting;

class ReportPlaceholder4 {}
