/*
 * Declares the entries an annual form is built from by calling inherited AnnualMemory add methods
 * in one fixed sequence from buildEntries. Account-level calls pass an account code, a boolean and
 * an entry name. Section-level calls pass two integers and a section code, and the "As" form also
 * passes a name. Many account codes share one entry name. The protected steps can be overridden by
 * a subclass, while buildEntries keeps their order.
 */
package app.accounting;

import java.sql.SQLException;

public class BalanceFormDefinition extends AnnualMemory {
	/**
	 * The no-argument form fixes the type handed to AnnualMemory at 1; a subclass passes its own
	 * type through the protected constructor.
	 */
	public BalanceFormDefinition() {
		this(Integer.valueOf(1));
	}

	protected BalanceFormDefinition(Integer type) {
		super(type);
	}

	/**
	 * Runs the steps in exactly this order on each build. A SQLException from any step stops the
	 * sequence and skips the later steps. addTaxAccounts itself calls endDate before its own
	 * accounts, so that section call comes between startDate's calls and the tax accounts.
	 */
	@Override
	protected void buildEntries() throws SQLException {
		loadMemory();
		addFixedAssets();
		addLongTermDebts();
		copyPreviousYear();
		startDate();
		addTaxAccounts();
		addSalesAndPurchases();
		getDates();
		addPygLines();
	}

	/**
	 * Overridable. Its one call uses the pair (2, 1) and section "D", the same pair and code that
	 * addPygLines later passes without a name.
	 */
	protected void loadMemory() throws SQLException {
		addSectionBalanceAs(2, 1, "D", "SaldoPerdidasGanancias");
	}

	/**
	 * The intangible, material and real estate groups run in that order. Each follows one pattern:
	 * a 2x detail, a 28x detail, a 68x plain balance and a 29x detail.
	 */
	private void addFixedAssets() throws SQLException {
		addIntangibleAssets();
		addMaterialAssets();
		addRealEstateAssets();
	}

	private void addIntangibleAssets() throws SQLException {
		addBalanceDetail("20", false, "InmovInt");
		// Accumulated amortisation and impairment accounts pass true while the gross asset account
		// passes false; the same pattern repeats for the material and real estate groups.
		addBalanceDetail("280", true, "AmorInmovInt");
		// The 68x code goes through addBalance, not addBalanceDetail like the 2x, 28x and 29x
		// codes around it.
		addBalance("680", false, "AmorInmovIntDotaciones");
		addBalanceDetail("290", true, "InmovIntDeter");
	}

	private void addMaterialAssets() throws SQLException {
		addBalanceDetail("21", false, "InmovMat");
		addBalanceDetail("281", true, "AmorInmovMat");
		addBalance("681", false, "AmorInmovMatDotaciones");
		addBalanceDetail("291", true, "InmovMatDeter");
	}

	private void addRealEstateAssets() throws SQLException {
		addBalanceDetail("22", false, "InvInmob");
		addBalanceDetail("282", true, "AmorInvInmob");
		addBalance("682", false, "AmorInvInmobDotaciones");
		addBalanceDetail("292", true, "InvInmobDeter");
	}

	/**
	 * Several codes feed each name: 250 and 251 go to DeudaLP, 252 to 254 go to CreditosLP, and
	 * the seven codes 255 to 260 plus 265 go to OtrasInvFinanLP.
	 */
	private void addLongTermDebts() throws SQLException {
		addBalanceDetail("250", false, "DeudaLP");
		addBalanceDetail("251", false, "DeudaLP");

		addBalanceDetail("252", false, "CreditosLP");
		addBalanceDetail("253", false, "CreditosLP");
		addBalanceDetail("254", false, "CreditosLP");

		addBalanceDetail("255", false, "OtrasInvFinanLP");
		addBalanceDetail("256", false, "OtrasInvFinanLP");
		addBalanceDetail("257", false, "OtrasInvFinanLP");
		addBalanceDetail("258", false, "OtrasInvFinanLP");
		addBalanceDetail("259", false, "OtrasInvFinanLP");
		addBalanceDetail("260", false, "OtrasInvFinanLP");
		addBalanceDetail("265", false, "OtrasInvFinanLP");
	}

