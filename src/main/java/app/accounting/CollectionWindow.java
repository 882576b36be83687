/*
 * Provides a two-tab dialog for selecting collections (COBROS) and realizing them. The first tab
 * holds filter fields bound to the dialog's record. The second holds a grid of matching
 * collections, a summary of the selected row and the total of the checked rows. Accepting on the
 * first tab rebuilds the grid only if the filter record changed since the last run, then switches
 * tabs; accepting on the second calls the subclass's realize when rows are checked. Subclasses
 * supply realize and registerPaymentForm, which receives payment form types and their REMESAS flag
 * as they are read from FORMASPAGOT.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import lib.util.SimpleValueHolder;
import lib.util.ConstantValue;
import lib.util.ValueHolder;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Permite filtrar cobros y realizarlos mediante gestión de tesorería.
 */
public abstract class CollectionWindow extends FormDialog
{
    private CompanySettings session;
    /**
     * Copy of the filter record taken when a filter was last applied; comparing against it decides
     * whether the grid must be rebuilt.
     */
    private DataRow lastRecord;
    private TabbedPane tabs=new TabbedPane();
    private GridFormPanel bottomPanel=new GridFormPanel();
    protected ValidatedTextField client;
    protected ValidatedTextField clientName=new ValidatedTextField(40);
    /**
     * Filled with the client's MONEDA by the CLIENTES lookup set up in bindFields.
     */
    protected ValueHolder currency=new SimpleValueHolder();
    private ValidatedTextField paymentForm=new IntegerField(2);
    private ValidatedTextField paymentFormName=new ValidatedTextField(30);
    private ValidatedTextField dueFrom=new DateField();
    private ValidatedTextField dueTo=new DateField();
    private ValidatedTextField docFrom=new DateField();
    private ValidatedTextField docTo=new DateField();
    private ValidatedTextField managementCode;
    private ValidatedTextField managementName=new ValidatedTextField(40);
    private ObjectCheckBox giro=new ObjectCheckBox("Giro");
    private ObjectCheckBox receipt=new ObjectCheckBox("Recibo");
    private ObjectCheckBox reposition=new ObjectCheckBox("Reposición");
    private ObjectCheckBox promissoryNote=new ObjectCheckBox("Pagaré");
    private ObjectCheckBox cash=new ObjectCheckBox("Contado");
    private OptionGroup situation=new OptionGroup(false);
    private OptionGroup managementType=new OptionGroup(false);
    private DecimalField amountFrom=new DecimalField(9,2);
    private DecimalField amountTo=new DecimalField(9,2);
    protected DataGrid collectionTable;
    protected DecimalField total=new DecimalField(9,2);
    /**
     * Earliest FECHAVEN among the checked rows, recomputed by updateTotals on each grid refresh;
     * null when no row is checked.
     */
    protected XDate earliestDue;
    private ValidatedTextField paymentFormCodeDisplay=new IntegerField(2);
    private ValidatedTextField paymentFormNameDisplay=new ValidatedTextField(30);
    /**
     * Package-private because ManagementTypeLabel writes its display text through this field.
     */
    ValidatedTextField managementTypeDisplay;
    private ValidatedTextField managementCodeDisplay;
    private ValidatedTextField managementNameDisplay=new ValidatedTextField(33);
    /**
     * The menu and the fraction dialog are created on first use and then reused.
     */
    private OptionDialog menu;
    private FractionDialog fractionDialog;

    /**
     * Called from accept only when the grid has checked rows.
     */
    protected abstract void realize();
    /**
     * Called by loadValues for each non-REMESAS payment type, and by buildWhereClause for every
     * payment type when no type box is checked.
     */
    protected abstract void registerPaymentForm(int paymentType,boolean isShipment);

