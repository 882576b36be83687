/*
 * Declares an empty package-private class with no fields, methods or state.
 */
package app.accounting;

class MarkerA {
}
