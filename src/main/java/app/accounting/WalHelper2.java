/*
 * Empty package-private class with no members.
 */
package app.accounting;

class WalHelper2 {
}
