/*
 * Frame for the chart of accounts. The constructor builds an AccountForm and its layout. The
 * static factories build search dialogs over CUENTAS for all accounts, level-4 accounts and
 * movement accounts with a balance. createCatalogWindow lazily builds and caches a lower-accounts
 * dialog with a computed balance column.
 */
package app.accounting;

import java.math.BigDecimal;
import java.util.function.Function;

public class CuentasModule extends FormFrame {
    CompanySettings settings;
    private QueryDialog innerAccounts;

    public CuentasModule(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        this.settings = settings;
        new AccountForm(this).buildLayout();
    }

    public static QueryDialog createCuentas(ApplicationWindow mainWindow, CompanySettings settings) {
        QueryDialog dialog = new QueryDialog(mainWindow, "Cuentas", "CUENTAS", "CODIGO", 0, true);
        dialog.addEditableColumn("CODIGO", "Código", settings.getMovementLevel(), "CODIGO");
        dialog.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
        return dialog;
    }

    public static QueryDialog createCuentasNivel4(ApplicationWindow mainWindow) {
        QueryDialog dialog = new QueryDialog(mainWindow, "Cuentas de nivel 4", "CUENTAS", "CODIGO", 1, true);
        dialog.addEditableColumn("CODIGO", " Código ", 4, "NIVEL,CODIGO");
        dialog.addLookupColumn("NOMBRE", "Nombre", 40, "NIVEL,NOMBRE,CODIGO");
        return dialog;
    }

    public static QueryDialog createCuentasMovimiento(ApplicationWindow mainWindow, CompanySettings settings) {
        QueryDialog dialog = new QueryDialog(mainWindow, "Cuentas de movimiento", "CUENTAS", "CODIGO", 1, true);
        dialog.addEditableColumn("CODIGO", "Código", settings.getMovementLevel(), "NIVEL,CODIGO");
        dialog.addLookupColumn("NOMBRE", "Nombre", 40, "NIVEL,NOMBRE,CODIGO");
        // The filter names SUMAS_CUENTA(CODIGO) with alias S, which the S.SALDO column reads.
        dialog.setFilter("SUMAS_CUENTA (CODIGO) S");
        dialog.addNumericColumn("S.SALDO", "Saldo", 12, 2);
        return dialog;
    }

    /**
     * Built on the first call and cached in innerAccounts, so later calls return the same dialog.
     */
    QueryDialog createCatalogWindow() {
        if (innerAccounts == null) {
            this.innerAccounts = new QueryDialog(getMainWindow(), "Cuentas inferiores", "CUENTAS", "CODIGO", 1);
            this.innerAccounts.addEditableColumn("CODIGO", "Código", this.settings.getMovementLevel(), "CACUM,CODIGO");
            this.innerAccounts.addLookupField("NOMBRE", "Nombre", 40);
            // Selects DEBE0 to DEBE13 and HABER0 to HABER13 so the balance function can read all
            // 28 columns from each row.
            for (int i = 0; i < 14; i++) {
                this.innerAccounts.selectKey("DEBE" + i);
                this.innerAccounts.selectKey("HABER" + i);
            }
            // The balance is the sum of DEBEi minus HABERi over the 14 pairs. For example, DEBE0
            // 100 and HABER0 30, with the rest zero, gives 70.
            this.innerAccounts.addSizedFunctionColumn("Saldo", 12, 2, (Function<DataRow, Object>) row -> {
                BigDecimal total = DecimalConstants.zero;
                for (int i = 0; i < 14; i++)
                    total = total.add(row.getDecimal("DEBE" + i).subtract(row.getDecimal("HABER" + i)));
                return total;
            });
        }
        return this.innerAccounts;
    }

}
