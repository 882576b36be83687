package app.accounting;

/**
 * A table that extends the form's record one to one (for example the figures of an account): its
 * row is read with the record and sent with it on insert and update.
 */
class DetailFieldBlock extends FieldBlock {

  /** Key columns of the detail table, as given. */
  final String name;

  DetailFieldBlock(DataForm form, String keys, DataRow row, String table) {
    super(form, keys, row, table, null, true);
    // name keeps the keys string, not the table argument.
    this.name = keys;
  }
}
