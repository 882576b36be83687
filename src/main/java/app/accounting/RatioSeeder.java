/*
 * Seeds a fixed catalogue of financial ratios into two tables through JDBC prepared statements.
 * processArray runs the whole script. Each insertRatio call writes one RATIOS row, and the
 * insertRatioEpigrafe calls after it write RATIOSEPI rows that bind each identifier in that
 * ratio's formula to a balance, group and epigraph. Both helpers prepare their statement on first
 * use, keep it in a field and pass every row through executeInsert, which binds the values by
 * position and runs the update. close releases both statements and clears the fields, so a later
 * insert prepares them again.
 */
package app.accounting;

import client.jdbc.SqlSession;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Its only state is the two cached insert statements; the rows it writes are hard-coded rather
 * than taken from the input array.
 */
public class RatioSeeder extends SqlSession {

	/**
	 * Insert into RATIOS with five parameters; null until the first insertRatio call and again
	 * after close.
	 */
	private PreparedStatement ratioStatement;
	/**
	 * Insert into RATIOSEPI with six parameters; it is prepared on the first insertRatioEpigrafe
	 * call and reused for all 58 rows written here.
	 */
	private PreparedStatement epigrafeStatement;

	/**
	 * Writes 26 ratios coded 1 to 26 and their 58 epigraph rows in one pass; nothing here checks
	 * for existing rows, so a second call sends the same codes again.
	 */
	@Override
	public void processArray(XArray values) throws SQLException {
		// The input is expected to be empty; this check only runs when assertions are enabled, and
		// otherwise the array's contents are ignored.
		assert values.isEmpty();

		// Each ratio row comes before its epigraph rows, and the first argument of every
		// insertRatioEpigrafe call repeats the ratio code to tie them together; ratio 1, "A / P",
		// is followed by rows for A and P.
		insertRatio(1, "Liquidez", "A / P", """
				Valor óptimo: 1 y, si es posible, alrededor de 1,5

				Problemas que se pueden producir:
				Si es menor, puede ser un síntoma de liquidez insuficiente para atender las deudas a corto plazo.
				Si es demasiado elevado, puede indicar una infrautilización de los activos corrientes.

				Recomendaciones para solucionar problemas:
				Ampliar el capital, reconvertir la deuda a largo plazo, vender activos, mejorar los plazos de existencias y cobros o atrasar pagos.""");
		// The second argument is the identifier as written in the formula, so this A resolves the
		// A in "A / P"; in every ratio here, the formula's identifiers match the codes of that
		// ratio's own rows.
		insertRatioEpigrafe(1, "A", 3, "1", "B", false);
		insertRatioEpigrafe(1, "P", 3, "2", "C", false);
		insertRatio(2, "Tesorería", "(A - E) / P", """
				Valor óptimo: alrededor de 1

				Problemas que se pueden producir:
				Si es menor, puede ser un síntoma de liquidez insuficiente para atender las deudas a corto plazo.
				Si es demasiado elevado, puede indicar una infrautilización del realizable y del disponible.

				Recomendaciones para solucionar problemas:
				Ampliar el capital, reconvertir la deuda a largo plazo, vender activos, mejorar los cobros a plazos o atrasar pagos.""");
		insertRatioEpigrafe(2, "A", 3, "1", "B", false);
		insertRatioEpigrafe(2, "E", 3, "1", "B.II", false);
		insertRatioEpigrafe(2, "P", 3, "2", "C", false);
		insertRatio(3, "Disponibilidad", "E / P", """
				Valor óptimo: entre 0,2 y 0,3

				Problemas que se pueden producir:
				Si es menor, puede ser un síntoma de liquidez insuficiente para atender las deudas a corto plazo.
				Si es demasiado elevado, puede indicar una infrautilización del realizable y del disponible.

				Recomendaciones para solucionar problemas:
				Ampliar el capital, reconvertir la deuda a largo plazo, vender activos, mejorar los cobros a plazos o atrasar pagos.""");
		insertRatioEpigrafe(3, "E", 3, "1", "B.VII", false);
		insertRatioEpigrafe(3, "P", 3, "2", "C", false);
		insertRatio(4, "Capitalización", "PN / TPNP", "Valor óptimo: entre 0,4 y 0,5");
		insertRatioEpigrafe(4, "PN", 3, "2", "A", false);
		// TPNP gets the same balance, group and epigraph in ratios 4, 5, 9 and 26, so changing its
		// mapping means editing all four calls.
		insertRatioEpigrafe(4, "TPNP", 3, "2", "·", false);
		insertRatio(5, "Endeudamiento", "(PN + PC) / TPNP", """
				Valor óptimo: entre 0,5 y 0,6

				Problemas que se pueden producir:
				Si es muy elevado, es un síntoma de descapitalización.
				Si es demasiado reducido, puede ser difícil rentabilizar suficientemente los fondos de los accionistas.

				Recomendaciones para solucionar problemas:
				Amplicar el capital, solicitar subvenciones o vender activos.""");
		insertRatioEpigrafe(5, "PC", 3, "2", "C", false);
		insertRatioEpigrafe(5, "PN", 3, "2", "B", false);
		insertRatioEpigrafe(5, "TPNP", 3, "2", "·", false);
		insertRatio(6, "Gastos financieros", "-GF / V", """
				Valor óptimo: entre el 1% y el 1,5%

				Problemas que se pueden producir:
				Si es mayor, los gastos financieros son demasiado elevados.

				Recomendaciones para solucionar problemas:
				Renegociar el coste de la deuda, reducir la deuda con coste.""");
		insertRatioEpigrafe(6, "GF", 4, "1", "15", false);
		insertRatioEpigrafe(6, "V", 4, "1", "1", false);
		insertRatio(7, "Calidad de la deuda", "PC / (PN + PC)", """
				Valor óptimo: si es reducido

				Problemas que se pueden producir:
				Dificultad para atender los vencimientos de la deuda a corto plazo (pasivo corriente).

				Recomendaciones para solucionar problemas:
				Reconvertir la deuda pasándola de corto a largo plazo.""");
		insertRatioEpigrafe(7, "PC", 3, "2", "C", false);
		insertRatioEpigrafe(7, "PN", 3, "2", "B", false);
		insertRatio(8, "Apalancamiento", "(DCP + DLP) / PNeto", """
				Valor óptimo: 1

				Indica la relación entre las deudas de la empresa y el patrimonio neto.

				Un apalancamiento mayor que 1 indica que las deudas superan al patrimonio neto.""");
		insertRatioEpigrafe(8, "DCP", 3, "2", "C.III", false);
		insertRatioEpigrafe(8, "DLP", 3, "2", "B.II", false);
		insertRatioEpigrafe(8, "PNeto", 3, "2", "A", false);
		insertRatio(9, "Endeudamiento total", "(DCP + DLP) / TPNP", """
				Valor óptimo: entre 0,7 y 0,8

				Indica la parte de financiación que es exigible, esto es, del total de la financiación, qué parte corresponde a deudas.

				Un endeudamiento superior al valor óptimo no es asumible por los prestamistas.""");
		insertRatioEpigrafe(9, "DCP", 3, "2", "C.III", false);
		insertRatioEpigrafe(9, "DLP", 3, "2", "B.II", false);
		insertRatioEpigrafe(9, "TPNP", 3, "2", "·", false);
		// Ratios 10 to 13 share the formula "-G / V" and differ only in the epigraph G maps to (4,
		// 6, 7 and 15); ratios 10 to 14 pass null as OBSERV.
		insertRatio(10, "Compras por aprovisionamientos", "-G / V", null);
		insertRatioEpigrafe(10, "G", 4, "1", "4", false);
		insertRatioEpigrafe(10, "V", 4, "1", "1", false);
		insertRatio(11, "Gastos de personal", "-G / V", null);
		insertRatioEpigrafe(11, "G", 4, "1", "6", false);
		insertRatioEpigrafe(11, "V", 4, "1", "1", false);
		insertRatio(12, "Gastos de explotación", "-G / V", null);
		insertRatioEpigrafe(12, "G", 4, "1", "7", false);
		insertRatioEpigrafe(12, "V", 4, "1", "1", false);
		insertRatio(13, "Gastos financieros", "-G / V", null);
		insertRatioEpigrafe(13, "G", 4, "1", "15", false);
		insertRatioEpigrafe(13, "V", 4, "1", "1", false);
		insertRatio(14, "Pérdidas y ganancias", "PG / V", null);
		insertRatioEpigrafe(14, "PG", 4, "1", "D", false);
		insertRatioEpigrafe(14, "V", 4, "1", "1", false);
		insertRatio(15, "Fondo de maniobra", "A - P", """
				Si el fondo de maniobra es positivo, significa que en el plazo de un año la empresa no tendrá problemas financieros para devolver las deudas a sus acreedores, puesto que podrá contar a corto plazo con activos suficientes como para ello, lo que supone una sostenibilidad financiera.

				Si el fondo de maniobra es negativo, significa que la empresa en el corto plazo no va a tener activos suficientes que garanticen la devolución de sus préstamos a corto plazo, y puede ser indicativo del inicio de la descapitalización de la empresa y falta de sostenibilidad financiera.""");
		insertRatioEpigrafe(15, "A", 3, "1", "B", false);
		insertRatioEpigrafe(15, "P", 3, "2", "C", false);
		// The 365 in this formula is a literal, so only C and V need epigraph rows.
		insertRatio(16, "Plazo de cobro", "365 * C / V", """
				Valor óptimo: lo más reducido posible (días)

				Problemas que se pueden producir:
				Dificultades financieras si los clientes pagan demasiado tarde o son morosos.

				Recomendaciones para solucionar problemas:
				Gestión de crédito a clientes, seguro de crédito, factoring.""");
		insertRatioEpigrafe(16, "C", 3, "1", "B.III.1", false);
		insertRatioEpigrafe(16, "V", 4, "1", "1", false);
		insertRatio(17, "Plazo de pago", "-365 * P / C", """
				Valor óptimo: lo más elevado posible (días)

				Problemas que se pueden producir:
				Dificultades financieras si se paga a los proveedores demasiado pronto.

				Recomendaciones para solucionar problemas:
				Alargar el plazo de pago.""");
		insertRatioEpigrafe(17, "C", 4, "1", "4", false);
		insertRatioEpigrafe(17, "P", 3, "2", "C.V.1", false);
		insertRatio(18, "Financiación de clientes por proveedores", "P / C", """
				Valor óptimo: lo más elevado posible, y si es posible, mayor que 1

				Problemas que se pueden producir:
				Mayores necesidades de financiación si la financiación de proveedores no cubre la financiación de clientes.

				Recomendaciones para solucionar problemas:
				Alargar los plazos de pago y acortar los plazos de cobro.""");
		insertRatioEpigrafe(18, "C", 3, "1", "B.III.1", false);
		insertRatioEpigrafe(18, "P", 3, "2", "C.V.1", false);
		insertRatio(19, "Rotación de mercaderías", "-A / M", """
				Indica el número de veces que un saldo medio de existencias de mercaderías se renueva en el plazo de un año.""");
		insertRatioEpigrafe(19, "A", 4, "1", "4", false);
		insertRatioEpigrafe(19, "M", 3, "1", "B.II", false);
		insertRatio(20, "Rotación de clientes", "V / S", """
				Indica el número de veces que se renueva en un año el saldo medio de clientes.""");
		insertRatioEpigrafe(20, "S", 3, "1", "B.III.1", false);
		insertRatioEpigrafe(20, "V", 4, "1", "1", false);
		insertRatio(21, "Rotación de proveedores", "-C / S", """
				Indica el número de veces que se renueva en un año el saldo medio de proveedores.""");
		insertRatioEpigrafe(21, "C", 4, "1", "4", false);
		insertRatioEpigrafe(21, "S", 3, "2", "C.V.1", false);
		insertRatio(22, "Rotación del activo circulante", "V / A", """
				Indica el número de veces que el activo circulante se renueva en un año.""");
		insertRatioEpigrafe(22, "A", 3, "1", "B", false);
		insertRatioEpigrafe(22, "V", 4, "1", "1", false);
		insertRatio(23, "Plazo de existencias de mercaderías", "-365 * M / A", """
				Indica el número de días por término medio que se mantiene el stock medio de existencias de mercaderías.""");
		insertRatioEpigrafe(23, "A", 4, "1", "4", false);
		insertRatioEpigrafe(23, "M", 3, "1", "B.II", false);
		insertRatio(24, "Rentabilidad financiera", "R / P", """
				Indica la rentabilidad que ofrece el negocio para el empresario.""");
		insertRatioEpigrafe(24, "P", 3, "2", "A", false);
		insertRatioEpigrafe(24, "R", 4, "1", "D", false);
		insertRatio(25, "Coste de la deuda", "-G / (DCP + DLP)", """
				Indica un coste medio de las deudas. Es una rentabilidad para los acreedores (pasivo).""");
		insertRatioEpigrafe(25, "DCP", 3, "2", "C.III", false);
		insertRatioEpigrafe(25, "DLP", 3, "2", "B.II", false);
		insertRatioEpigrafe(25, "G", 4, "1", "15", false);
		insertRatio(26, "Rentabilidad económica", "(R - G) / TPNP", """
				Indica la rentabilidad que ofrecen todos los activos de la empresa para todos los financiadores, tanto para el empresario como para los acreedores, independientemente de cómo estén financiados.""");
		insertRatioEpigrafe(26, "G", 4, "1", "15", false);
		insertRatioEpigrafe(26, "R", 4, "1", "D", false);
		insertRatioEpigrafe(26, "TPNP", 3, "2", "·", false);
	}

