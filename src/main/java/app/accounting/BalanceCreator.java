package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import lib.util.XArray;

/**
 * Procedimiento NIC_CREAR_BALANCES: crea los balances del Plan General de Contabilidad de 2007
 * (modelos de PYMES: balance 1 y cuenta de pérdidas y ganancias 2, que lee la memoria de PYMES;
 * modelos abreviados: balance 3 y cuenta de pérdidas y ganancias 4, cuyos epígrafes usan los
 * ratios de NIC_CREAR_RATIOS y la memoria abreviada) en BALANCES, BALANEPI y BALEPICU. Un balance cuyo código ya existe
 * se deja como está, de modo que el procedimiento puede repetirse en una base de datos ya creada.
 */
public class BalanceCreator extends SqlSession {

	/**
	 * Epígrafes: "GRUPO|EPIGRAFE|PADRE|NOMBRE|CUENTAS". Los epígrafes con cuentas son de tipo C;
	 * los demás (tipo A) suman los epígrafes que los tienen por padre. Una cuenta seguida de "+"
	 * sólo cuenta con saldo deudor, y con "-" sólo con saldo acreedor.
	 */
	private static final String[] BALANCE = {
		"1|A|·|A) ACTIVO NO CORRIENTE|",
		"1|A.I|A|I. Inmovilizado intangible|20,280,290",
		"1|A.II|A|II. Inmovilizado material|21,23,281,291",
		"1|A.III|A|III. Inversiones inmobiliarias|22,282,292",
		"1|A.IV|A|IV. Inversiones en empresas del grupo y asociadas a largo plazo|2403,2404,2413,2414,2423,2424,2493,2494,293,2943,2944,2953,2954",
		"1|A.V|A|V. Inversiones financieras a largo plazo|2405,2415,2425,2495,250,251,252,253,254,255,257,258,259,26,2945,2955,296,297,298",
		"1|A.VI|A|VI. Activos por impuesto diferido|474",
		"1|A.VII|A|VII. Deudores comerciales no corrientes|",
		"1|B|·|B) ACTIVO CORRIENTE|",
		"1|B.I|B|I. Activos no corrientes mantenidos para la venta|580,581,582,583,584,599",
		"1|B.II|B|II. Existencias|30,31,32,33,34,35,36,39,407",
		"1|B.III|B|III. Deudores comerciales y otras cuentas a cobrar|",
		"1|B.III.1|B.III|1. Clientes por ventas y prestaciones de servicios|",
		"1|B.III.1.a|B.III.1|a) Clientes por ventas y prestaciones de servicios a largo plazo|",
		"1|B.III.1.b|B.III.1|b) Clientes por ventas y prestaciones de servicios a corto plazo|430,431,432,433,434,435,436,437,490,493",
		"1|B.III.2|B.III|2. Accionistas (socios) por desembolsos exigidos|5580",
		"1|B.III.3|B.III|3. Otros deudores|44,460,470,471,472,473,544",
		"1|B.IV|B|IV. Inversiones en empresas del grupo y asociadas a corto plazo|5303,5304,5313,5314,5323,5324,5333,5334,5343,5344,5353,5354,5393,5394,5523,5524,593,5943,5944,5953,5954",
		"1|B.V|B|V. Inversiones financieras a corto plazo|5305,5315,5325,5335,5345,5355,5395,540,541,542,543,545,546,547,548,549,5525,5590,565,566,5945,5955,597,598",
		"1|B.VI|B|VI. Periodificaciones a corto plazo|480,567",
		"1|B.VII|B|VII. Efectivo y otros activos líquidos equivalentes|57+",
		"1|·||TOTAL ACTIVO (A + B)|",
		"2|A|·|A) PATRIMONIO NETO|",
		"2|A.1|A|A-1) Fondos propios|",
		"2|A.1.I|A.1|I. Capital|",
		"2|A.1.I.1|A.1.I|1. Capital escriturado|100,101,102",
		"2|A.1.I.2|A.1.I|2. (Capital no exigido)|1030,1040",
		"2|A.1.II|A.1|II. Prima de emisión|110",
		"2|A.1.III|A.1|III. Reservas|112,113,114,115,119",
		"2|A.1.IV|A.1|IV. (Acciones y participaciones en patrimonio propias)|108,109",
		"2|A.1.V|A.1|V. Resultados de ejercicios anteriores|120,121",
		"2|A.1.VI|A.1|VI. Otras aportaciones de socios|118",
		"2|A.1.VII|A.1|VII. Resultado del ejercicio|129,6,7",
		"2|A.1.VIII|A.1|VIII. (Dividendo a cuenta)|557",
		"2|A.1.IX|A.1|IX. Otros instrumentos de patrimonio neto|111",
		"2|A.2|A|A-2) Ajustes por cambios de valor|133,1340,137",
		"2|A.3|A|A-3) Subvenciones, donaciones y legados recibidos|130,131,132",
		"2|B|·|B) PASIVO NO CORRIENTE|",
		"2|B.I|B|I. Provisiones a largo plazo|14",
		"2|B.II|B|II. Deudas a largo plazo|",
		"2|B.II.1|B.II|1. Deudas con entidades de crédito|1605,170",
		"2|B.II.2|B.II|2. Acreedores por arrendamiento financiero|1625,174",
		"2|B.II.3|B.II|3. Otras deudas a largo plazo|1615,1635,171,172,173,175,176,177,178,179,180,185,189",
		"2|B.III|B|III. Deudas con empresas del grupo y asociadas a largo plazo|1603,1604,1613,1614,1623,1624,1633,1634",
		"2|B.IV|B|IV. Pasivos por impuesto diferido|479",
		"2|B.V|B|V. Periodificaciones a largo plazo|181",
		"2|B.VI|B|VI. Acreedores comerciales no corrientes|",
		"2|B.VII|B|VII. Deuda con características especiales a largo plazo|15",
		"2|C|·|C) PASIVO CORRIENTE|",
		"2|C.I|C|I. Pasivos vinculados con activos no corrientes mantenidos para la venta|585,586,587,588,589",
		"2|C.II|C|II. Provisiones a corto plazo|499,529",
		"2|C.III|C|III. Deudas a corto plazo|",
		"2|C.III.1|C.III|1. Deudas con entidades de crédito|5105,520,527",
		"2|C.III.2|C.III|2. Acreedores por arrendamiento financiero|5125,524",
		"2|C.III.3|C.III|3. Otras deudas a corto plazo|1034,1044,190,192,194,500,501,505,506,509,5115,5135,5145,521,522,523,525,526,528,551,5525,555,5565,5566,5595,560,561,569,57-",
		"2|C.IV|C|IV. Deudas con empresas del grupo y asociadas a corto plazo|5103,5104,5113,5114,5123,5124,5133,5134,5143,5144,5523,5524,5563,5564,5593",
		"2|C.V|C|V. Acreedores comerciales y otras cuentas a pagar|",
		"2|C.V.1|C.V|1. Proveedores|",
		"2|C.V.1.a|C.V.1|a) Proveedores a largo plazo|",
		"2|C.V.1.b|C.V.1|b) Proveedores a corto plazo|400,401,403,404,405,406",
		"2|C.V.2|C.V|2. Otros acreedores|41,438,465,466,475,476,477",
		"2|C.VI|C|VI. Periodificaciones a corto plazo|485,568",
		"2|C.VII|C|VII. Deuda con características especiales a corto plazo|502,507",
		"2|·||TOTAL PATRIMONIO NETO Y PASIVO (A + B + C)|",
	};

