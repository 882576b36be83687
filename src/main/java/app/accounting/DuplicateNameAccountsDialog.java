package app.accounting;

import java.awt.Frame;
import java.sql.Connection;

/**
 * Lista de cuentas ordenada por nombre y situada en un nombre dado, de modo que las cuentas con el
 * mismo nombre aparecen juntas; devuelve la cuenta elegida.
 */
class DuplicateNameAccountsDialog extends QueryDialog {

    private final DataRow search = new DataRow("CODIGO", "NOMBRE");

    DuplicateNameAccountsDialog(Frame frame, Connection connection, CompanySettings settings) {
        super(frame, "Cuentas con el mismo nombre", connection, "CUENTAS", "CODIGO");
        addColumn("CODIGO", "Código", settings.getMovementLevel(), "CODIGO");
        // Sorted by NOMBRE then CODIGO, so accounts sharing a name follow each other by code.
        addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
    }

    /** El nombre en el que se sitúa la lista al mostrarla. */
    void searchByName(String name) {
        // CODIGO is cleared so the list is positioned by the name alone.
        search.setValueByName("CODIGO", (Object) null);
        search.setValueByName("NOMBRE", name);
    }

    /** Muestra la lista; devuelve si se ha aceptado una cuenta. */
    boolean init() {
        show("NOMBRE", search, false);
        return isAccepted();
    }

    DataRow getSelectedAccount() {
        return getValues();
    }
}
