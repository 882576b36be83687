/*
 * Edits IVA rate types: a code, the percentage and equivalence surcharge and, when company
 * settings are enabled, six posting accounts, each paired with a lookup description. The
 * constructor builds the fields, then bindFields maps columns and rules and buildLayout picks one
 * of two layouts by the same company-settings test. Refresh and delete are switched off, saving
 * happens only when something changed, and each persist is committed right away.
 */
package app.accounting;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lombok.SneakyThrows;

class IvaTypesForm extends FormTab {
	private ValidatedTextField code;
	private ValidatedTextField percent;
	private ValidatedTextField surcharge;

	/**
	 * Account fields for output (Rep) and input (Sop) IVA, surcharge and deferred IVA, each paired
	 * with the lookup field of the same role below.
	 */
	private ValidatedTextField ivaRepAccount;
	private ValidatedTextField ivaSopAccount;
	private ValidatedTextField surchargeRepAccount;
	private ValidatedTextField surchargeSopAccount;
	private ValidatedTextField deferredIvaRepAccount;
	private ValidatedTextField deferredIvaSopAccount;
	private ValidatedTextField ivaRepAccountLookup;
	private ValidatedTextField ivaSopAccountLookup;
	private ValidatedTextField surchargeRepAccountLookup;
	private ValidatedTextField surchargeSopAccountLookup;
	private ValidatedTextField deferredIvaRepLookup;
	private ValidatedTextField deferredIvaSopLookup;
	/**
	 * Owning frame; its decimals value configures every account field, and it receives the key
	 * listeners.
	 */
	final IvaTypesFrame frame;
	
	IvaTypesForm(IvaTypesFrame frame) {
		super(frame, "IVATIPOS", "Tipos de IVA");
		this.frame = frame;
		code = new IntegerField(2);
		percent = new DecimalField(5, 2, false);
		surcharge = new DecimalField(5, 2, false);
		// Reads this.frame, so the field must be assigned first.
		ivaRepAccount = new AccountField(this.frame.decimals);
		ivaSopAccount = new AccountField(this.frame.decimals);
		surchargeRepAccount = new AccountField(this.frame.decimals);
		surchargeSopAccount = new AccountField(this.frame.decimals);
		deferredIvaRepAccount = new AccountField(this.frame.decimals);
		deferredIvaSopAccount = new AccountField(this.frame.decimals);
		ivaRepAccountLookup = new ValidatedTextField(40);
		ivaSopAccountLookup = new ValidatedTextField(40);
		surchargeRepAccountLookup = new ValidatedTextField(40);
		surchargeSopAccountLookup = new ValidatedTextField(40);
		deferredIvaRepLookup = new ValidatedTextField(40);
		deferredIvaSopLookup = new ValidatedTextField(40);
		enableRefresh(false);
		enableDelete(false);
		// Binding comes before layout; both test CompanySettings.isEnabled(), so account columns
		// are bound, required and shown together or not at all.
		bindFields();
		buildLayout();
	}
	
