/*
 * An empty class with only a no-argument constructor.
 */
package app.accounting;

class ReservedMarker {
    ReservedMarker()
    {
    } // constructor ReservedMarker
}