	/**
	 * Abbreviated profit and loss model (balance 4), in the same format as BALANCE. Its parents
	 * form a chain: items 1 to 13 hang from A, 14 to 18 from B, A and B from C, and C and 19 from
	 * D, the only line without a parent.
	 */
	private static final String[] RESULTS = {
		"1|1|A|1. Importe neto de la cifra de negocios|700,701,702,703,704,705,706,708,709",
		"1|2|A|2. Variación de existencias de productos terminados y en curso de fabricación|6930,71,7930",
		"1|3|A|3. Trabajos realizados por la empresa para su activo|73",
		"1|4|A|4. Aprovisionamientos|600,601,602,606,607,608,609,61,6931,6932,6933,7931,7932,7933",
		"1|5|A|5. Otros ingresos de explotación|740,747,75",
		"1|6|A|6. Gastos de personal|64",
		"1|7|A|7. Otros gastos de explotación|62,631,634,636,639,65,694,695,794,7954",
		"1|8|A|8. Amortización del inmovilizado|68",
		"1|9|A|9. Imputación de subvenciones de inmovilizado no financiero y otras|746",
		"1|10|A|10. Excesos de provisiones|7951,7952,7955,7956",
		"1|11|A|11. Deterioro y resultado por enajenaciones del inmovilizado|670,671,672,690,691,692,770,771,772,790,791,792",
		"1|12|A|12. Diferencia negativa de combinaciones de negocio|774",
		"1|13|A|13. Otros resultados|678,778",
		"1|A|C|A) RESULTADO DE EXPLOTACIÓN (1 a 13)|",
		"1|14|B|14. Ingresos financieros|",
		"1|14.a|14|a) Imputación de subvenciones, donaciones y legados de carácter financiero|",
		"1|14.b|14|b) Otros ingresos financieros|760,761,762,767,769",
		"1|15|B|15. Gastos financieros|660,661,662,664,665,669",
		"1|16|B|16. Variación de valor razonable en instrumentos financieros|663,763",
		"1|17|B|17. Diferencias de cambio|668,768",
		"1|18|B|18. Deterioro y resultado por enajenaciones de instrumentos financieros|666,667,673,675,696,697,698,699,766,773,775,796,797,798,799",
		"1|B|C|B) RESULTADO FINANCIERO (14 a 18)|",
		"1|C|D|C) RESULTADO ANTES DE IMPUESTOS (A + B)|",
		"1|19|D|19. Impuestos sobre beneficios|6300,6301,633,638",
		"1|D||D) RESULTADO DEL EJERCICIO (C + 19)|",
	};

