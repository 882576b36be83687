/*
 * Empty class that declares no fields, constructors or methods.
 */
package app.accounting;

class PlaceholderDialogB {
}
