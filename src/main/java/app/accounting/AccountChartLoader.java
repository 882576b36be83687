/*
 * Writes a fixed chart of accounts into the CUENTAS table, making one addAccount call per code,
 * from one-digit groups down to four-digit subaccounts, with every parent listed before its
 * children. processArray first releases earlier statements through close, and then
 * prepareStatements picks one of two modes from the connection URL. When the URL has no underscore
 * after its last slash, each account becomes a single insert carrying its code, name, note, level
 * and parent code. Otherwise each code is first probed with an update, and new codes are inserted
 * through an attached AccountLedger. In that mode the latest inserted account is held in lastCode,
 * lastName and lastNote until a following code of equal or shorter length shows it is a leaf; it
 * is then re-inserted under codes padded with zeros up to the NIVMOV digit count read from
 * PARCONT, and the closing migrateShortCode call releases the last held account.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * Inicializador del plan de cuentas PGC.  Registra los grupos,
 * subgrupos y cuentas en la tabla de cuentas contables.
 */
public class AccountChartLoader extends SqlSession {

	/**
	 * Non-null only after prepareStatements has taken the legacy branch. Whether it is non-null is
	 * the single test addAccount uses to choose direct inserts over the update-then-insert path.
	 * close() resets it to null, so each run chooses its mode again from the current connection
	 * rather than from an earlier run.
	 */
	private PreparedStatement insertStatement;
	/**
	 * Probe statement for the non-legacy mode. Its one parameter is bound to the account code.
	 * saveAccount treats an update count of zero as meaning no row with that code exists yet, and
	 * that is the only case that leads to an insert.
	 */
	private PreparedStatement updateStatement;
	/**
	 * Prepared lazily by deleteRow the first time a padded code must be cleared, then reused for
	 * the rest of the run. close() sets it back to null, so the next run prepares a fresh one.
	 */
	private PreparedStatement deleteStatement;
	/**
	 * Writer that performs every insert of the non-legacy mode: the account itself in saveAccount
	 * and the zero-padded copies made by migrateShortCode. prepareStatements creates and attaches
	 * it only while this field is null. close() closes it without clearing the field, and the
	 * legacy branch does not assign it.
	 */
	private AccountLedger rowWriter;
	/**
	 * Code of the latest account that saveAccount actually inserted and that migrateShortCode has
	 * not yet padded; null means nothing is pending. It survives calls whose code is longer, since
	 * those come from children, and a probe that finds an existing row leaves it untouched.
	 */
	private String lastCode;
	/**
	 * Name recorded together with lastCode; migrateShortCode reuses it unchanged for every padded
	 * copy of that account.
	 */
	private String lastName;
	/**
	 * Note recorded together with lastCode. It is null when the account came through the
	 * two-argument addAccount, and padded copies receive it exactly as it is.
	 */
	private String lastNote;
	/**
	 * Length that padded codes are extended to, read in non-legacy mode from NIVMOV in the PARCONT
	 * row whose CODIGO is 1. The legacy branch never assigns it, so on a fresh instance it stays
	 * 0. migrateShortCode then returns before touching rowWriter, which that branch leaves null. A
	 * value of 4 or less adds no zeros beyond the first four characters.
	 */
	private int movementDigits;

