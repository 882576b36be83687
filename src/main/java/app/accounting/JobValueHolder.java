/*
 * Exposes a ReportJob's value field as a ValueHolder that reads and writes the field directly.
 */
package app.accounting;

import lib.util.ValueHolder;

class JobValueHolder implements ValueHolder
{
  final ReportJob owner;

  JobValueHolder(ReportJob source)
  {
    this.owner = source;
  }

  @Override
  public Object getObject()
  {
    return owner.value;
  }

  @Override
  public void setObject(Object value)
  {
    // A value that is not a String fails this cast with ClassCastException.
    owner.value = (String)value;
  }
}
