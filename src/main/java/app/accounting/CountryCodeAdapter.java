/*
 * Wraps a value holder so that any value written while the linked country field holds ES is
 * replaced by null; all other writes pass through unchanged.
 */
package app.accounting;

import lib.util.ValueHolder;
import lib.util.ValueWrapper;

final class CountryCodeAdapter extends ValueWrapper {

  final ValidatedTextField countryField;

  CountryCodeAdapter(ValueHolder box, Object activator, ValidatedTextField countryField) {
    super(box, activator);
    this.countryField = countryField;
  }

  @Override
  public void setObject(Object value) {
    if ("ES".equals(countryField.getObject())) {
      value = null;
    }
    super.setObject(value);
  }

}