	/** Balance de PYMES (balance 1), con los epígrafes que lee la memoria de PYMES. */
	private static final String[] PYMES_BALANCE = {
		"1|A|·|A) ACTIVO NO CORRIENTE|",
		"1|A.I|A|I. Inmovilizado intangible|20,280,290",
		"1|A.II|A|II. Inmovilizado material|21,23,281,291",
		"1|A.III|A|III. Inversiones inmobiliarias|22,282,292",
		"1|A.IV|A|IV. Inversiones en empresas del grupo y asociadas a largo plazo|2403,2404,2413,2414,2423,2424,2493,2494,293,2943,2944,2953,2954",
		"1|A.V|A|V. Inversiones financieras a largo plazo|2405,2415,2425,2495,250,251,252,253,254,255,257,258,259,26,2945,2955,296,297,298",
		"1|A.VI|A|VI. Activos por impuesto diferido|474",
		"1|A.VII|A|VII. Deudores comerciales no corrientes|",
		"1|B|·|B) ACTIVO CORRIENTE|",
		"1|B.I|B|I. Existencias|30,31,32,33,34,35,36,39,407",
		"1|B.II|B|II. Deudores comerciales y otras cuentas a cobrar|",
		"1|B.II.1|B.II|1. Clientes por ventas y prestaciones de servicios|",
		"1|B.II.1.a|B.II.1|a) Clientes por ventas y prestaciones de servicios a largo plazo|",
		"1|B.II.1.b|B.II.1|b) Clientes por ventas y prestaciones de servicios a corto plazo|430,431,432,433,434,435,436,437,490,493",
		"1|B.II.2|B.II|2. Accionistas (socios) por desembolsos exigidos|5580",
		"1|B.II.3|B.II|3. Otros deudores|44,460,470,471,472,473,544",
		"1|B.III|B|III. Inversiones en empresas del grupo y asociadas a corto plazo|5303,5304,5313,5314,5323,5324,5333,5334,5343,5344,5353,5354,5393,5394,5523,5524,593,5943,5944,5953,5954",
		"1|B.IV|B|IV. Inversiones financieras a corto plazo|5305,5315,5325,5335,5345,5355,5395,540,541,542,543,545,546,547,548,549,5525,5590,565,566,5945,5955,597,598",
		"1|B.V|B|V. Periodificaciones a corto plazo|480,567",
		"1|B.VI|B|VI. Efectivo y otros activos líquidos equivalentes|57+",
		"1|·||TOTAL ACTIVO (A + B)|",
		"2|A|·|A) PATRIMONIO NETO|",
		"2|A.1|A|A-1) Fondos propios|",
		"2|A.1.I|A.1|I. Capital|",
		"2|A.1.I.1|A.1.I|1. Capital escriturado|100,101,102",
		"2|A.1.I.2|A.1.I|2. (Capital no exigido)|1030,1040",
		"2|A.1.II|A.1|II. Prima de emisión|110",
		"2|A.1.III|A.1|III. Reservas|112,113,114,115,119",
		"2|A.1.IV|A.1|IV. (Acciones y participaciones en patrimonio propias)|108,109",
		"2|A.1.V|A.1|V. Resultados de ejercicios anteriores|120,121",
		"2|A.1.VI|A.1|VI. Otras aportaciones de socios|118",
		"2|A.1.VII|A.1|VII. Resultado del ejercicio|129,6,7",
		"2|A.1.VIII|A.1|VIII. (Dividendo a cuenta)|557",
		"2|A.2|A|A-2) Ajustes en patrimonio neto|133,1340,137",
		"2|A.3|A|A-3) Subvenciones, donaciones y legados recibidos|130,131,132",
		"2|B|·|B) PASIVO NO CORRIENTE|",
		"2|B.I|B|I. Provisiones a largo plazo|14",
		"2|B.II|B|II. Deudas a largo plazo|",
		"2|B.II.1|B.II|1. Deudas con entidades de crédito|1605,170",
		"2|B.II.2|B.II|2. Acreedores por arrendamiento financiero|1625,174",
		"2|B.II.3|B.II|3. Otras deudas a largo plazo|1615,1635,171,172,173,175,176,177,178,179,180,185,189",
		"2|B.III|B|III. Deudas con empresas del grupo y asociadas a largo plazo|1603,1604,1613,1614,1623,1624,1633,1634",
		"2|B.IV|B|IV. Pasivos por impuesto diferido|479",
		"2|B.V|B|V. Periodificaciones a largo plazo|181",
		"2|B.VI|B|VI. Acreedores comerciales no corrientes|",
		"2|B.VII|B|VII. Deuda con características especiales a largo plazo|15",
		"2|C|·|C) PASIVO CORRIENTE|",
		"2|C.I|C|I. Provisiones a corto plazo|499,529",
		"2|C.II|C|II. Deudas a corto plazo|",
		"2|C.II.1|C.II|1. Deudas con entidades de crédito|5105,520,527",
		"2|C.II.2|C.II|2. Acreedores por arrendamiento financiero|5125,524",
		"2|C.II.3|C.II|3. Otras deudas a corto plazo|1034,1044,190,192,194,500,501,505,506,509,5115,5135,5145,521,522,523,525,526,528,551,5525,555,5565,5566,5595,560,561,569,585,586,587,588,589,57-",
		"2|C.III|C|III. Deudas con empresas del grupo y asociadas a corto plazo|5103,5104,5113,5114,5123,5124,5133,5134,5143,5144,5523,5524,5563,5564,5593",
		"2|C.IV|C|IV. Acreedores comerciales y otras cuentas a pagar|",
		"2|C.IV.1|C.IV|1. Proveedores|",
		"2|C.IV.1.a|C.IV.1|a) Proveedores a largo plazo|",
		"2|C.IV.1.b|C.IV.1|b) Proveedores a corto plazo|400,401,403,404,405,406",
		"2|C.IV.2|C.IV|2. Otros acreedores|41,438,465,466,475,476,477",
		"2|C.V|C|V. Periodificaciones a corto plazo|485,568",
		"2|C.VI|C|VI. Deuda con características especiales a corto plazo|502,507",
		"2|·||TOTAL PATRIMONIO NETO Y PASIVO (A + B + C)|",
	};

