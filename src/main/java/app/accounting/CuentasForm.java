/*
 * Edits one account record of "CUENTAS" through a form tab with code, name and observations
 * fields. The constructor binds the fields to columns and sets the key and the required name.
 * buildLayout places the widgets. persist derives NIVEL and CACUM from the code before the
 * inherited save runs.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class CuentasForm extends FormTab
{
	private ValidatedTextField codigoField = new ValidatedTextField(4);
	private ValidatedTextField nombreField = new ValidatedTextField(40);
	private MultiLineField observField = new MultiLineField(2, 10);
	
	CuentasForm(AccountsWindow parent)
	{
		super(parent, "CUENTAS", "Cuentas");
		// CODIGO, NOMBRE and OBSERV are bound to the three fields; NIVEL and CACUM are added
		// without a widget because persist fills them in from the code.
		DataRow dr = getRecord();
		dr.setColumn("CODIGO", codigoField);
		dr.setColumn("NOMBRE", nombreField);
		dr.setColumn("OBSERV", observField);
		dr.addColumn("NIVEL");
		dr.addColumn("CACUM");
		setPrimaryKey("CODIGO");
		addSameTable("CODIGO");
		addSameTable("NOMBRE");
		requireField(nombreField, "Nombre");
	}
	
	/** Lays out the code, name and observations fields in the form's container. */
	final void buildLayout()
	{
		observField.setOptional(true);
		observField.setCompact(true);
		observField.setListening(false);
		GridFormPanel panel0 = new GridFormPanel();
		Border border = new LabeledBorder();
		panel0.setBorder(border);
		panel0.addFieldRow("C\u00f3digo:", codigoField);
		panel0.addFieldRow("Nombre:", nombreField);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(new EmptyBorder(2, 0, 0, 0));
		panel2.add(new JLabel(" Observaciones:"), "North");
		panel2.add(observField, "Center");
		Container panel1 = getContentContainer();
		panel1.add(panel0, "North");
		panel1.add(panel2, "Center");
	}
	
	@Override
	public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		try
		{
	        DataRow dr = getRecord();
			String codigo = codigoField.getText();
			// NIVEL is the code length and CACUM the code without its last character: "4301" gives
			// NIVEL 4 and CACUM "430", while "4" gives NIVEL 1 and a null CACUM.
			int nivel = codigo.length();
	        dr.setValueByName("NIVEL", nivel);
	        if (nivel == 1)
	        {
				dr.setValueByName("CACUM", null);
	        }
	        else
	        {
	            // Only an empty code can reach this check, since length 1 is handled above; it
	            // stops before super.persist runs.
	            if (nivel <= 1) throw new SQLException("Validaci\u00f3n");
	            dr.setValueByName("CACUM", codigo.substring(0, nivel-1));
	        }
	        super.persist();
		}
		catch (Throwable t)
		{
			// Any failure, including the SQLException above, is rethrown unchanged, so callers can
			// receive checked exceptions missing from the throws clause.
			throw sneakyThrow(t);
		}
	}
	
	// Rethrows any exception, such as SQLException, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