	private void bindFields() {
		DataRow record = getRecord();
		record.setColumn("CODIGO", code);
		record.setColumn("PORCENT", percent);
		record.setColumn("REQUIV", surcharge);
		
		// The six account columns are mapped only with company settings enabled; without them a
		// type holds just code, percentage and surcharge.
		if(CompanySettings.isEnabled()) {
			record.setColumn("CIVAR", ivaRepAccount);
			record.setColumn("CIVAS", ivaSopAccount);
			record.setColumn("CRECR", surchargeRepAccount);
			record.setColumn("CRECS", surchargeSopAccount);
			record.setColumn("CIVARD", deferredIvaRepAccount);
			record.setColumn("CIVASD", deferredIvaSopAccount);
		}
		
		setPrimaryKey("CODIGO");
		addSearchColumn("CODIGO");
		// Percentage and surcharge are always required, so a rate with no surcharge still needs a
		// value entered.
		requireField(percent, "Porcentaje");
		requireField(surcharge, "Recargo equivalencia");
		if(CompanySettings.isEnabled()) {
			// Only the four IVA and surcharge accounts are required; the two deferred accounts get
			// a lookup but may stay empty.
			requireField(ivaRepAccount, "Cuenta de IVA repercutido");
			requireField(ivaSopAccount, "Cuenta de IVA soportado");
			requireField(surchargeRepAccount, "Cuenta de recargo repercutido");
			requireField(surchargeSopAccount, "Cuenta de recargo soportado");
			AccountRegistry.registerBasicAccount(this, ivaRepAccount, ivaRepAccountLookup, "Cuenta de IVA repercutido");
			AccountRegistry.registerBasicAccount(this, ivaSopAccount, ivaSopAccountLookup, "Cuenta de IVA soportado");
			AccountRegistry.registerBasicAccount(this, surchargeRepAccount, surchargeRepAccountLookup, "Cuenta de recargo repercutido");
			AccountRegistry.registerBasicAccount(this, surchargeSopAccount, surchargeSopAccountLookup, "Cuenta de recargo soportado");
			AccountRegistry.registerBasicAccount(this, deferredIvaRepAccount, deferredIvaRepLookup, "Cuenta de IVA repercutido diferido");
			AccountRegistry.registerBasicAccount(this, deferredIvaSopAccount, deferredIvaSopLookup, "Cuenta de IVA soportado diferido");			
		}
	}

	private void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addField("Código:", code);
		panel.addField("  Porcentaje:", percent);
		panel.addField("  Recargo de equivalencia:", surcharge);

		// With accounts, the main fields and three account groups stack in a linear panel; without
		// them, only the main panel is shown.
		if(CompanySettings.isEnabled()) {
			GridFormPanel ivaAccounts = new GridFormPanel();
			ivaAccounts.setBorder(new LabeledBorder("Cuentas de IVA"));
			ivaAccounts.addFieldWithExtra("Repercutido:", ivaRepAccount, ivaRepAccountLookup);
			ivaAccounts.addFieldWithExtra("Soportado:", ivaSopAccount, ivaSopAccountLookup);
			
			GridFormPanel reAccounts = new GridFormPanel();
			reAccounts.setBorder(new LabeledBorder("Cuentas de recargo"));
			reAccounts.addFieldWithExtra("Repercutido:", surchargeRepAccount, surchargeRepAccountLookup);
			reAccounts.addFieldWithExtra("Soportado:", surchargeSopAccount, surchargeSopAccountLookup);
			
			GridFormPanel deferredAccounts = new GridFormPanel();
			deferredAccounts.setBorder(new LabeledBorder("Cuentas de IVA diferido"));
			deferredAccounts.addFieldWithExtra("Repercutido:", deferredIvaRepAccount, deferredIvaRepLookup);
			deferredAccounts.addFieldWithExtra("Soportado:", deferredIvaSopAccount, deferredIvaSopLookup);
			// The info icon and key listeners go to the last panel and its last field in each
			// layout: the deferred input account here, the surcharge field below.
			deferredAccounts.addIcon(IconRegistry.infoIcon);
			frame.addKeyListeners(new JComponent[] { deferredIvaSopAccount });
			
			LinearPanel linear = new LinearPanel(true);
			linear.add(panel);
			linear.add(ivaAccounts);
			linear.add(reAccounts);
			linear.add(deferredAccounts);
			getContentContainer().add(linear);
		} else {
			panel.addIcon(IconRegistry.infoIcon);
			frame.addKeyListeners(new JComponent[] { surcharge });
			getContentContainer().add(panel);
		}
	}
	
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Saves only when something changed, then offers to restart the connection so the new
		// types take effect.
		if(hasPendingChanges()) {
			super.save();
			// Reconnects the context only if the user accepts the restart prompt; declining keeps
			// the saved data without reconnecting.
			if(ConfigDialog.confirmRestartConnections((Component) frame)) getContext().reconnect();
		}
	}
	
	@Override
	@SneakyThrows
	public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		super.persist();
		// Commits right after the base persist, so each saved type is committed at once;
		// @SneakyThrows lets the SQLException from commit propagate without being declared.
		getConnection().commit();
	}
}
