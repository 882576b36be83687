/*
 * Lays out the annual-accounts notes as thirteen numbered sections, starting with an index of
 * their titles. Each section is made of headings and text entries named by string keys, and some
 * sections also hold tables of amounts. The constructor builds the index and then runs one builder
 * per section in document order. Each builder receives the TableLayout the previous one ended on
 * and returns the layout the next one must continue on. Amount tables are nested layouts attached
 * with lastRow().addChild. Vertical position passes between the outer table and the nested layout
 * through setRowHeight and getMaxLineY. Before most tables the builder checks how much room is
 * left and switches to a fresh newRowTable when there is too little.
 */
package app.accounting;

import java.awt.Rectangle;

import lib.util.XMap;

/**
 * One page source for the notes report, driven entirely from its constructor; every builder below
 * is private and is reached only through the constructor's call chain.
 */
class MemoriaSection extends MemoryPageSource {

	/**
	 * Kept with its concrete type so buildOtherInfo can read report.info for the period column
	 * headers; the same object is also handed to the superclass.
	 */
	final PymesMemory report;

	/**
	 * The order of the calls after createTable is the page order: each builder continues on the
	 * returned layout, so moving a call moves that section and every later one. The index table
	 * made by createTable is not passed on, and section 1 starts on a layout of its own.
	 */
	MemoriaSection(PymesMemory report, java.awt.Rectangle bounds, XMap param) {
		super(report, bounds, param);
		this.report = report;
		createTable();
		// Actividad
		TableLayout table = buildActivitySection();
		// 2. Bases de presentación
		table = buildBasisSection(table);
		// 3. Aplicación de resultados
		table = buildResultAllocation(table);
		// 4. Normas de registro y valoración
		table = buildValuationRules(table);
		// 5. Inmovilizado material, intangible e inversiones inmobiliarias
		table = buildFixedAssets(table);
		// 6. Activos financieros
		table = buildFinancialAssets(table);
		// 7. Pasivos financieros
		table = buildFinancialLiabilities(table);
		// 8. Fondos propios
		table = buildEquity(table);
		// 9. Situación fiscal
		table = buildTaxSituation(table);
		// 10. Ingresos y gastos
		table = buildIncomeExpenses(table);
		// 11. Subvenciones, donaciones y legados
		table = buildSubsidies(table);
		// 12. Operaciones con partes vinculadas
		table = buildRelatedParties(table);
		// 13. Otra información
		table = buildOtherInfo(table);
	}

	/**
	 * Builds the index: one row per section, numbered 1 to 13, with a right-aligned number column
	 * and a title column.
	 */
	private void createTable() {
		final String fixedAssetsTitle = "Inmovilizado material, intangible e inversiones inmobiliarias";
		TableLayout table = newRowTable();
		table.addSpacer(-1);
		// The number column is given "12. " and the name column the fixed-assets title, the
		// longest of the titles added below, before fitWidth sizes the table.
		table.addColumn("NUMERO", FontStyle.INDEX, new TextFormatter("12. "), HAlign.RIGHT);
		table.addColumn("NOMBRE", FontStyle.INDEX, new TextFormatter(fixedAssetsTitle));
		table.addSpacer(-1);
		// fitWidth runs once, after every column and spacer is defined, so later columns would not
		// be included in the fitted widths.
		table.fitWidth();
		// Three updateLayout calls with no value set come before the first index row.
		int margin = 3;
		for (int i = 0; i < margin; i++) {
			table.updateLayout();
		}
		// count starts at 1 and is post-incremented per row, so the thirteen rows get 1 through 13
		// in the order listed; inserting a title renumbers every row after it.
		int count = 1;
		addRow(table, count++, "Actividad de la empresa");
		addRow(table, count++, "Bases de presentación de las cuentas anuales");
		addRow(table, count++, "Aplicación de resultados");
		addRow(table, count++, "Normas de registro y valoración");
		addRow(table, count++, fixedAssetsTitle);
		addRow(table, count++, "Activos financieros");
		addRow(table, count++, "Pasivos financieros");
		addRow(table, count++, "Fondos propios");
		addRow(table, count++, "Situación fiscal");
		addRow(table, count++, "Ingresos y gastos");
		addRow(table, count++, "Subvenciones, donaciones y legados");
		addRow(table, count++, "Operaciones con partes vinculadas");
		addRow(table, count++, "Otra información");
	}

	/**
	 * Sets both columns and then commits the row with updateLayout; the values must be set before
	 * that call. For example, count 7 with "Pasivos financieros" produces "7. " beside that title.
	 */
	private void addRow(TableLayout table, int count, String title) {
		table.setValue("NUMERO", count + ". ");
		table.setValue("NOMBRE", title);
		table.updateLayout();
	}