	/**
	 * Rebuilds the chart in a single pass and returns nothing; its only effects are rows written
	 * through the prepared statements or rowWriter. The addAccount calls must keep
	 * parent-before-child order, because in non-legacy mode an account is padded only when the
	 * next code is not longer than it. Moving a child away from its parent would pad the parent as
	 * if it were a leaf. An SQLException from any call ends the run at that account, and this
	 * method does not remove rows written before it.
	 */
	@Override
	public void processArray(XArray array) throws SQLException {
		// The array carries nothing this loader uses and is expected to be empty. The check runs
		// only with assertions enabled, so in a normal run a non-empty array is ignored rather
		// than rejected.
		assert array.isEmpty();

		// Called first so that statements from an earlier run are released and insertStatement is
		// null again. Without it, a non-legacy run that follows a legacy run on the same instance
		// would still find insertStatement set and take the direct-insert path.
		close();
		// Must follow close(). It assigns either insertStatement alone, or updateStatement,
		// rowWriter and movementDigits, and every addAccount call below relies on whichever set
		// was prepared.
		prepareStatements();

		// ── Cuenta 1: FINANCIACIÓN BÁSICA ──
		addAccount("1", "FINANCIACI\u00d3N B\u00c1SICA");
			// In legacy mode this row is stored with level 2, the length of "10", and parent "1",
			// which is the code without its last character. In non-legacy mode the "1" inserted
			// just before is not padded, because at this call its length 1 is below 2.
			addAccount("10", "CAPITAL");
				// In legacy mode this row gets level 3 and parent "10". If "10" was inserted on
				// the previous call, its pending state ends here without padding: the length test
				// skips the flush, and when "100" is new, saveAccount replaces lastCode with
				// "100".
				addAccount("100", "Capital social");
				// In non-legacy mode, reaching "101" flushes "100" if "100" was newly inserted.
				// Its length 3 is not below 3, so migrateShortCode inserts "1000" and then pads
				// with zeros to movementDigits; with 6 that gives "100000". It deletes any row
				// with that code and inserts it again, and both copies carry the name "Capital
				// social" and a null note.
				addAccount("101", "Fondo social");
				addAccount("102", "Capital");
				// When "1030" is inserted on the next call, "103" is never padded. At that call 3
				// < 4 skips the flush, and lastCode is replaced by "1030", so only the four-digit
				// codes below it get extended.
				addAccount("103", "Socios por desembolsos no exigidos");
					// Three-argument form: the first text is bound as the name and the second as
					// the note, each passed on exactly as written with no length check in this
					// class. Legacy mode stores level 4 and parent "103". When "1034" follows,
					// "1030" is flushed; it already has four characters, so it skips the first
					// padding loop and only the movementDigits padding applies, giving "103000"
					// with 6.
					addAccount("1030", "Socios p. desemb. no ex. capital social","Socios por desembolsos no exigidos, capital social");
					// The last child under "103" stays pending until "104" arrives. That code's
					// length 3 does not exceed 4, so here the flush is triggered by a sibling of
					// the parent rather than by a sibling of its own.
					addAccount("1034", "Socios p. desemb. no ex. cap.pdte.inscr.","Socios por desembolsos no exigidos, capital pendiente de inscripci\u00f3n");
				addAccount("104", "Socios p.aport. no dinerarias pendientes","Socios por aportaciones no dinerarias pendientes");
					addAccount("1040", "Soc.p.aport.no diner.pdt. capital social","Socios por aportaciones no dinerarias pendientes, capital social");
					addAccount("1044", "Soc.p.aport.no diner.pdt. cap.pdt.insc.","Socios por aportaciones no dinerarias pendientes, capital pendiente de inscripci\u00f3n");
				// Flushes "1044", the last child of "104". Codes 105 to 107 do not appear, and
				// because every code here is a literal rather than derived from a counter, the
				// jump needs no handling.
				addAccount("108", "Acciones o part. propias en sit.esp.","Acciones o participaciones propias en situaciones especiales");
				addAccount("109", "Acciones o part. propias para red.capit.","Acciones o participaciones propias para reducci\u00f3n de capital");
			// The change of group from "109" to "11" flushes "109". The next code's two characters
			// are fewer than three, so "1090" is inserted and the code is then padded to
			// movementDigits. In legacy mode this row's parent is "1".
			addAccount("11", "RESERVAS Y OTROS INSTRUMENTOS PATRIMONIO","RESERVAS Y OTROS INSTRUMENTOS DE PATRIMONIO");
				addAccount("110", "Prima de emisi\u00f3n o asunci\u00f3n");
				addAccount("111", "Otros instrumentos de patrimonio neto");
					addAccount("1110", "Patrim.neto emisi\u00f3n instr.fin.compuestos","Patrimonio neto por emisi\u00f3n de instrumentos financieros compuestos");
					// Two-argument call, so the note is passed on as null. In legacy mode that
					// null is bound to the third parameter; in non-legacy mode it is handed to
					// insertAccount and stored in lastNote.
					addAccount("1111", "Resto de instrumentos de patrimonio neto");
				addAccount("112", "Reserva legal");
				addAccount("113", "Reservas voluntarias");
				addAccount("114", "Reservas especiales");
					addAccount("1140", "Reservas acciones o part.sociedad.domin.","Reservas para acciones o participaciones de la sociedad dominante");
					addAccount("1141", "Reservas estatutarias");
					addAccount("1142", "Reserva por capital amortizado");
					addAccount("1143", "Reserva por fondo de comercio");
					addAccount("1144", "Reservas acciones propias acptd.garantia","Reservas por acciones propias aceptadas en garant\u00eda");
				addAccount("115", "Reserv.p\u00e9rd.ganan.actuar.y otros ajustes","Reservas por p\u00e9rdidas y ganancias actuariales y otros ajustes");
				addAccount("118", "Aportaciones de socios o propietarios");
				addAccount("119", "Diferencias ajuste del capital a euros","Diferencias por ajuste del capital a euros");
			// Flushing "119" here copies its note as well as its name into "1190" and into the
			// movementDigits-length code, because migrateShortCode reuses lastName and lastNote
			// for every row it inserts.
			addAccount("12", "RESULTADOS PENDIENTES DE APLICACI\u00d3N");
				addAccount("120", "Remanente");
				addAccount("121", "Result. negativos ejercicios anteriores","Resultados negativos de ejercicios anteriores");
				addAccount("129", "Resultado del ejercicio");
			addAccount("13", "SUBENC. DONAC. Y AJUSTES CAMBIOS VALOR","SUBVENCIONES, DONACIONES Y AJUSTES POR CAMBIOS DE VALOR");
				addAccount("130", "Subvenciones oficiales de capital");
				addAccount("131", "Donaciones y legados de capital");
				addAccount("132", "Otras subvenciones, donaciones y legados");
				addAccount("133", "Ajustes valor.activos financi.disp.venta","Ajustes por valoraci\u00f3n en activos financieros disponibles para la venta");
				addAccount("134", "Operaciones de cobertura");
					addAccount("1340", "Cobertura de flujos de efectivo");
					addAccount("1341", "Cobertura invers.neta negocio extranjero","Cobertura de una inversi\u00f3n neta en un negocio en el extranjero");
				addAccount("135", "Diferencias de conversi\u00f3n");
				addAccount("136", "Ajus.valor.activ.no corr.y gr.enaj.venta","Ajustes por valoraci\u00f3n en activos no corrientes y grupos enajenables de elementos, mantenidos para la venta.");
				addAccount("137", "Ingresos fiscales distribuir varios ej.","Ingresos fiscales a distribuir en varios ejercicios");
					addAccount("1370", "Ingresos fis.dif.perm.distrib.varios ej.","Ingresos fiscales por diferencias permanentes a distribuir en varios ejercicios");
					addAccount("1371", "Ingr.fis.deduc.bonif.distrib.varios ej.","Ingresos fiscales por deducciones y bonificaciones a distribuir en varios ejercicios");
			addAccount("14", "PROVISIONES");
				addAccount("140", "Provisi\u00f3n retrib. a largo plazo personal","Provisi\u00f3n por retribuciones a largo plazo al personal");
				addAccount("141", "Provisi\u00f3n para impuestos");
				addAccount("142", "Provisi\u00f3n para otras responsabilidades");
				addAccount("143", "Provisi\u00f3n desmant.retiro o rehab. inmov.","Provisi\u00f3n por desmantelamiento, retiro o rehabilitaci\u00f3n del inmovilizado");
				addAccount("145", "Provisi\u00f3n actuaciones medioambientales","Provisi\u00f3n para actuaciones medioambientales");
				addAccount("146", "Provisi\u00f3n para reestructuraciones");
				addAccount("147", "Provisi\u00f3n trans. pag.basados ins.patrim.","Provisi\u00f3n por transacciones con pagos basados en instrumentos de patrimonio");
			addAccount("15", "DEUDAS LARGO PLAZO CARACTER\u00cdSTICAS ESP.","DEUDAS A LARGO PLAZO CON CARACTER\u00cdSTICAS ESPECIALES");
				addAccount("150", "Acc. o part. largo plazo como pasiv.fin.","Acciones o participaciones a largo plazo consideradas como pasivos financieros");
				addAccount("153", "Desemb. no exig. acc. o part. como pas.","Desembolsos no exigidos por acciones o participaciones consideradas como pasivos financieros");
					// The parent written in legacy mode is "153", taken from the code string
					// alone. Nothing checks that "153" was stored first; the preceding call is
					// what provides it.
					addAccount("1533", "Desembolsos no exigidos, empresas grupo","Desembolsos no exigidos, empresas del grupo");
					addAccount("1534", "Desembolsos no exigidos, empresas asoc.","Desembolsos no exigidos, empresas asociadas");
					addAccount("1535", "Desembolsos no exig., otras part.vincul.","Desembolsos no exigidos, otras partes vinculadas");
					addAccount("1536", "Otros desembolsos no exigidos");
				addAccount("154", "Aport. no din.pdtes.acc. o part.pas.fin.","Aportaciones no dinerarias pendientes por acciones o participaciones consideradas como pasivos financieros");
					addAccount("1543", "Aportaciones no diner.pdtes. empr. grupo","Aportaciones no dinerarias pendientes, empresas del grupo");
					addAccount("1544", "Aportaciones no diner.pdtes. empr. asoc.","Aportaciones no dinerarias pendientes, empresas asociadas");
					addAccount("1545", "Aport. no din.pdtes.otras partes vincul.","Aportaciones no dinerarias pendientes, otras partes vinculadas");
					addAccount("1546", "Otras aportaciones no dinerarias pdtes.","Otras aportaciones no dinerarias pendientes");
			// Like every two-digit code, "16" gets parent "1" in legacy mode, whatever group came
			// before it. In non-legacy mode it flushes "147", since 3 is not below 2.
			addAccount("16", "DEUDAS LARGO PLAZO CON PARTES VINCULADAS","DEUDAS A LARGO PLAZO CON PARTES VINCULADAS");
				addAccount("160", "Deudas largo plazo con entid.cr\u00e9d.vinc.","Deudas a largo plazo con entidades de cr\u00e9dito vinculadas");
					addAccount("1603", "Deudas largo plazo entid.cr\u00e9d.empr.grup.","Deudas a largo plazo con entidades de cr\u00e9dito, empresas del grupo");
					addAccount("1604", "Deudas largo plazo entid.cr\u00e9d.empr.asoc.","Deudas a largo plazo con entidades de cr\u00e9dito, empresas asociadas");
					addAccount("1605", "Deudas largo plazo otrs.entid.cr\u00e9d.vinc.","Deudas a largo plazo con otras entidades de cr\u00e9dito vinculadas");
				addAccount("161", "Proveed.inmov. largo plazo, partes vinc.","Proveedores de inmovilizado a largo plazo, partes vinculadas");
					addAccount("1613", "Proveed.inmov. largo plazo, empr. grupo","Proveedores de inmovilizado a largo plazo, empresas del grupo");
					addAccount("1614", "Proveed.inmov. largo plazo, empr. asoc.","Proveedores de inmovilizado a largo plazo, empresas asociadas");
					addAccount("1615", "Proveed.inmov. largo plazo, otrs.p.vinc.","Proveedores de inmovilizado a largo plazo, otras partes vinculadas");
				addAccount("162", "Acreed.arrend.fin.largo plazo, par.vinc.","Acreedores por arrendamiento financiero a largo plazo, partes vinculadas");
					addAccount("1623", "Acreed.arrend.fin.largo plazo, emp.grupo","Acreedores por arrendamiento financiero a largo plazo, empresas de grupo");
					addAccount("1624", "Acreed.arrend.fin.largo plazo, empr.aso.","Acreedores por arrendamiento financiero a largo plazo, empresas asociadas");
					addAccount("1625", "Acreed.arrend.fin.largo plazo, o.p.vinc.","Acreedores por arrendamiento financiero a largo plazo, otras partes vinculadas");
				addAccount("163", "Otras deudas largo plazo partes vincul.","Otras deudas a largo plazo con partes vinculadas");
					addAccount("1633", "Otras deudas largo plazo, empresas grupo","Otras deudas a largo plazo, empresas del grupo");
					addAccount("1634", "Otras deudas largo plazo, empresas asoc.","Otras deudas a largo plazo, empresas asociadas");
					addAccount("1635", "Otras deudas largo plazo, otrs.p.vincul.","Otras deudas a largo plazo, con otras partes vinculadas");
			addAccount("17", "DEUDAS L.P.PR\u00c9ST.REC. EMPR\u00c9ST.Y OTR.CON.","DEUDAS A LARGO PLAZO POR PR\u00c9STAMOS RECIBIDOS, EMPR\u00c9STITOS Y OTROS CONCEPTOS");
				addAccount("170", "Deudas largo plazo con entidades cr\u00e9dito","Deudas a largo plazo con entidades de cr\u00e9dito");
				addAccount("171", "Deudas a largo plazo");
				addAccount("172", "Deudas l.p.transformables subvn.don.leg.","Deudas a largo plazo transformables en subvenciones, donaciones y legados");
				addAccount("173", "Proveedores inmovilizado a largo plazo","Proveedores de inmovilizado a largo plazo");
				addAccount("174", "Acreedores arrendamiento fin.largo plazo","Acreedores por arrendamiento financiero a largo plazo");
				addAccount("175", "Efectos a pagar a largo plazo");
				addAccount("176", "Pasivos por derivados finan. largo plazo","Pasivos por derivados financieros a largo plazo");
					addAccount("1765", "Pasivos deriv.finan.l.p. cartera negoc.","Pasivos por derivados financieros a largo plazo, cartera de negociaci\u00f3n");
					addAccount("1768", "Pasivos deriv.finan.l.p. instrum.cobert.","Pasivos por derivados financieros a largo plazo, instrumentos de cobertura");
				addAccount("177", "Obligaciones y bonos");
				addAccount("178", "Obligaciones y bonos convertibles");
				addAccount("179", "Deudas repres. otros valores negociables","Deudas representadas en otros valores negociables");
			// The two-character "18" flushes "179", which is padded to "1790" and then to
			// movementDigits. A group header is never padded at the moment it is added, only when
			// a later code shows it to be a leaf.
			addAccount("18", "PASIVOS FIANZAS, GARANT. Y OTRS.CON.L.P.","PASIVOS POR FIANZAS, GARANT\u00cdAS Y OTROS CONCEPTOS A LARGO PLAZO");
				addAccount("180", "Fianzas recibidas a largo plazo");
				addAccount("181", "Anticipos recib.ventas o prest.serv.l.p.","Anticipos recibidos por ventas o prestaciones de servicios a largo plazo");
				addAccount("185", "Dep\u00f3sitos recibidos a largo plazo");
				addAccount("189", "Garant\u00edas financieras a largo plazo");
			addAccount("19", "SITUACIONES TRANSITORIAS DE FINANCIACI\u00d3N");
				addAccount("190", "Acciones o participaciones emitidas");
				addAccount("192", "Suscriptores de acciones");
				addAccount("194", "Capital emitido pendiente de inscripci\u00f3n");
				addAccount("195", "Acciones o part.emit.como pasivos finan.","Acciones o participaciones emitidas consideradas como pasivos financieros");
				addAccount("197", "Suscriptores acciones como pasivos fin.","Suscriptores de acciones consideradas como pasivos financieros");
				// Last code of group 1. The one-character "2" on the next call is shorter than
				// three, so "199" is padded there, first to "1990" and then on to movementDigits.
				addAccount("199", "Acc.o part. emit.como pas.fin.pdt.inscr.","Acciones o participaciones emitidas consideradas como pasivos financieros pendientes de inscripci\u00f3n.");
		// ── Cuenta 2: ACTIVO NO CORRIENTE ──
		addAccount("2", "ACTIVO NO CORRIENTE");
			// Because "20" is longer than "2", the flush is skipped, and when "20" is new lastCode
			// moves on to it, so the one-digit "2" is left unpadded. The same holds for each
			// one-digit group that is followed directly by its first two-digit code.
			addAccount("20", "INMOVILIZACIONES INTANGIBLES");
				addAccount("200", "Investigaci\u00f3n");
				addAccount("201", "Desarrollo");
				addAccount("202", "Concesiones administrativas");
				addAccount("203", "Propiedad industrial");
				addAccount("204", "Fondo de comercio");
				addAccount("205", "Derechos de traspaso");
				addAccount("206", "Aplicaciones inform\u00e1ticas");
				addAccount("209", "Anticipos inmovilizaciones intangibles","Anticipos para inmovilizaciones intangibles");
			addAccount("21", "INMOVILIZACIONES MATERIALES");
				addAccount("210", "Terrenos y bienes naturales");
				addAccount("211", "Construcciones");
				addAccount("212", "Instalaciones t\u00e9cnicas");
				addAccount("213", "Maquinaria");
				addAccount("214", "Utillaje");
				addAccount("215", "Otras instalaciones");
				addAccount("216", "Mobiliario");
				addAccount("217", "Equipos para procesos de informaci\u00f3n");
				addAccount("218", "Elementos de transporte");
				addAccount("219", "Otro inmovilizado material");
			addAccount("22", "INVERSIONES INMOBILIARIAS");
				addAccount("220", "Inversiones terrenos y bienes naturales","Inversiones en terrenos y bienes naturales");
				addAccount("221", "Inversiones en construcciones");
			addAccount("23", "INMOVILIZACIONES MATERIALES EN CURSO");
				addAccount("230", "Adaptaci\u00f3n terrenos y bienes naturales","Adaptaci\u00f3n de terrenos y bienes naturales");
				addAccount("231", "Construcciones en curso");
				addAccount("232", "Instalaciones t\u00e9cnicas en montaje");
				addAccount("233", "Maquinaria en montaje");
				addAccount("237", "Equipos procesos informaci\u00f3n en montaje","Equipos para procesos de informaci\u00f3n en montaje");
				addAccount("239", "Anticipos inmovilizaciones materiales","Anticipos para inmovilizaciones materiales");
			addAccount("24", "INVERSIONES FINAN. L.P. PARTES VINCULAD.","INVERSIONES FINANCIERAS A LARGO PLAZO EN PARTES VINCULADAS");
				addAccount("240", "Participaciones l.p.en partes vinculadas","Participaciones a largo plazo en partes vinculadas");
					addAccount("2403", "Participaciones l.p. empresas del grupo","Participaciones a largo plazo en empresas del grupo");
					addAccount("2404", "Participaciones l.p. empresas asociadas","Participaciones a largo plazo en empresas asociadas");
					addAccount("2405", "Participaciones l.p. otrs.partes vincul.","Participaciones a largo plazo en otras partes vinculadas");
				addAccount("241", "Valores represen. deuda l.p.partes vinc.","Valores representativos de deuda a largo plazo de partes vinculadas");
					addAccount("2413", "Valores represen. deuda l.p. empr.grupo","Valores representativos de deuda a largo plazo de empresas del grupo");
					addAccount("2414", "Valores represen. deuda l.p. empr. asoc.","Valores representativos de deuda a largo plazo de empresas asociadas");
					addAccount("2415", "Valores represen.deuda l.p. otrs.p.vinc.","Valores representativos de deuda a largo plazo de otras partes vinculadas");
				addAccount("242", "Cr\u00e9ditos largo plazo a partes vinculadas","Cr\u00e9ditos a largo plazo a partes vinculadas");
					addAccount("2423", "Cr\u00e9ditos largo plazo empresas del grupo","Cr\u00e9ditos a largo plazo a empresas del grupo");
					addAccount("2424", "Cr\u00e9ditos largo plazo empresas asociadas","Cr\u00e9ditos a largo plazo a empresas asociadas");
					addAccount("2425", "Cr\u00e9ditos largo plazo otras partes vinc.","Cr\u00e9ditos a largo plazo a otras partes vinculadas");
				addAccount("249", "Desemb.pdtes.particip.l.p.partes vincul.","Desembolsos pendientes sobre participaciones a largo plazo en partes vinculadas");
					addAccount("2493", "Desemb.pdtes.particip.l.p.empresas grupo","Desembolsos pendientes sobre participaciones a largo plazo en empresas del grupo");
					addAccount("2494", "Desemb.pdtes.perticip.l.p.empresas asoc.","Desembolsos pendientes sobre participaciones a largo plazo en empresas asociadas");
					addAccount("2495", "Desemb.pdtes.particip.l.p.otrs.p.vincul.","Desembolsos pendientes sobre participaciones a largo plazo en otras partes vinculadas");
			addAccount("25", "OTRAS INVERSIONES FINANCIERAS LARGO PLZ.","OTRAS INVERSIONES FINANCIERAS A LARGO PLAZO");
				addAccount("250", "Invers.finan.l.p.instrumentos patrimonio","Inversiones financieras a largo plazo en instrumentos de patrimonio");
				addAccount("251", "Valores representativos deuda largo plz.","Valores representativos de deuda a largo plazo");
				addAccount("252", "Cr\u00e9ditos a largo plazo");
				addAccount("253", "Cr\u00e9ditos l.p. enajenaci\u00f3n inmovilizado","Cr\u00e9ditos a largo plazo por enajenaci\u00f3n de inmovilizado");
				addAccount("254", "Cr\u00e9ditos a largo plazo al personal");
				addAccount("255", "Activos por derivados financieros l.plz.","Activos por derivados financieros a largo plazo");
					addAccount("2550", "Activos p.deriv.finan.l.p. cart.negcion.","Activos por derivados financieros a largo plazo, cartera de negociaci\u00f3n");
					addAccount("2553", "Activos p.deriv.fin.l.p. instr.cobertura","Activos por derivados financieros a largo plazo, instrumentos de cobertura");
				addAccount("257", "Der.reemb.contr.segur.retrib.lp.personal","Derechos de reembolso derivados de contratos de seguro relativos a retribuciones a largo plazo al personal");
				addAccount("258", "Imposiciones a largo plazo");
				addAccount("259", "Desemb.pdtes. particip.patrim.neto l.p.","Desembolsos pendientes sobre participaciones en el patrimonio neto a largo plazo");
			addAccount("26", "FIANZAS Y DEP\u00d3SITOS CONSTITUIDOS L.PLAZO","FIANZAS Y DEP\u00d3SITOS CONSTITUIDOS A LARGO PLAZO");
				addAccount("260", "Fianzas constituidas a largo plazo");
				addAccount("265", "Dep\u00f3sitos constituidos a largo plazo");
			// Flushes "265", since its three characters are not fewer than the two of "28". The
			// list jumps from group 26 to 28, and nothing here depends on consecutive group
			// numbers.
			addAccount("28", "AMORTIZACI\u00d3N ACUMULADA DEL INMOVILIZADO");
				addAccount("280", "Amortizaci\u00f3n acumulada inmov. intangible","Amortizaci\u00f3n acumulada del inmovilizado intangible");
					addAccount("2800", "Amortizaci\u00f3n acumulada de investigaci\u00f3n");
					addAccount("2801", "Amortizaci\u00f3n acumulada de desarrollo");
					addAccount("2802", "Amortizaci\u00f3n acum. concesiones adminis.","Amortizaci\u00f3n acumulada de concesiones administrativas");
					addAccount("2803", "Amortizaci\u00f3n acumulada prop. industrial","Amortizaci\u00f3n acumulada de propiedad industrial");
					addAccount("2805", "Amortizaci\u00f3n acumulada derechos traspaso","Amortizaci\u00f3n acumulada de derechos de traspaso");
					addAccount("2806", "Amortizaci\u00f3n acumul. aplic. inform\u00e1ticas","Amortizaci\u00f3n acumulada de aplicaciones inform\u00e1ticas");
				addAccount("281", "Amortizaci\u00f3n acum. inmovilizado material","Amortizaci\u00f3n acumulada del inmovilizado material");
					addAccount("2811", "Amortizaci\u00f3n acumulada de construcciones");
					addAccount("2812", "Amortizaci\u00f3n acum.instalaciones t\u00e9cnicas","Amortizaci\u00f3n acumulada de instalaciones t\u00e9cnicas");
					addAccount("2813", "Amortizaci\u00f3n acumulada de maquinaria");
					addAccount("2814", "Amortizaci\u00f3n acumulada de utillaje");
					addAccount("2815", "Amortizaci\u00f3n acum. otras instalaciones","Amortizaci\u00f3n acumulada de otras instalaciones");
					addAccount("2816", "Amortizaci\u00f3n acumulada de mobiliario");
					addAccount("2817", "Amortiz.acum. equip.procesos informaci\u00f3n","Amortizaci\u00f3n acumulada de equipos para procesos de informaci\u00f3n");
					addAccount("2818", "Amortizaci\u00f3n acumulada elemen.transporte","Amortizaci\u00f3n acumulada de elementos de transporte");
					addAccount("2819", "Amortiz.acumulada otro inmov. material","Amortizaci\u00f3n acumulada de otro inmovilizado material");
				addAccount("282", "Amortizaci\u00f3n acum. invers. inmobiliarias","Amortizaci\u00f3n acumulada de las inversiones inmobiliarias");
			addAccount("29", "DETERIORO VALOR DE ACTIVOS NO CORRIENTES","DETERIORO DE VALOR DE ACTIVOS NO CORRIENTES");
				addAccount("290", "Deterioro valor inmovilizado intengible","Deterioro de valor del inmovilizado intangible");
					addAccount("2900", "Deterioro de valor de investigaci\u00f3n");
					addAccount("2901", "Deterioro del valor de desarrollo");
					addAccount("2902", "Deterioro valor conces.administratativas","Deterioro de valor de concesiones administrativas");
					addAccount("2903", "Deterioro valor propiedad industrial","Deterioro de valor de propiedad industrial");
					addAccount("2905", "Deterioro valor de derechos de traspaso","Deterioro de valor de derechos de traspaso");
					addAccount("2906", "Deterioro val. aplicaciones inform\u00e1ticas","Deterioro de valor de aplicaciones inform\u00e1ticas");
				addAccount("291", "Deterioro valor inmovilizado material","Deterioro de valor del inmovilizado material");
					addAccount("2910", "Deterioro valor terrenos y bienes natur.","Deterioro de valor de terrenos y bienes naturales");
					addAccount("2911", "Deterioro de valor de construcciones");
					addAccount("2912", "Deterioro valor instalaciones t\u00e9cnicas","Deterioro de valor de instalaciones t\u00e9cnicas");
					addAccount("2913", "Deterioro de valor de maquinaria");
					addAccount("2914", "Deterioro de valor de utillaje");
					addAccount("2915", "Deterioro valor de otras instalaciones","Deterioro de valor de otras instalaciones");
					addAccount("2916", "Deterioro de valor de mobiliario");
					addAccount("2917", "Deterioro valor equipos proceso inform.","Deterioro de valor de equipos para procesos de informaci\u00f3n");
					addAccount("2918", "Deterioro valor de elementos transporte","Deterioro de valor de elementos de transporte");
					addAccount("2919", "Deterioro valor otro inmovilizado mater.","Deterioro de valor de otro inmovilizado material");
				addAccount("292", "Deterioro val. inversiones inmobiliarias","Deterioro de valor de las inversiones inmobiliarias");
					addAccount("2920", "Deterioro valor terrenos y bienes natur.","Deterioro de valor de los terrenos y bienes naturales");
					addAccount("2921", "Deterioro de valor de construcciones");
				addAccount("293", "Deterioro valor particip.l.p. part.vinc.","Deterioro de valor de participaciones a largo plazo en partes vinculadas");
					addAccount("2933", "Deterioro valor particip.l.p. empr.grupo","Deterioro de valor de participaciones a largo plazo en empresas del grupo");
					addAccount("2934", "Deterioro valor particip.l.p.emprs.asoc.","Deterioro de valor de participaciones a largo plazo en empresas asociadas");
					addAccount("2935", "Deterioro valor particip.l.p.ot.par.vin.","Deterioro de valor de participaciones a largo plazo en otras partes vinculadas");
				addAccount("294", "Deterioro v.valores repr.d.l.p.part.vin.","Deterioro de valor de valores representativos de deuda a largo plazo de partes vinculadas");
					addAccount("2943", "Deterioro v.valores repr.d.l.p.emp.grup.","Deterioro de valor de valores representativos de deuda a largo plazo de empresas del grupo");
					addAccount("2944", "Deterioro v.valores repr.d.l.p.emp.asoc.","Deterioro de valor de valores representativos de deuda a largo plazo de empresas asociadas");
					addAccount("2945", "Deterioro v.valores repr.d.l.p.o.p.vinc.","Deterioro de valor de valores representativos de deuda a largo plazo de otras partes vinculadas");
				addAccount("295", "Deterioro valor cr\u00e9d.l.p. a partes vinc.","Deterioro de valor de cr\u00e9ditos a largo plazo a partes vinculadas");
					addAccount("2953", "Deterioro valor cr\u00e9d.l.p. empresas grupo","Deterioro de valor de cr\u00e9ditos a largo plazo a empresas del grupo");
					addAccount("2954", "Deterioro valor cr\u00e9d.l.p. empresas asoc.","Deterioro de valor de cr\u00e9ditos a largo plazo a empresas asociadas");
					addAccount("2955", "Deterioro valor cr\u00e9d.l.p. o.partes.vinc.","Deterioro de valor de cr\u00e9ditos a largo plazo a otras partes vinculadas");
				addAccount("296", "Deterioro valor part. patrim. neto l.p.","Deterioro de valor de participaciones en el patrimonio neto a largo plazo");
				addAccount("297", "Deterioro v. valores represen.deuda l.p.","Deterioro de valor de valores representativos de deuda a largo plazo");
				// The final code of group 2 is padded when "3" is added: for example to "2980",
				// then to "298000" with a movementDigits of 6.
				addAccount("298", "Deterioro valor cr\u00e9ditos a largo plazo","Deterioro de valor de cr\u00e9ditos a largo plazo");
		// ── Cuenta 3: EXISTENCIAS ──
		addAccount("3", "EXISTENCIAS");
			addAccount("30", "COMERCIALES");
				addAccount("300", "Mercader\u00edas A");
				addAccount("301", "Mercader\u00edas B");
			addAccount("31", "MATERIAS PRIMAS");
				addAccount("310", "Materias primas A");
				addAccount("311", "Materias primas B");
			addAccount("32", "OTROS APROVISIONAMIENTOS");
				addAccount("320", "Elementos y conjuntos incorporables");
				addAccount("321", "Combustibles");
				addAccount("322", "Repuestos");
				addAccount("325", "Materiales diversos");
				addAccount("326", "Embalajes");
				addAccount("327", "Envases");
				addAccount("328", "Material de oficina");
			addAccount("33", "PRODUCTOS EN CURSO");
				addAccount("330", "Productos en curso A");
				addAccount("331", "Productos en curso B");
			addAccount("34", "PRODUCTOS SEMITERMINADOS");
				addAccount("340", "Productos semiterminados A");
				addAccount("341", "Productos semiterminados B");
			addAccount("35", "PRODUCTOS TERMINADOS");
				addAccount("350", "Productos terminados A");
				addAccount("351", "Productos terminados B");
			// Name and note differ only by abbreviation. Both are stored, the name as the second
			// bound value and the note as the third, and this class never compares them.
			addAccount("36", "SUBPRODUCTOS, RESIDUOS Y MATERIAL.RECUP.","SUBPRODUCTOS, RESIDUOS Y MATERIALES RECUPERADOS");
				addAccount("360", "Subproductos A");
				addAccount("361", "Subproductos B");
				addAccount("365", "Residuos A");
				addAccount("366", "Residuos B");
				addAccount("368", "Materiales recuperados A");
				addAccount("369", "Materiales recuperados B");
			addAccount("39", "DETERIORO DE VALOR DE LAS EXISTENCIAS");
				addAccount("390", "Deterioro de valor de las mercader\u00edas");
				addAccount("391", "Deterioro valor de las materias primas","Deterioro de valor de las materias primas");
				addAccount("392", "Deterioro valor otros aprovisionamientos","Deterioro de valor de otros aprovisionamientos");
				addAccount("393", "Deterioro de valor de productos en curso","Deterioro de valor de los productos en curso");
				addAccount("394", "Deterioro valor productos semiterminados","Deterioro de valor de los productos semiterminados");
				addAccount("395", "Deterioro valor de productos terminados","Deterioro de valor de los productos terminados");
				addAccount("396", "Deterioro valor subprod.resid.mat.recup.","Deterioro de valor de los subproductos, residuos y materiales recuperados");
		// ── Cuenta 4: ACREEDORES Y DEUDORES POR OPERACIONES COMERCIALES ──
		addAccount("4", "ACREEDORES Y DEUDORES OPERACIONES COMER.","ACREEDORES Y DEUDORES POR OPERACIONES COMERCIALES");
			addAccount("40", "PROVEEDORES");
				addAccount("400", "Proveedores");
				// Although indented like the three-digit codes, "4000" is placed by its code
				// alone: legacy mode stores level 4 and parent "400". In non-legacy mode "400" is
				// not padded, because "4000" is longer, while "4000" itself is flushed by "4004".
				addAccount("4000", "Proveedores (euros)");
				addAccount("4004", "Proveedores (moneda extranjera)");
				addAccount("4005", "Proveedores a largo plazo");
				addAccount("4009", "Proveedores, fact.pdt.recib. o formaliz.","Proveedores, facturas pendientes de recibir o de formalizar");
				// The three-character "401" flushes the four-character "4009" pending before it,
				// since 4 is not below 3; with movementDigits 6 the padded code is "400900".
				addAccount("401", "Proveedores, efectos comerciales a pagar");
				addAccount("403", "Proveedores, empresas del grupo");
					addAccount("4030", "Proveedores, empresas del grupo (euros)");
					addAccount("4031", "Efectos comerciales a pagar, empr. grupo","Efectos comerciales a pagar, empresas del grupo");
					addAccount("4034", "Proveedores, empresas grupo (moneda ex.)","Proveedores, empresas del grupo (moneda extranjera)");
					addAccount("4036", "Envases y embal. dev. proveed. emp.grupo","Envases y embalajes a devolver a proveedores, empresas del grupo");
					addAccount("4039", "Proveed. empr.grupo.fact.pdt.rec.o.form.","Proveedores, empresas del grupo, facturas pendientes de recibir o de formalizar");
				addAccount("404", "Proveedores, empresas asociadas");
				addAccount("405", "Proveedores, otras partes vinculadas");
				addAccount("406", "Envases y embalajes a devolver proveed.","Envases y embalajes a devolver a proveedores");
				addAccount("407", "Anticipos a proveedores");
			addAccount("41", "ACREEDORES VARIOS");
				addAccount("410", "Acreedores por prestaciones de servicios");
					addAccount("4100", "Acreedores prestaciones servicios (euro)","Acreedores por prestaciones de servicios (euros)");
					addAccount("4104", "Acreedores prest. servicios (moneda ex.)","Acreedores por prestaciones de servicios, (moneda extranjera)");
					addAccount("4109", "Acreed. prest.serv. fact.pdt.rec.o.form.","Acreedores por prestaciones de servicios, facturas pendientes de recibir o de formalizar");
				addAccount("411", "Acreedores, efectos comerciales a pagar");
				addAccount("415", "Acreedores comerciales no corrientes");
				addAccount("419", "Acreedores por operaciones en com\u00fan");
			addAccount("43", "CLIENTES");
				addAccount("430", "Clientes");
					addAccount("4300", "Clientes (euros)");
					addAccount("4304", "Clientes (moneda extranjera)");
					addAccount("4305", "Clientes por ventas y p.servicios a l.p.","Clientes por ventas y prestaciones de servicios a largo plazo");
					addAccount("4309", "Clientes, facturas pendientes formalizar","Clientes, facturas pendientes de formalizar");
				addAccount("431", "Clientes, efectos comerciales a cobrar");
					addAccount("4310", "Efectos comerciales en cartera");
					addAccount("4311", "Efectos comerciales descontados");
					addAccount("4312", "Efectos comerciales en gesti\u00f3n de cobro");
					addAccount("4315", "Efectos comerciales impagados");
				// The \" escapes put literal double-quote characters into the name. As a bound
				// parameter value the text is sent as data, so the quotes need no SQL escaping.
				addAccount("432", "Clientes, operaciones de \"factoring\"");
				addAccount("433", "Clientes, empresas del grupo");
					addAccount("4330", "Clientes empresas del grupo (euros)");
					addAccount("4331", "Efectos comerciales a cobrar, empr.grupo","Efectos comerciales a cobrar, empresas del grupo");
					addAccount("4332", "Clientes empr. grupo, oper. \"factoring\"","Clientes empresas del grupo, operaciones de \"factoring\"");
					addAccount("4334", "Clientes empresas grupo (moneda extran.)","Clientes empresas del grupo (moneda extranjera)");
					addAccount("4336", "Clientes empresas grupo de dudoso cobro","Clientes empresas del grupo de dudoso cobro");
					addAccount("4337", "Envales y embal.dev. clientes empr.grupo","Envases y embalajes a devolver a clientes, empresas del grupo");
					addAccount("4339", "Clientes empresas grupo, fact.pdt. form.","Clientes empresas del grupo, facturas pendientes de formalizar");
				addAccount("434", "Clientes, empresas asociadas");
				addAccount("435", "Clientes, otras partes vinculadas");
				addAccount("436", "Clientes de dudoso cobro");
				addAccount("437", "Envases y embalajes devolv. por clientes","Envases y embalajes a devolver por clientes");
				addAccount("438", "Anticipos de clientes");
			addAccount("44", "DEUDORES VARIOS");
				addAccount("440", "Deudores");
					addAccount("4400", "Deudores (euros)");
					addAccount("4404", "Deudores (moneda extranjera)");
					addAccount("4409", "Deudores, facturas pendientes formalizar","Deudores, facturas pendientes de formalizar");
				addAccount("441", "Deudores, efectos comerciales a cobrar");
					addAccount("4410", "Deudores, efectos comerciales en cartera");
					addAccount("4411", "Deudores, efectos comercial. descontados","Deudores, efectos comerciales descontados");
					addAccount("4412", "Deudores, efectos comerc. gesti\u00f3n cobro","Deudores, efectos comerciales en gesti\u00f3n de cobro");
					addAccount("4415", "Deudores, efectos comerciales impagados");
				addAccount("445", "Deudores comerciales no corrientes");
				addAccount("446", "Deudores de dudoso cobro");
				addAccount("449", "Deudores por operaciones en com\u00fan");
			addAccount("46", "PERSONAL");
				addAccount("460", "Anticipos de remuneraciones");
				addAccount("465", "Remuneraciones pendientes de pago");
				addAccount("466", "Remun.mediante.sist.aport.def.pdtes.pago","Remuneraciones mediante sistemas de aportaci\u00f3n definida pendientes de pago");
			addAccount("47", "ADMINISTRACIONES P\u00daBLICAS");
				addAccount("470", "Hacienda P\u00fablica, deudora divers.concep.","Hacienda P\u00fablica, deudora por diversos conceptos");
					addAccount("4700", "Hacienda P\u00fablica, deudora por IVA");
					addAccount("4708", "Hacienda P\u00fablica, deudora p.subv.conced.","Hacienda P\u00fablica, deudora por subvenciones concedidas");
					addAccount("4709", "Hacienda P\u00fablica, deudora p.dev.impuesto","Hacienda P\u00fablica, deudora por devoluci\u00f3n de impuestos");
				addAccount("471", "Organismos Seguridad Social, deudores","Organismos de la Seguridad Social, deudores");
				addAccount("472", "Hacienda P\u00fablica, IVA soportado");
					// Uses the same name as its parent "472". Nothing in this class compares
					// names, so the two rows differ only by code, level and parent.
					addAccount("4720", "Hacienda P\u00fablica, IVA soportado");
					addAccount("4721", "IVA soportado RECC no deducido");
				addAccount("473", "Hacienda P\u00fablica, retenc. y pagos a cta.","Hacienda P\u00fablica, retenciones y pagos a cuenta");
				addAccount("474", "Activos por impuesto diferido");
					addAccount("4740", "Activos p.difer. temporarias deducibles","Activos por diferencias temporarias deducibles");
					addAccount("4742", "Derechos por deduc.y bonif.pdtes.aplicar","Derechos por deducciones y bonificaciones pendientes de aplicar");
					addAccount("4745", "Cr\u00e9dito p. p\u00e9rdidas a compensar ejercio","Cr\u00e9dito por p\u00e9rdidas a compensar del ejercicio");
				addAccount("475", "Hacienda P\u00fablica, acreed. p.concep.fisc.","Hacienda P\u00fablica, acreedora por conceptos fiscales");
					addAccount("4750", "Hacienda P\u00fablica, acreedora por IVA");
					addAccount("4751", "Hacienda P\u00fablica, acreed.p.retenc.pract.","Hacienda P\u00fablica, acreedora por retenciones practicadas");
					addAccount("4752", "Hacienda P\u00fablica, acreed.p.impuesto soc.","Hacienda P\u00fablica, acreedora por impuesto sobre sociedades");
					addAccount("4758", "Hacienda P\u00fablica, acreed.p.subven.reint.","Hacienda P\u00fablica, acreedora por subvenciones a reintegrar");
				addAccount("476", "Organismos Seguridad Social, acreedores","Organismos de la Seguridad Social, acreedores");
				addAccount("477", "Hacienda P\u00fablica, IVA repercutido");
				addAccount("478", "Hacienda P\u00fablica, IVA diferido");
				addAccount("479", "Pasivos por difer.temporarias imponibles","Pasivos por diferencias temporarias imponibles");
			addAccount("48", "AJUSTES POR PERIODIFICACI\u00d3N");
				addAccount("480", "Gastos anticipados");
				addAccount("485", "Ingresos anticipados");
			addAccount("49", "DETERIORO VALOR CR\u00c9D.COMER.Y PROVIS.C.P.","DETERIORO DE VALOR DE CR\u00c9DITOS COMERCIALES Y PROVISIONES A CORTO PLAZO");
				addAccount("490", "Deterioro valor cr\u00e9ditos oper.comercial.","Deterioro de valor de cr\u00e9ditos por operaciones comerciales");
				addAccount("493", "Deterioro valor cr\u00e9d.oper.comer.par.vin.","Deterioro de valor de cr\u00e9ditos por operaciones comerciales con partes vinculadas");
					addAccount("4933", "Deterioro valor cr\u00e9d.oper.comer.emp.gru.","Deterioro de valor de cr\u00e9ditos por operaciones comerciales con empresas del grupo");
					addAccount("4934", "Deterioro valor cr\u00e9d.oper.comer.emp.aso.","Deterioro de valor de cr\u00e9ditos por operaciones comerciales con empresas asociadas");
					addAccount("4935", "Deterioro valor cr\u00e9d.oper.comer.o.p.vin.","Deterioro de valor de cr\u00e9ditos por operaciones comerciales con otras partes vinculadas");
				addAccount("499", "Provisiones por operaciones comerciales");
					addAccount("4994", "Provisi\u00f3n por contratos onerosos");
					// With a movementDigits of 4, the flush triggered by "5" computes "4999"
					// itself as the target. deleteRow removes the row saveAccount just inserted
					// and rowWriter inserts it again, leaving a single row.
					addAccount("4999", "Provisi\u00f3n otras operaciones comerciales","Provisi\u00f3n para otras operaciones comerciales");
		// ── Cuenta 5: CUENTAS FINANCIERAS ──
		addAccount("5", "CUENTAS FINANCIERAS");
			// Nothing in this class trims or measures the name or note; this long note is bound
			// exactly as written, and any size limit is left to the table.
			addAccount("50", "EMPR\u00c9ST.DEUDAS CARAC.ESP.Y.OT.EM.AN.C.P.","EMPR\u00c9STITOS, DEUDAS CON CARACTER\u00cdSTICAS ESPECIALES Y OTRAS EMISIONES AN\u00c1LOGAS A CORTO PLAZO");
				addAccount("500", "Obligaciones y bonos a corto plazo");
				addAccount("501", "Obligaciones y bonos convertibles c.p.","Obligaciones y bonos convertibles a corto plazo");
				addAccount("502", "Acciones o particip.c.p. cons.pasiv.fin.","Acciones o participaciones a corto plazo consideradas como pasivos financieros");
				addAccount("505", "Deudas represen.otros valores negoc.c.p.","Deudas representadas en otros valores negociables a corto plazo");
				addAccount("506", "Intereses c.p. empr\u00e9stitos y o.emis.an\u00e1.","Intereses a corto plazo de empr\u00e9stitos y otras emisiones an\u00e1logas");
				addAccount("507", "Dividendos de acc.o part.como pas.finan.","Dividendos de acciones o participaciones consideradas como pasivos financieros");
				addAccount("509", "Valores negociables amortizados");
					// Parent "509" in legacy mode. In non-legacy mode "509" is not padded, because
					// "5090" is longer; "5090" is flushed by "5091" on the next call.
					addAccount("5090", "Obligaciones y bonos amortizados");
					addAccount("5091", "Obligaciones y bonos convert.amortizados","Obligaciones y bonos convertibles amortizados");
					addAccount("5095", "Otros valores negociables amortizados");
			addAccount("51", "DEUDAS C.P. CON PARTES VINCULADAS","DEUDAS A CORTO PLAZO CON PARTES VINCULADAS");
				addAccount("510", "Deudas c.p. entidades cr\u00e9dito vinculadas","Deudas a corto plazo con entidades de cr\u00e9dito vinculadas");
					addAccount("5103", "Deudas c.p. entidades cr\u00e9dito, emp.grupo","Deudas a corto plazo con entidades de cr\u00e9dito, empresas del grupo");
					addAccount("5104", "Deudas c.p. entidades cr\u00e9dito, emp.asoc.","Deudas a corto plazo con entidades de cr\u00e9dito, empresas asociadas");
					addAccount("5105", "Deudas c.p. otras entid. cr\u00e9dito vincul.","Deudas a corto plazo con otras entidades de cr\u00e9dito vinculadas");
				addAccount("511", "Proveed. inmov. c.p., partes vinculadas","Proveedores de inmovilizado a corto plazo, partes vinculadas");
					addAccount("5113", "Proveedores inmov. c.p., empresas grupo","Proveedores de inmovilizado a corto plazo, empresas del grupo");
					addAccount("5114", "Proveedores inmov. c.p., empresas asoc.","Proveedores de inmovilizado a corto plazo, empresas asociadas");
					addAccount("5115", "Proveedores inmov. c.p., otras p.vincul.","Proveedores de inmovilizado a corto plazo, otras partes vinculadas");
				addAccount("512", "Acreedores arrend.finan. c.p. p.vincul.","Acreedores por arrendamiento financiero a corto plazo, partes vinculadas");
					addAccount("5123", "Acreedores arrend.finan. c.p. empr.grupo","Acreedores por arrendamiento financiero a corto plazo, empresas del grupo");
					addAccount("5124", "Acreedores arrend.finan. c.p. empr.asoc.","Acreedores por arrendamiento financiero a corto plazo, empresas asociadas");
					addAccount("5125", "Acreed.arrend.finan. c.p. o.part.vincul.","Acreedores por arrendamiento financiero a corto plazo, otras partes vinculadas");
				addAccount("513", "Otras deudas c.p. con partes vinculadas","Otras deudas a corto plazo con partes vinculadas");
					addAccount("5133", "Otras deudas c.p. con empresas del grupo","Otras deudas a corto plazo con empresas del grupo");
					addAccount("5134", "Otras deudas c.p. con empresas asociadas","Otras deudas a corto plazo con empresas asociadas");
					addAccount("5135", "Otras deudas c.p. con otras partes vinc.","Otras deudas a corto plazo con otras partes vinculadas");
				addAccount("514", "Intereses c.p. deudas con partes vincul.","Intereses a corto plazo de deudas con partes vinculadas");
					addAccount("5143", "Intereses c.p., empresas del grupo","Intereses a corto plazo de deudas, empresas del grupo");
					addAccount("5144", "Intereses c.p., empresas asociadas","Intereses a corto plazo de deudas, empresas asociadas");
					addAccount("5145", "Intereses c.p. deudas, otras partes vin.","Intereses a corto plazo de deudas, otras partes vinculadas");
			addAccount("52", "DEUDAS C.P. PR\u00c9STAMOS RECIB. Y O.CONCEP.","DEUDAS A CORTO PLAZO POR PR\u00c9STAMOS RECIBIDOS Y OTROS CONCEPTOS");
				addAccount("520", "Deudas a c.p. con entidades de cr\u00e9dito","Deudas a corto plazo con entidades de cr\u00e9dito");
					addAccount("5200", "Pr\u00e9stamos a c.p. de entidades de cr\u00e9dito","Pr\u00e9stamos a corto plazo de entidades de cr\u00e9dito");
					addAccount("5201", "Deudas a c.p. por cr\u00e9dito dispuesto","Deudas a corto plazo por cr\u00e9dito dispuesto");
					addAccount("5208", "Deudas por efectos descontados");
					addAccount("5209", "Deudas por operaciones de \"factoring\"");
				addAccount("521", "Deudas a corto plazo");
				addAccount("522", "Deudas c.p.transf.subven.donac y legados","Deudas a corto plazo transformables en subvenciones, donaciones y legados");
				addAccount("523", "Proveedores de inmovilizado a crto.plazo","Proveedores de inmovilizado a corto plazo");
				addAccount("524", "Acreedores arrendamiento financiero c.p.","Acreedores por arrendamiento financiero a corto plazo");
				addAccount("525", "Efectos a pagar a corto plazo");
				addAccount("526", "Dividendo activo a pagar");
				addAccount("527", "Intereses c.p. deudas entidades cr\u00e9dito","Intereses a corto plazo de deudas con entidades de cr\u00e9dito");
				addAccount("528", "Intereses a corto plazo de deudas");
				addAccount("529", "Provisiones a corto plazo");
					addAccount("5290", "Provisi\u00f3n c.p. retribuciones personal","Provisi\u00f3n a corto plazo por retribuciones al personal");
					addAccount("5291", "Provisi\u00f3n a corto plazo para impuestos");
					addAccount("5292", "Provisi\u00f3n c.p. otras responsabilidades","Provisi\u00f3n a corto plazo para otras responsabilidades");
					addAccount("5293", "Provis.c.p. desman.retiro.o rehab.inmov.","Provisi\u00f3n a corto plazo por desmantelamiento, retiro o rehabilitaci\u00f3n del inmovilizado");
					addAccount("5295", "Provisi\u00f3n c.p. actuaciones medioambient.","Provisi\u00f3n a corto plazo para actuaciones medioambientales");
					addAccount("5296", "Provisi\u00f3n c.p. para reestructuraciones","Provisi\u00f3n a corto plazo para reestructuraciones");
					addAccount("5297", "Provisi\u00f3n c.p. trans.pagos.instr.patrim.","Provisi\u00f3n a corto plazo por transacciones con pagos basados en instrumentos de patrimonio");
			addAccount("53", "INVERSIONES FIN. C.P. PARTES VINCULADAS","INVERSIONES FINANCIERAS A CORTO PLAZO EN PARTES VINCULADAS");
				addAccount("530", "Participaciones c.p. partes vinculadas","Participaciones a corto plazo en partes vinculadas");
					addAccount("5303", "Participaciones c.p., en empresas grupo","Participaciones a corto plazo, en empresas del grupo");
					addAccount("5304", "Participaciones c.p., empresas asociadas","Participaciones a corto plazo, en empresas asociadas");
					addAccount("5305", "Participaciones c.p., otras.partes.vinc.","Participaciones a corto plazo, en otras partes vinculadas");
				addAccount("531", "Valores represen. deuda c.p. partes.vin.","Valores representativos de deuda a corto plazo de partes vinculadas");
					addAccount("5313", "Valores represen. deuda c.p. empr.grupo","Valores representativos de deuda a corto plazo de empresas del grupo");
					addAccount("5314", "Valores represen. deuda c.p. empr.asoc.","Valores representativos de deuda a corto plazo de empresas asociadas");
					addAccount("5315", "Valores represen. deuda c.p. otr.p.vin.","Valores representativos de deuda a corto plazo de otras partes vinculadas");
				addAccount("532", "Cr\u00e9ditos c.p. a partes vinculadas","Cr\u00e9ditos a corto plazo a partes vinculadas");
					addAccount("5323", "Cr\u00e9ditos c.p. a empresas del grupo","Cr\u00e9ditos a corto plazo a empresas del grupo");
					addAccount("5324", "Cr\u00e9ditos c.p. a empresas asociadas","Cr\u00e9ditos a corto plazo a empresas asociadas");
					addAccount("5325", "Cr\u00e9ditos c.p. a otras partes vinculadas","Cr\u00e9ditos a corto plazo a otras partes vinculadas");
				addAccount("533", "Intereses c.p. val.represen.deuda.p.vin.","Intereses a corto plazo de valores representativos de deuda de partes vinculadas");
					addAccount("5333", "Intereses c.p. val.repres.deuda.em.grupo","Intereses a corto plazo de valores representativos de deuda de empresas del grupo");
					addAccount("5334", "Intereses c.p. val.repres.deuda emp.aso.","Intereses a corto plazo de valores representativos de deuda de empresas asociadas");
					addAccount("5335", "Intereses c.p. val.repr.deuda.o.par.vin.","Intereses a corto plazo de valores representativos de deuda de otras partes vinculadas");
				addAccount("534", "Intereses c.p. cr\u00e9ditos partes vinculad.","Intereses a corto plazo de cr\u00e9ditos a partes vinculadas");
					addAccount("5343", "Intereses c.p. cr\u00e9ditos empresas grupo","Intereses a corto plazo de cr\u00e9ditos a empresas del grupo");
					addAccount("5344", "Intereses c.p. cr\u00e9ditos empresas asoc.","Intereses a corto plazo de cr\u00e9ditos a empresas asociadas");
					addAccount("5345", "Intereses c.p. cr\u00e9ditos a otr.par.vinc.","Intereses a corto plazo de cr\u00e9ditos a otras partes vinculadas");
				addAccount("535", "Dividendo cobrar invers.finan.part.vinc.","Dividendo a cobrar de inversiones financieras en partes vinculadas");
					addAccount("5353", "Dividendo a cobrar de empresas del grupo");
					addAccount("5354", "Dividendo a cobrar de empresas asociadas");
					addAccount("5355", "Dividendo a cobrar otras partes vincul.","Dividendo a cobrar de otras partes vinculadas");
				addAccount("539", "Desemb. pdtes.sobre part. c.p. par.vinc.","Desembolsos pendientes sobre participaciones a corto plazo en partes vinculadas");
					addAccount("5393", "Desembolsos pdtes.particip.c.p.emp.grupo","Desembolsos pendientes sobre participaciones a corto plazo en empresas del grupo");
					addAccount("5394", "Desembolsos pdtes.particip.c.p. emp.aso.","Desembolsos pendientes sobre participaciones a corto plazo en empresas asociadas");
					addAccount("5395", "Desemb.pdtes.sobre part.c.p.otr.par.vin.","Desembolsos pendientes sobre participaciones a corto plazo en otras partes vinculadas");
			addAccount("54", "OTRAS INVERSIONES FINANCIERAS CRTO.PLAZO","OTRAS INVERSIONES FINANCIERAS A CORTO PLAZO");
				addAccount("540", "Inversiones finan. c.p. instr.patrimonio","Inversiones financieras a corto plazo en instrumentos de patrimonio");
				addAccount("541", "Valores representativos de deuda c.p.","Valores representativos de deuda a corto plazo");
				addAccount("542", "Cr\u00e9ditos a corto plazo");
				addAccount("543", "Cr\u00e9ditos c.p. enajenaci\u00f3n inmovilizado","Cr\u00e9ditos a corto plazo por enajenaci\u00f3n de inmovilizado");
				addAccount("544", "Cr\u00e9ditos a corto plazo al personal");
				addAccount("545", "Dividendo a cobrar");
				addAccount("546", "Intereses c.p. valores represen. deudas","Intereses a corto plazo de valores representativos de deudas");
				addAccount("547", "Intereses a corto plazo de cr\u00e9ditos");
				addAccount("548", "Imposiciones a corto plazo");
				addAccount("549", "Desembolsos pdtes. part.patrim.neto c.p.","Desembolsos pendientes sobre participaciones en el patrimonio neto a corto plazo");
			addAccount("55", "OTRAS CUENTAS NO BANCARIAS");
				addAccount("550", "Titular de la explotaci\u00f3n");
				addAccount("551", "Cuenta corriente con socios y administr.","Cuenta corriente con socios y administradores");
				addAccount("552", "Cuenta corriente otras pers. y ent.vinc.","Cuenta corriente con otras personas y entidades vinculadas");
					addAccount("5523", "Cuenta corriente con empresas del grupo");
					addAccount("5524", "Cuenta corriente con empresas asociadas");
					addAccount("5525", "Cuenta corriente otras partes vinculadas","Cuenta corriente con otras partes vinculadas");
				addAccount("553", "Cuentas corrientes fusiones y escisiones","Cuentas corrientes en fusiones y escisiones");
					addAccount("5530", "Socios de sociedad disuelta");
					addAccount("5531", "Socios, cuenta de fusi\u00f3n");
					addAccount("5532", "Socios de sociedad escindida");
					addAccount("5533", "Socios, cuenta de escisi\u00f3n");
				addAccount("554", "Cta.corr. uniones.temp.empr.y com.bienes","Cuenta corriente con uniones temporales de empresas y comunidades de bienes");
				addAccount("555", "Partidas pendientes de aplicaci\u00f3n");
				addAccount("556", "Desemb. exig. sobre particip.patrim.neto","Desembolsos exigidos sobre participaciones en el patrimonio neto");
					addAccount("5563", "Desemb. exig. sobre particip. emp.grupo","Desembolsos exigidos sobre participaciones, empresas del grupo");
					addAccount("5564", "Desemb. exig. sobre particip. empr.asoc.","Desembolsos exigidos sobre participaciones, empresas asociadas");
					addAccount("5565", "Desemb. exig. sobre particip. ot.pa.vin.","Desembolsos exigidos sobre participaciones, otras partes vinculadas");
					addAccount("5566", "Desemb. exig. sobre particip. otr. empr.","Desembolsos exigidos sobre participaciones de otras empresas");
				addAccount("557", "Dividendo activo a cuenta");
				addAccount("558", "Socios por desembolsos exigidos");
					addAccount("5580", "Socios desem.exig.sobre acc. o part.ord.","Socios por desembolsos exigidos sobre acciones o participaciones ordinarias");
					addAccount("5585", "Socios desemb.exig.acc. o part. pas.fin.","Socios por desembolsos exigidos sobre acciones o participaciones consideradas como pasivos financieros");
				addAccount("559", "Derivados financieros a corto plazo");
					addAccount("5590", "Activos deriv.finan.c.p., cart. negocia.","Activos por derivados financieros a corto plazo, cartera de negociaci\u00f3n");
					addAccount("5593", "Activos deriv.finan.c.p., inst.cobertura","Activos por derivados financieros a corto plazo, instrumentos de cobertura");
					addAccount("5595", "Pasivos deriv.finan.c.p., cart. negocia.","Pasivos por derivados financieros a corto plazo, cartera de negociaci\u00f3n");
					addAccount("5598", "Pasivos deriv.finan.c.p., inst.cobertura","Pasivos por derivados financieros a corto plazo, instrumentos de cobertura");
			addAccount("56", "FIANZAS Y DEP.REC.Y CONST.C.P. Y AJ.PER.","FIANZAS Y DEP\u00d3SITOS RECIBIDOS Y CONSTITUIDOS A CORTO PLAZO Y AJUSTES POR PERIODIFICACI\u00d3N");
				addAccount("560", "Fianzas recibidas a corto plazo");
				addAccount("561", "Dep\u00f3sitos recibidos a corto plazo");
				addAccount("565", "Fianzas constituidas a corto plazo");
				addAccount("566", "Dep\u00f3sitos constituidos a corto plazo");
				addAccount("567", "Intereses pagados por anticipado");
				addAccount("568", "Intereses cobrados por anticipado");
				addAccount("569", "Garant\u00edas financieras a corto plazo");
			addAccount("57", "TESORER\u00cdA");
				addAccount("570", "Caja, euros");
				addAccount("571", "Caja, moneda extranjera");
				addAccount("572", "Bancos e instit. cr\u00e9dito c/c vista, eur.","Bancos e instituciones de cr\u00e9dito c/c vista, euros");
				addAccount("573", "Bancos e ins.cr\u00e9dito c/c, vista, mon.ex.","Bancos e instituciones de cr\u00e9dito c/c vista, moneda extranjera");
				addAccount("574", "Bancos e ins.cr\u00e9dito, ctas.ahorro, euros","Bancos e instituciones de cr\u00e9dito, cuentas de ahorro, euros");
				addAccount("575", "Bancos e ins.cr\u00e9dito, ct.ahorro, mon.ex.","Bancos e instituciones de cr\u00e9dito, cuentas de ahorro, moneda extranjera");
				addAccount("576", "Inversiones corto plazo de gran liquidez","Inversiones a corto plazo de gran liquidez");
			addAccount("58", "ACTIV.NO.CORR.VENTA Y ACTIV.Y.PASIV.ASO.","ACTIVOS NO CORRIENTES MANTENIDOS PARA LA VENTA Y ACTIVOS Y PASIVOS ASOCIADOS");
				addAccount("580", "Inmovilizado");
				addAccount("581", "Inversiones con personas y entid.vincul.","Inversiones con personas y entidades vinculadas");
				addAccount("582", "Inversiones financieras");
				addAccount("583", "Existencias, deud.com.y otras cts.cobrar","Existencias, deudores comerciales y otras cuentas a cobrar");
				addAccount("584", "Otros activos");
				addAccount("585", "Provisiones");
				addAccount("586", "Deudas con caracter\u00edsticas especiales");
				addAccount("587", "Deudas con personas y entid.vinculadas","Deudas con personas y entidades vinculadas");
				addAccount("588", "Acreedores comerc. y otras ctas. a pagar","Acreedores comerciales y otras cuentas a pagar");
				addAccount("589", "Otros pasivos");
			addAccount("59", "DETER.VAL.INV.FIN.C.P. Y AC.NO.CO.MA.VE.","DETERIORO DEL VALOR DE INVERSIONES FINANCIERAS A CORTO PLAZO Y DE ACTIVOS NO CORRIENTES MANTENIDOS PARA LA VENTA");
				addAccount("593", "Deterioro valor part.c.p. partes vincul.","Deterioro de valor de participaciones a corto plazo en partes vinculadas");
					addAccount("5933", "Deterioro valor part.c.p. empresas grupo","Deterioro de valor de participaciones a corto plazo en empresas del grupo");
					addAccount("5934", "Deterioro valor part.c.p. empresas.asoc.","Deterioro de valor de participaciones a corto plazo en empresas asociadas");
					addAccount("5935", "Deterioro valor part.c.p. otr.part.vinc.","Deterioro de valor de participaciones a corto plazo en otras partes vinculadas");
				addAccount("594", "Deterioro val.valores rep.deu.c.p.pa.vi.","Deterioro de valor de valores representativos de deuda a corto plazo de partes vinculadas");
					addAccount("5943", "Deterioro val.valores rep.deu.c.p.em.gr.","Deterioro de valor de valores representativos de deuda a corto plazo de empresas del grupo");
					addAccount("5944", "Deterioro val.valores rep.deu.c.p.em.as.","Deterioro de valor de valores representativos de deuda a corto plazo de empresas asociadas");
					addAccount("5945", "Deterioro val.valores rep.deu.c.p.o.p.v.","Deterioro de valor de valores representativos de deuda a corto plazo de otras partes vinculadas");
				addAccount("595", "Deterioro valor cr\u00e9d.c.p. partes vincul.","Deterioro de valor de cr\u00e9ditos a corto plazo a partes vinculadas");
					addAccount("5953", "Deterioro valor cr\u00e9d.c.p. empresas grupo","Deterioro de valor de cr\u00e9ditos a corto plazo a empresas del grupo");
					addAccount("5954", "Deterioro valor cr\u00e9d.c.p. empresas asoc.","Deterioro de valor de cr\u00e9ditos a corto plazo a empresas asociadas");
					addAccount("5955", "Deterioro valor cr\u00e9d.c.p. otr.par.vinc.","Deterioro de valor de cr\u00e9ditos a corto plazo a otras partes vinculadas");
				addAccount("596", "Deterioro valor participaciones c.p.","Deterioro de valor de participaciones a corto plazo");
				addAccount("597", "Deterioro val.valores repres.deuda.c.p.","Deterioro de valor de valores representativos de deuda a corto plazo");
				addAccount("598", "Deterioro valor de cr\u00e9ditos corto plazo","Deterioro de valor de cr\u00e9ditos a corto plazo");
				addAccount("599", "Deterioro val.activ. no corrientes venta","Deterioro de valor de activos no corrientes mantenidos para la venta");
					addAccount("5990", "Deterioro valor inmov.no corriente.venta","Deterioro de valor de inmovilizado no corriente mantenido para la venta");
					addAccount("5991", "Det.val.inv.per. y ent.vin.no corr.venta","Deterioro de valor de inversiones con personas y entidades vinculadas no corrientes mantenidas para la venta");
					addAccount("5992", "Det.valor.invers.finan.no corrtes. venta","Deterioro de valor de inversiones financieras no corrientes mantenidas para la venta");
					addAccount("5993", "Det.val.ex,deu.com,cts.cob.grp.enaj.ven.","Deterioro de valor de existencias, deudores comerciales y otras cuentas a cobrar integrados en un grupo enajenable mantenido para la venta");
					// Flushed by "6" on the next call. Being four characters long, it skips the
					// first padding loop, so only the movementDigits padding and the
					// delete-then-insert apply.
					addAccount("5994", "Det.valor otros activos mantenidos venta","Deterioro de valor de otros activos mantenidos para la venta");
		// ── Cuenta 6: COMPRAS Y GASTOS ──
		addAccount("6", "COMPRAS Y GASTOS");
			addAccount("60", "COMPRAS");
				addAccount("600", "Compras de mercader\u00edas");
				addAccount("601", "Compras de materias primas");
				addAccount("602", "Compras de otros aprovisionamientos");
				addAccount("606", "Descuentos sobre compras por pronto pago");
					addAccount("6060", "Descuentos compras p.p. mercader\u00edas","Descuentos sobre compras por pronto pago de mercader\u00edas");
					addAccount("6061", "Descuentos compras p.p. materias primas","Descuentos sobre compras por pronto pago de materias primas");
					addAccount("6062", "Descuentos compras p.p. otros aprovis.","Descuentos sobre compras por pronto pago de otros aprovisionamientos");
				addAccount("607", "Trabajos realizados por otras empresas");
				addAccount("608", "Devoluciones compras y operac. similares","Devoluciones de compras y operaciones similares");
					addAccount("6080", "Devoluciones de compras de mercader\u00edas");
					addAccount("6081", "Devoluciones de compras materias primas","Devoluciones de compras de materias primas");
					addAccount("6082", "Devoluciones compras otros aprovisionam.","Devoluciones de compras de otros aprovisionamientos");
				addAccount("609", "\"Rappels\" por compras");
					addAccount("6090", "\"Rappels\" por compras de mercader\u00edas");
					addAccount("6091", "\"Rappels\" por compras de materias primas");
					addAccount("6092", "\"Rappels\" por compras de otros aprovis.","\"Rappels\" por compras de otros aprovisionamientos");
			addAccount("61", "VARIACI\u00d3N DE EXISTENCIAS");
				addAccount("610", "Variaci\u00f3n de existencias de mercader\u00edas");
				addAccount("611", "Variaci\u00f3n de existencias materias primas","Variaci\u00f3n de existencias de materias primas");
				addAccount("612", "Variaci\u00f3n existencias otros aprovision.","Variaci\u00f3n de existencias de otros aprovisionamientos");
			addAccount("62", "SERVICIOS EXTERIORES");
				addAccount("620", "Gastos investig. y desarrollo ejercicio","Gastos en investigaci\u00f3n y desarrollo del ejercicio");
				addAccount("621", "Arrendamientos y c\u00e1nones");
				addAccount("622", "Reparaciones y conservaci\u00f3n");
				addAccount("623", "Servicios profesionales independientes","Servicios de profesionales independientes");
				addAccount("624", "Transportes");
				addAccount("625", "Primas de seguros");
				addAccount("626", "Servicios bancarios y similares");
				addAccount("627", "Publicidad, propaganda y relac. p\u00fablicas","Publicidad, propaganda y relaciones p\u00fablicas");
				addAccount("628", "Suministros");
				addAccount("629", "Otros servicios");
			addAccount("63", "TRIBUTOS");
				addAccount("630", "Impuesto sobre beneficios");
					addAccount("6300", "Impuesto corriente");
					addAccount("6301", "Impuesto diferido");
				addAccount("631", "Otros tributos");
				addAccount("633", "Ajustes negativos imposici\u00f3n beneficios","Ajustes negativos en la imposici\u00f3n sobre beneficios");
				addAccount("634", "Ajustes negativos imposici\u00f3n indirecta","Ajustes negativos en la imposici\u00f3n indirecta");
					// Parent "634" in legacy mode. The preceding "634" is not padded here, since 3
					// < 4.
					addAccount("6341", "Ajustes negativos IVA activo corriente","Ajustes negativos en IVA de activo corriente");
					addAccount("6342", "Ajustes negativos en IVA de inversiones");
				addAccount("636", "Devoluci\u00f3n de impuestos");
				addAccount("638", "Ajustes positivos imposici\u00f3n beneficios","Ajustes positivos en la imposici\u00f3n sobre beneficios");
				addAccount("639", "Ajustes positivos imposici\u00f3n indirecta","Ajustes positivos en la imposici\u00f3n indirecta");
					addAccount("6391", "Ajustes positivos IVA activo corriente","Ajustes positivos en IVA de activo corriente");
					addAccount("6392", "Ajustes positivos en IVA de inversiones");
			addAccount("64", "GASTOS DE PERSONAL");
				addAccount("640", "Sueldos y salarios");
				addAccount("641", "Indemnizaciones");
				addAccount("642", "Seguridad Social a cargo de la empresa");
				addAccount("643", "Retrib. l.p. mediate sist.aport.definida","Retribuciones a largo plazo mediante sistemas de aportaci\u00f3n definida");
				addAccount("644", "Retrib. l.p. mediate sist.prest.definida","Retribuciones a largo plazo mediante sistemas de prestaci\u00f3n definida");
					addAccount("6440", "Contribuciones anuales");
					addAccount("6442", "Otros costes");
				addAccount("645", "Retrib. personal mediante instr. patrim.","Retribuciones al personal mediante instrumentos de patrimonio");
					addAccount("6450", "Retrib. personal liquid. instrum.patrim.","Retribuciones al personal liquidados con instrumentos de patrimonio");
					addAccount("6457", "Retrib. personal liq.efec.bas.inst.patr.","Retribuciones al personal liquidados en efectivo basado en instrumentos de patrimonio");
				addAccount("649", "Otros gastos sociales");
			addAccount("65", "OTROS GASTOS DE GESTI\u00d3N");
				addAccount("650", "P\u00e9rdidas de cr\u00e9ditos comerc. incobrables","P\u00e9rdidas de cr\u00e9ditos comerciales incobrables");
				addAccount("651", "Resultados de operaciones en com\u00fan");
					addAccount("6510", "Beneficio transferido (gestor)");
					addAccount("6511", "P\u00e9rd.soport. (part\u00edc. o asoc. no gestor)","P\u00e9rdida soportada (part\u00edcipe o asociado no gestor)");
				addAccount("659", "Otras p\u00e9rdidas en gesti\u00f3n corriente");
			addAccount("66", "GASTOS FINANCIEROS");
				addAccount("660", "Gastos finan. actualizaci\u00f3n provisiones","Gastos financieros por actualizaci\u00f3n de provisiones");
				addAccount("661", "Intereses de obligaciones y bonos");
					addAccount("6610", "Inter. oblig. y bonos l.p., empr. grupo","Intereses de obligaciones y bonos a largo plazo, empresas del grupo");
					addAccount("6611", "Inter. oblig. y bonos l.p., empr. asoc.","Intereses de obligaciones y bonos a largo plazo, empresas asociadas");
					addAccount("6612", "Inter. oblig. y bonos l.p., otr.par.vin.","Intereses de obligaciones y bonos a largo plazo, otras partes vinculadas");
					addAccount("6613", "Inter. oblig. y bonos l.p., otras empr.","Intereses de obligaciones y bonos a largo plazo, otras empresas");
					addAccount("6615", "Inter. oblig. y bonos c.p., empr. grupo","Intereses de obligaciones y bonos a corto plazo, empresas del grupo");
					addAccount("6616", "Inter. oblig. y bonos c.p., empr. asoc.","Intereses de obligaciones y bonos a corto plazo, empresas asociadas");
					addAccount("6617", "Inter. oblig. y bonos c.p., otr.par.vin.","Intereses de obligaciones y bonos a corto plazo, otras partes vinculadas");
					addAccount("6618", "Inter. oblig. y bonos c.p., otras empr.","Intereses de obligaciones y bonos a corto plazo, otras empresas");
				addAccount("662", "Intereses de deudas");
					addAccount("6620", "Intereses de deudas, empresas del grupo");
					addAccount("6621", "Intereses de deudas, empresas asociadas");
					addAccount("6622", "Intereses deudas, otras partes vincul.","Intereses de deudas, otras partes vinculadas");
					addAccount("6623", "Intereses deudas con entidades cr\u00e9dito","Intereses de deudas con entidades de cr\u00e9dito");
					addAccount("6624", "Intereses de deudas, otras empresas");
				addAccount("663", "P\u00e9rdidas val.instr.finan.valor razonable","P\u00e9rdidas por valoraci\u00f3n de instrumentos financieros por su valor razonable");
					addAccount("6630", "P\u00e9rdidas de cartera de negociaci\u00f3n");
					addAccount("6631", "P\u00e9rdidas de designados por la empresa");
					addAccount("6632", "P\u00e9rdidas de disponibles para la venta");
					addAccount("6633", "P\u00e9rdidas de instrumentos de cobertura");
				addAccount("664", "Dividendos acciones o part. pasivos fin.","Dividendos de acciones o participaciones consideradas como pasivos financieros");
					addAccount("6640", "Dividendos pasivos, empresas del grupo","Dividendos de pasivos, empresas del grupo");
					addAccount("6641", "Dividendos pasivos, empresas asociadas","Dividendos de pasivos, empresas asociadas");
					addAccount("6642", "Dividendos pasivos, otras partes vincul.","Dividendos de pasivos, otras partes vinculadas");
					addAccount("6643", "Dividendos de pasivos, otras empresas");
				addAccount("665", "Intereses dto. efectos y op. \"factoring\"","Intereses por descuento de efectos y operaciones de \"factoring\"");
					addAccount("6650", "Intereses dto. efectos ent.cr\u00e9dito grupo","Intereses por descuento de efectos en entidades de cr\u00e9dito del grupo");
					addAccount("6651", "Intereses dto. efectos ent.cr\u00e9dito asoc.","Intereses por descuento de efectos en entidades de cr\u00e9dito asociadas");
					addAccount("6652", "Intereses dto. efectos ent.cr\u00e9dito vinc.","Intereses por descuento de efectos en otras entidades de cr\u00e9dito vinculadas");
					addAccount("6653", "Intereses dto. efectos otras ent.cr\u00e9dito","Intereses por descuento de efectos en otras entidades de cr\u00e9dito");
					addAccount("6654", "Intereses op. \"factoring\" ent.cr\u00e9d.grup.","Intereses por operaciones de \"factoring\" con entidades de cr\u00e9dito del grupo");
					addAccount("6655", "Intereses op. \"factoring\" ent.cr\u00e9d.asoc.","Intereses por operaciones de \"factoring\" con entidades de cr\u00e9dito asociadas");
					addAccount("6656", "Intereses op. \"factoring\" ot.e.cr\u00e9d.vin.","Intereses por operaciones de \"factoring\" con otras entidades de cr\u00e9dito vinculadas");
					addAccount("6657", "Inter. oper. \"factoring\" otras ent.cr\u00e9d.","Intereses por operaciones de \"factoring\" con otras entidades de cr\u00e9dito");
				addAccount("666", "P\u00e9rdidas particip. y val.represen. deuda","P\u00e9rdidas en participaciones y valores representativos de deuda");
					addAccount("6660", "P\u00e9rdidas val.repres.deuda l.p. emp.grup.","P\u00e9rdidas en valores representativos de deuda a largo plazo, empresas del grupo");
					addAccount("6661", "P\u00e9rdidas val.repres.deuda l.p. emp.asoc.","P\u00e9rdidas en valores representativos de deuda a largo plazo, empresas asociadas");
					addAccount("6662", "P\u00e9rdidas val.repr.deuda l.p.otr.par.vin.","P\u00e9rdidas en valores representativos de deuda a largo plazo, otras partes vinculadas");
					addAccount("6663", "P\u00e9rd. part.y val.rep.deuda l.p. otr.emp.","P\u00e9rdidas en participaciones y valores representativos de deuda a largo plazo, otras empresas");
					addAccount("6665", "P\u00e9rd. part. y val.rep.deuda c.p.emp.gru.","P\u00e9rdidas en participaciones y valores representativos de deuda a corto plazo, empresas del grupo");
					addAccount("6666", "P\u00e9rd. part. y val.rep.deuda c.p.emp.aso.","P\u00e9rdidas en participaciones y valores representativos de deuda a corto plazo, empresas asociadas");
					addAccount("6667", "P\u00e9rd. val.rep.deuda c.p.otras part.vinc.","P\u00e9rdidas en valores representativos de deuda a corto plazo, otras partes vinculadas");
					addAccount("6668", "P\u00e9rdidas valores rep.deuda c.p. otr.emp.","P\u00e9rdidas en valores representativos de deuda a corto plazo, otras empresas");
				addAccount("667", "P\u00e9rdidas de cr\u00e9ditos no comerciales");
					addAccount("6670", "P\u00e9rdidas cr\u00e9ditos l.p., empresas grupo","P\u00e9rdidas de cr\u00e9ditos a largo plazo, empresas del grupo");
					addAccount("6671", "P\u00e9rdidas cr\u00e9ditos l.p., empresas asoc.","P\u00e9rdidas de cr\u00e9ditos a largo plazo, empresas asociadas");
					addAccount("6672", "P\u00e9rdidas cr\u00e9ditos l.p., otras part.vinc.","P\u00e9rdidas de cr\u00e9ditos a largo plazo, otras partes vinculadas");
					addAccount("6673", "P\u00e9rdidas cr\u00e9ditos l.p., otras empresas","P\u00e9rdidas de cr\u00e9ditos a largo plazo, otras empresas");
					addAccount("6675", "P\u00e9rdidas cr\u00e9ditos c.p., empresas grupo","P\u00e9rdidas de cr\u00e9ditos a corto plazo, empresas del grupo");
					addAccount("6676", "P\u00e9rdidas cr\u00e9ditos c.p., empresas asoc.","P\u00e9rdidas de cr\u00e9ditos a corto plazo, empresas asociadas");
					addAccount("6677", "P\u00e9rdidas cr\u00e9ditos c.p., otras part.vinc.","P\u00e9rdidas de cr\u00e9ditos a corto plazo, otras partes vinculadas");
					addAccount("6678", "P\u00e9rdidas cr\u00e9ditos c.p., otras empresas","P\u00e9rdidas de cr\u00e9ditos a corto plazo, otras empresas");
				addAccount("668", "Diferencias negativas de cambio");
				addAccount("669", "Otros gastos financieros");
			addAccount("67", "P\u00c9RDIDAS PROC.ACTIV.NO CORR.Y GAS.EXCEP.","P\u00c9RDIDAS PROCEDENTES DE ACTIVOS NO CORRIENTES Y GASTOS EXCEPCIONALES");
				addAccount("670", "P\u00e9rdidas procedentes inmov. intangible","P\u00e9rdidas procedentes del inmovilizado intangible");
				addAccount("671", "P\u00e9rdidas procedentes del inmov. material","P\u00e9rdidas procedentes del inmovilizado material");
				addAccount("672", "P\u00e9rdidas procedentes inver.inmobiliarias","P\u00e9rdidas procedentes de las inversiones inmobiliarias");
				addAccount("673", "P\u00e9rdidas proc. part. l.p. partes vincul.","P\u00e9rdidas procedentes de participaciones a largo plazo en partes vinculadas");
					addAccount("6733", "P\u00e9rdidas proc. part. l.p. empresas grupo","P\u00e9rdidas procedentes de participaciones a largo plazo, empresas del grupo");
					addAccount("6734", "P\u00e9rdidas proc. part. l.p. empresas asoc.","P\u00e9rdidas procedentes de participaciones a largo plazo, empresas asociadas");
					addAccount("6735", "P\u00e9rdidas proc. part. l.p. otr.part.vinc.","P\u00e9rdidas procedentes de participaciones a largo plazo, otras partes vinculadas");
				addAccount("675", "P\u00e9rdidas por operac. con oblig. propias","P\u00e9rdidas por operaciones con obligaciones propias");
				addAccount("678", "Gastos excepcionales");
			addAccount("68", "DOTACIONES PARA AMORTIZACIONES");
				addAccount("680", "Amortizaci\u00f3n del inmovilizado intangible");
				addAccount("681", "Amortizaci\u00f3n del inmovilizado material");
				addAccount("682", "Amortizaci\u00f3n inversiones inmobiliarias","Amortizaci\u00f3n de las inversiones inmobiliarias");
			addAccount("69", "P\u00c9RDIDAS DETERIORO Y OTRAS DOTACIONES","P\u00c9RDIDAS POR DETERIORO Y OTRAS DOTACIONES");
				addAccount("690", "P\u00e9rdidas deterioro inmoviliz. intangible","P\u00e9rdidas por deterioro del inmovilizado intangible");
				addAccount("691", "P\u00e9rdidas deterioro inmovilizado material","P\u00e9rdidas por deterioro del inmovilizado material");
				addAccount("692", "P\u00e9rdidas deterioro inversiones inmobil.","P\u00e9rdidas por deterioro de las inversiones inmobiliarias");
				addAccount("693", "P\u00e9rdidas por deterioro de existencias");
					addAccount("6930", "P\u00e9rdidas deter.prod.term y curso fabric.","P\u00e9rdidas por deterioro de productos terminados y en curso de fabricaci\u00f3n");
					addAccount("6931", "P\u00e9rdidas por deterioro de mercader\u00edas");
					addAccount("6932", "P\u00e9rdidas por deterioro materias primas","P\u00e9rdidas por deterioro de materias primas");
					addAccount("6933", "P\u00e9rdidas deterioro otros aprovisionam.","P\u00e9rdidas por deterioro de otros aprovisionamientos");
				addAccount("694", "P\u00e9rdidas deterioro cr\u00e9ditos oper. comer.","P\u00e9rdidas por deterioro de cr\u00e9ditos por operaciones comerciales");
				addAccount("695", "Dotaci\u00f3n provisi\u00f3n operaciones comerc.","Dotaci\u00f3n a la provisi\u00f3n por operaciones comerciales");
					addAccount("6954", "Dotaci\u00f3n provisi\u00f3n contratos onerosos","Dotaci\u00f3n a la provisi\u00f3n por contratos onerosos");
					addAccount("6959", "Dotaci\u00f3n provisi\u00f3n otras operac. comer.","Dotaci\u00f3n a la provisi\u00f3n para otras operaciones comerciales");
				addAccount("696", "P\u00e9rdidas deter.part.val.repr. deuda l.p.","P\u00e9rdidas por deterioro de participaciones y valores representativos de deuda a largo plazo");
					addAccount("6960", "P\u00e9rd.det.part.ins.patr.neto l.p.emp.grp.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, empresas del grupo");
					addAccount("6961", "P\u00e9rd.det.part.ins.patr.neto l.p.emp.aso.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, empresas asociadas");
					addAccount("6962", "P\u00e9rd.det.part.ins.patr.neto l.p.o.pa.vi.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, otras partes vinculadas");
					addAccount("6963", "P\u00e9rd.det.part.ins.patr.neto l.p. otr.em.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, otras empresas");
					addAccount("6965", "P\u00e9rd.deter.val.rep.deuda l.p. empr.grupo","P\u00e9rdidas por deterioro en valores representativos de deuda a largo plazo, empresas del grupo");
					addAccount("6966", "P\u00e9rd.deter.val.rep.deuda l.p. empr.asoc.","P\u00e9rdidas por deterioro en valores representativos de deuda a largo plazo, empresas asociadas");
					addAccount("6967", "P\u00e9rd.deter.val.rep.deuda l.p. ot.pa.vin.","P\u00e9rdidas por deterioro en valores representativos de deuda a largo plazo, otras partes vinculadas");
					addAccount("6968", "P\u00e9rd.deter.val.rep.deuda l.p. otras emp.","P\u00e9rdidas por deterioro en valores representativos de deuda a largo plazo, de otras empresas");
				addAccount("697", "P\u00e9rdidas deterioro cr\u00e9ditos largo plazo","P\u00e9rdidas por deterioro de cr\u00e9ditos a largo plazo");
					addAccount("6970", "P\u00e9rdidas deterioro cr\u00e9d.l.p. empr.grupo","P\u00e9rdidas por deterioro de cr\u00e9ditos a largo plazo, empresas del grupo");
					addAccount("6971", "P\u00e9rdidas deterioro cr\u00e9d.l.p. empr.asoc.","P\u00e9rdidas por deterioro de cr\u00e9ditos a largo plazo, empresas asociadas");
					addAccount("6972", "P\u00e9rdidas deterioro cr\u00e9d.l.p. ot.pa.vinc.","P\u00e9rdidas por deterioro de cr\u00e9ditos a largo plazo, otras partes vinculadas");
					addAccount("6973", "P\u00e9rdidas deterioro cr\u00e9d.l.p. otras empr.","P\u00e9rdidas por deterioro de cr\u00e9ditos a largo plazo, otras empresas");
				addAccount("698", "P\u00e9rdidas deter.part. y val.repr.deu.c.p.","P\u00e9rdidas por deterioro de participaciones y valores representativos de deuda a corto plazo");
					addAccount("6980", "P\u00e9rd.det.part.ins.pat.neto c.p. emp.grp.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a corto plazo, empresas del grupo");
					addAccount("6981", "P\u00e9rd.det.part.ins.pat.neto c.p. emp.aso.","P\u00e9rdidas por deterioro de participaciones en instrumentos de patrimonio neto a corto plazo, empresas asociadas");
					addAccount("6985", "P\u00e9rd.det.val.repr.deuda c.p. empr.grupo","P\u00e9rdidas por deterioro en valores representativos de deuda a corto plazo, empresas del grupo");
					addAccount("6986", "P\u00e9rd.det.val.repr.deuda c.p. empr.asoc.","P\u00e9rdidas por deterioro en valores representativos de deuda a corto plazo, empresas asociadas");
					addAccount("6987", "P\u00e9rd.det.val.repr.deuda c.p. ot.par.vin.","P\u00e9rdidas por deterioro en valores representativos de deuda a corto plazo, otras partes vinculadas");
					addAccount("6988", "P\u00e9rd.det.val.repr.deuda c.p. otras empr.","P\u00e9rdidas por deterioro en valores representativos de deuda a corto plazo, de otras empresas");
				addAccount("699", "P\u00e9rdidas deterior cr\u00e9ditos corto plazo","P\u00e9rdidas por deterioro de cr\u00e9ditos a corto plazo");
					addAccount("6990", "P\u00e9rdidas deter. cr\u00e9ditos c.p. empr.grupo","P\u00e9rdidas por deterioro de cr\u00e9ditos a corto plazo, empresas del grupo");
					addAccount("6991", "P\u00e9rdidas deter. cr\u00e9ditos c.p. empr.asoc","P\u00e9rdidas por deterioro de cr\u00e9ditos a corto plazo, empresas asociadas");
					addAccount("6992", "P\u00e9rdidas deter. cr\u00e9ditos c.p. ot.pa.vin.","P\u00e9rdidas por deterioro de cr\u00e9ditos a corto plazo, otras partes vinculadas");
					addAccount("6993", "P\u00e9rdidas deter. cr\u00e9ditos c.p. otras emp.","P\u00e9rdidas por deterioro de cr\u00e9ditos a corto plazo, otras empresas");
		// ── Cuenta 7: VENTAS E INGRESOS ──
		addAccount("7", "VENTAS E INGRESOS");
			addAccount("70", "VENTAS MERCAD. PROD.PROPIA, SERVICIOS...","VENTAS DE MERCADER\u00cdAS, DE PRODUCCI\u00d3N PROPIA, DE SERVICIOS, ETC.");
				addAccount("700", "Ventas de mercader\u00edas");
				addAccount("701", "Ventas de productos terminados");
				addAccount("702", "Ventas de productos semiterminados");
				addAccount("703", "Ventas de subproductos y residuos");
				addAccount("704", "Ventas de envases y embalajes");
				addAccount("705", "Prestaciones de servicios");
				addAccount("706", "Descuentos sobre ventas por pronto pago");
					addAccount("7060", "Dtos. ventas pronto pago mercader\u00edas","Descuentos sobre ventas por pronto pago de mercader\u00edas");
					addAccount("7061", "Dtos. ventas pronto pago prod.terminados","Descuentos sobre ventas por pronto pago de productos terminados");
					addAccount("7062", "Dtos. ventas pronto pago prod.semiterm.","Descuentos sobre ventas por pronto pago de productos semiterminados");
					addAccount("7063", "Dtos. ventas pron.pago subprod. y resid.","Descuentos sobre ventas por pronto pago de subproductos y residuos");
				addAccount("708", "Devoluciones ventas y operac. similares","Devoluciones de ventas y operaciones similares");
					addAccount("7080", "Devoluciones de ventas de mercader\u00edas");
					addAccount("7081", "Devoluciones ventas productos terminados","Devoluciones de ventas de productos terminados");
					addAccount("7082", "Devoluciones ventas productos semiterm.","Devoluciones de ventas de productos semiterminados");
					addAccount("7083", "Devoluciones ventas subprod. y residuos","Devoluciones de ventas de subproductos y residuos");
					addAccount("7084", "Devoluciones ventas envases y embalajes","Devoluciones de ventas de envases y embalajes");
				addAccount("709", "\"Rappels\" sobre ventas");
					addAccount("7090", "\"Rappels\" sobre ventas de mercader\u00edas");
					addAccount("7091", "\"Rappels\" sobre ventas produc.terminados","\"Rappels\" sobre ventas de productos terminados");
					addAccount("7092", "\"Rappels\" sobre ventas produc.semiterm.","\"Rappels\" sobre ventas de productos semiterminados");
					addAccount("7093", "\"Rappels\" sobre ventas subprod. y resid.","\"Rappels\" sobre ventas de subproductos y residuos");
					addAccount("7094", "\"Rappels\" sobre ventas embases y embal.","\"Rappels\" sobre ventas de envases y embalajes");
			addAccount("71", "VARIACI\u00d3N DE EXISTENCIAS");
				addAccount("710", "Variaci\u00f3n existencias productos en curso","Variaci\u00f3n de existencias de productos en curso");
				addAccount("711", "Variaci\u00f3n existencias produc. semiterm.","Variaci\u00f3n de existencias de productos semiterminados");
				addAccount("712", "Variaci\u00f3n existencias productos termin.","Variaci\u00f3n de existencias de productos terminados");
				addAccount("713", "Variaci\u00f3n exist.subprod. res. y mat.rec.","Variaci\u00f3n de existencias de subproductos, residuos y materiales recuperados");
			addAccount("73", "TRABAJOS REALIZADOS PARA LA EMPRESA");
				addAccount("730", "Trabajos realizados inmovilizado intang.","Trabajos realizados para el inmovilizado intangible");
				addAccount("731", "Trabajos realizados inmovilizado mater.","Trabajos realizados para el inmovilizado material");
				addAccount("732", "Trabajos realizados inversiones inmobil.","Trabajos realizados en inversiones inmobiliarias");
				addAccount("733", "Trabajos realizados inmov. mat. en curso","Trabajos realizados para el inmovilizado material en curso");
			addAccount("74", "SUBVENCIONES, DONACIONES Y LEGADOS");
				addAccount("740", "Subven. donac. y legados a explotaci\u00f3n","Subvenciones, donaciones y legados a la explotaci\u00f3n");
				addAccount("746", "Subven.donac. y leg.cap. trans.res.ejer.","Subvenciones, donaciones y legados de capital transferidos al resultado del ejercicio");
					addAccount("7460", "Imputaci\u00f3n sub.inmov. no financi.y otras","Imputaci\u00f3n de subvenciones de inmovilizado no financiero y otras");
					addAccount("7461", "Imputaci\u00f3n sub,donac.y legad.financieros","Imputaci\u00f3n de subvenciones, donaciones y legados de car\u00e1cter financiero");
				addAccount("747", "Otras subven.donac. y leg.tras.res.ejer.","Otras subvenciones, donaciones y legados transferidos al resultado del ejercicio");
			addAccount("75", "OTROS INGRESOS DE GESTI\u00d3N");
				addAccount("751", "Resultados de operaciones en com\u00fan");
					addAccount("7510", "P\u00e9rdida transferida (gestor)");
					addAccount("7511", "Benef.atrib. (participe o aso.no gestor)","Beneficio atribuido (part\u00edcipe o asociado no gestor)");
				addAccount("752", "Ingresos por arrendamientos");
				addAccount("753", "Ingresos prop.industrial cedida explot.","Ingresos de propiedad industrial cedida en explotaci\u00f3n");
				addAccount("754", "Ingresos por comisiones");
				addAccount("755", "Ingresos por servicios al personal");
				addAccount("759", "Ingresos por servicios diversos");
			addAccount("76", "INGRESOS FINANCIEROS");
				addAccount("760", "Ingresos particip. instrum. patrimonio","Ingresos de participaciones en instrumentos de patrimonio");
					addAccount("7600", "Ingresos particip.inst.patrim.empr.grupo","Ingresos de participaciones en instrumentos de patrimonio, empresas del grupo");
					addAccount("7601", "Ingresos particip.inst.patrim.empr.asoc.","Ingresos de participaciones en instrumentos de patrimonio, empresas asociadas");
					addAccount("7602", "Ingresos particip.inst.patrim.ot.pa.vin.","Ingresos de participaciones en instrumentos de patrimonio, otras partes vinculadas");
					addAccount("7603", "Ingresos particip.inst.patrim.otras emp.","Ingresos de participaciones en instrumentos de patrimonio, otras empresas");
				addAccount("761", "Ingresos valores representativos deuda","Ingresos de valores representativos de deuda");
					addAccount("7610", "Ingresos valores repr.deuda, empr. grupo","Ingresos de valores representativos de deuda, empresas del grupo");
					addAccount("7611", "Ingresos valores repr.deuda, empr. asoc.","Ingresos de valores representativos de deuda, empresas asociadas");
					addAccount("7612", "Ingresos valores repr.deuda, ot.pa.vinc.","Ingresos de valores representativos de deuda, otras partes vinculadas");
					addAccount("7613", "Ingresos valores repr.deuda, otras empr.","Ingresos de valores representativos de deuda, otras empresas");
				addAccount("762", "Ingresos de cr\u00e9ditos");
					addAccount("7620", "Ingresos de cr\u00e9ditos a largo plazo");
					addAccount("7621", "Ingresos de cr\u00e9ditos a corto plazo");
				addAccount("763", "Beneficios valor.instr.finan.val.razon.","Beneficios por valoraci\u00f3n de instrumentos financieros por su valor razonable");
					addAccount("7630", "Beneficios de cartera de negociaci\u00f3n");
					addAccount("7631", "Beneficios de designados por la empresa");
					addAccount("7632", "Beneficios de disponibles para la venta");
					addAccount("7633", "Beneficios de instrumentos de cobertura");
				addAccount("766", "Beneficios particip. y val.repres. deuda","Beneficios en participaciones y valores representativos de deuda");
					addAccount("7660", "Benef. val.repres.deuda l.p. empr.grupo","Beneficios en valores representativos de deuda a largo plazo, empresas del grupo");
					addAccount("7661", "Benef. val.repres.deuda l.p. empr.asoc.","Beneficios en valores representativos de deuda a largo plazo, empresas asociadas");
					addAccount("7662", "Benef. val.repres.deuda l.p. ot.pa.vinc.","Beneficios en valores representativos de deuda a largo plazo, otras partes vinculadas");
					addAccount("7663", "Benef. part.val.rep.deuda l.p.otras emp.","Beneficios en participaciones y valores representativos de deuda a largo plazo, otras empresas");
					addAccount("7665", "Benef. part.val.rep.deuda c.p. emp.grupo","Beneficios en participaciones y valores representativos de deuda a corto plazo, empresas del grupo");
					addAccount("7666", "Benef. part.val.rep.deuda c.p. emp.asoc.","Beneficios en participaciones y valores representativos de deuda a corto plazo, empresas asociadas");
					addAccount("7667", "Benef. val.repres.deuda c.p. ot.pa.vinc.","Beneficios en valores representativos de deuda a corto plazo, otras partes vinculadas");
					addAccount("7668", "Benef. val.repres.deuda c.p. otras empr.","Beneficios en valores representativos de deuda a corto plazo, otras empresas");
				addAccount("767", "Ingr.activ.afect. y der.reem.retrib.l.p.","Ingresos de activos afectos y de derechos de reembolso relativos a retribuciones a largo plazo");
				addAccount("768", "Diferencias positivas de cambio");
				addAccount("769", "Otros ingresos financieros");
			addAccount("77", "BENEF.PROC.ACTIVOS NO CORR.E INGR.EXCEP.","BENEFICIOS PROCEDENTES DE ACTIVOS NO CORRIENTES E INGRESOS EXCEPCIONALES");
				addAccount("770", "Beneficios procedentes inmov.intangible","Beneficios procedentes del inmovilizado intangible");
				addAccount("771", "Beneficios procedentes inmovil. material","Beneficios procedentes del inmovilizado material");
				addAccount("772", "Beneficios procedentes inv.inmobiliarias","Beneficios procedentes de las inversiones inmobiliarias");
				addAccount("773", "Benef. proc.particip.l.p. partes vincul.","Beneficios procedentes de participaciones a largo plazo en partes vinculadas");
					addAccount("7733", "Benef. proc.particip.l.p. empresas grupo","Beneficios procedentes de participaciones a largo plazo, empresas del grupo");
					addAccount("7734", "Benef. proc.particip.l.p. empresas asoc.","Beneficios procedentes de participaciones a largo plazo, empresas asociadas");
					addAccount("7735", "Benef.proc. particip.l.p. otr.par.vinc.","Beneficios procedentes de participaciones a largo plazo, otras partes vinculadas");
				addAccount("774", "Diferencia negativ.combinaciones negocio","Diferencia negativa en combinaciones de negocios");
				addAccount("775", "Beneficios operaciones obligac. propias","Beneficios por operaciones con obligaciones propias");
				addAccount("778", "Ingresos excepcionales");
			addAccount("79", "EXESOS Y APLIC.PROVIS. Y P\u00c9RD.DETERIORO","EXCESOS Y APLICACIONES DE PROVISIONES Y DE P\u00c9RDIDAS POR DETERIORO");
				addAccount("790", "Reversi\u00f3n deterioro inmovil. intangible","Reversi\u00f3n del deterioro del inmovilizado intangible");
				addAccount("791", "Reversi\u00f3n deterioro inmoviliz. material","Reversi\u00f3n del deterioro del inmovilizado material");
				addAccount("792", "Reversi\u00f3n deterioro invers.inmobiliarias","Reversi\u00f3n del deterioro de las inversiones inmobiliarias");
				addAccount("793", "Reversi\u00f3n del deterioro de existencias");
					addAccount("7930", "Reversi\u00f3n deter.prod.term. y cur.fabric.","Reversi\u00f3n del deterioro de productos terminados y en curso de fabricaci\u00f3n");
					addAccount("7931", "Reversi\u00f3n del deterioro de mercader\u00edas");
					addAccount("7932", "Reversi\u00f3n del deterioro materias primas","Reversi\u00f3n del deterioro de materias primas");
					addAccount("7933", "Reversi\u00f3n deterioro otros aprovisionam.","Reversi\u00f3n del deterioro de otros aprovisionamientos");
				addAccount("794", "Reversi\u00f3n deterioro cr\u00e9ditos oper.comer.","Reversi\u00f3n del deterioro de cr\u00e9ditos por operaciones comerciales");
				addAccount("795", "Exceso de provisiones");
					addAccount("7950", "Exceso provisi\u00f3n retribuciones personal","Exceso de provisi\u00f3n por retribuciones al personal");
					addAccount("7951", "Exceso de provisi\u00f3n para impuestos");
					addAccount("7952", "Exceso provisi\u00f3n otras responsabilidades","Exceso de provisi\u00f3n para otras responsabilidades");
					addAccount("7954", "Exceso provisi\u00f3n operaciones comerciales","Exceso de provisi\u00f3n por operaciones comerciales");
					addAccount("7955", "Exceso provisi\u00f3n actuac.medioambientales","Exceso de provisi\u00f3n para actuaciones medioambientales");
					addAccount("7956", "Exceso provisi\u00f3n para reestructuraciones","Exceso de provisi\u00f3n para reestructuraciones");
					addAccount("7957", "Exceso provis.transacc.pag.instr.patrim.","Exceso de provisi\u00f3n por transacciones con pagos basados en instrumentos de patrimonio");
				addAccount("796", "Reversi\u00f3n deter.part.val.repr.deuda l.p.","Reversi\u00f3n del deterioro de participaciones y valores representativos de deuda a largo plazo");
					addAccount("7960", "Rever.deter.par.ins.patr.neto l.p.em.gr.","Reversi\u00f3n del deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, empresas del grupo");
					addAccount("7961", "Rever.deter.par.ins.patr.neto l.p.em.as.","Reversi\u00f3n del deterioro de participaciones en instrumentos de patrimonio neto a largo plazo, empresas asociadas");
					addAccount("7965", "Rever.deter.val.rep.deuda l.p.empr.grupo","Reversi\u00f3n del deterioro de valores representativos de deuda a largo plazo, empresas del grupo");
					addAccount("7966", "Rever.deter.val.rep.deuda l.p.empr.asoc.","Reversi\u00f3n del deterioro de valores representativos de deuda a largo plazo, empresas asociadas");
					addAccount("7967", "Rever.deter.val.rep.deuda l.p.ot.pa.vin.","Reversi\u00f3n del deterioro de valores representativos de deuda a largo plazo, otras partes vinculadas");
					addAccount("7968", "Rever.deter.val.rep.deuda l.p.otras emp.","Reversi\u00f3n del deterioro de valores representativos de deuda a largo plazo, otras empresas");
				addAccount("797", "Reversi\u00f3n del deterioro de cr\u00e9ditos l.p.","Reversi\u00f3n del deterioro de cr\u00e9ditos a largo plazo");
					addAccount("7970", "Revers. deterioro cr\u00e9ditos l.p.emp.grupo","Reversi\u00f3n del deterioro de cr\u00e9ditos a largo plazo, empresas del grupo");
					addAccount("7971", "Revers. deterioro cr\u00e9ditos l.p.emp.asoc.","Reversi\u00f3n del deterioro de cr\u00e9ditos a largo plazo, empresas asociadas");
					addAccount("7972", "Revers. deterioro cr\u00e9ditos l.p.ot.pa.vi.","Reversi\u00f3n del deterioro de cr\u00e9ditos a largo plazo, otras partes vinculadas");
					addAccount("7973", "Revers. deterioro cr\u00e9ditos l.p. otr.emp.","Reversi\u00f3n del deterioro de cr\u00e9ditos a largo plazo, otras empresas");
				addAccount("798", "Revers. deter.part. y val.rep.deuda c.p.","Reversi\u00f3n del deterioro de participaciones y valores representativos de deuda a corto plazo");
					addAccount("7980", "Revers.det.par.ins.pat.neto c.p.em.grupo","Reversi\u00f3n del deterioro de participaciones en instrumentos de patrimonio neto a corto plazo, empresas del grupo");
					addAccount("7981", "Revers.det.par.ins.pat.neto c.p.em.asoc.","Reversi\u00f3n del deterioro de participaciones en instrumentos de patrimonio neto a corto plazo, empresas asociadas");
					addAccount("7985", "Revers.deter.val.rep.deuda c.p. em.grupo","Reversi\u00f3n del deterioro en valores representativos de deuda a corto plazo, empresas del grupo");
					addAccount("7986", "Revers.deter.val.rep.deuda c.p. em.asoc.","Reversi\u00f3n del deterioro en valores representativos de deuda a corto plazo, empresas asociadas");
					addAccount("7987", "Revers.deter.val.rep.deuda c.p.ot.pa.vi.","Reversi\u00f3n del deterioro en valores representativos de deuda a corto plazo, otras partes vinculadas");
					addAccount("7988", "Revers.deter.val.rep.deuda c.p. otr.emp.","Reversi\u00f3n del deterioro en valores representativos de deuda a corto plazo, otras empresas");
				addAccount("799", "Reversi\u00f3n del deterioro de cr\u00e9ditos c.p.","Reversi\u00f3n del deterioro de cr\u00e9ditos a corto plazo");
					addAccount("7990", "Reversi\u00f3n deter.cr\u00e9ditos c.p. emp.grupo","Reversi\u00f3n del deterioro de cr\u00e9ditos a corto plazo, empresas del grupo");
					addAccount("7991", "Reversi\u00f3n deter.cr\u00e9ditos c.p. emp.asoc.","Reversi\u00f3n del deterioro de cr\u00e9ditos a corto plazo, empresas asociadas");
					addAccount("7992", "Reversi\u00f3n deter.cr\u00e9ditos c.p. ot.pa.vin.","Reversi\u00f3n del deterioro de cr\u00e9ditos a corto plazo, otras partes vinculadas");
					addAccount("7993", "Reversi\u00f3n deter.cr\u00e9ditos c.p. otras emp.","Reversi\u00f3n del deterioro de cr\u00e9ditos a corto plazo, otras empresas");
		// ── Cuenta 8: GASTOS IMPUTADOS AL PATRIMONIO NETO ──
		addAccount("8", "GASTOS IMPUTADOS AL PATRIMONIO NETO");
			addAccount("80", "GASTOS FINANC. VALOR. ACTIVOS Y PASIVOS","GASTOS FINANCIEROS POR VALORACION DE ACTIVOS Y PASIVOS");
				addAccount("800", "P\u00e9rdidas activos finan.disponibles venta","P\u00e9rdidas en activos financieros disponibles para la venta");
				addAccount("802", "Transfer. benef.activos finan.disp.venta","Transferencia de beneficios en activos financieros disponibles para la venta");
			addAccount("81", "GASTOS EN OPERACIONES DE COBERTURA");
				addAccount("810", "P\u00e9rdidas coberturas en flujos efectivo","P\u00e9rdidas por coberturas en flujos de efectivo");
				addAccount("811", "P\u00e9rdidas cobert.invers.netas neg.extran.","P\u00e9rdidas por coberturas de inversiones netas en un negocio en el extranjero");
				addAccount("812", "Transf. benef.coberturas flujos efectivo","Transferencia de beneficios por coberturas de flujos de efectivo");
				addAccount("813", "Trans.benef.cobert.inv.netas neg.extran.","Transferencia de beneficios por coberturas de inversiones netas en un negocio en el extranjero");
			addAccount("82", "GASTOS POR DIFERENCIAS DE CONVERSI\u00d3N");
				addAccount("820", "Diferencias de conversi\u00f3n negativas");
				addAccount("821", "Transf. diferencias conversi\u00f3n positivas","Transferencia de diferencias de conversi\u00f3n positivas");
			addAccount("83", "IMPUESTO SOBRE BENEFICIOS");
				addAccount("830", "Impuesto sobre beneficios");
					// Shares both texts with "6300". The codes differ, so legacy mode stores the
					// parents "830" and "630" respectively, and in non-legacy mode each code gets
					// its own probe.
					addAccount("8300", "Impuesto corriente");
					addAccount("8301", "Impuesto diferido");
				addAccount("831", "Transferencia de impuesto diferido");
				addAccount("833", "Ajustes negativos imposici\u00f3n beneficios","Ajustes negativos en la imposici\u00f3n sobre beneficios");
				addAccount("834", "Ingresos fiscales diferencias permanent.","Ingresos fiscales por diferencias permanentes");
				addAccount("835", "Ingresos fiscales deducciones y bonific.","Ingresos fiscales por deducciones y bonificaciones");
				addAccount("836", "Transferencia de diferencias permanentes");
				addAccount("837", "Transferencia de deducciones y bonific.","Transferencia de deducciones y bonificaciones");
				addAccount("838", "Ajustes positivos imposici\u00f3n beneficios","Ajustes positivos en la imposici\u00f3n sobre beneficios");
			addAccount("84", "TRANSFERENCIAS SUBVEN, DONAC. Y LEGADOS","TRANSFERENCIAS DE SUBVENCIONES, DONACIONES Y LEGADOS");
				addAccount("840", "Transfer. subvenciones oficiales capital","Transferencia de subvenciones oficiales de capital");
				addAccount("841", "Transferen. donaciones y legados capital","Transferencia de donaciones y legados de capital");
				addAccount("842", "Transfer.otras subven,donaciones,legados","Transferencia de otras subvenciones, donaciones y legados");
			addAccount("85", "GAS.P\u00c9R.ACT.AJ.ACTIV.RETRIB.LP.PRES.DEF.","GASTOS POR P\u00c9RDIDAS ACTUARIALES Y AJUSTES EN LOS ACTIVOS POR RETRIBUCIONES A LARGO PLAZO DE PRESTACI\u00d3N DEFINIDA");
				addAccount("850", "P\u00e9rdidas actuariales");
				addAccount("851", "Ajustes neg.retrib.l.p.prestaci\u00f3n defin.","Ajustes negativos por retribuciones a largo plazo de prestaci\u00f3n definida");
			addAccount("86", "GASTOS POR ACTIVOS NO CORRIENTES VENTA","GASTOS POR ACTIVOS NO CORRIENTES EN VENTA");
				addAccount("860", "P\u00e9rd.activ.no corr. grup.enaj.elem.venta","P\u00e9rdidas en activos no corrientes y grupos enajenables de elementos mantenidos para la venta");
				addAccount("862", "Trans.ben.activ.no corr.grp.enaj.el.ven.","Transferencia de beneficios en activos no corrientes y grupos enajenables de elementos mantenidos para la venta");
			addAccount("89", "GAS.PART.EMP.GRUP.ASOC.AJUS.VAL.POS.PREV","GASTOS DE PARTICIPACIONES EN EMPRESAS DEL GRUPO O ASOCIADAS CON AJUSTES VALORATIVOS POSITIVOS PREVIOS");
				addAccount("891", "Deterioro.particip.patrim.empresas grupo","Deterioro de participaciones en el patrimonio, empresas del grupo");
				// A three-character leaf flushed by the one-character "9". "8920" is inserted,
				// then the code is padded to movementDigits, giving "892000" with 6.
				addAccount("892", "Deterioro.particip.patrim.empresas asoc.","Deterioro de participaciones en el patrimonio, empresas asociadas");
		// ── Cuenta 9: INGRESOS IMPUTADOS AL PATRIMONIO NETO ──
		addAccount("9", "INGRESOS IMPUTADOS AL PATRIMONIO NETO");
			addAccount("90", "INGRESOS.FINAN. VALOR. ACTIVOS Y PASIVOS","INGRESOS FINANCEROS POR VALORACI\u00d3N DE ACTIVOS Y PASIVOS");
				addAccount("900", "Benef. activos finan. disponibles venta","Beneficios en activos financieros disponibles para la venta");
					// Repeats the name and note of its parent "900". As with every row here, only
					// the code sets its level and parent.
					addAccount("9000", "Benef. activos finan. disponibles venta","Beneficios en activos financieros disponibles para la venta");
					addAccount("9001", "Benef. activos no corrientes disp. venta","Beneficios en activos no corrientes disponibles para la venta");
				addAccount("902", "Transf. p\u00e9rdidas activos fin.disp.venta","Transferencia de p\u00e9rdidas de activos financieros disponibles para la venta");
					addAccount("9020", "Transf. p\u00e9rdidas activos fin.disp.venta","Transferencia de p\u00e9rdidas de activos financieros disponibles para la venta");
					addAccount("9021", "Transf. p\u00e9rd. activos no corr.disp.venta","Transferencia de p\u00e9rdidas de activos no corrientes disponibles para la venta");
			addAccount("91", "INGRESOS EN OPERACIONES DE COBERTURA");
				addAccount("910", "Beneficios coberturas flujos de efectivo","Beneficios por coberturas de flujos de efectivo");
				addAccount("911", "Benef.cobert.invers.neta gegocio extran.","Beneficios por coberturas de una inversi\u00f3n neta en un negocio en el extranjero");
				addAccount("912", "Transf. p\u00e9rdidas cobert. flujos efectivo","Transferencia de p\u00e9rdidas por coberturas de flujos de efectivo");
				addAccount("913", "Transf.p\u00e9rdidas cobert.inv.neta.neg.ext.","Transferencia de p\u00e9rdidas por coberturas de una inversi\u00f3n neta en un negocio en el extranjero");
			addAccount("92", "INGRESOS POR DIFERENCIAS DE CONVERSI\u00d3N");
				addAccount("920", "Diferencias de conversi\u00f3n positivas");
				addAccount("921", "Transf. diferencias conversi\u00f3n negativas","Transferencia de diferencias de conversi\u00f3n negativas");
			addAccount("94", "INGRESOS SUBVEN, DONACIONES Y LEGADOS","INGRESOS POR SUBVENCIONES, DONACIONES Y LEGADOS");
				addAccount("940", "Ingresos subvenciones oficiales capital","Ingresos de subvenciones oficiales de capital");
				addAccount("941", "Ingresos donaciones y legados capital","Ingresos de donaciones y legados de capital");
				addAccount("942", "Ingresos otras subven, donac. y legados","Ingresos de otras subvenciones, donaciones y legados");
			addAccount("95", "ING.GAN.ACT.AJ.ACTIV.RETRIB.LP.PRES.DEF.","INGRESOS POR GANANCIAS ACTUARIALES Y AJUSTES EN LOS ACTIVOS POR RETRIBUCIONES A LARGO PLAZO DE PRESTACI\u00d3N DEFINIDA");
				addAccount("950", "Ganancias actuariales");
				addAccount("951", "Ajustes pos.activos retrib.l.p.pres.def.","Ajustes positivos en activos por retribuciones a largo plazo de prestaci\u00f3n definida");
			addAccount("96", "INGRESOS ACTIVOS NO CORRIENTES EN VENTA","INGRESOS POR ACTIVOS NO CORRIENTES EN VENTA");
				addAccount("960", "Benef.activos no corr. y grup.enaj.venta","Beneficios en activos no corrientes y grupos enajenables de elementos mantenidos para la venta");
				addAccount("962", "Trans.p\u00e9rd.activ.no corr.grup.enaj.venta","Transferencia de p\u00e9rdidas en activos no corrientes y grupos enajenables de elementos mantenidos para la venta");
			addAccount("99", "ING.PAR.EMP.GRUPO O AS.AJUS.VAL.NEG.PRE.","INGRESOS DE PARTICIPACIONES EN EMPRESAS DEL GRUPO O ASOCIADAS CON AJUSTES VALORATIVOS NEGATIVOS PREVIOS");
				addAccount("991", "Recup.ajustes valor.neg.prev. empr.grupo","Recuperaci\u00f3n de ajustes valorativos negativos previos, empresas del grupo");
				addAccount("992", "Recup.ajustes valor.neg.prev. empr.asoc.","Recuperaci\u00f3n de ajustes valorativos negativos previos, empresas asociadas");
				addAccount("993", "Trans.deter.ajus.val.neg.prev. emp.grupo","Transferencia por deterioro de ajustes valorativos negativos previos, empresas del grupo");
				// No addAccount call follows, so "994" would stay pending after this line. The
				// migrateShortCode("") call below is what pads it.
				addAccount("994", "Trans.deter.ajus.val.neg.prev. emp.asoc.","Transferencia por deterioro de ajustes valorativos negativos previos, empresas asociadas");
		// An empty next code has length 0, so any pending account passes the length test and is
		// padded. On a fresh instance in legacy mode movementDigits is 0, and the call returns at
		// once.
		migrateShortCode("");
	}

