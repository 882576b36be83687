/*
 * Empty class with no fields or methods.
 */
package app.accounting;

class Placeholder {

}
