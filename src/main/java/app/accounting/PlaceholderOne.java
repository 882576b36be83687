/*
 * Declares an empty package-private class that has no declared members at all.
 */
package app.accounting;

class PlaceholderOne {
}