	/**
	 * Chooses the mode and prepares what it needs. The legacy branch prepares only the direct
	 * insert. The other branch prepares the update probe, creates and attaches rowWriter when it
	 * is absent, and reads movementDigits; it leaves insertStatement null, so addAccount routes to
	 * saveAccount.
	 */
	private void prepareStatements() throws SQLException {
		if (isLegacyUrl()) {
			// The column names are passed in the order insertRow binds its five values: code,
			// name, note, level and parent code.
			this.insertStatement = prepareInsert("CUENTAS", "CODIGO", "NOMBRE", "OBSERV", "NIVEL", "CACUM");
		} else {
			// The code is the probe's single parameter; saveAccount binds it at index 1 for every
			// account.
			this.updateStatement = prepare("UPDATE CUENTAS WHERE CODIGO=?");
			// Created only when the field is null; a writer kept from an earlier run is reused as
			// it is.
			if (this.rowWriter == null) {
				this.rowWriter = new AccountLedger();
				// attach receives this session before any insertAccount call, because saveAccount
				// and migrateShortCode run only after prepareStatements has returned.
				this.rowWriter.attach(this);
			}
			// try-with-resources closes the statement even if the query throws, and closing a JDBC
			// statement also closes its open result set.
			try (Statement statement = createStatement()) {
				// The NIVMOV value of the PARCONT row with CODIGO 1 sets how many characters a
				// padded code reaches.
				ResultSet rst = statement.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
				// Only the first returned row is read; any further rows are ignored.
				rst.next();
				// Read as an int. With 6, a leaf such as "100" ends up as "100000"; with 0,
				// migrateShortCode returns at once and no padding happens.
				this.movementDigits = rst.getInt(1);
			}
		}
	}