	/** Cuenta de pérdidas y ganancias de PYMES (balance 2). */
	private static final String[] PYMES_RESULTS = {
		"1|1|A|1. Importe neto de la cifra de negocios|700,701,702,703,704,705,706,708,709",
		"1|2|A|2. Variación de existencias de productos terminados y en curso de fabricación|6930,71,7930",
		"1|3|A|3. Trabajos realizados por la empresa para su activo|73",
		"1|4|A|4. Aprovisionamientos|600,601,602,606,607,608,609,61,6931,6932,6933,7931,7932,7933",
		"1|5|A|5. Otros ingresos de explotación|740,747,75",
		"1|6|A|6. Gastos de personal|64",
		"1|7|A|7. Otros gastos de explotación|62,631,634,636,639,65,694,695,794,7954",
		"1|8|A|8. Amortización del inmovilizado|68",
		"1|9|A|9. Imputación de subvenciones de inmovilizado no financiero y otras|746",
		"1|10|A|10. Excesos de provisiones|7951,7952,7955,7956",
		"1|11|A|11. Deterioro y resultado por enajenaciones del inmovilizado|670,671,672,690,691,692,770,771,772,790,791,792",
		"1|12|A|12. Otros resultados|678,778,774",
		"1|A|C|A) RESULTADO DE EXPLOTACIÓN (1 a 12)|",
		"1|13|B|13. Ingresos financieros|",
		"1|13.a|13|a) Imputación de subvenciones, donaciones y legados de carácter financiero|",
		"1|13.b|13|b) Otros ingresos financieros|760,761,762,767,769",
		"1|14|B|14. Gastos financieros|660,661,662,664,665,669",
		"1|15|B|15. Variación de valor razonable en instrumentos financieros|663,763",
		"1|16|B|16. Diferencias de cambio|668,768",
		"1|17|B|17. Deterioro y resultado por enajenaciones de instrumentos financieros|666,667,673,675,696,697,698,699,766,773,775,796,797,798,799",
		"1|B|C|B) RESULTADO FINANCIERO (13 a 17)|",
		"1|C|D|C) RESULTADO ANTES DE IMPUESTOS (A + B)|",
		"1|18|D|18. Impuestos sobre beneficios|6300,6301,633,638",
		"1|D||D) RESULTADO DEL EJERCICIO (C + 18)|",
	};

