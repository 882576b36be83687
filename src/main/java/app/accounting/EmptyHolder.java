/*
 * Class with no fields, methods or behavior of its own.
 */
package app.accounting;

class EmptyHolder {

}
