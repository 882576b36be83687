/*
 * Builds the collections (COBROS) screens. The constructor stores the company settings and lays
 * out a CobrosForm on this window. createCollectionsGrid returns a query grid over COBROS that
 * shows client, due date, document, a derived status code, the payment form and the amount in
 * local terms. It hides rows whose SITUACION is '3'. Client, contact and payment-form names come
 * from joined tables, and the client columns get a lookup search.
 */
package app.accounting;

import java.math.RoundingMode;

public class CollectionsWindow extends SimpleWindow {
	CompanySettings settings;

	public CollectionsWindow(ApplicationWindow main, CompanySettings settings) {
		super(main);
		setResizable(true);
		this.settings = settings;
		CobrosForm d = new CobrosForm(this);
		d.buildLayout();
	}

	public static QueryDialog createCollectionsGrid(ApplicationWindow parent, CompanySettings settings) {
		QueryDialog d = new QueryDialog(parent, "Cobros", "COBROS", "CODIGO");
		d.addColumn("CLIENTE", "", settings.getYearStartLevel(), "CLIENTE,FECHAVEN,CODIGO");
		d.addInputField("CLIENTE", "CODIGO", "CLIENTES C");
		d.addInputField("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		d.addLookupField("X.NOMBREF", "Cliente", 20);
		d.addRelatedColumn("FECHAVEN", "Vencimiento", "FECHAVEN,CLIENTE,CODIGO");
		d.addLookupField("DOCUMENTO", "Documento", 12);
		d.selectKey("SITUACION");
		d.selectKey("GRUPO");
		d.selectKey("IMPAGADO");
		// Necesario en el cálculo de la situación, pero no mostrado
		d.selectKey("IMPAGASTO");
		// GRUPO is checked first, so a grouped row reads "Agr" only when SITUACION is '2' and
		// "???" otherwise. For '0', a null IMPAGADO gives "Pen"; otherwise IMPAGASTO picks "ImG"
		// or "Imp".
		d.addFunctionColumn("Sit.", 3, (java.util.function.Function<DataRow, Object>) row -> {
			char s = row.getCharByName("SITUACION");
			if (!row.isNullByName("GRUPO"))
				return s == '2' ? "Agr" : "???";
			if (s == '0')
				return row.getValueByName("IMPAGADO") == null ? "Pen" : (row.getBooleanByName("IMPAGASTO") ? "ImG" : "Imp");
			if (s == '1')
				return "Rem";
			if (s == '2')
				return "Pag";
			return "???";
		});
		d.addField("FORMAPAGO", "", 2);
		d.addInputField("FORMAPAGO", "CODIGO", "FORMASPAGO");
		d.addLookupField("FORMASPAGO.NOMBRE", "Forma Pago", 12);
		d.selectKey("CAMBIO");
		d.selectKey("IMPORTE");
		// Example: CAMBIO 1.5 and IMPORTE 10.005 give 15.0075, which HALF_UP rounds to 15.01.
		d.addSizedFunctionColumn("Importe", 8, 2, (java.util.function.Function<DataRow, Object>) row -> row.getDecimal("CAMBIO").multiply(
			row.getDecimal("IMPORTE")).setScale(2, RoundingMode.HALF_UP));
		d.selectKey("C.TIPO");
		d.addLookup("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", parent.getSearch("CLIENTES"));
		d.setBaseFilter("SITUACION<>'3'");
		return d;
	}
}
