/*
 * Builds the filter form shown before a list is printed. It holds start and end bounds, each
 * paired with a lookup input, an alphabetical-order check and the report's destination chooser.
 * The bound fields are integer fields when the report formats codes as integers, and text fields
 * otherwise. Bounds and check are bound to the INICIO, FIN and ALFABETICO columns that
 * ListReport.buildQuery reads to filter and order rows.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Diálogo previo a la impresión de un listado de filas, para
 * filtrar los rangos de filas a incluir.
 */

class ListFilterDialog extends ReportWindow {

	private ValidatedTextField startBound, startInput, endBound, endInput;
	private ObjectCheckBox alphaCheck;

	final ListReport report;

	ListFilterDialog( ListReport reporting, int fieldWidth) {

		super( reporting);
		alphaCheck = new ObjectCheckBox( "Listado alfabético");
		report = reporting;

		// Bounds take the report's code width.
		if (report.inputFactory instanceof IntegerFormatter) {
			startBound = new IntegerField( report.fieldWidth);
			endBound = new IntegerField( report.fieldWidth);
			}
		else {
			startBound = new ValidatedTextField( report.fieldWidth, true);
			endBound = new ValidatedTextField( report.fieldWidth, true);
			}

		// The paired inputs take the filter width passed in, not the code width.
		startInput = new ValidatedTextField( fieldWidth);
		endInput = new ValidatedTextField( fieldWidth);

		buildForm();
		applyBindings();
		}

	private void buildForm() {

		GridFormPanel form = new GridFormPanel();
		form.setBorder( new EmptyBorder( 2, 2, 2, 2));
		form.addFieldWithExtra( "Inicio:", startBound, startInput);
		form.addFieldWithExtra( "Fin:", endBound, endInput);
		form.addVerticalSpace( 4);
		form.addFieldRow( "", alphaCheck);
		form.addVerticalSpace( 4);
		form.addFieldRow( "Destino:", report.ensureDestinations( true));
		getContentPane().add( form);
		}

	private void applyBindings() {

		DataRow row = getRecord();
		row.setColumn( "INICIO", startBound);
		row.setColumn( "FIN", endBound);
		row.setColumn( "ALFABETICO", alphaCheck);
		// Each bound is linked to its side input by a code lookup on the report's table.
		addCodeLookupPair( startBound, startInput, report.table);
		addCodeLookupPair( endBound, endInput, report.table);
		}

	} // ListFilterDialog
