/*
 * Two setters for flags named optional and compact, with no behavior of their own.
 */
package app.accounting;

public interface Configurable
{
	public void setOptional(boolean optional);
	public void setCompact(boolean compact);

}
