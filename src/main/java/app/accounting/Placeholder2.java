/*
 * Empty package-private class without members or behaviour.
 */
package app.accounting;

class Placeholder2
{
}