	/**
	 * Decides the mode by looking only at the part of the connection URL after its last slash: the
	 * result is true when that part holds no underscore.
	 */
	private boolean isLegacyUrl() throws SQLException {
		String url = getConnection().getMetaData().getURL();
		// lastIndexOf yields -1 when the URL has no slash. Resetting it to 0 below makes the
		// search cover the whole URL.
		int slash = url.lastIndexOf('/');
		if (slash < 0)
			slash = 0;
		return (url.indexOf('_', slash) < 0);
	}

	/**
	 * Delegates with a null note, so these accounts carry no note in either mode.
	 */
	private void addAccount(String code, String name) throws SQLException {
		addAccount(code, name, null);
	}

	/**
	 * Single entry point for every account. A set insertStatement means the legacy branch ran, and
	 * the row is inserted directly; otherwise the code goes through the probe-and-insert path with
	 * padding of leaves.
	 */
	private void addAccount(String code, String name, String note) throws SQLException {
		if (this.insertStatement != null)
			insertRow(code, name, note);
		else
			saveAccount(code, name, note);
	}

	/**
	 * Writes one row with a derived level and parent. Nothing here checks that the parent row
	 * exists, so correct parents rely on the call order in processArray.
	 */
	private void insertRow(String code, String name, String note) throws SQLException {
		// The level is the code length: "1" gives 1, "10" gives 2, "100" gives 3 and "1030" gives
		// 4.
		int level = code.length();
		// col counts up so the five setObject calls fill parameters 1 to 5 in the column order
		// given to prepareInsert.
		int col = 1;
		String parent = null;
		// The parent is the code minus its last character, so "1030" gives "103" and "10" gives
		// "1"; a one-character code keeps a null parent.
		if (level > 1)
			parent = code.substring(0, level - 1);
		this.insertStatement.setObject(col++, code);
		this.insertStatement.setObject(col++, name);
		this.insertStatement.setObject(col++, note);
		// The level is boxed as an Integer so it goes through the same setObject call as the
		// strings.
		this.insertStatement.setObject(col++, Integer.valueOf(level));
		this.insertStatement.setObject(col++, parent);
		// Executed at once for each account, with no batching. A failure throws from here and
		// stops the rest of the chart.
		this.insertStatement.executeUpdate();
	}

