package app.accounting;

/**
 * A column of a RecordGrid: field name, header title (lines split by "\n"), cell type (0 text, 1
 * number, 2 wide text, 3 button, 4 action, 5 scaled number), width and decimals. It adds itself to
 * the grid's columns and to the grid's row template.
 */
class GridColumn {

  final String name;
  final String title;
  final int type;
  final int length;
  final int scale;

  GridColumn(RecordGrid grid, String name, String title, int type, int length, int scale) {
    this.name = name;
    this.title = title;
    this.type = type;
    this.length = length;
    this.scale = scale;
    // Building a column registers it, so constructing the same one twice adds it twice.
    grid.columns.add(this);
    grid.rowFactory.addColumn(name);
  }
}
