package app.accounting;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class IvaRenumberDialog extends ActionFrame {

	/**
	 * Ventana principal del renumerador de IVA soportado.
	 */
	final IvaRenumberWindow owner;

	/**
	 * Construir panel principal del renumerador de facturas de IVA soportado.
	 * 
	 * @param parent ventana del renumerador de IVA soportado
	 */
	IvaRenumberDialog(IvaRenumberWindow parent) {
		super(parent);
		owner = parent;
		XDate date = new XDate();
		// The default year comes from the company settings applied to today's date, not from the
		// calendar year.
		setDefaultValue(owner.yearField, owner.company.daysFromStart(date));
		// ---
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new EmptyBorder(5,5,5,5));
		form.addFieldRow("Año del registro de IVA:", owner.yearField);
		form.addVerticalSpace(2);
		form.addLabelSpanned("Pulse", 2);
		form.addIcon(IconRegistry.acceptIcon);
		form.addLabel("para comenzar la renumeración . . .");
		getContentPane().add(form);
	}
	
	/**
	 * Comenzar la renumeración de facturas de IVA soportado.
	 * 
	 * <ul>
	 * <li> Cerrar la ventana de renumeración de facturas de IVA soportado.</li>
	 * <li> Abrir la tarea de renumeración de facturas de IVA soportado.</li>
	 * </ul>
	 * 
	 * @see ActionFrame#accept()
	 */
	@Override
	public void accept() {
		// The dialog closes first; the task reads the year from the field on the owner, which is
		// still available after closing.
		closeWindow();
		new IvaRenumberTask(owner);
	}

}
