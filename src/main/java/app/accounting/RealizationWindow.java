/*
 * Collects the realization data for the checked collections of the owner's realizacionPager: date,
 * cash or bank management, and optionally an accounting entry's concept and counterpart. It sends
 * them, with each checked collection's code, client and amount, to the COBROS_REALIZAR procedure.
 * Changing the management type or the entry toggle reruns updateEntryFields, which fills concept
 * and counterpart from the cash/bank settings or the bank contact's account. Entry fields are
 * shown, and the toggle listened to, only when CompanySettings.isEnabled() is true. After accept,
 * the pager's total is zeroed and its grid reloaded.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class RealizationWindow extends DataEntryDialog
{
    private DateField date=new DateField();
    private OptionGroup managementType=new OptionGroup(false);
    private ValidatedTextField managementCode;
    private ValidatedTextField managementName;
    private ObjectCheckBox generateEntry;
    private ValidatedTextField concept;
    private ValidatedTextField conceptName;
    /**
     * Package-private so BankAccountListener can check whether it is enabled and fill it.
     */
    ValidatedTextField counterpart;
    private ValidatedTextField counterpartName;
    // Receives the bank contact's CUENTA and copies it into the counterpart while editable.
    private final BankAccountListener bankAccount=new BankAccountListener(this);
    /**
     * owner.owner supplies the company settings: the code field width and the cash/bank
     * parameters.
     */
    final CobroRealizacionDialog owner;

    RealizationWindow(CobroRealizacionDialog owner)
    {
        super(owner.getContext(),owner.getTitle());
        this.owner=owner;
        managementCode=new IntegerField(this.owner.owner.getYearStartLevel());
        managementName=new ValidatedTextField(40);
        generateEntry=new ObjectCheckBox("Generar asiento");
        concept=new IntegerField(3);
        conceptName=new ValidatedTextField(15);
        counterpart=new AccountField(this.owner.owner);
        counterpartName=new ValidatedTextField(36);
        setupOptions();
        bindFields();
        // Lays out the panel; it must follow creation of the fields.
        buildPanel();
    }

    private void setupOptions()
    {
        // Caja carries a null value, so a null GESTIPO means cash throughout this window.
        managementType.addItem("Caja",null);
        managementType.addItem("Banco","B");
        managementType.addChangeListener((ChangeListener)ev->
        {
            if (managementType.getObject()==null)
            {
                managementCode.setObject(null);
                managementName.setObject(null);
                managementCode.setEnabled(false);
            }
            else
            {
                managementCode.setEnabled(true);
                // Choosing bank clears the counterpart so that updateEntryFields can refill it
                // from the bank contact's account.
                counterpart.setObject(null);
            }
            try { updateEntryFields(); }
            catch (Exception ex) { handleError(ex); }
        });
        managementCode.setEnabled(false);
        // Without accounting enabled, toggling entry generation triggers no refill.
        if (CompanySettings.isEnabled())
            generateEntry.addItemListener(ev->
            {
                try { updateEntryFields(); }
                catch (Exception ex) { handleError(ex); }
            });
    }

    private void bindFields()
    {
        DataRow rec=getRecord();
        rec.setColumn("FECHAPAG",date);
        rec.setColumn("GESTIPO",managementType);
        rec.setColumn("GESCODIGO",managementCode);
        rec.setColumn("GENASIENTO",generateEntry);
        rec.setColumn("CONCEP",concept);
        rec.setColumn("CONTRAP",counterpart);
        // Defaults to today's date, and entry generation on only when accounting is enabled.
        setFieldValue(date,new XDate());
        setFieldValue(generateEntry,CompanySettings.isEnabled());
        DataRow rec1=new DataRow();
        rec1.setColumn("TIPO",managementType);
        rec1.setColumn("CODIGO",managementCode);
        rec1.setColumn("NOMBREF",managementName);
        // Binding CUENTA to bankAccount makes the bank contact lookup push its account through
        // BankAccountListener.
        rec1.setColumn("CUENTA",bankAccount);
        showOptionMessage("TIPO,CODIGO",rec1,"CONTACTOS","Gestión");
        showWarning("CODIGO",rec1,"ContactosPorTipo");
        addCodeDependency(concept,conceptName,"CONCONT","Concepto");
        AccountRegistry.registerBasicAccount(this,counterpart,counterpartName,"Contrapartida");
        // Registered checks throw RequiredFieldException: bank management needs a code, and entry
        // generation needs both concept and counterpart.
        handleTransfer(managementCode,()->
        {
            if (managementType.getObject()!=null&&managementCode.getObject()==null)
                throw new RequiredFieldException("Banco");
        });
        handleTransfer(concept,()->
        {
            if (generateEntry.isSelected()&&concept.getObject()==null)
                throw new RequiredFieldException("Concepto");
        });
        handleTransfer(counterpart,()->
        {
            if (generateEntry.isSelected()&&counterpart.getObject()==null)
                throw new RequiredFieldException("Contrapartida");
        });
    }

    private void buildPanel()
    {
        GridFormPanel panel=new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addFieldRow("F. de realización:",date);
        panel.addFieldRow("Tipo de gestión:",managementType);
        panel.addFieldWithExtra("Gestión:",managementCode,managementName);
        if (CompanySettings.isEnabled())
        {
            panel.addVerticalSpace(4);
            panel.addFieldRow("",generateEntry);
            panel.addFieldWithExtra("Concepto:",concept,conceptName);
            panel.addFieldWithExtra("Contrapartida:",counterpart,counterpartName);
        }
        getContentPane().add(panel);
    }

    @Override public void resetRecord() throws SQLException,EOFException,FileNotFoundException,
        InterruptedIOException,UnsupportedEncodingException,SocketException
    {
        super.resetRecord();
        // Preselects bank management and code from the pager's record when its GESTIPO is B; any
        // other value starts as cash.
        DataRow rec=owner.realizacionPager.getRecord();
        if ("B".equals(rec.getValueByName("GESTIPO")))
        {
            managementType.setObject(rec.getValueByName("GESTIPO"));
            managementCode.setObject(rec.getValueByName("GESCODIGO"));
        }
        else managementType.setObject(null);
        // Runs after the management type is set, so concept and counterpart match the chosen cash
        // or bank.
        updateEntryFields();
    }

    @Override public void showCentered()
    {
        // Each showing resets from the pager's current record. A reset error is reported, and the
        // dialog is still shown.
        try { resetRecord(); }
        catch (Exception ex) { handleError(ex); }
        super.showCentered();
    }

    @Override public void accept()
        throws EOFException,FileNotFoundException,InterruptedIOException,
        UnsupportedEncodingException,SocketException,SQLException
    {
        super.accept();
        // Zeroes the pager's total and reloads its grid after the realization.
        owner.realizacionPager.resetCollections();
    }

    @SneakyThrows
    @Override public void execute()
    {
        // Each checked row becomes a triple [CODIGO, CLIENTE, IMPORTE], using the stored IMPORTE;
        // for example, three checked rows give a stack of three triples.
        ArrayList<DataRow> collections=owner.realizacionPager.collectionTable.getCheckedRows();
        XArray stack=new XArray(collections.size());
        for (DataRow col:collections)
        {
            XArray pendiente=new XArray(3);
            pendiente.add(col.getValueByName("CODIGO"));
            pendiente.add(col.getValueByName("CLIENTE"));
            pendiente.add(col.getValueByName("IMPORTE"));
            stack.add(pendiente);
        }
        Connection con=getConnection();
        try (PreparedStatement stm=con.prepareStatement("CALL COBROS_REALIZAR (?,?,?,?,?,?,?)"))
        {
            // Parameters are bound in the order of the seven placeholders; the stack of triples
            // goes last.
            int idx=1;
            stm.setObject(idx++,managementType.getObject());
            stm.setObject(idx++,managementCode.getObject());
            stm.setObject(idx++,date.getObject());
            stm.setObject(idx++,generateEntry.getObject());
            stm.setObject(idx++,concept.getObject());
            stm.setObject(idx++,counterpart.getObject());
            stm.setObject(idx++,stack);
            stm.executeUpdate();
        }
        // The same stack and connection go to the owner's process method after the procedure call.
        owner.process(stack,con);
    }

    private void updateEntryFields() throws SQLException,EOFException,FileNotFoundException,
        InterruptedIOException,UnsupportedEncodingException,SocketException
    {
        // With entry generation on, both fields are enabled and filled from the cash settings for
        // cash, or from the bank concept and bankAccount's value for bank.
        if (generateEntry.isSelected())
        {
            CashBankParams p=owner.owner.getCashSettings();
            concept.setEnabled(true);
            counterpart.setEnabled(true);
            if (managementType.getObject()==null)
            {
                // Cash uses the cash concept and account; bank uses the bank concept and the bank
                // contact's account.
                concept.setObject(p.getCashContra());
                counterpart.setObject(p.getCashAccount());
            }
            else
            {
                concept.setObject(p.getBankContra());
                counterpart.setObject(bankAccount.getObject());
            }
        }
        else
        {
            // With entry generation off, both fields are disabled and cleared, so execute sends
            // null concept and counterpart.
            concept.setEnabled(false);
            counterpart.setEnabled(false);
            concept.setObject(null);
            counterpart.setObject(null);
        }
        // Refreshes the window's lookups after the values change.
        refreshLookups();
    }
}
