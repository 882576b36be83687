/*
 * Defines which form lines feed the memory entries: each overridden hook makes a fixed series of
 * addSectionBalance or addSectionBalanceAs calls, each with a section number, a period number and
 * a line code. Only sections 3 and 4 are used. The addSectionBalance calls take their key from the
 * section, period and code, while the addSectionBalanceAs calls store under a name given here. The
 * class keeps no state of its own beyond the value passed to the superclass constructor.
 */
package app.accounting;

import java.sql.SQLException;

public class BalanceSheetEntries extends BalanceFormDefinition {
   public BalanceSheetEntries() {
      // Every instance passes the same fixed argument 2 to the superclass.
      super(2);
   }

   @Override
   protected void loadMemory() throws SQLException {
      // A single line is stored under a named key; with AnnualMemory's addSectionBalanceAs, the
      // prior-year figure would go to the same name followed by 0, here SaldoPerdidasGanancias0.
      addSectionBalanceAs(4, 1, "D", "SaldoPerdidasGanancias");
   }

   @Override
   protected void copyPreviousYear() throws SQLException {
      // Some pairs of calls share a key, such as DeudasEntidadesCredito_0 for B.II.1 and C.III.1.
      // AnnualMemory's putBalance adds onto an existing value, so such a key would hold the sum of
      // both lines, while the keys ending in 2 and 1 keep each line apart.
      addSectionBalanceAs(3, 2, "B.II.1", "DeudasEntidadesCredito_0");
      addSectionBalanceAs(3, 2, "C.III.1", "DeudasEntidadesCredito_0");
      addSectionBalanceAs(3, 2, "B.II.1", "DeudasEntidadesCredito2");
      addSectionBalanceAs(3, 2, "C.III.1", "DeudasEntidadesCredito1");
      addSectionBalanceAs(3, 2, "B.II.2", "AcreedoresArrenFinan_0");
      addSectionBalanceAs(3, 2, "C.III.2", "AcreedoresArrenFinan_0");
      addSectionBalanceAs(3, 2, "B.II.2", "AcreedoresArrenFinan2");
      addSectionBalanceAs(3, 2, "C.III.2", "AcreedoresArrenFinan1");
      // From here on, each key receives one line only.
      addSectionBalanceAs(3, 2, "B.II.3", "OtrasDeudas_0");
      addSectionBalanceAs(3, 2, "B.III", "DeudasEmpresasGrupo_0");
      addSectionBalanceAs(3, 2, "C.III.3", "DeudasCortoPlazo_0");
      addSectionBalanceAs(3, 2, "C.V.1", "Proveedores_0");
      addSectionBalanceAs(3, 2, "C.V.2", "OtrosAcreedores_0");
   }

   @Override
   protected void startDate() throws SQLException {
      addSectionBalanceAs(3, 2, "A.1.I", "MfpCapital");
      addSectionBalanceAs(3, 2, "A.1.II", "MfpPrimaEmision");
      addSectionBalanceAs(3, 2, "A.1.III", "MfpReservas");
      addSectionBalanceAs(3, 2, "A.1.IV", "MfpPatrimonio");
      addSectionBalanceAs(3, 2, "A.1.V", "MfpResultAnt");
      addSectionBalanceAs(3, 2, "A.1.VI", "MfpOtrasAport");
      addSectionBalanceAs(3, 2, "A.1.VII", "MfpResultado");
      addSectionBalanceAs(3, 2, "A.1.VIII", "MfpDividendoCta");
      // A.1 is read as its own line under MfpTotal rather than summed from the eight keys above,
      // so the total follows whatever line A.1 computes.
      addSectionBalanceAs(3, 2, "A.1", "MfpTotal");
   }

   @Override
   protected void endDate() throws SQLException {
      // This uses the same section 4 and period 1 as the single call in loadMemory, but with line
      // C instead of D, under its own key.
      addSectionBalanceAs(4, 1, "C", "IBResultAntesImpuestos");
   }