	/**
	 * Starts the body on a newRowTable rather than on the index table, and returns the layout
	 * after the activity text so section 2 follows it.
	 */
	private TableLayout buildActivitySection() {
		TableLayout table = addSection(newRowTable(), "1. Actividad de la empresa");
		return addText(table, "TextoActividad");
	}

	/**
	 * Each addText(addTitle(table, heading), key) call adds the subsection heading first and then
	 * its text entry, and the result becomes the table for the next subsection.
	 */
	private TableLayout buildBasisSection(TableLayout table) {
		table = addSection(table, "2. Bases de presentación de las cuentas anuales");
		table = addText(addTitle(table, "2.1. Imagen fiel"), "ImagenFiel");
		table = addText(addTitle(table, "2.2. Principios contables no obligatorios aplicados"),
				"PrincipiosContablesNoObligatorios");
		table = addText(addTitle(table,
				"2.3. Aspectos críticos de la valoración y estimación de la incertidumbre"),
				"AspectosCriticosValoracion");
		table = addText(addTitle(table, "2.4. Comparación de la información"), "ComparacionInformacion");
		table = addText(addTitle(table, "2.5. Elementos recogidos en varias partidas"),
				"ElementosRecogidosVariasPartidas");
		table = addText(addTitle(table, "2.6. Cambios en criterios contables"), "CambiosCriteriosContables");
		table = addText(addTitle(table, "2.7. Corrección de errores"), "CorreccionErrores");
		return addText(addTitle(table, "2.8. Empresa en funcionamiento"), "EmpresaFuncionamiento");
	}

	private TableLayout buildResultAllocation(TableLayout table) {
		table = addText(addSection(table, "3. Aplicación de resultados"), "AplicacionResultados");
		// If fewer than 18 TEXTO lines remain, the allocation tables start on a fresh newRowTable
		// instead of the current one.
		table = (table.getRemainingLines("TEXTO") < 18) ? newRowTable() : table;
		String title = "A compensación de pérdidas de años anteriores:";
		// The label passed to buildNameAmountPreviousRow is the same string used for the
		// "ACompensacionPerdidas" row further down.
		TableLayout group = buildNameAmountPreviousRow(title);
		// The nested group starts from the outer table's current bottom (getMaxLineY); the reverse
		// handoff at the end puts the outer table below the group.
		group.setRowHeight(table.getMaxLineY());
		addHeaderRow(group, "Bases de reparto");
		addNameAmountPreviousRowTo(group, "Saldo de la cuenta de pérdidas y ganancias:", "SaldoPerdidasGanancias");
		addNameAmountPreviousRowTo(group, "Remanente:", "Remanente");
		addNameAmountPreviousRowTo(group, "Reservas voluntarias:", "ReservasVoluntarias");
		addNameAmountPreviousRowTo(group, "Otras reservas de libre disposición:", "OtrasReservas");
		addNameAmountPreviousRowTo(group, "TOTAL:", "TotalBasesReparto");
		// This updateLayout, and the one before it, run without any new value set, between the
		// distribution-base rows and the allocation rows.
		group.updateLayout();
		addHeaderRow(group, "Aplicación");
		addNameAmountPreviousRowTo(group, "A reserva legal:", "AReservaLegal");
		addNameAmountPreviousRowTo(group, "A reservas especiales:", "AReservasEspeciales");
		addNameAmountPreviousRowTo(group, "A reservas voluntarias:", "AReservasVoluntarias");
		addNameAmountPreviousRowTo(group, "A dividendos:", "ADividendos");
		addNameAmountPreviousRowTo(group, "A remanente y otros:", "ARemanenteOtros");
		addNameAmountPreviousRowTo(group, title, "ACompensacionPerdidas");
		addNameAmountPreviousRowTo(group, "TOTAL:", "TotalAplicacion");
		group.updateLayout();
		// Here the group is attached to the last row only after all its rows are filled; other
		// builders attach first and fill afterwards.
		lastRow().addChild(group);
		// Moves the outer table below the group's last line so the dividend-limits text is placed
		// after the table, not over it.
		table.setRowHeight(group.getMaxLineY());
		return addText(table, "LimitacionesDividendos");
	}

