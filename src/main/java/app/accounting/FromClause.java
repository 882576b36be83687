/*
 * Keeps the tables of a FROM clause as PlanNodes, both in insertion order for iteration and by
 * reference name for lookup.
 */
package app.accounting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FromClause implements Iterable {
  private final HashMap tablesByName = new HashMap();
  private final ArrayList tables = new ArrayList();

  public int size() {
    return tables.size();
  }

  public void addTable(String name, TableDefinition t, Object ref, ViewDefinition vdef) {
    // Each node's index is the table count before insertion, so the first table gets 0; a repeated
    // name throws StatementExecException.
    PlanNode p = new PlanNode(tablesByName.size(), name, t, ref, vdef);
    if (tablesByName.put(name, p) != null) {
      throw new StatementExecException("La referencia '" + name +
          "' está repetida en la cláusula FROM.");
    }
    tables.add(p);
  }

  public PlanNode getTable(int idx) {
    return (PlanNode)tables.get(idx);
  }

  public PlanNode findTable(String name) {
    return (PlanNode)tablesByName.get(name);
  }

  @Override
  public Iterator iterator() {
    return tables.iterator();
  }
}
