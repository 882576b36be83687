/*
 * Empty package-private class with no fields or methods.
 */
package app.accounting;

class Marker {}