	/**
	 * Prepared once per run and reused for all four balances.
	 */
	private PreparedStatement balanceStatement, epigrafeStatement, accountStatement;
	/** Códigos de CUENTAS, para dar con la cuenta de cada código del modelo. */
	private final TreeSet<String> accounts = new TreeSet<>();

	/**
	 * Takes no arguments. The account codes are loaded before any balance is built, because
	 * findAccounts reads them while the epigrafes are inserted.
	 */
	@Override
	public void processArray(XArray values) throws SQLException {
		assert values.isEmpty();
		// Drops statements and account codes left from an earlier run, so the set is filled only
		// from the current CUENTAS.
		close();
		try (Statement stmt = createStatement()) {
			// Codes are trimmed so they match the model codes, which carry no spaces.
			ResultSet rs = stmt.executeQuery("SELECT CODIGO FROM CUENTAS");
			while (rs.next())
				accounts.add(rs.getString(1).trim());
		}
		balanceStatement = prepare("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1,GRUPO2) VALUES (?,?,?,?)");
		epigrafeStatement = prepare("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,LINEA,NOMBRE,PADRE,TIPO,"
			+ "INVISIBLE,SOLOPOS,SOLOACT) VALUES (?,?,?,?,?,?,?,?,?,?)");
		accountStatement = prepare("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA,SDEUPOS,SACRPOS) VALUES (?,?,?,?,?,?)");
		// Codes 1 and 3 must stay the balance sheets, because insertEpigrafe tests for them to
		// make assets debit-positive.
		createBalance(1, "BALANCE PYMES", "ACTIVO", "PATRIMONIO NETO Y PASIVO", PYMES_BALANCE);
		createBalance(2, "CUENTA DE PÉRDIDAS Y GANANCIAS PYMES", "PÉRDIDAS Y GANANCIAS", null, PYMES_RESULTS);
		createBalance(3, "BALANCE ABREVIADO", "ACTIVO", "PATRIMONIO NETO Y PASIVO", BALANCE);
		createBalance(4, "CUENTA DE PÉRDIDAS Y GANANCIAS ABREVIADA", "PÉRDIDAS Y GANANCIAS", null, RESULTS);
	}

	/**
	 * Inserts one model: its BALANCES row, then every line as a BALANEPI row, each parent before
	 * its children.
	 */
	private void createBalance(int code, String name, String group1, String group2, String[] lines)
		throws SQLException {
		// The check is made per code, so a database holding only some of the four models gets just
		// the missing ones.
		try (PreparedStatement exists = prepare("SELECT CODIGO FROM BALANCES WHERE CODIGO=?")) {
			exists.setInt(1, code);
			if (exists.executeQuery().next())
				return;
		}
		balanceStatement.setInt(1, code);
		balanceStatement.setString(2, name);
		balanceStatement.setString(3, group1);
		balanceStatement.setString(4, group2);
		// The header row goes in first, ahead of the epigrafes that carry its code.
		balanceStatement.executeUpdate();
		// Los padres se insertan antes que sus hijos.
		List<String[]> pending = new ArrayList<>();
		// The -1 limit keeps the trailing empty CUENTAS field, so f always has five entries, even
		// for lines ending in "|".
		for (String line : lines)
			pending.add(line.split("\\|", -1));
		// Keys are group plus epigrafe, for example "1A.I". The group is a single character, so
		// the keys of the two groups cannot collide.
		TreeSet<String> done = new TreeSet<>();
		// Each pass inserts every line whose parent is done. A child listed after its parent goes
		// in during the same pass. Every non-empty parent must be the epigrafe of another line in
		// the same group; otherwise a pass makes no progress and this loop does not end.
		while (!pending.isEmpty()) {
			for (int i = 0; i < pending.size(); ++i) {
				String[] f = pending.get(i);
				// Only lines with an empty parent are inserted at once. In the balance sheets
				// those are the "·" total lines, which must come before the "·" children A, B and
				// C.
				if (!f[2].isEmpty() && !done.contains(f[0] + f[2]))
					continue;
				// LINEA is the position in the model, not the order of insertion, so the model
				// order survives the reordering.
				insertEpigrafe(code, f, indexOf(lines, f));
				done.add(f[0] + f[1]);
				// The index steps back so the element that moves into slot i is not skipped.
				pending.remove(i--);
			}
		}
	}