   @Override
   protected void getDates() throws SQLException {
      // Section 3 is read for both periods: period 1 covers codes A through B.VII and period 2
      // covers codes A through C.VII, and each list ends with the code ·.
      addSectionBalance(3, 1, "A");
      addSectionBalance(3, 1, "A.I");
      addSectionBalance(3, 1, "A.II");
      addSectionBalance(3, 1, "A.III");
      addSectionBalance(3, 1, "A.IV");
      addSectionBalance(3, 1, "A.V");
      addSectionBalance(3, 1, "A.VI");
      addSectionBalance(3, 1, "A.VII");
      addSectionBalance(3, 1, "B");
      addSectionBalance(3, 1, "B.I");
      addSectionBalance(3, 1, "B.II");
      addSectionBalance(3, 1, "B.III");
      addSectionBalance(3, 1, "B.III.1");
      addSectionBalance(3, 1, "B.III.1.a");
      addSectionBalance(3, 1, "B.III.1.b");
      addSectionBalance(3, 1, "B.III.2");
      addSectionBalance(3, 1, "B.III.3");
      addSectionBalance(3, 1, "B.IV");
      addSectionBalance(3, 1, "B.V");
      addSectionBalance(3, 1, "B.VI");
      addSectionBalance(3, 1, "B.VII");
      addSectionBalance(3, 1, "·");
      addSectionBalance(3, 2, "A");
      addSectionBalance(3, 2, "A.1");
      addSectionBalance(3, 2, "A.1.I");
      addSectionBalance(3, 2, "A.1.I.1");
      addSectionBalance(3, 2, "A.1.I.2");
      addSectionBalance(3, 2, "A.1.II");
      addSectionBalance(3, 2, "A.1.III");
      addSectionBalance(3, 2, "A.1.IV");
      addSectionBalance(3, 2, "A.1.V");
      addSectionBalance(3, 2, "A.1.VI");
      addSectionBalance(3, 2, "A.1.VII");
      addSectionBalance(3, 2, "A.1.VIII");
      addSectionBalance(3, 2, "A.1.IX");
      addSectionBalance(3, 2, "A.2");
      addSectionBalance(3, 2, "A.3");
      addSectionBalance(3, 2, "B");
      addSectionBalance(3, 2, "B.I");
      addSectionBalance(3, 2, "B.II");
      addSectionBalance(3, 2, "B.II.1");
      addSectionBalance(3, 2, "B.II.2");
      addSectionBalance(3, 2, "B.II.3");
      addSectionBalance(3, 2, "B.III");
      addSectionBalance(3, 2, "B.IV");
      addSectionBalance(3, 2, "B.V");
      addSectionBalance(3, 2, "B.VI");
      addSectionBalance(3, 2, "B.VII");
      addSectionBalance(3, 2, "C");
      addSectionBalance(3, 2, "C.I");
      addSectionBalance(3, 2, "C.II");
      addSectionBalance(3, 2, "C.III");
      addSectionBalance(3, 2, "C.III.1");
      addSectionBalance(3, 2, "C.III.2");
      addSectionBalance(3, 2, "C.III.3");
      addSectionBalance(3, 2, "C.IV");
      addSectionBalance(3, 2, "C.V");
      addSectionBalance(3, 2, "C.V.1");
      addSectionBalance(3, 2, "C.V.1.a");
      addSectionBalance(3, 2, "C.V.1.b");
      addSectionBalance(3, 2, "C.V.2");
      addSectionBalance(3, 2, "C.VI");
      addSectionBalance(3, 2, "C.VII");
      addSectionBalance(3, 2, "·");
   }

   @Override
   protected void addPygLines() throws SQLException {
      for (int row = 1; row <= 19; row++) {
         addSectionBalance(4, 1, Integer.toString(row));
      }
      addSectionBalance(4, 1, "14.a");
      addSectionBalance(4, 1, "14.b");
      addSectionBalance(4, 1, "A");
      addSectionBalance(4, 1, "B");
      addSectionBalance(4, 1, "C");
      addSectionBalance(4, 1, "D");
   }
}
