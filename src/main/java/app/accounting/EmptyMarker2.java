/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package app.accounting;

class EmptyMarker2 {
}