	/**
	 * One-based position of the line with the same group and epigrafe. The trailing "|" keeps
	 * "1|A|" from matching "1|A.I|".
	 */
	private static int indexOf(String[] lines, String[] fields) {
		String prefix = fields[0] + "|" + fields[1] + "|";
		for (int i = 0; i < lines.length; ++i)
			if (lines[i].startsWith(prefix))
				return i + 1;
		// Not reached for fields split from the same array.
		throw new AssertionError(prefix);
	}

	private void insertEpigrafe(int balance, String[] f, int line) throws SQLException {
		String group = f[0], epigrafe = f[1];
		epigrafeStatement.setInt(1, balance);
		epigrafeStatement.setString(2, group);
		epigrafeStatement.setString(3, epigrafe);
		epigrafeStatement.setInt(4, line);
		epigrafeStatement.setString(5, f[3]);
		// Only the root line gets a null PADRE. "·" is stored as text.
		epigrafeStatement.setObject(6, f[2].isEmpty() ? null : f[2]);
		epigrafeStatement.setString(7, f[4].isEmpty() ? "A" : "C");
		// INVISIBLE, SOLOPOS and SOLOACT all start false.
		for (int i = 8; i <= 10; ++i)
			epigrafeStatement.setObject(i, Boolean.FALSE);
		epigrafeStatement.executeUpdate();
		// Type A lines sum their children and get no BALEPICU rows.
		if (f[4].isEmpty())
			return;
		// En el activo cuenta positivo el saldo deudor; en el pasivo y en pérdidas y ganancias, el
		// acreedor.
		boolean debit = (balance == 1 || balance == 3) && group.equals("1");
		for (String item : f[4].split(",")) {
			// A sign turns the other side off. For example, "57+" in group 1 of balance 3 gives
			// SDEUPOS true and SACRPOS null. "57-" in group 2 gives SDEUPOS null and SACRPOS true.
			Boolean debitPositive = debit, creditPositive = !debit;
			if (item.endsWith("+")) {
				creditPositive = null;
			} else if (item.endsWith("-")) {
				debitPositive = null;
			}
			// Only one trailing sign is stripped before the lookup. A code not in the plan inserts
			// no rows, and the line stays type C.
			for (String account : findAccounts(item.replaceAll("[+-]$", ""))) {
				accountStatement.setInt(1, balance);
				accountStatement.setString(2, group);
				accountStatement.setString(3, epigrafe);
				accountStatement.setString(4, account);
				accountStatement.setObject(5, debitPositive);
				accountStatement.setObject(6, creditPositive);
				accountStatement.executeUpdate();
			}
		}
	}

	/**
	 * La cuenta del código, o, si el plan la tiene con más dígitos, las cuentas más cortas que
	 * empiezan por él. Un código que no está en el plan no da ninguna.
	 */
	private List<String> findAccounts(String code) {
		List<String> found = new ArrayList<>();
		// An exact match is used alone, even if longer accounts start with it.
		if (accounts.contains(code)) {
			found.add(code);
			return found;
		}
		// The range from code to code plus Character.MAX_VALUE holds the accounts that start with
		// code, in sorted order.
		for (String account : accounts.subSet(code, code + Character.MAX_VALUE)) {
			// A prefix sorts just before its extensions, so comparing with the last kept account
			// is enough. For example, "57" over {570, 5700, 571, 5710001} keeps 570 and 571.
			if (found.isEmpty() || !account.startsWith(found.get(found.size() - 1)))
				found.add(account);
		}
		return found;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(balanceStatement);
		closeQuietly(epigrafeStatement);
		closeQuietly(accountStatement);
		// The fields are cleared so no later call reuses closed statements.
		balanceStatement = epigrafeStatement = accountStatement = null;
		accounts.clear();
	}
}
