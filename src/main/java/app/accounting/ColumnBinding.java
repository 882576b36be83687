package app.accounting;

class ColumnBinding {

   final SqlToken source;
   final int tableIndex;
   final int columnIndex;

   /**
    * An IDENTIFICE token refers to a column, written as "table.column" or as a bare name resolved against slot
    * 0. Any other token is a constant, marked with index -1 and read through getObject.
    */
   ColumnBinding(FromClause plan, SqlToken source) {

      this.source = source;

      if (source.getCode() == SqlToken.IDENTIFICE) {

         String name = source.toString();
         int i = name.lastIndexOf('.');
         PlanNode pp;

         if (i == -1) {
            pp = plan.getTable(0);
         } else {
            String table = name.substring(0, i);
            name = name.substring(i + 1);
            pp = plan.findTable(table);
         }

         tableIndex = pp.index;
         columnIndex = pp.table.getColumnPosition(name);

      } else {
         columnIndex = -1;
         tableIndex = -1;
      }
   }
}
