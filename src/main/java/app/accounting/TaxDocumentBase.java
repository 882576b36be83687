package app.accounting;

import java.math.BigDecimal;
import java.util.function.Function;

import lib.util.SimpleValueHolder;

/**
 * Ventana de un registro de IVA (repercutido o soportado): clave de la factura (año, serie y
 * número), tipo de factura de la serie, pestañas del formulario y documentos asociados.
 */
public class TaxDocumentBase extends SimpleWindow {

	final CompanySettings context;
	final IntegerField yearField = new IntegerField(4);
	final ValidatedTextField seriesField = new ValidatedTextField(2);
	final IntegerField numberField = new IntegerField(6);
	/** Tipo de factura (TIPOFAC) de la serie elegida: N, R (rectificativa), D (diferida) o T. */
	final SimpleValueHolder invoiceType = new SimpleValueHolder();
	final TabbedPane tabs = new TabbedPane();
	/** Índice de la pestaña "Rectificativa", asignado al crear las pestañas. */
	int rectificationTab = -1;
	/** Documentos asociados a la factura. */
	WrapperTab typeField;

	public TaxDocumentBase(ApplicationWindow window, CompanySettings context) {
		super(window);
		setFrameIcon(IconRegistry.frameIcon);
		this.context = context;
	}

	/** Cierto si la serie de la factura es de facturas rectificativas. */
	boolean isRectifying() {
		// With no series chosen the value is null, and this returns false.
		return "R".equals(invoiceType.getObject());
	}

	/** Columnas leídas para calcular el total de cada factura. */
	private static final String[] AMOUNT_COLUMNS = {"BASEEX", "GASTOSF", "IMPRET",
			"IVABIM1", "IVABIM2", "IVABIM3", "IVABIM4", "IVAIMP1", "IVAIMP2", "IVAIMP3", "IVAIMP4",
			"RECBIM1", "RECBIM2", "RECBIM3", "RECBIM4", "RECIMP1", "RECIMP2", "RECIMP3", "RECIMP4",
			"S.ISP", "S.TIPOPER"};

	/** Agrega a una búsqueda del registro la columna del total de la factura. */
	static void applyTotals(QueryDialog grid, boolean surchargeBases) {
		// Every column read by totalOf must be listed in AMOUNT_COLUMNS, because only selected
		// columns reach the row.
		for (String column : AMOUNT_COLUMNS)
			grid.selectKey(column);
		grid.addSizedFunctionColumn("Total", 9, 2, totalOf(surchargeBases));
	}

	/** Agrega a una tabla del registro la columna del total de la factura. */
	static void addTotalColumns(DataGrid table, boolean surchargeBases) {
		// Adds the same columns as applyTotals, so both views compute the total from identical
		// data.
		for (String column : AMOUNT_COLUMNS)
			table.addField(column);
		table.addNumberHookColumn("Total", 9, 2, totalOf(surchargeBases));
	}

	/**
	 * Total de la factura, con la regla de VatEntry.computeNetTotal: bases, gastos y, si se indica
	 * (IVA soportado sin recargo de equivalencia en la empresa), bases del recargo; las cuotas
	 * salvo con inversión del sujeto pasivo (serie ISP u operación intracomunitaria); menos la
	 * retención. Los importes vacíos cuentan como cero.
	 */
	private static Function<DataRow, Object> totalOf(boolean surchargeBases) {
		return row -> {
			// Example: BASEEX 100, IVABIM1 200, IVAIMP1 42, IMPRET 30 gives 312; under reverse
			// charge the quota is left out, giving 270.
			BigDecimal sum = amount(row, "BASEEX").add(amount(row, "GASTOSF"));
			for (int i = 1; i <= 4; i++) {
				sum = sum.add(amount(row, "IVABIM" + i));
				if (surchargeBases)
					sum = sum.add(amount(row, "RECBIM" + i));
			}
			// S.ISP and S.TIPOPER come from the series and operation joined to the row.
			boolean reverse = row.getBooleanByName("S.ISP") || "I".equals(row.getStringByName("S.TIPOPER"));
			if (!reverse) {
				for (int i = 1; i <= 4; i++)
					sum = sum.add(amount(row, "IVAIMP" + i)).add(amount(row, "RECIMP" + i));
			}
			return sum.subtract(amount(row, "IMPRET"));
		};
	}

	private static BigDecimal amount(DataRow row, String column) {
		BigDecimal value = row.getDecimal(column);
		// A missing amount counts as zero, so one empty column never voids the total.
		return value == null ? BigDecimal.ZERO : value;
	}
}