	/**
	 * Writes one RATIOS row; every ratio gets the same constant in COLOR, and notes may be null.
	 */
	private void insertRatio(Integer code, String name, String formula, String notes) throws SQLException {
		// Preparing lazily keeps one statement for all 26 ratio rows instead of preparing one per
		// call.
		if (ratioStatement == null) {
			ratioStatement = prepareInsert("RATIOS", "CODIGO", "NOMBRE", "COLOR", "FORMULA", "OBSERV");
		}
		// The values follow the column order given to prepareInsert; for ratio 1 that binds 1,
		// "Liquidez", the colour constant, "A / P" and its notes to parameters 1 through 5.
		executeInsert(ratioStatement, code, name, 0xFFC00000, formula, notes);
	}

	/**
	 * Writes one RATIOSEPI row that links a formula identifier of the given ratio to a balance,
	 * group and epigraph; every call in this class passes false as previous, which is stored in
	 * ANTERIOR.
	 */
	private void insertRatioEpigrafe(Integer ratio, String code, Integer balance, String group, String epigraph, Boolean previous) throws SQLException {
		if (epigrafeStatement == null) {
			// Six column names follow the table name, matching the six values bound in the call
			// below.
			epigrafeStatement = prepareInsert("RATIOSEPI", "RATIO", "CODIGO", "BALANCE", "GRUPO", "EPIGRAFE", "ANTERIOR");
		}
		executeInsert(epigrafeStatement, ratio, code, balance, group, epigraph, previous);
	}

	/**
	 * Binds the values in order and runs the statement; callers must pass exactly as many values
	 * as the statement has parameters, in column order.
	 */
	private void executeInsert(PreparedStatement statement, Object... values) throws SQLException {
		// Evaluated only with assertions enabled; a count mismatch then fails here, before any
		// parameter is set or any row is written.
		assert values.length == statement.getParameterMetaData().getParameterCount();
		for (int i = 0; i < values.length; ++i) {
			// JDBC parameter indexes start at 1, so values[0] goes to parameter 1; for the row (2,
			// "E", 3, "1", "B.II", false), "E" lands in parameter 2 and false in parameter 6.
			statement.setObject(i + 1, values[i]);
		}
		// Because the loop overwrites every parameter before each execution, no value from the
		// previous row carries over when the counts match.
		statement.executeUpdate();
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(ratioStatement);
		// Clearing the field makes a later insertRatio prepare a fresh statement instead of
		// reusing a closed one.
		ratioStatement = null;
		closeQuietly(epigrafeStatement);
		epigrafeStatement = null;
	}

}
