/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package app.accounting;

class EmptyStub2
{
}