	/**
	 * Every call uses the pair (1, 2). DeudasEntidadesCredito_0 and AcreedoresArrenFinan_0 are
	 * each given for both a B.II and a C.II section. The names ending in 2 take the B section and
	 * those ending in 1 take the C section.
	 */
	protected void copyPreviousYear() throws SQLException {
		addSectionBalanceAs(1, 2, "B.II.1", "DeudasEntidadesCredito_0");
		addSectionBalanceAs(1, 2, "C.II.1", "DeudasEntidadesCredito_0");

		addSectionBalanceAs(1, 2, "B.II.1", "DeudasEntidadesCredito2");
		addSectionBalanceAs(1, 2, "C.II.1", "DeudasEntidadesCredito1");

		addSectionBalanceAs(1, 2, "B.II.2", "AcreedoresArrenFinan_0");
		addSectionBalanceAs(1, 2, "C.II.2", "AcreedoresArrenFinan_0");
		addSectionBalanceAs(1, 2, "B.II.2", "AcreedoresArrenFinan2");
		addSectionBalanceAs(1, 2, "C.II.2", "AcreedoresArrenFinan1");

		addSectionBalanceAs(1, 2, "B.II.3", "OtrasDeudas_0");
		addSectionBalanceAs(1, 2, "B.III", "DeudasEmpresasGrupo_0");
		addSectionBalanceAs(1, 2, "C.II.3", "DeudasCortoPlazo_0");
		addSectionBalanceAs(1, 2, "C.IV.1", "Proveedores_0");
		addSectionBalanceAs(1, 2, "C.IV.2", "OtrosAcreedores_0");
	}

	protected void startDate() throws SQLException {
		addSectionBalanceAs(1, 2, "A.1.I", "MfpCapital");
		addSectionBalanceAs(1, 2, "A.1.II", "MfpPrimaEmision");
		addSectionBalanceAs(1, 2, "A.1.III", "MfpReservas");
		addSectionBalanceAs(1, 2, "A.1.IV", "MfpPatrimonio");
		addSectionBalanceAs(1, 2, "A.1.V", "MfpResultAnt");
		addSectionBalanceAs(1, 2, "A.1.VI", "MfpOtrasAport");
		addSectionBalanceAs(1, 2, "A.1.VII", "MfpResultado");
		addSectionBalanceAs(1, 2, "A.1.VIII", "MfpDividendoCta");

		addSectionBalanceAs(1, 2, "A.1", "MfpTotal");
	}

	/**
	 * endDate runs first, so its section entry precedes the seven 47xx accounts, every one of
	 * which passes true.
	 */
	private void addTaxAccounts() throws SQLException {
		endDate();
		addBalance("4700", true, "HPDeudoraIva");
		addBalance("4708", true, "HPDeudoraSubven");
		addBalance("4709", true, "HPDeudoraDevol");
		addBalance("4750", true, "HPAcreedoraIva");
		addBalance("4751", true, "HPAcreedoraReten");
		addBalance("4752", true, "HPAcreedoraImpSoc");
		addBalance("4758", true, "HPAcreedoraSubven");
	}

	/**
	 * Overridable. Uses the pair (2, 1) with section "C", the same pair and code addPygLines
	 * registers without a name.
	 */
	protected void endDate() throws SQLException {
		addSectionBalanceAs(2, 1, "C", "IBResultAntesImpuestos");
	}

	/**
	 * Income codes (7xx) pass true and expense codes (6xx) pass false throughout. 705 is kept out
	 * of the 700-709 run and goes to PrestacionServicios with 752 and 754. 602 goes to
	 * ComprasOtrosAprov apart from the other 60x purchase codes, and 607 goes to
	 * TrabajosOtrasEmpr.
	 */
	private void addSalesAndPurchases() throws SQLException {
		// Ventas de Mercaderías
		addBalance("700", true, "VentasMercaderias");
		addBalance("701", true, "VentasMercaderias");
		addBalance("702", true, "VentasMercaderias");
		addBalance("703", true, "VentasMercaderias");
		addBalance("704", true, "VentasMercaderias");
		addBalance("706", true, "VentasMercaderias");
		addBalance("707", true, "VentasMercaderias");
		addBalance("708", true, "VentasMercaderias");
		addBalance("709", true, "VentasMercaderias");

		// Prestación de servicios
		addBalance("705", true, "PrestacionServicios");
		addBalance("752", true, "PrestacionServicios");
		addBalance("754", true, "PrestacionServicios");

		// Compras de Mercaderías y Materias
		addBalance("600", false, "ComprasMercaderias");
		addBalance("601", false, "ComprasMercaderias");
		addBalance("606", false, "ComprasMercaderias");
		addBalance("608", false, "ComprasMercaderias");
		addBalance("609", false, "ComprasMercaderias");
		addBalance("602", false, "ComprasOtrosAprov");
		addBalance("610", false, "VariacionExistencias");
		addBalance("611", false, "VariacionExistencias");
		addBalance("612", false, "VariacionExistencias");
		addBalance("607", false, "TrabajosOtrasEmpr");

		// Seguridad Social a cargo de la empresa
		addBalance("642", false, "SeguridadSocial");
		addBalance("649", false, "SeguridadSocial");
	}

