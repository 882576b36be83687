package app.accounting;

/**
 * Has no members or behaviour.
 */
class UnusedHolder {
    UnusedHolder()
    {
    } // constructor UnusedHolder
}