	/**
	 * Sixteen titled text entries with no amount tables and no room checks, each continuing on the
	 * layout returned by the one before.
	 */
	private TableLayout buildValuationRules(TableLayout table) {
		// 4. Normas de registro y valoración
		table = addSection(table, "4. Normas de registro y valoración");
		table = addText(addTitle(table, "4.1. Inmovilizado intangible"), "InmovilizadoIntangible");
		table = addText(addTitle(table, "4.2. Inmovilizado material"), "InmovilizadoMaterial");
		table = addText(addTitle(table, "4.3. Inversiones inmobiliarias"), "InversionesInmobiliarias");
		table = addText(addTitle(table, "4.4. Arrendamientos"), "Arrendamientos");
		table = addText(addTitle(table, "4.5. Permutas"), "Permutas");
		table = addText(addTitle(table, "4.6. Criterios empleados en las actualizaciones de valor practicadas"),
				"CriteriosActualizacionesValor");
		table = addText(addTitle(table, "4.7. Activos financieros y pasivos financieros"),
				"ActivosPasivosFinancieros");
		table = addText(addTitle(table, "4.8. Valores de capital propio en poder de la empresa"),
				"ValoresCapitalPropioEmpresa");
		table = addText(addTitle(table, "4.9. Existencias"), "Existencias");
		table = addText(addTitle(table, "4.10. Transacciones en moneda extranjera"),
				"TransaccionesMonedaExtranjera");
		table = addText(addTitle(table, "4.11. Impuestos sobre beneficios"), "ImpuestosBeneficios");
		table = addText(addTitle(table, "4.12. Ingresos y gastos"), "IngresosGastos");
		table = addText(addTitle(table, "4.13. Provisiones y contingencias"), "ProvisionesContingencias");
		table = addText(addTitle(table, "4.14. Subvenciones, donaciones y legados"),
				"SubvencionesDonacionesLegados");
		table = addText(addTitle(table, "4.15. Negocios conjuntos"), "NegociosConjuntos");
		return addText(addTitle(table, "4.16. Criterios empleados en transacciones entre partes vinculadas"),
				"CriteriosTransaccionesPartes");
	}

