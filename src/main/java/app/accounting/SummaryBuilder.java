/*
 * Collects label/value pairs and turns them into text lines for a selection summary. Entries wait
 * in a pending queue until flushLines formats them as one block with right-aligned labels,
 * separated from earlier lines by a blank line. size, iterator, addSeparator and the
 * classification helpers flush first, so a block ends wherever one of them is called. Null values
 * are dropped, so absent filters add nothing.
 */
package app.accounting;

import java.util.Iterator;

import lib.util.XArray;

public class SummaryBuilder implements Iterable
{
  private lib.util.ArrayDeque entries = new lib.util.ArrayDeque();
  private lib.util.ArrayDeque lines = new lib.util.ArrayDeque();
  
  public SummaryBuilder() {}
  
  public void addEntry(String label, Object value) {
    if (value != null) {
      // Pairs with a null value are dropped; the value is formatted through NumberText when it is
      // queued.
      this.entries.enqueue(new String[] { label, lib.util.NumberText.format(value) });
    }
  }
  
  public void addRangeEntry(String label, Object first, Object second) {
    // Only the first value is tested; a null second value is still formatted.
    if (first != null) {
      addEntry(label, lib.util.NumberText.format(first) + " : " + lib.util.NumberText.format(second));
    }
  }
  
  public void addFromToEntry(String label, Object from, Object to) {
    // Example: from A and to B give "desde  A  hasta  B"; with only to, the value is "hasta  B".
    if ((from == null) && (to == null)) {
      return;
    }
    StringBuilder builder = new StringBuilder();
    if (from != null) {
      builder.append("desde  ");
      builder.append(lib.util.NumberText.format(from));
    }
    if (to != null) {
      if (from != null) {
        builder.append("  ");
      }
      builder.append("hasta  ");
      builder.append(lib.util.NumberText.format(to));
    }
    addEntry(label, builder);
  }
  
  public void addClassification(boolean all, XArray types) {
    addClassificationOf(all, types, null);
  }
  
  public void addClassificationOf(boolean all, XArray types, String subject) {
    if ((types == null) || (types.isEmpty()))
      return;
    // Flushing before and after gives the classification pair a block of its own, aligned
    // separately from the surrounding entries.
    flushLines();
    String mode = all ? "todos los tipos" : "alguno de los tipos";
    
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < types.size(); i++) {
      if (i > 0) { builder.append(", ");
      }
      builder.append(types.get(i));
    }
    if (subject == null) {
      addEntry("Clasificación", mode);
      addEntry("Tipos", builder);
    } else {
      addEntry("Clasificación de " + subject, mode);
      addEntry("Tipos de " + subject, builder);
    }
    flushLines();
  }
  
  public void addChoice(boolean include, XArray values, String includeLabel, String excludeLabel) {
    if ((values == null) || (values.isEmpty())) {
      return;
    }
    String label = include ? includeLabel : excludeLabel;
    StringBuilder builder = new StringBuilder();
    // Values are formatted through NumberText and joined with ", "; the include flag only chooses
    // the label.
    for (Object value : values) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(lib.util.NumberText.format(value));
    }
    addEntry(label, builder);
  }
  
  public int size()
  {
    // Counts lines after flushing, so a builder holding only pending entries is not empty.
    flushLines();
    return this.lines.size();
  }
  
  public boolean isEmpty() {
    return size() == 0;
  }
  
  public void addSeparator()
  {
    flushLines();
    // Adds a blank line only when the last line is not already blank, so repeated separators do
    // not stack.
    if ((!this.lines.isEmpty()) && (!((String)this.lines.getLast()).isEmpty())) {
      this.lines.enqueue("");
    }
  }
  
  public void addSelectionHeader() {
    // Calling addFirst in reverse order yields a blank line, the SELECCIÓN: title and another
    // blank line at the top.
    if (!isEmpty()) {
      this.lines.addFirst("");
      this.lines.addFirst("SELECCIÓN:");
      this.lines.addFirst("");
    }
  }
  
  public String removeFirstLine() {
    // Throws if there are no lines.
    return (String)this.lines.removeFirst();
  }
  

  @Override
  public Iterator iterator()
  {
    flushLines();
    return this.lines.iterator();
  }
  
  /** Turns the pending label/value pairs into lines with the labels right-aligned. */
  public void flushLines()
  {
    if (this.entries.isEmpty()) {
      return;
    }
    if ((!this.lines.isEmpty()) && (!((String)this.lines.getLast()).isEmpty())) {
      this.lines.enqueue("");
    }
    
    // Example: labels "Tipos" and "Clasificación" give width 13, so "Tipos" gets 8 leading spaces
    // and both colons line up.
    int width = 0;
    for (String[] entry : (Iterable<String[]>) this.entries) {
      assert (entry.length == 2);
      if (width < entry[0].length()) {
        width = entry[0].length();
      }
    }
    int labelLength;
    StringBuilder builder = new StringBuilder(width);
    for (String[] entry : (Iterable<String[]>) this.entries) {
      assert (entry.length == 2);
      builder.setLength(0);
      labelLength = entry[0].length();
      for (int pad = labelLength; pad < width; pad++) {
        builder.append(' ');
      }
      builder.append(entry[0]);
      // An empty label gets three spaces instead of ":  ", keeping its value in the same column as
      // the labeled ones.
      builder.append(labelLength == 0 ? "   " : ":  ");
      builder.append(entry[1]);
      this.lines.enqueue(builder.toString());
    }
    this.entries.clear();
  }
  
  public void addFilter(FilterPanel filter) {
    addClassification(filter.getSelected().booleanValue(), filter.getValues());
  }
  
  public void addFilterOf(FilterPanel filter, String subject) {
    addClassificationOf(filter.getSelected().booleanValue(), filter.getValues(), subject);
  }
  
  public void addInvertedFilter(FilterPanel filter, String subject) {
    addChoice(filter.getSelected().booleanValue(), filter.getValues(), "Incluir " + subject, "Excluir " + subject);
  }
}