	/**
	 * Adds sections without names in two runs. The first uses the pair (1, 1) over codes A to
	 * B.VI, and the second uses (1, 2) over codes A to C.VI. Each run ends with the "·" code.
	 * These pairs match what BalanceReportBuilder's tables hold for balance code 1: group 1 on its
	 * first two pages and group 2 on the last two.
	 */
	protected void getDates() throws SQLException {
		addSectionBalance(1, 1, "A");
		addSectionBalance(1, 1, "A.I");
		addSectionBalance(1, 1, "A.II");
		addSectionBalance(1, 1, "A.III");
		addSectionBalance(1, 1, "A.IV");
		addSectionBalance(1, 1, "A.V");
		addSectionBalance(1, 1, "A.VI");
		addSectionBalance(1, 1, "A.VII");
		addSectionBalance(1, 1, "B");
		addSectionBalance(1, 1, "B.I");
		addSectionBalance(1, 1, "B.II");
		addSectionBalance(1, 1, "B.II.1");
		addSectionBalance(1, 1, "B.II.1.a");
		addSectionBalance(1, 1, "B.II.1.b");
		addSectionBalance(1, 1, "B.II.2");
		addSectionBalance(1, 1, "B.II.3");
		addSectionBalance(1, 1, "B.III");
		addSectionBalance(1, 1, "B.IV");
		addSectionBalance(1, 1, "B.V");
		addSectionBalance(1, 1, "B.VI");
		addSectionBalance(1, 1, "·");

		addSectionBalance(1, 2, "A");
		addSectionBalance(1, 2, "A.1");
		addSectionBalance(1, 2, "A.1.I");
		addSectionBalance(1, 2, "A.1.I.1");
		addSectionBalance(1, 2, "A.1.I.2");
		addSectionBalance(1, 2, "A.1.II");
		addSectionBalance(1, 2, "A.1.III");
		addSectionBalance(1, 2, "A.1.IV");
		addSectionBalance(1, 2, "A.1.V");
		addSectionBalance(1, 2, "A.1.VI");
		addSectionBalance(1, 2, "A.1.VII");
		addSectionBalance(1, 2, "A.1.VIII");
		addSectionBalance(1, 2, "A.2");
		addSectionBalance(1, 2, "A.3");
		addSectionBalance(1, 2, "B");
		addSectionBalance(1, 2, "B.I");
		addSectionBalance(1, 2, "B.II");
		addSectionBalance(1, 2, "B.II.1");
		addSectionBalance(1, 2, "B.II.2");
		addSectionBalance(1, 2, "B.II.3");
		addSectionBalance(1, 2, "B.III");
		addSectionBalance(1, 2, "B.IV");
		addSectionBalance(1, 2, "B.V");
		addSectionBalance(1, 2, "B.VI");
		addSectionBalance(1, 2, "B.VII");
		addSectionBalance(1, 2, "C");
		addSectionBalance(1, 2, "C.I");
		addSectionBalance(1, 2, "C.II");
		addSectionBalance(1, 2, "C.II.1");
		addSectionBalance(1, 2, "C.II.2");
		addSectionBalance(1, 2, "C.II.3");
		addSectionBalance(1, 2, "C.III");
		addSectionBalance(1, 2, "C.IV");
		addSectionBalance(1, 2, "C.IV.1");
		addSectionBalance(1, 2, "C.IV.1.a");
		addSectionBalance(1, 2, "C.IV.1.b");
		addSectionBalance(1, 2, "C.IV.2");
		addSectionBalance(1, 2, "C.V");
		addSectionBalance(1, 2, "C.VI");
		addSectionBalance(1, 2, "·");
	}

	/**
	 * Registers the numbered lines with the pair (2, 1). The loop turns i = 1 into "1" through i =
	 * 18 into "18". Then come 13.a and 13.b and the four lettered results, 24 calls in all.
	 */
	protected void addPygLines() throws SQLException {
		// Epígrafes 1-18
		for (int i = 1; i <= 18; i++) {
			addSectionBalance(2, 1, Integer.toString(i));
		}
		// Epígrafe 13 (a) y (b)
		addSectionBalance(2, 1, "13.a");
		addSectionBalance(2, 1, "13.b");

		// Resultados (A), (B), (C) y (D)
		addSectionBalance(2, 1, "A");
		addSectionBalance(2, 1, "B");
		addSectionBalance(2, 1, "C");
		addSectionBalance(2, 1, "D");
	}
}
