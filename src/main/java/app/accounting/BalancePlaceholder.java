/*
 * Empty class with no members, holding no state or behaviour.
 */
package app.accounting;

class BalancePlaceholder {}