    protected CollectionWindow(BaseAction action,CompanySettings session,String title)
    {
        super(action.getContext(),title);
        // Registers this dialog as the action's panel.
        action.setPanel(this);
        this.session=session;
        setFrameIcon(IconRegistry.formIcon);
        setClosable(false);
        // The client and management code fields take their width from the company's year start
        // level.
        client=new IntegerField(session.getYearStartLevel());
        managementCode=new IntegerField(session.getYearStartLevel());
        managementCodeDisplay=new IntegerField(session.getYearStartLevel());
        setResizable(true);
        setMaximizable(true);
        // setupListeners must run before buildTabs: it creates managementTypeDisplay, which
        // buildTabs places in the bottom panel and clears through createRealizationTab.
        setupListeners();
        bindFields();
        buildTabs();

        try
        {
            // Errors from the initial reset go to handleError, so the window is still built.
            resetRecord();
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    private void setupListeners()
    {
        // Option values are the codes later written into the WHERE clause. Caja uses "#" so it
        // differs from having no management type selected, which is null.
        situation.addItem("Pendientes","P");
        situation.addItem("Impagados","I");
        managementType.addItem("Caja","#");
        managementType.addItem("Banco","B");
        managementType.addItem("Cobrador","R");
        managementType.addItem("Reembolso","A");
        managementType.addChangeListener((ChangeListener)ev->
        {
            // Index 0 (Caja) or no selection clears and disables the management code, because a
            // code only applies to Banco, Cobrador or Reembolso.
            if (managementType.getSelectedIndex()==0||managementType.getObject()==null)
            {
                managementCode.setObject(null);
                managementName.setObject(null);
                managementCode.setEnabled(false);
            }
            else managementCode.setEnabled(true);
        });
        managementCode.setEnabled(false);
        managementTypeDisplay=new ManagementTypeLabel(this,9);
        // The summary fields and the total are display-only; the grid's selection and checks fill
        // them.
        total.setEnabled(false);
        paymentFormCodeDisplay.setEnabled(false);
        paymentFormNameDisplay.setEnabled(false);
        managementTypeDisplay.setEnabled(false);
        managementCodeDisplay.setEnabled(false);
        managementNameDisplay.setEnabled(false);
        tabs.setEnabled(false);
    }

    private void bindFields()
    {
        // Column names bind the filter fields to the record; buildWhereClause reads the FPAGTn
        // boxes back by these names.
        DataRow record=getRecord();
        record.setColumn("CLIENTE",client);
        record.setColumn("FORMAPAGO",paymentForm);
        record.setColumn("FPAGT1",giro);
        record.setColumn("FPAGT2",receipt);
        record.setColumn("FPAGT3",reposition);
        record.setColumn("FPAGT4",promissoryNote);
        record.setColumn("FPAGT5",cash);
        record.setColumn("SITUACION",situation);
        record.setColumn("FECHAINI",dueFrom);
        record.setColumn("FECHAFIN",dueTo);
        record.setColumn("FECHADOCINI",docFrom);
        record.setColumn("FECHADOCFIN",docTo);
        record.setColumn("GESTIPO",managementType);
        record.setColumn("GESCODIGO",managementCode);
        record.setColumn("IMPORTEINI",amountFrom);
        record.setColumn("IMPORTEFIN",amountTo);
        // Looks up the client's name in CONTACTOS with TIPO fixed to "C" and warns when the code
        // is not in CLIENTES.
        DataRow arec=new DataRow();
        arec.setColumn("TIPO",new ConstantValue("C"));
        arec.setColumn("CODIGO",client);
        arec.setColumn("NOMBREF",clientName);
        showOptionMessage("TIPO,CODIGO",arec,"CONTACTOS","Cliente");
        showWarning("CODIGO",arec,"CLIENTES");
        // A second CLIENTES lookup on the same client field brings in the currency.
        arec=new DataRow();
        arec.setColumn("CODIGO",client);
        arec.setColumn("MONEDA",currency);
        showMessage("CODIGO",arec,"CLIENTES");
        addCodeLookupPair(paymentForm,paymentFormName,"FORMASPAGO","Forma de pago");
        // Management lookup keyed by the selected type and code, so the name changes with both.
        arec=new DataRow();
        arec.setColumn("TIPO",managementType);
        arec.setColumn("CODIGO",managementCode);
        arec.setColumn("NOMBREF",managementName);
        showOptionMessage("TIPO,CODIGO",arec,"CONTACTOS","Gestión");
        showWarning("CODIGO",arec,"ContactosPorTipo");
    }

    private void buildCollectionTable()
    {
        // A new grid gets 7 rows per page. An existing grid is kept if the filter record is
        // unchanged; otherwise the new grid keeps its page size.
        int max=7;
        int mode;
        String order;
        if (collectionTable!=null)
            if (getRecord().equals(lastRecord)) return;
            else max=collectionTable.getPageSize();
        // Without a client filter rows are ordered by due date before client; with one, by client
        // before due date.
        if (client.getObject()==null)
        {
            mode=1;
            order="SITUACION,FECHAVEN,CLIENTE,CODIGO";
        }
        else
        {
            mode=2;
            order="SITUACION,CLIENTE,FECHAVEN,CODIGO";
        }
        collectionTable=new DataGrid(max,getConnection(),"COBROS","CODIGO",mode,true);
        collectionTable.setMinVisibleRows(7);
        collectionTable.addTextColumn("CLIENTE","",session.getYearStartLevel(),
            "SITUACION,CLIENTE,FECHAVEN,CODIGO");
        collectionTable.addRelation("CLIENTE","CODIGO","CLIENTES");
        collectionTable.addField("CLIENTES.TIPO");
        collectionTable.addField("CLIENTES.CUEBAN");
        collectionTable.addRelation("CLIENTES.TIPO,CLIENTE","TIPO,CODIGO","CONTACTOS");
        collectionTable.addLockedColumn("CONTACTOS.NOMBREF","Cliente",20);
        collectionTable.addImageColumn("FECHAVEN","Vencimiento",order);
        collectionTable.addCheckColumn("DOCUMENTO","Documento",20);
        collectionTable.addField("CAMBIO");
        collectionTable.addField("IMPORTE");
        // The shown amount is IMPORTE times CAMBIO, rounded half-up to 2 decimals. For example,
        // 120.50 × 1.1234 = 135.3697 is shown as 135.37.
        collectionTable.addNumberHookColumn("Importe",9,2,(Function<DataRow,Object>)row->
        {
            BigDecimal cambio=row.getDecimal("CAMBIO");
            return row.getDecimal("IMPORTE").multiply(cambio).setScale(2,RoundingMode.HALF_UP);
        });
        collectionTable.addField("IMPAGADO");
        collectionTable.addField("IMPAGASTO");
        // One-character marker: blank when IMPAGADO is null, G when IMPAGASTO is true, X
        // otherwise.
        collectionTable.addHookColumn("i",1,(Function<DataRow,Object>)row->
            row.isNullByName("IMPAGADO")?"":
                (row.getBooleanByName("IMPAGASTO")?"G":"X"));
        // The hook yields true only when the client has a CUEBAN value.
        collectionTable.addButtonHookColumn("d",(Function<DataRow,Object>)row->
            !row.isNullByName("CLIENTES.CUEBAN"));
        collectionTable.addField("FORMAPAGO");
        collectionTable.addRelation("FORMAPAGO","CODIGO","FORMASPAGO F");
        collectionTable.addField("F.NOMBRE");
        collectionTable.addField("GESTIPO");
        collectionTable.addField("GESCODIGO");
        collectionTable.addRelation("GESTIPO,GESCODIGO","TIPO,CODIGO","CONTACTOS G");
        collectionTable.addField("G.NOMBREF");
        collectionTable.initColumns();
        // Selecting a row fills the bottom panel; each grid refresh recomputes the checked total
        // and earliest due date.
        collectionTable.addOnSelect(this::showSelectedCollection);
        collectionTable.addOnRefresh(this::updateTotals);
    }

    private void buildTabs()
    {
        getContentPane().add(tabs);
        GridFormPanel panel=new GridFormPanel();
        panel.setBorder(new EmptyBorder(7,7,7,7));
        panel.addFieldWithExtra("Cliente:",client,clientName);
        panel.addFieldRow("Situación:",situation);
        panel.addVerticalSpace(4);
        panel.addFieldWithExtra("Forma de pago:",paymentForm,paymentFormName);
        panel.addField("Tipos:",giro);
        panel.addComponent(receipt);
        panel.addComponent(reposition);
        panel.addComponent(promissoryNote);
        panel.addComponent(cash);
        panel.addVerticalSpace(4);
        panel.addField("Vencimiento inicio:",dueFrom);
        panel.addLabeledComponent(" Fin:",dueTo);
        panel.addVerticalSpace(4);
        panel.addField("Fecha documento inicio:",docFrom);
        panel.addLabeledComponent(" Fin:",docTo);
        panel.addVerticalSpace(4);
        panel.addFieldRow("Tipo de gestión:",managementType);
        panel.addFieldWithExtra("Gestión:",managementCode,managementName);
        panel.addVerticalSpace(4);
        panel.addFieldWithText("Importe inicio:",amountFrom," Fin:");
        panel.addComponent(amountTo);

        bottomPanel.setBorder(new LabeledBorder());
        bottomPanel.addField("Forma de pago:",paymentFormCodeDisplay);
        bottomPanel.addComponent(paymentFormNameDisplay);
        bottomPanel.addLabelCell(" ");
        bottomPanel.addLabelRow("Tot. realización:");
        bottomPanel.addField("Gestión:",managementTypeDisplay);
        bottomPanel.addComponent(managementCodeDisplay);
        bottomPanel.addComponent(managementNameDisplay);
        bottomPanel.addField(" ",total);

        tabs.addTab("Selección",panel);
        tabs.addTab("Realización",createRealizationTab());
    }

    private JComponent createRealizationTab()
    {
        buildCollectionTable();
        total.setObject(DecimalConstants.zero);
        paymentFormCodeDisplay.setObject(null);
        paymentFormNameDisplay.setObject(null);
        managementTypeDisplay.setObject(null);
        managementCodeDisplay.setObject(null);
        managementNameDisplay.setObject(null);
        JPanel realPanel=new JPanel(new BorderLayout());
        realPanel.add(collectionTable,BorderLayout.CENTER);
        realPanel.add(bottomPanel,BorderLayout.SOUTH);
        return realPanel;
    }

    @Override public void accept()
    {
        // On the selection tab, accepting applies the filter and moves to the realization tab
        // instead of realizing.
        if (tabs.getSelectedIndex()==0)
        {
            applyFilter();
            tabs.setSelectedIndex(1);
            return;
        }
        assert tabs.getSelectedIndex()==1;
        // With no checked rows, accepting on the realization tab does nothing.
        if (collectionTable.hasChecked()) realize();
    }

    @Override public boolean mayClose()
    {
        // Closing is allowed only from the selection tab. On the realization tab it is refused and
        // focus is queued for the client field.
        if (tabs.getSelectedIndex()==0) return true;
        assert tabs.getSelectedIndex()==1;
        SwingStyle.requestFocusLater(client);
        return false;
    }

    private void applyFilter()
    {
        DataRow record=getRecord();
        // The realization tab and its grid are replaced only when the filter differs from the last
        // applied one. The copy is taken afterwards, so a repeated accept reuses the grid.
        if (!record.equals(lastRecord))
        {
            tabs.setComponentAt(1,createRealizationTab());
            collectionTable.setFilter(buildWhereClause());
            lastRecord=new DataRow(record);
        }
        // The key row passed to loadSorted has SITUACION "0", plus the client code when a client
        // is filtered.
        DataRow record1=new DataRow();
        record1.addColumn("SITUACION");
        if (client.getObject()!=null)
        {
            record1.addColumn("CLIENTE");
            record1.setValueByName("CLIENTE",client.getObject());
        }
        record1.setValueByName("SITUACION","0");
        collectionTable.loadSorted("CLIENTE",record1);
        collectionTable.focusCurrent();
        // The total is reset to zero after each load.
        total.setDecimal(DecimalConstants.zero);
    }

    protected String buildWhereClause()
    {
        // Example: payment form 4, situation P and amount from 100 give "FORMAPAGO=4 AND
        // IMPAGADO=NULL AND CAMBIO*IMPORTE>=100".
        StringBuilder condition=new StringBuilder();
        Object param;
        // An explicit payment form takes precedence, and the type boxes are then ignored.
        if ((param=paymentForm.getObject())!=null)
            condition.append("FORMAPAGO="+param);
        else
        {
            // Collects the numbers of the checked FPAGT1 to FPAGT5 boxes.
            ArrayList<Integer> paymentTypes=new ArrayList<>();
            for (int i=1;i<=5;i++)
                if (getRecord().getBooleanByName("FPAGT"+i))
                    paymentTypes.add(i);
            // When no box is checked, every FORMASPAGOT row is read and passed to
            // registerPaymentForm. Query errors go to handleError, and the clause is still built.
            if (paymentTypes.isEmpty())
            {
                try
                {
                    executeQuery(()->
                    {
                        try (PreparedStatement stm=getConnection().
                            prepareStatement("SELECT CODIGO,REMESAS FROM FORMASPAGOT ORDER BY CODIGO"))
                        {
                            stm.setFetchSize(5);
                            ResultSet rs=stm.executeQuery();
                            while (rs.next())
                            {
                                int type=rs.getInt("CODIGO");
                                registerPaymentForm(type,rs.getBoolean("REMESAS"));
                                if (getRecord().getBooleanByName("FPAGT"+type))
                                    paymentTypes.add(type);
                            }
                        }
                    });
                }
                catch (AssertionError|Exception ex) { handleError(ex); }
            }
            // Types [1,3] give "(F.TIPO=1 OR F.TIPO=3)". With no types the clause starts with
            // TRUE, so each following term can begin with " AND".
            if (paymentTypes.size()>0)
            {
                condition.append("(F.TIPO="+paymentTypes.get(0));
                for (int i=1;i<paymentTypes.size();i++)
                    condition.append(" OR F.TIPO="+paymentTypes.get(i));
                condition.append(")");
            }
            else condition.append("TRUE");
        }
        if ((param=situation.getObject())!=null)
        {
            if (param.equals("P"))
                condition.append(" AND IMPAGADO=NULL");
            else
            {
                if (!param.equals("I")) throw new AssertionError();
                condition.append(" AND IMPAGADO<>NULL");
            }
        }
        // Date bounds are inclusive and written as quoted text from the field's value.
        if ((param=dueFrom.getObject())!=null)
            condition.append(" AND FECHAVEN>='"+param+"'");
        if ((param=dueTo.getObject())!=null)
            condition.append(" AND FECHAVEN<='"+param+"'");
        if ((param=docFrom.getObject())!=null)
            condition.append(" AND FECHADOC>='"+param+"'");
        if ((param=docTo.getObject())!=null)
            condition.append(" AND FECHADOC<='"+param+"'");
        // Cash ("#") means no management type. Other types add the management code when one is
        // given.
        if ((param=managementType.getObject())!=null)
        {
            if (param.equals("#"))
                condition.append(" AND GESTIPO=NULL");
            else
            {
                condition.append(" AND GESTIPO='"+param+"'");
                if ((param=managementCode.getObject())!=null)
                    condition.append(" AND GESCODIGO="+param);
            }
        }
        BigDecimal amount;
        // Amount bounds apply to the converted amount CAMBIO*IMPORTE, the same value shown in the
        // grid's Importe column.
        if ((amount=amountFrom.getDecimal())!=null)
            condition.append(" AND CAMBIO*IMPORTE>="+amount);
        if ((amount=amountTo.getDecimal())!=null)
            condition.append(" AND CAMBIO*IMPORTE<="+amount);
        return condition.toString();
    }

    private void showSelectedCollection()
    {
        DataRow record=collectionTable.getEditableRow();
        // With no current row the bottom panel keeps its previous values.
        if (record==null) return;
        paymentFormCodeDisplay.setObject(record.getValueByName("FORMAPAGO"));
        paymentFormNameDisplay.setObject(record.getValueByName("F.NOMBRE"));
        managementTypeDisplay.setObject(record.getValueByName("GESTIPO"));
        managementCodeDisplay.setObject(record.getValueByName("GESCODIGO"));
        managementNameDisplay.setObject(record.getValueByName("G.NOMBREF"));
    }

    private void updateTotals()
    {
        // The total adds each checked row's stored IMPORTE without CAMBIO. For example, 50.00 and
        // 25.50 give 75.50.
        BigDecimal sum=DecimalConstants.zero;
        earliestDue=null;
        for (DataRow record:collectionTable.getCheckedRows())
        {
            XDate due=record.getDate("FECHAVEN");
            if (earliestDue==null||earliestDue.compareTo(due)>0) earliestDue=due;
            sum=sum.add(record.getDecimal("IMPORTE"));
        }
        total.setObject(sum);
    }

    @Override public void deleteRecord()
        throws java.sql.SQLException,EOFException,FileNotFoundException,InterruptedIOException,
            UnsupportedEncodingException,SocketException
    {
        // Works only on the realization tab with a current row. On first use it builds the menu
        // through addMenuItems, which subclasses can extend.
        if (tabs.getSelectedIndex()!=1) return;
        DataRow record=collectionTable.getEditableRow();
        if (record==null) return;
        if (menu==null)
        {
            menu=new OptionDialog(getOwner(),getTitle()+" - Menu");
            addMenuItems(menu);
        }
        runMenuAction((String)menu.select(),record);
    }

    protected void runMenuAction(String value,DataRow record)
        throws java.sql.SQLException,EOFException,FileNotFoundException,InterruptedIOException,
            UnsupportedEncodingException,SocketException
    {
        // Labels are compared with their trailing padding, so they must match addMenuItems
        // exactly. A null or unknown selection does nothing.
        if ("Fraccionar cobro                     ".equals(value))
            fractionCollection(record);
        else if ("Consultar cobro                      ".equals(value))
            getOwner().openForm("COBROS",record);
    }

    protected void addMenuItems(OptionDialog menu)
    {
        menu.addLabelOption("Fraccionar cobro                     ");
        menu.addLabelOption("Consultar cobro                      ");
    }

    private void fractionCollection(DataRow record)
    {
        // Splitting reloads the grid and loses the checks, so when rows are checked the user must
        // confirm first; answering No stops here.
        if (collectionTable.hasChecked()&&!Dialogs.confirm(this,getTitle()+" - Fracción",
            "Ha seleccionado cobros para su realización. Si decide fraccionar un cobro, "+
                "tendrá que repetir la selección.\n\n"+
                "¿Desea continuar?","Sí","No",Dialogs.QUESTION)) return;
        // The dialog calls resetCollections when it finishes, which zeroes the total and reloads
        // the grid.
        if (fractionDialog==null) fractionDialog=new FractionDialog(getOwner(),getTitle(),"COBRO_FRACCIONAR",this::resetCollections);
        BigDecimal cambio=record.getDecimal("CAMBIO");
        // Passes the converted amount, rounded like the grid column, along with the collection's
        // Integer CODIGO.
        BigDecimal importe=record.getDecimal("IMPORTE").multiply(cambio).setScale(2,RoundingMode.HALF_UP);
        fractionDialog.show((Integer)record.getValueByName("CODIGO"),importe);
    }

    /**
     * Pone a cero el total y recarga la tabla de cobros.
     */
    protected void resetCollections()
    {
        total.setDecimal(DecimalConstants.zero);
        collectionTable.reloadDefault();
    }

    @SneakyThrows
    @Override public void loadValues()
    {
        // After the base load, registers each payment type whose REMESAS is false. SneakyThrows
        // lets SQL errors propagate without being declared.
        super.loadValues();
        try (PreparedStatement stm=getConnection().
            prepareStatement("SELECT CODIGO,REMESAS FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO"))
        {
            stm.setFetchSize(5);
            ResultSet rs=stm.executeQuery();
            while (rs.next())
                registerPaymentForm(rs.getInt("CODIGO"),rs.getBoolean("REMESAS"));
        }
    }
}
