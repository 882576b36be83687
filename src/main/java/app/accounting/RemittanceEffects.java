/*
 * Lists the collection effects (COBROSREM rows) of the remittance selected in the owner's main
 * view and lets the user change an effect's state through stored procedures. Normal editing is
 * switched off, so beforeSave acts as the action entry point. It reads the linked COBROS status
 * from statusField and, depending on that status, offers either a four-action menu or a
 * confirmation. Each action runs one CALL through executeQuery with remittanceKey as its first
 * argument. Afterwards both the main view and this tab reload so that totals and states stay in
 * step.
 */
package app.accounting;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.SimpleValueHolder;

class RemittanceEffects extends EditTab {
    final RemittanceWindow owner;
    /**
     * Bound to the COBRO column in the constructor and to COBROS.CODIGO in the lookup. Every
     * procedure call and the collection form therefore receive this effect's collection code.
     */
    private SimpleValueHolder remittanceKey = new SimpleValueHolder();
    /**
     * Holds FECHAVEN of the current row and is passed to the expenses dialog as the effect's due
     * date.
     */
    private SimpleValueHolder dueDate = new SimpleValueHolder();
    /**
     * Filled only through the COBROS lookup below and read by beforeSave to choose which action to
     * offer.
     */
    private SimpleValueHolder statusField = new SimpleValueHolder();

    private OptionDialog actionMenu;
    private RemittanceExpensesDialog reclaimForm;