	/**
	 * Builds nine movement blocks (gross value, amortisation and impairment for intangible assets,
	 * tangible assets and real-estate investments), each a copy of one template, moving to a fresh
	 * table between blocks when room runs short.
	 */
	private TableLayout buildFixedAssets(TableLayout table) {
		// 5. Inmovilizado material, intangible e inversiones inmobiliarias
		table = addText(addTitle(addSection(table, "5. Inmovilizado material, intangible e inversiones inmobiliarias"),
				"5.1. Estado de movimientos del inmovilizado material, intangible e inversiones inmobiliarias"),
				"EstadoMovInmovMatIntInvInmob");
		// The threshold is the first block's size plus two: one header and five rows make 6, so
		// fewer than 8 remaining lines starts a new table.
		table = (table.getRemainingLines("TEXTO") < 8) ? newRowTable() : table;
		String title = "(+) Aum. amort. acum. por efecto de actualización:";
		// group serves only as the template: it is never attached itself, and each block is a new
		// TableLayout(group) added to the current last row.
		TableLayout group = buildNameAmountPreviousRow(title);
		TableLayout block = new TableLayout(group);
		lastRow().addChild(block);
		// Only this first block is positioned from the table's bottom; a block created after a
		// table switch is attached to the new table's last row without a setRowHeight call.
		block.setRowHeight(table.getMaxLineY());
		addHeaderRow(block, "Inmovilizado intangible");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InmovIntInicio");
		addNameAmountPreviousRowTo(block, "(+) Entradas:", "InmovIntEntradas");
		addNameAmountPreviousRowTo(block, "(+) Correcciones de valor por actualización:", "InmovIntCorrec");
		addNameAmountPreviousRowTo(block, "(-) Salidas:", "InmovIntSalidas");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InmovIntFinal");
		block.updateLayout();
		// The amortisation block that follows has a header and six rows, 7 lines, so 9 is needed;
		// fewer than 9 available lines on this block moves it to a new table and a new block copy.
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Amortización inmovilizado intangible");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "AmorInmovIntInicio");
		addNameAmountPreviousRowTo(block, "(+) Aumento por dotaciones:", "AmorInmovIntDotaciones");
		addNameAmountPreviousRowTo(block, title, "AmorInmovIntActualiz");
		addNameAmountPreviousRowTo(block, "(+) Aumentos por adquisiciones o traspasos:", "AmorInmovIntAdqTras");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInmovIntDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "AmorInmovIntFinal");
		block.updateLayout();
		// The impairment block has a header and five rows, 6 lines, hence the threshold of 8; the
		// same rule of next block size plus two sets each 8 or 9 below.
		if (block.getAvailableHeight() < 8) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Deterioro inmovilizado intangible");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InmovIntDeterInicio");
		addNameAmountPreviousRowTo(block, "(+) Correcciones valorativas por deterioro:", "InmovIntDeterCorrec");
		addNameAmountPreviousRowTo(block, "(-) Reversión de correc. valorativas por deterioro:", "InmovIntDeterRever");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas o traspasos:", "InmovIntDeterDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InmovIntDeterFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 8) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Inmovilizado material");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InmovMatInicio");
		addNameAmountPreviousRowTo(block, "(+) Entradas:", "InmovMatEntradas");
		addNameAmountPreviousRowTo(block, "(+) Correcciones de valor por actualización:", "InmovMatCorrec");
		addNameAmountPreviousRowTo(block, "(-) Salidas:", "InmovMatSalidas");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InmovMatFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Amortización inmovilizado material");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "AmorInmovMatInicio");
		addNameAmountPreviousRowTo(block, "(+) Aumento por dotaciones:", "AmorInmovMatDotaciones");
		addNameAmountPreviousRowTo(block, title, "AmorInmovMatActualiz");
		addNameAmountPreviousRowTo(block, "(+) Aumentos por adquisiciones o traspasos:", "AmorInmovMatAdqTras");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInmovMatDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "AmorInmovMatFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 8) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Deterioro inmovilizado material");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InmovMatDeterInicio");
		addNameAmountPreviousRowTo(block, "(+) Correcciones valorativas por deterioro:", "InmovMatDeterCorrec");
		addNameAmountPreviousRowTo(block, "(-) Reversión de correc. valorativas por deterioro:", "InmovMatDeterRever");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas o traspasos:", "InmovMatDeterDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InmovMatDeterFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 8) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Inversiones inmobiliarias");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InvInmobInicio");
		addNameAmountPreviousRowTo(block, "(+) Entradas:", "InvInmobEntradas");
		addNameAmountPreviousRowTo(block, "(+) Correcciones de valor por actualización:", "InvInmobCorrec");
		addNameAmountPreviousRowTo(block, "(-) Salidas:", "InvInmobSalidas");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InvInmobFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Amortización inversiones inmobiliarias");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "AmorInvInmobInicio");
		addNameAmountPreviousRowTo(block, "(+) Aumento por dotaciones:", "AmorInvInmobDotaciones");
		addNameAmountPreviousRowTo(block, title, "AmorInvInmobActualiz");
		addNameAmountPreviousRowTo(block, "(+) Aumentos por adquisiciones o traspasos:", "AmorInvInmobAdqTras");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas y traspasos:", "AmorInvInmobDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "AmorInvInmobFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 8) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Deterioro inversiones inmobiliarias");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL BRUTO:", "InvInmobDeterInicio");
		addNameAmountPreviousRowTo(block, "(+) Correcciones valorativas por deterioro:", "InvInmobDeterCorrec");
		addNameAmountPreviousRowTo(block, "(-) Reversión de correc. valorativas por deterioro:", "InvInmobDeterRever");
		addNameAmountPreviousRowTo(block, "(-) Disminuciones por salidas, bajas o traspasos:", "InvInmobDeterDismi");
		addNameAmountPreviousRowTo(block, "SALDO FINAL BRUTO:", "InvInmobDeterFinal");
		block.updateLayout();
		// Only the last block is used to move the table down, which works because after any switch
		// the table variable and the block both refer to the current table.
		table.setRowHeight(block.getMaxLineY());
		table = addText(table, "DetalleInvInmob");
		table = addText(table, "EpigrafeSignificativo");
		table = addText(addTitle(table,
				"5.2. Arrendamientos financieros y otras operaciones de naturaleza similar sobre activos no corrientes"),
				"ArrendamientosFinancieros");
		return table;
	}

	/**
	 * Four long-term financial asset blocks, each a header and six rows (7 lines), so every room
	 * check uses 9, the same size-plus-two rule as the fixed-asset blocks.
	 */
	private TableLayout buildFinancialAssets(TableLayout table) {
		// 6. Activos financieros
		table = addTitle(addSection(table, "6. Activos financieros"), "6.1. Activos financieros a largo plazo");
		table = addText(table, "ActivosFinanLargoPlazo");
		// With fewer than 9 TEXTO lines left, the first block starts on a new table.
		table = (table.getRemainingLines("TEXTO") < 9) ? newRowTable() : table;
		String title = "Valores representativos de deuda a largo plazo";
		TableLayout group = buildNameAmountPreviousRow(title);
		TableLayout block = new TableLayout(group);
		lastRow().addChild(block);
		block.setRowHeight(table.getMaxLineY());
		addHeaderRow(block, title);
		addNameAmountPreviousRowTo(block, "SALDO INICIAL:", "DeudaLPInicio");
		addNameAmountPreviousRowTo(block, "(+) Altas:", "DeudaLPAltas");
		addNameAmountPreviousRowTo(block, "(+) Traspasos y otras variaciones:", "DeudaLPTraspSum");
		addNameAmountPreviousRowTo(block, "(-) Salidas y reducciones:", "DeudaLPSalidas");
		addNameAmountPreviousRowTo(block, "(-) Traspasos y otras variaciones:", "DeudaLPTraspRes");
		addNameAmountPreviousRowTo(block, "SALDO FINAL:", "DeudaLPFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Créditos a largo plazo");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL:", "CreditosLPInicio");
		addNameAmountPreviousRowTo(block, "(+) Altas:", "CreditosLPAltas");
		addNameAmountPreviousRowTo(block, "(+) Traspasos y otras variaciones:", "CreditosLPTraspSum");
		addNameAmountPreviousRowTo(block, "(-) Salidas y reducciones:", "CreditosLPSalidas");
		addNameAmountPreviousRowTo(block, "(-) Traspasos y otras variaciones:", "CreditosLPTraspRes");
		addNameAmountPreviousRowTo(block, "SALDO FINAL:", "CreditosLPFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Otras inversiones financieras a largo plazo");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL:", "OtrasInvFinanLPInicio");
		addNameAmountPreviousRowTo(block, "(+) Altas:", "OtrasInvFinanLPAltas");
		addNameAmountPreviousRowTo(block, "(+) Traspasos y otras variaciones:", "OtrasInvFinanLPTraspSum");
		addNameAmountPreviousRowTo(block, "(-) Salidas y reducciones:", "OtrasInvFinanLPSalidas");
		addNameAmountPreviousRowTo(block, "(-) Traspasos y otras variaciones:", "OtrasInvFinanLPTraspRes");
		addNameAmountPreviousRowTo(block, "SALDO FINAL:", "OtrasInvFinanLPFinal");
		block.updateLayout();
		if (block.getAvailableHeight() < 9) {
			table = newRowTable();
			block = new TableLayout(group);
			lastRow().addChild(block);
		}
		addHeaderRow(block, "Total activos financieros a largo plazo");
		addNameAmountPreviousRowTo(block, "SALDO INICIAL:", "TotalActFinanLPInicio");
		addNameAmountPreviousRowTo(block, "(+) Altas:", "TotalActFinanLPAltas");
		addNameAmountPreviousRowTo(block, "(+) Traspasos y otras variaciones:", "TotalActFinanLPTraspSum");
		addNameAmountPreviousRowTo(block, "(-) Salidas y reducciones:", "TotalActFinanLPSalidas");
		addNameAmountPreviousRowTo(block, "(-) Traspasos y otras variaciones:", "TotalActFinanLPTraspRes");
		addNameAmountPreviousRowTo(block, "SALDO FINAL:", "TotalActFinanLPFinal");
		block.updateLayout();
		// The outer table resumes below the total block before sections 6.2 and 6.3 are added.
		table.setRowHeight(block.getMaxLineY());
		table = addTitle(table, "6.2. Activos financieros valorados a valor razonable");
		table = addText(table, "ActivosFinanValorRazonable");
		table = addTitle(table, "6.3. Empresas del grupo, multigrupo y asociadas");
		return addText(table, "EmpresasGrupoAsociadas");
	}

	/**
	 * Builds a maturity grid: six year columns plus a total column, with the row label placed on
	 * its own line across all of them.
	 */
	private TableLayout buildFinancialLiabilities(TableLayout table) {
		// 7. Pasivos financieros
		table = addText(addSection(table, "7. Pasivos financieros"), "VencimientoDeudas");
		// 21 lines are reserved for the whole grid before it starts; with less remaining, it
		// begins on a new table.
		table = (table.getRemainingLines("TEXTO") < 21) ? newRowTable() : table;
		// Built directly instead of through buildNameAmountPreviousRow because it needs seven
		// amount columns rather than a current/previous pair.
		TableLayout group = new TableLayout(getSize(), FontStyle.TABLE);
		group.addSpacer(-1);
		// count is the number of year columns; the header and key loops below derive from it, but
		// addMaturityRow uses its own bound of 7.
		final int count = 6;
		for (int i = 1; i <= count; i++) {
			group.addColumn("I" + i, amountFormat);
			group.addNewColumnBlock();
		}
		group.addColumn("I0", amountFormat);
		group.addSpacer(-1);
		// getBounds is read only after fitWidth, so the header columns below copy the fitted
		// positions of the amount columns.
		group.fitWidth();
		Rectangle r1 = group.getBounds("I1");
		Rectangle r2 = group.getBounds("I" + count);
		Rectangle r3 = group.getBounds("I0");
		// TITULO spans from I1's left edge to I6's right edge: x = r1.x and width = r2.x +
		// r2.width - r1.x, so it is centred over the six year columns but not over the total.
		group.addColumn("TITULO", r1.x, (r2.x + r2.width - r1.x), HAlign.CENTER);
		for (int i = 1; i < (count + 1); i++) {
			Rectangle r = group.getBounds("I" + i);
			group.addColumn("T" + i, r.x, r.width, HAlign.CENTER);
		}
		group.addColumn("TOTAL", r3.x, r3.width, HAlign.CENTER);
		// NOMBRE runs from I1's left edge to the right edge of I0, so a label can use the full
		// width of all seven amount columns on its own line.
		group.addColumn("NOMBRE", r1.x, (r3.x + r3.width - r1.x));
		// The second fitWidth runs after the header and name columns are defined on top of the
		// amount columns.
		group.fitWidth();
		group.setRowHeight(table.getMaxLineY());
		lastRow().addChild(group);
		group.setValue("TITULO", "Vencimiento en años");
		group.addRuleAcross("TITULO", "TITULO");
		// Headers T1 to T5 show "1" to "5"; the last one, T6, shows "Más de 5", built from count -
		// 1.
		for (int i = 1; i < count; i++) {
			group.setValue("T" + i, Integer.toString(i));
		}
		group.setValue("T" + count, "Más de " + (count - 1));
		group.setValue("TOTAL", "TOTAL");
		group.addRuleAcross("NOMBRE", "NOMBRE");
		addMaturityRow(group, "Deudas con entidades de crédito:", "DeudasEntidadesCredito");
		addMaturityRow(group, "Acreedores por arrendamiento financiero:", "AcreedoresArrenFinan");
		addMaturityRow(group, "Otras deudas:", "OtrasDeudas");
		addMaturityRow(group, "Deudas con empresas del grupo y asociadas:", "DeudasEmpresasGrupo");
		addMaturityRow(group, "Deudas a corto plazo:", "DeudasCortoPlazo");
		addMaturityRow(group, "Proveedores:", "Proveedores");
		addMaturityRow(group, "Otros acreedores:", "OtrosAcreedores");
		addMaturityRow(group, "TOTAL:", "TotalDeudas");
		group.updateLayout();
		table.setRowHeight(group.getMaxLineY());
		table = addText(table, "DeudasGarantiaReal");
		return addText(table, "ImpagosPrestamos");
	}

	/**
	 * Each maturity entry commits two lines: first the label in NOMBRE, then the seven underlined
	 * amounts. Values come from getParam with keys suffixed _1 to _6 for the years and _0 for the
	 * total, for example "Proveedores_3" and "Proveedores_0".
	 */
	private void addMaturityRow(TableLayout table, String text, String name) {
		table.setValue("NOMBRE", text);
		table.updateLayout();
		// The bound 7 gives I1 to I6 and must stay count + 1 from buildFinancialLiabilities, or
		// columns and keys go out of step.
		for (int i = 1; i < 7; i++) {
			String key = "I" + i;
			table.setValue(key, getParam(name + "_" + i));
			table.addUnderline(key, key);
		}
		table.setValue("I0", getParam(name + "_0"));
		table.addUnderline("I0", "I0");
		table.updateLayout();
	}

	/**
	 * Equity section: three titled texts, then the movement table, with two separate room checks.
	 */
	private TableLayout buildEquity(TableLayout table) {
		// 8. Fondos propios
		table = addTitle(addSection(table, "8. Fondos propios"),
				"8.1. Importe del capital autorizado por la junta de accionistas");
		table = addText(table, "CapitalAutorizado");
		table = addTitle(table, "8.2. Acciones propias");
		table = addText(table, "AccionesPropias");
		table = addTitle(table, "8.3. Reserva de revalorización");
		table = addText(table, "ReservaRevalorizacion");
		// Fewer than 18 TEXTO lines starts 8.4 on a new table so its heading, text and table begin
		// together.
		table = (table.getRemainingLines("TEXTO") < 18) ? newRowTable() : table;
		table = addTitle(table, "8.4. Movimiento en las cuentas de fondos propios");
		table = addText(table, "MovimientoFondosPropios");
		// The movement table has a header and nine rows (10 lines), so it needs 12 lines by the
		// size-plus-two rule.
		table = (table.getRemainingLines("TEXTO") < 12) ? newRowTable() : table;
		String title = "Acciones y participaciones en patrimonio propias:";
		TableLayout group = buildNameAmountPreviousRow(title);
		group.setRowHeight(table.getMaxLineY());
		lastRow().addChild(group);
		addHeaderRow(group, "Fondos propios");
		addNameAmountPreviousRowTo(group, "Capital:", "MfpCapital");
		addNameAmountPreviousRowTo(group, "Prima de emisión:", "MfpPrimaEmision");
		addNameAmountPreviousRowTo(group, "Reservas:", "MfpReservas");
		addNameAmountPreviousRowTo(group, title, "MfpPatrimonio");
		addNameAmountPreviousRowTo(group, "Resultados de ejercicios anteriores:", "MfpResultAnt");
		addNameAmountPreviousRowTo(group, "Otras aportaciones de socios:", "MfpOtrasAport");
		addNameAmountPreviousRowTo(group, "Resultado del ejercicio:", "MfpResultado");
		addNameAmountPreviousRowTo(group, "Dividendo a cuenta:", "MfpDividendoCta");
		addNameAmountPreviousRowTo(group, "TOTAL:", "MfpTotal");
		group.updateLayout();
		table.setRowHeight(group.getMaxLineY());
		return table;
	}

	/**
	 * Tax section: a single-amount profit-tax computation, its notes, then a two-period table of
	 * tax balances.
	 */
	private TableLayout buildTaxSituation(TableLayout table) {
		// 9. Situación fiscal
		table = addSection(table, "9. Situación fiscal");
		table = addTitle(table, "9.1. Impuestos sobre beneficios");
		table = addText(table, "ImpuestoBeneficios");
		// The computation block has one header row and thirteen amount rows, 14 lines, so fewer
		// than 16 remaining starts a new table.
		table = (table.getRemainingLines("TEXTO") < 16) ? newRowTable() : table;
		String title = "Compensación bases imponibles negativas periodos anteriores:";
		// buildNameRow gives one amount column; its heading comes from addTitleAmountRow with an
		// empty label and "Importe".
		TableLayout group = buildNameRow(title);
		group.setRowHeight(table.getMaxLineY());
		lastRow().addChild(group);
		addTitleAmountRow(group, "", "Importe");
		addNameAmountRow(group, "Resultado contable antes de impuestos:", "IBResultAntesImpuestos");
		addNameAmountRow(group, "(+/-) Diferencias permanentes:", "IBDiferenciasPerm");
		addNameAmountRow(group, "(+/-) Diferencias temporarias:", "IBDiferenciasTemp");
		addNameAmountRow(group, "(+/-) Otros ajustes:", "IBOtrosAjustes");
		addNameAmountRow(group, "Base imponible (resultado fiscal):", "IBBaseImponibleResult");
		addNameAmountRow(group, title, "IBCompensacionPerAnt");
		addNameAmountRow(group, "Base imponible (total):", "IBBaseImponibleTotal");
		addNameAmountRow(group, "%:", "IBPorcentaje");
		addNameAmountRow(group, "Cuota íntegra:", "IBCuotaIntegra");
		addNameAmountRow(group, "Deducciones/bonificaciones:", "IBDeducBonif");
		addNameAmountRow(group, "Cuota líquida:", "IBCuotaLiquida");
		addNameAmountRow(group, "Retenciones y pagos a cuenta:", "IBRetenciones");
		addNameAmountRow(group, "Cuota a ingresar/devolver:", "IBCuotaResultado");
		group.updateLayout();
		table.setRowHeight(group.getMaxLineY());
		table = addText(table, "ImpuestoBeneficiosInfo");
		// Fewer than 17 lines left moves the 9.2 heading and text to a new table.
		table = (table.getRemainingLines("TEXTO") < 17) ? newRowTable() : table;
		table = addTitle(table, "9.2. Otros tributos");
		table = addText(table, "OtrosTributos");
		// The balances table has a header and eight rows (9 lines), hence 11.
		table = (table.getRemainingLines("TEXTO") < 11) ? newRowTable() : table;
		// title and group are reassigned for the second table. Its label is again passed to
		// buildNameAmountPreviousRow and reused as the HPAcreedoraSubven row.
		title = "Hacienda Pública acreedora por subvenciones a reintegrar:";
		group = buildNameAmountPreviousRow(title);
		group.setRowHeight(table.getMaxLineY());
		lastRow().addChild(group);
		addHeaderRow(group, "");
		addNameAmountPreviousRowTo(group, "Hacienda Pública deudora por IVA:", "HPDeudoraIva");
		addNameAmountPreviousRowTo(group, "Hacienda Pública deudora por subvenciones concedidas:", "HPDeudoraSubven");
		addNameAmountPreviousRowTo(group, "Hacienda Pública deudora por devolución de impuestos:", "HPDeudoraDevol");
		addNameAmountPreviousRowTo(group, "Hacienda Pública acreedora por IVA:", "HPAcreedoraIva");
		addNameAmountPreviousRowTo(group, "Hacienda Pública acreedora por retenciones:", "HPAcreedoraReten");
		addNameAmountPreviousRowTo(group, "Hacienda Pública acreedora por impuesto de sociedades:", "HPAcreedoraImpSoc");
		addNameAmountPreviousRowTo(group, title, "HPAcreedoraSubven");
		addNameAmountPreviousRowTo(group, "TOTAL:", "HPTotal");
		group.updateLayout();
		table.setRowHeight(group.getMaxLineY());
		return table;
	}

	/**
	 * Three small current/previous blocks, each placed after its own heading and text, all copied
	 * from one template.
	 */
	private TableLayout buildIncomeExpenses(TableLayout table) {
		// 10. Ingresos y gastos
		table = addTitle(addSection(table, "10. Ingresos y gastos"), "10.1. Cifra de negocios");
		table = addText(table, "CifraNegocios");
		// Each check is block size plus two: 6 for the three-row turnover block, 8 below for the
		// five-row supplies block and 4 for the one-row social-charges block.
		table = (table.getRemainingLines("TEXTO") < 6) ? newRowTable() : table;
		String title = "Trabajos realizados por otras empresas:";
		TableLayout group = buildNameAmountPreviousRow(title);
		// The template is built with the supplies label even though only the second block uses
		// that row; each block is a fresh copy.
		TableLayout block = new TableLayout(group);
		lastRow().addChild(block);
		block.setRowHeight(table.getMaxLineY());
		addHeaderRow(block, "Cifra de negocios");
		addNameAmountPreviousRowTo(block, "Ventas de mercaderías:", "VentasMercaderias");
		addNameAmountPreviousRowTo(block, "Prestación de servicios:", "PrestacionServicios");
		addNameAmountPreviousRowTo(block, "Total:", "CifraNegociosTotal");
		block.updateLayout();
		table.setRowHeight(block.getMaxLineY());
		table = addTitle(table, "10.2. Aprovisionamientos");
		table = addText(table, "Aprovisionamientos");
		table = (table.getRemainingLines("TEXTO") < 8) ? newRowTable() : table;
		block = new TableLayout(group);
		lastRow().addChild(block);
		block.setRowHeight(table.getMaxLineY());
		addHeaderRow(block, "Aprovisionamientos");
		addNameAmountPreviousRowTo(block, "Compras de mercaderías:", "ComprasMercaderias");
		addNameAmountPreviousRowTo(block, "Compras de otros aprovisionamientos:", "ComprasOtrosAprov");
		addNameAmountPreviousRowTo(block, "Variación de existencias:", "VariacionExistencias");
		addNameAmountPreviousRowTo(block, title, "TrabajosOtrasEmpr");
		addNameAmountPreviousRowTo(block, "Total:", "AprovisionTotal");
		block.updateLayout();
		table.setRowHeight(block.getMaxLineY());
		table = addTitle(table, "10.3. Cargas sociales");
		table = addText(table, "CargasSociales");
		table = (table.getRemainingLines("TEXTO") < 4) ? newRowTable() : table;
		block = new TableLayout(group);
		lastRow().addChild(block);
		block.setRowHeight(table.getMaxLineY());
		addHeaderRow(block, "Cargas sociales");
		addNameAmountPreviousRowTo(block, "Seguridad social a cargo de la empresa:", "SeguridadSocial");
		block.updateLayout();
		table.setRowHeight(block.getMaxLineY());
		return table;
	}

	/**
	 * Heading and one text entry, continuing on the layout received.
	 */
	private TableLayout buildSubsidies(TableLayout table) {
		// 11. Subvenciones, donaciones y legados
		table = addSection(table, "11. Subvenciones, donaciones y legados");
		return addText(table, "Subvenciones");
	}

	/**
	 * Heading and one text entry, continuing on the layout received.
	 */
	private TableLayout buildRelatedParties(TableLayout table) {
		// 12. Operaciones con partes vinculadas
		table = addSection(table, "12. Operaciones con partes vinculadas");
		return addText(table, "OperPartesVinculadas");
	}

	/**
	 * Last section: average employment figures in a small current/previous table, then four
	 * numbered subsections whose headings carry only their number.
	 */
	private TableLayout buildOtherInfo(TableLayout table) {
		// 13. Otra información
		table = addTitle(addSection(table, "13. Otra información"), "13.1. Empleo medio");
		table = addText(table, "EmpleoMedio");
		// The table needs a header line and one amount row, so fewer than 4 lines left starts a
		// new table.
		table = (table.getRemainingLines("TEXTO") < 4) ? newRowTable() : table;
		String title = "Total empleo medio:";
		TableLayout group = buildNameAmountPreviousRow(title);
		group.setRowHeight(table.getMaxLineY());
		lastRow().addChild(group);
		// Headers are set by hand here instead of through addHeaderRow: TITULO is blank, TI shows
		// report.info.getStartDays() and T0 one less, so a value of 12 gives 12 and 11.
		group.setValue("TITULO", "");
		group.setValue("TI", Integer.valueOf(report.info.getStartDays()));
		group.setValue("T0", Integer.valueOf(report.info.getStartDays() - 1));
		// The rule runs from the NOMBRE column across to ANTERIOR, under the headers just set.
		group.addRuleAcross("NOMBRE", "ANTERIOR");
		addNameAmountPreviousRowTo(group, title, "EmpleoMedioTot");
		group.updateLayout();
		table.setRowHeight(group.getMaxLineY());
		table = addText(table, "EmpleoMedioDesc");
		// Subsections 13.2 to 13.5 have a number but no heading text; the wording comes only from
		// their text entries.
		table = addTitle(table, "13.2.");
		table = addText(table, "AcuerdosEmpresa");
		table = addTitle(table, "13.3.");
		table = addText(table, "CompromisosFinancieros");
		table = addTitle(table, "13.4.");
		table = addText(table, "ConsecuenciasFinancieras");
		table = addTitle(table, "13.5.");
		return addText(table, "InformacionAdicional");
	}

}
