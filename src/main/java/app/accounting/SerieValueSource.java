/*
 * Supplies the dialog's SERIE value as a single holder. It reads the repercuted series field for
 * clients, reads the supported field for suppliers, creditors or both, and returns null when no
 * subject type is chosen. setObject accepts only null and clears all four series fields whatever
 * the current type is.
 */
package app.accounting;

import lib.util.ValueHolder;

class SerieValueSource implements ValueHolder {
  final ConsumptionOptionsDialog dialog;

  SerieValueSource(ConsumptionOptionsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public Object getObject() {
    Object tipocon = dialog.taxTypeSelector.getObject();
    if (tipocon == null) {
      return null;
    }
    if (tipocon.equals("C")) {
      return dialog.repercutedSerie.getObject();
    }
    else if (tipocon.equals("P") || tipocon.equals("A") || tipocon.equals("S")) {
      return dialog.supportedSerie.getObject();
    }
    else {
      throw new AssertionError();
    }
  }

  @Override
  public void setObject(Object value) {
    // Any non-null value throws AssertionError, so this holder can only be cleared.
    if (value != null) {
      throw new AssertionError();
    }
    // Both pairs are cleared, not only the one in view, so switching the type afterwards cannot
    // bring back an old series.
    dialog.repercutedSerie.setObject(null);
    dialog.supportedSerie.setObject(null);

    dialog.repercutedSerieName.setObject(null);
    dialog.supportedSerieName.setObject(null);
  }
}