	/**
	 * Non-legacy path. It first settles the previously inserted account, then probes for this code
	 * and inserts it only when no row has it.
	 */
	private void saveAccount(String code, String name, String note) throws SQLException {
		// Must run before the probe and before lastCode is replaced below, because it compares the
		// pending account with this code's length. Called afterwards, it would pad every new
		// account at once, since a code is never shorter than itself.
		migrateShortCode(code);
		this.updateStatement.setObject(1, code);
		// executeUpdate returns the row count, and zero is read as absent. Any positive count,
		// including more than one, skips the insert and leaves lastCode as it was.
		if (this.updateStatement.executeUpdate() == 0) {
			// Inserts the account under its own code first; the padded copies follow only when a
			// later call shows it is a leaf.
			this.rowWriter.insertAccount(code, name, note);
			// Recorded only after an insert, so only newly written accounts become candidates for
			// padding; rows that already existed never do.
			this.lastCode = code;
			this.lastName = name;
			this.lastNote = note;
		}
	}

	/**
	 * Pads the pending account once it is known to be a leaf. nextCode is the code about to be
	 * added, or an empty string for the final flush; the pending account counts as a leaf when
	 * nextCode is not longer than it.
	 */
	private void migrateShortCode(String nextCode) throws SQLException {
		// Returns without writing when padding is off (movementDigits 0), when nothing is pending,
		// or when nextCode is longer, as a child's code is. For "103" followed by "1030" the last
		// test, 3 < 4, holds, so nothing happens.
		if ((this.movementDigits == 0) || (this.lastCode == null) || (this.lastCode.length() < nextCode.length()))
			return;
		// Works on a copy, so lastCode itself is not changed while zeros are appended.
		StringBuilder code = new StringBuilder().append(this.lastCode);
		// Extends short codes to four characters, inserting a copy at each step. "100" yields
		// "1000", a two-character code "ab" yields "ab0" and "ab00", and a four-character code
		// skips the loop.
		while (code.length() < 4) {
			code.append('0');
			// Each intermediate code is inserted with the pending account's name and note, with no
			// probe or delete beforehand.
			this.rowWriter.insertAccount(code.toString(), this.lastName, this.lastNote);
		}
		// Further zeros up to movementDigits are appended without inserting; when movementDigits
		// is 4 or less this loop adds nothing. Example: "1030" with 6 becomes "103000".
		while (code.length() < this.movementDigits)
			code.append('0');
		String target = code.toString();
		// Any row already holding the target code is deleted first, so the insert below does not
		// meet it. When the target equals a code already written, as "1000" does for "100" with
		// movementDigits 4, the delete removes that row and the next line writes it again, leaving
		// one row.
		deleteRow(target);
		// The padded code gets the same name and note as the account it came from.
		this.rowWriter.insertAccount(target, this.lastName, this.lastNote);
		// Cleared so the same account is not padded twice, for instance once by a sibling and
		// again by the final migrateShortCode("").
		this.lastCode = null;
	}

