package app.accounting;

/**
 * One FROM entry of a query plan: its slot, alias, definition and source (a TableCursor for a table, a
 * ParamBinder for a table procedure). A view with a row condition is kept as the condition.
 */
public final class PlanNode {

    final int index;
    final String alias;
    final TableDefinition table;
    final Object source;
    final ViewDefinition view;
    final ViewDefinition condition;

    PlanNode(int index, String alias, TableDefinition table, Object source, ViewDefinition view) {
        this.index = index;
        this.alias = alias;
        this.table = table;
        this.source = source;
        this.view = view;
        // condition is the view only when the view has a row condition; a view without one, or no
        // view, leaves it null.
        this.condition = view != null && view.getCondition() != null ? view : null;
    }
}