    RemittanceEffects(RemittanceWindow owner) {
        super(owner, "COBROSREM", "Efectos");
        this.owner = owner;
        // Save, new, delete and undo are off, so rows change only through the procedure calls
        // below.
        this.enableSave(false);
        this.enableNew(false);
        this.enableDelete(false);
        this.enableUndo(false);
        this.enableRefresh(true);

        DataRow vc = this.getRecord();
        vc.addColumn("REMESA");
        vc.addColumn("CLIENTE");
        vc.setColumn("FECHAVEN", this.dueDate);
        vc.setColumn("COBRO", this.remittanceKey);
        this.setPrimaryKey("REMESA,CLIENTE,FECHAVEN,COBRO");
        this.setMaster(owner.mainView);

        DataRow fc = new DataRow();
        fc.setColumn("CODIGO", this.remittanceKey);
        fc.setColumn("SITUACION", this.statusField);
        // Looks up the COBROS row whose CODIGO matches remittanceKey and fills its SITUACION into
        // statusField, which is bound nowhere else.
        this.showMessage("CODIGO", fc, "COBROS");

        DataGrid g = this.createGrid(11);
        g.addImageColumn("FECHAVEN", "Vencimiento", "REMESA,FECHAVEN,CLIENTE,COBRO");
        g.addTextColumn("CLIENTE", "", owner.config.getYearStartLevel(), "REMESA,CLIENTE,FECHAVEN,COBRO");
        g.addRelation("CLIENTE", "CODIGO", "CLIENTES");
        g.addRelation("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
        g.addLockedColumn("CONTACTOS.NOMBREF", "Cliente", 11);
        g.addRelation("COBRO", "CODIGO", "COBROS");
        g.addCheckColumn("COBROS.DOCUMENTO", "Documento", 20);
        g.addCodeColumn("COBROS.FORMAPAGO", "", 2);
        g.addRelation("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
        g.addLockedColumn("FORMASPAGO.NOMBRE", "Forma pago", 11);
        // The raw IMPORTE, CAMBIO and SITUACION values are added so the two hook columns below can
        // read them by name from each row.
        g.addField("COBROS.IMPORTE");
        g.addField("COBROS.CAMBIO");
        g.addField("COBROS.SITUACION");
        // Shows the amount converted by the exchange rate and rounded half-up to two decimals; for
        // example, 10.00 × 1.0005 = 10.005 becomes 10.01.
        g.addNumberHookColumn("Importe", 9, 2, row -> {
            final BigDecimal AMOUNT = row.getDecimal("COBROS.IMPORTE");
            final BigDecimal CHANGE = row.getDecimal("COBROS.CAMBIO");
            return AMOUNT.multiply(CHANGE).setScale(2, RoundingMode.HALF_UP);
        });

        // One-character state marker: "1" shows blank, "2" shows P, "3" shows I, and any other
        // value shows "?".
        g.addHookColumn("", 1, row -> {
            final Object OBJSITUATION = row.getValueByName("COBROS.SITUACION");
            if ("1".equals(OBJSITUATION)) {
                return "";
            } else if ("2".equals(OBJSITUATION)) {
                return "P";
            } else if ("3".equals(OBJSITUATION)) {
                return "I";
            } else {
                return "?";
            }
        });
    }

    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Status "1" opens a four-action menu. Status "2" or "3" offers only a return to
        // collection. Any other value aborts with an SQLException before the reloads run.
        final Object STATUS = this.statusField.getObject();
        if (STATUS.equals("1")) {
            final String PAID_STATUS_OPTION = "Cambiar situación del efecto a 'Pagado'";
            final String UNPAID_STATUS_OPTION = "Cambiar situación del efecto a 'Impagado'";
            final String RECLAIM_STATUS_OPTION = "Reclamar efecto";
            final String CONSULT_STATUS_OPTION = "Consultar cobro";
            // The menu is built once and reused. Its labels are compared as strings below, so each
            // label must match the text passed to addLabelOption.
            if (this.actionMenu == null) {
                this.actionMenu = new OptionDialog(this.getContext(), "Remesas - Menu");
                this.actionMenu.addLabelOption(PAID_STATUS_OPTION);
                this.actionMenu.addLabelOption(UNPAID_STATUS_OPTION);
                this.actionMenu.addLabelOption(RECLAIM_STATUS_OPTION);
                this.actionMenu.addLabelOption(CONSULT_STATUS_OPTION);
            }
            final Object OPTION = this.actionMenu.select();
            // A null choice means the menu gave no option; nothing is called, but the reloads
            // below still run.
            if (OPTION != null) {
                if (PAID_STATUS_OPTION.equals(OPTION)) {
                    this.markPaid();
                } else if (UNPAID_STATUS_OPTION.equals(OPTION)) {
                    // Unpaid and reclaim share one procedure. The flag true marks the unpaid case,
                    // which sends no interest.
                    this.applyStatus(true);
                } else if (RECLAIM_STATUS_OPTION.equals(OPTION)) {
                    this.applyStatus(false);
                } else if (CONSULT_STATUS_OPTION.equals(OPTION)) {
                    this.openCollectionForm();
                } else {
                    throw new AssertionError();
                }
            }
        } else if (!STATUS.equals("2") && !STATUS.equals("3")) {
            throw new SQLException("Situación incorrecta.");
        } else if (Dialogs.confirm(this.owner, "Remesas", "¿ Desea cambiar la situación del efecto actual a 'Al Cobro' ?", "Sí", "No", Dialogs.QUESTION)) {
            this.returnToCollection();
        }

        // Reloads the master view first and then this tab. Focus is restored to the current row
        // through invokeLater, so it runs after the current event has finished.
        this.owner.mainView.reloadAll();
        this.reloadAll();
        EventQueue.invokeLater(this.getTable()::focusCurrent);
    }

    private void markPaid() throws EOFException, FileNotFoundException, InterruptedIOException, SQLException, UnsupportedEncodingException, SocketException {
        executeQuery(() -> {
            try (var st = this.getConnection().prepareStatement("CALL REMESAS_ACT_RIESGOS (?)")) {
                st.setObject(1, this.remittanceKey.getObject());
                st.executeUpdate();
            } catch (Throwable t) {
                // SQL errors are rethrown unchanged through sneakyThrow, because the lambda cannot
                // declare checked exceptions.
                throw sneakyThrow(t);
            }
        });
    }

    private void returnToCollection() throws EOFException, FileNotFoundException, InterruptedIOException, SQLException, UnsupportedEncodingException, SocketException {
        executeQuery(() -> {
            try (var st = this.getConnection().prepareStatement("CALL REMESAS_EF_ALCOBRO (?)")) {
                st.setObject(1, this.remittanceKey.getObject());
                st.executeUpdate();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * Collects the expenses for an unpaid or reclaimed effect and posts them in a single call;
     * noReClaim true is the unpaid case.
     */
    private void applyStatus(boolean noReClaim) throws EOFException, FileNotFoundException, InterruptedIOException, SQLException, UnsupportedEncodingException, SocketException {
        if (this.reclaimForm == null) {
            this.reclaimForm = new RemittanceExpensesDialog(this.owner);
        }
        // applyState prepares the shared dialog with the case flag and this row's due date before
        // its accepted values are read.
        this.reclaimForm.applyState(noReClaim, this.dueDate.getObject());
        final DataRow DR = this.reclaimForm.getAcceptedValues();
        // With no accepted values nothing is posted, and beforeSave goes straight on to its
        // reloads.
        if (DR == null) {
            return;
        }
        executeQuery(() -> {
            try (var st = this.getConnection().prepareStatement("CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)")) {
                // The procedure fixes the parameter order. The expression 1+i++ numbers the
                // parameters 1 to 6 in the order written, so inserting a line shifts every later
                // index.
                int i = 0;
                st.setObject(1 + i++, this.remittanceKey.getObject());
                st.setObject(1 + i++, DR.getValueByName("COMISIONES"));
                st.setObject(1 + i++, DR.getValueByName("CORREO"));
                // The unpaid case sends a NULL interest even if the dialog holds a value.
                st.setObject(1 + i++, noReClaim ? null : DR.getValueByName("INTERESES"));
                st.setObject(1 + i++, DR.getValueByName("GASTOSCLI"));
                st.setObject(1 + i++, DR.getValueByName("FECHA"));
                st.executeUpdate();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    private void openCollectionForm() {
        // Opens the COBROS form later, filtered on this effect's collection code.
        DataRow fc = new DataRow("CODIGO");
        fc.setValueByName("CODIGO", this.remittanceKey.getObject());
        this.getContext().openFormLater("COBROS", fc);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
