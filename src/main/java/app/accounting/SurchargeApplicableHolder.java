package app.accounting;

import lib.util.SimpleValueHolder;

/**
 * Indica si se usan las columnas de recargo de la factura. En IVA repercutido, cuando el cliente
 * está en recargo de equivalencia (columna REQUIV de su ficha, escrita aquí por la búsqueda del
 * cliente); en IVA soportado esas columnas llevan el recargo o la parte no deducible del IVA, y se
 * usan siempre que la factura lleve IVA.
 */
class SurchargeApplicableHolder extends SimpleValueHolder {

	final VatRegisterBase form;

	SurchargeApplicableHolder(VatRegisterBase form) {
		this.form = form;
	}

	@Override
	public Object getObject() {
		// A null VAT flag counts as false, so no surcharge columns apply until VAT is set.
		boolean vat = Boolean.TRUE.equals(form.vatApplicable.getObject());
		if ("SOP".equals(form.vatSide))
			return Boolean.valueOf(vat);
		// A null stored value also counts as false here.
		return Boolean.valueOf(vat && Boolean.TRUE.equals(super.getObject()));
	}
}
