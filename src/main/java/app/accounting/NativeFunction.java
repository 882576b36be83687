/*
 * Single-method callback that takes an argument array and returns one result.
 */
package app.accounting;

public interface NativeFunction
{
    public Object run(final Object[] args);
}