	/**
	 * Removes every row with the given code, reusing one prepared statement for the whole run;
	 * only migrateShortCode calls this method.
	 */
	private void deleteRow(String code) throws SQLException {
		// Prepared on first use only, so a run that never pads anything never creates it.
		if (this.deleteStatement == null)
			this.deleteStatement = prepare("DELETE FROM CUENTAS WHERE CODIGO=?");
		this.deleteStatement.setObject(1, code);
		// The affected-row count is ignored, so deleting a code that has no row is not treated as
		// an error.
		this.deleteStatement.executeUpdate();
	}

	/**
	 * Releases what prepareStatements and deleteRow opened. The statement fields are set to null
	 * so the next processArray re-prepares them and, through insertStatement, chooses its mode
	 * afresh; rowWriter is closed but stays assigned.
	 */
	@Override
	public void close() throws SQLException {
		// Each statement field is handed to closeQuietly whether or not it was prepared; on the
		// first processArray call all three are still null here.
		closeQuietly(this.insertStatement);
		this.insertStatement = null;
		closeQuietly(this.updateStatement);
		this.updateStatement = null;
		closeQuietly(this.deleteStatement);
		this.deleteStatement = null;
		// The writer is closed like the statements, but the field is not cleared, so
		// prepareStatements does not create a new one on a later non-legacy run.
		closeQuietly(this.rowWriter);
	}
}
