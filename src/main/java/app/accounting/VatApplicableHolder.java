package app.accounting;

import lib.util.SimpleValueHolder;

/**
 * Indica si la factura lleva IVA: el sujeto pasivo está sujeto a IVA (columna IVA de su ficha,
 * escrita aquí por la búsqueda del sujeto) y la serie no es de facturas exentas.
 */
class VatApplicableHolder extends SimpleValueHolder {

	final VatRegisterBase form;

	VatApplicableHolder(VatRegisterBase form) {
		this.form = form;
	}

	@Override
	public Object getObject() {
		// A null or non-Boolean value counts as false, so with no subject data the invoice carries
		// no VAT.
		boolean subject = Boolean.TRUE.equals(super.getObject());
		boolean exemptSeries = Boolean.TRUE.equals(form.exempt.getObject());
		return Boolean.valueOf(subject && !exemptSeries);
	}
}
