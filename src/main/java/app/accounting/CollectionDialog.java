/*
 * Runs a two-tab dialog for choosing and then realizing customer collections. The first tab
 * collects criteria that are bound into the dialog's record. Accept on that tab turns the criteria
 * into a filter on a COBROS grid and moves to the second tab. previousParams holds the record as
 * it stood at the last selection, so the grid and filter are rebuilt only when the criteria
 * change. On the second tab, the selected row is mirrored into read-only fields and the checked
 * rows are totalled. Accept there opens a reused PaymentRealizationDialog, which calls
 * resetSelection once it finishes.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import lib.util.ConstantValue;

class CollectionDialog extends ActionFrame {
   /**
    * Record as it stood after the last applySelection, or null before the first one. Both
    * buildCollectionsGrid and applySelection compare the current record with it to decide whether
    * a new grid and filter are needed.
    */
   private DataRow previousParams;
   private TabbedPane tabbedPane = new TabbedPane();
   private GridFormPanel bottomPanel = new GridFormPanel();
   private ValidatedTextField clientField;
   private ValidatedTextField clientNameField;
   private ValidatedTextField paymentMethodField;
   private ValidatedTextField paymentMethodNameField;
   private ValidatedTextField dateFromField;
   private ValidatedTextField dateToField;
   private ValidatedTextField managementCodeField;
   private ValidatedTextField managementNameField;
   private ObjectCheckBox giroCheck;
   private ObjectCheckBox receiptCheck;
   private ObjectCheckBox replacementCheck;
   private ObjectCheckBox promissoryCheck;
   private ObjectCheckBox cashCheck;
   private OptionGroup managementTypeCombo;
   private DecimalField totalField;
   /**
    * Package-private so PaymentRealizationDialog can read the checked rows through the parent
    * window. Each changed selection replaces it with a new instance.
    */
   DataGrid collectionsGrid;
   private ValidatedTextField totalPaymentMethodField;
   private ValidatedTextField totalPaymentMethodNameField;
   /**
    * Assigned in setupOptions rather than here because CollectionTypeField needs a reference to
    * this dialog. Its setObject shows a type name instead of the raw code.
    */
   ValidatedTextField managementTypeLabel;
   private ValidatedTextField managementCodeLabel;
   private ValidatedTextField managementNameLabel;
   /**
    * Created on the first accept that finds checked rows, then reused by later ones.
    */
   private PaymentRealizationDialog realizationDialog;
   final CustomerPaymentWindow parent;

   /**
    * The order of the steps matters. setupOptions creates managementTypeLabel, and buildTabs then
    * calls setObject on it through createRealizationTab. bindFields must run before resetRecord so
    * that resetting reaches the bound fields. A failing reset is reported through handleError
    * rather than aborting construction.
    */
   CollectionDialog(CustomerPaymentWindow window) {
      super(window);
      this.parent = window;
      this.clientField = new IntegerField(this.parent.parentForm.getYearStartLevel());
      this.clientNameField = new ValidatedTextField(40);
      this.paymentMethodField = new IntegerField(2);
      this.paymentMethodNameField = new ValidatedTextField(30);
      this.dateFromField = new DateField();
      this.dateToField = new DateField();
      this.managementCodeField = new IntegerField(this.parent.parentForm.getYearStartLevel());
      this.managementNameField = new ValidatedTextField(40);
      this.giroCheck = new ObjectCheckBox("Giro");
      this.receiptCheck = new ObjectCheckBox("Recibo");
      this.replacementCheck = new ObjectCheckBox("Reposición");
      this.promissoryCheck = new ObjectCheckBox("Pagaré");
      this.cashCheck = new ObjectCheckBox("Contado");
      this.managementTypeCombo = new OptionGroup(false);
      this.totalField = new DecimalField(9, 2);
      this.totalPaymentMethodField = new IntegerField(2);
      this.totalPaymentMethodNameField = new ValidatedTextField(30);
      this.managementCodeLabel = new IntegerField(this.parent.parentForm.getYearStartLevel());
      this.managementNameLabel = new ValidatedTextField(33);
      this.setResizable(true);
      this.setClearAction(true);
      this.setupOptions();
      this.bindFields();
      this.buildTabs();

      try {
         this.resetRecord();
      } catch (Exception e) {
         this.handleError(e);
      }

   }

   /**
    * Sets up the management type choices and the enabled state of each field. The bottom-panel
    * fields are display-only and are filled from the selected grid row.
    */
   private void setupOptions() {
      // The "#" value for Caja is mapped to GESTIPO IS NULL in applySelection, not to a stored
      // code.
      this.managementTypeCombo.addItem("Caja", "#");
      this.managementTypeCombo.addItem("Banco", "B");
      this.managementTypeCombo.addItem("Cobrador", "R");
      this.managementTypeCombo.addItem("Reembolso", "A");
      // The management code can be edited only for a non-first type with a non-null value.
      // Otherwise the code and name are cleared, so a code from an earlier type cannot leak into
      // the GESCODIGO filter.
      this.managementTypeCombo.addChangeListener((ChangeListener)(event) -> {
         if (this.managementTypeCombo.getSelectedIndex() != 0 && this.managementTypeCombo.getObject() != null) {
            this.managementCodeField.setEnabled(true);
         } else {
            this.managementCodeField.setObject((Object)null);
            this.managementNameField.setObject((Object)null);
            this.managementCodeField.setEnabled(false);
         }

      });
      this.managementCodeField.setEnabled(false);
      // The width of 9 fits the longest type name shown.
      this.managementTypeLabel = new CollectionTypeField(this, 9);
      this.totalField.setEnabled(false);
      this.totalPaymentMethodField.setEnabled(false);
      this.totalPaymentMethodNameField.setEnabled(false);
      this.managementTypeLabel.setEnabled(false);
      this.managementCodeLabel.setEnabled(false);
      this.managementNameLabel.setEnabled(false);
      // The tab is changed from code: accept selects tab 1.
      this.tabbedPane.setEnabled(false);
   }

   /**
    * Each column added here becomes part of the record that applySelection compares with
    * previousParams. FPAGT1 to FPAGT5 map in order to the five type check boxes. The number n in
    * FPAGTn is the payment type number used in the F.TIPO filter.
    */
   private void bindFields() {
      DataRow params = this.getRecord();
      params.setColumn("CLIENTE", this.clientField);
      params.setColumn("FORMAPAGO", this.paymentMethodField);
      params.setColumn("FPAGT1", this.giroCheck);
      params.setColumn("FPAGT2", this.receiptCheck);
      params.setColumn("FPAGT3", this.replacementCheck);
      params.setColumn("FPAGT4", this.promissoryCheck);
      params.setColumn("FPAGT5", this.cashCheck);
      params.setColumn("FECHAINI", this.dateFromField);
      params.setColumn("FECHAFIN", this.dateToField);
      params.setColumn("GESTIPO", this.managementTypeCombo);
      params.setColumn("GESCODIGO", this.managementCodeField);
      // The client name comes from CONTACTOS through the constant type "C" plus the code. The code
      // is also checked against CLIENTES.
      DataRow clientLookup = new DataRow();
      clientLookup.setColumn("TIPO", new ConstantValue("C"));
      clientLookup.setColumn("CODIGO", this.clientField);
      clientLookup.setColumn("NOMBREF", this.clientNameField);
      this.showOptionMessage("TIPO,CODIGO", clientLookup, "CONTACTOS", "Cliente");
      this.showWarning("CODIGO", clientLookup, "CLIENTES");
      this.addCodeLookupPair(this.paymentMethodField, this.paymentMethodNameField, "FORMASPAGO", "Forma de Pago");
      // The combo supplies TIPO, so the management name is looked up for whichever type is
      // selected.
      DataRow managementLookup = new DataRow();
      managementLookup.setColumn("TIPO", this.managementTypeCombo);
      managementLookup.setColumn("CODIGO", this.managementCodeField);
      managementLookup.setColumn("NOMBREF", this.managementNameField);
      this.showOptionMessage("TIPO,CODIGO", managementLookup, "CONTACTOS", "Gestión");
      this.showWarning("CODIGO", managementLookup, "ContactosPorTipo");
   }

   /**
    * Returns at once when a grid exists and the criteria match previousParams. Otherwise it builds
    * a new grid that keeps the old page size, or 7 the first time.
    */
   private void buildCollectionsGrid() {
      int pageSize = 7;
      if (this.collectionsGrid != null) {
         if (this.getRecord().equals(this.previousParams)) {
            return;
         }

         pageSize = this.collectionsGrid.getPageSize();
      }

      // Without a client the grid is sorted by due date first, otherwise by client first.
      int sortIndex;
      String dueDateOrder;
      if (this.clientField.getObject() == null) {
         sortIndex = 1;
         dueDateOrder = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
      } else {
         sortIndex = 2;
         dueDateOrder = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
      }

      // The sort index follows the choice above: 1 without a client, 2 with one.
      this.collectionsGrid = new DataGrid(pageSize, this.getConnection(), "COBROS", "CODIGO", sortIndex, true);
      this.collectionsGrid.setMinVisibleRows(6);
      // Automatic loading is off, so the grid does not query until applySelection has set the
      // filter and called loadSorted.
      this.collectionsGrid.setAutoRun(false);
      // The client column always sorts client first, whatever order the due-date column uses.
      this.collectionsGrid.addTextColumn("CLIENTE", "", this.parent.parentForm.getYearStartLevel(), "SITUACION,CLIENTE,FECHAVEN,CODIGO");
      this.collectionsGrid.addRelation("CLIENTE", "CODIGO", "CLIENTES");
      // CLIENTES.TIPO is fetched so the next relation can join CONTACTOS on type plus client code
      // to get the displayed name.
      this.collectionsGrid.addField("CLIENTES.TIPO");
      this.collectionsGrid.addRelation("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
      this.collectionsGrid.addLockedColumn("CONTACTOS.NOMBREF", "Cliente", 20);
      this.collectionsGrid.addImageColumn("FECHAVEN", "Vencimiento", dueDateOrder);
      this.collectionsGrid.addCheckColumn("DOCUMENTO", "Documento", 20);
      // CAMBIO and IMPORTE are fetched without their own columns so the hook below and
      // recomputeTotal can read them.
      this.collectionsGrid.addField("CAMBIO");
      this.collectionsGrid.addField("IMPORTE");
      // The shown amount is IMPORTE times CAMBIO, rounded to 2 decimals half-up. For example,
      // -12.345 times 1.0 gives -12.3450, which rounds to -12.35.
      this.collectionsGrid.addNumberHookColumn("Importe", 9, 2, (Function<DataRow, Object>)(row) -> {
         BigDecimal rate = row.getDecimal("CAMBIO");
         return row.getDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP);
      });
      // The payment method, its name and the management type, code and name are fetched so
      // onSelectionChanged can copy them into the bottom panel.
      this.collectionsGrid.addField("FORMAPAGO");
      this.collectionsGrid.addRelation("FORMAPAGO", "CODIGO", "FORMASPAGO F");
      this.collectionsGrid.addField("F.NOMBRE");
      this.collectionsGrid.addField("GESTIPO");
      this.collectionsGrid.addField("GESCODIGO");
      this.collectionsGrid.addRelation("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
      this.collectionsGrid.addField("G.NOMBREF");
      this.collectionsGrid.initColumns();
      // Selecting a row fills the bottom panel, and every refresh recomputes the total of the
      // checked rows.
      this.collectionsGrid.addOnSelect(this::onSelectionChanged);
      this.collectionsGrid.addOnRefresh(this::recomputeTotal);
   }

   private void buildTabs() {
      this.getContentPane().add(this.tabbedPane);
      GridFormPanel selectionPanel = new GridFormPanel();
      selectionPanel.setBorder(new EmptyBorder(7, 7, 7, 7));
      selectionPanel.addFieldWithExtra("Cliente:", this.clientField, this.clientNameField);
      selectionPanel.addFieldWithExtra("Forma de pago:", this.paymentMethodField, this.paymentMethodNameField);
      selectionPanel.addField("Tipos:", this.giroCheck);
      selectionPanel.addComponent(this.receiptCheck);
      selectionPanel.addComponent(this.replacementCheck);
      selectionPanel.addComponent(this.promissoryCheck);
      selectionPanel.addComponent(this.cashCheck);
      selectionPanel.newRow();
      selectionPanel.addVerticalSpace(4);
      selectionPanel.addField("Vencimiento inicio:", this.dateFromField);
      selectionPanel.addLabel(" Fin:");
      selectionPanel.addComponent(this.dateToField);
      selectionPanel.newRow();
      selectionPanel.addVerticalSpace(4);
      selectionPanel.addFieldRow("Tipo de gestión:", this.managementTypeCombo);
      selectionPanel.addFieldWithExtra("Gestión:", this.managementCodeField, this.managementNameField);
      // The bottom panel shows details of the current row plus the total of the checked rows.
      this.bottomPanel.setBorder(new LabeledBorder());
      this.bottomPanel.addField("Forma de pago:", this.totalPaymentMethodField);
      this.bottomPanel.addComponent(this.totalPaymentMethodNameField);
      this.bottomPanel.addLabelCell(" ");
      this.bottomPanel.addLabelRow("Tot. realización:");
      this.bottomPanel.addField("Gestión:", this.managementTypeLabel);
      this.bottomPanel.addComponent(this.managementCodeLabel);
      this.bottomPanel.addComponent(this.managementNameLabel);
      this.bottomPanel.addField(" ", this.totalField);
      this.tabbedPane.addTab("Selección", selectionPanel);
      // At construction no grid exists yet, so this builds the first one with no filter.
      this.tabbedPane.addTab("Realización", this.createRealizationTab());
   }

   /**
    * Returns a panel holding the grid and the bottom panel, with every summary field cleared.
    * applySelection calls it only after the criteria have changed, so buildCollectionsGrid always
    * creates a fresh grid at that point.
    */
   private JComponent createRealizationTab() {
      this.buildCollectionsGrid();
      this.totalField.setObject(DecimalConstants.zero);
      this.totalPaymentMethodField.setObject((Object)null);
      this.totalPaymentMethodNameField.setObject((Object)null);
      // Passing null still shows "Caja", because CollectionTypeField maps null to that name.
      this.managementTypeLabel.setObject((Object)null);
      this.managementCodeLabel.setObject((Object)null);
      this.managementNameLabel.setObject((Object)null);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(this.collectionsGrid, "Center");
      panel.add(this.bottomPanel, "South");
      return panel;
   }

   /**
    * On tab 0, the selection is applied and the dialog moves to tab 1. On tab 1, the realization
    * dialog opens only if the parent's payments panel has checked rows; otherwise nothing happens.
    * The dialog has exactly two tabs, so any other index raises an AssertionError.
    */
   @Override
   public void accept() {
      if (this.tabbedPane.getSelectedIndex() == 0) {
         this.applySelection();
         this.tabbedPane.setSelectedIndex(1);
      } else {
         if (this.tabbedPane.getSelectedIndex() != 1) {
            throw new AssertionError();
         }

         if (this.parent.paymentsPanel.collectionsGrid.hasChecked()) {
            if (this.realizationDialog == null) {
               this.realizationDialog = new PaymentRealizationDialog(this.parent);
            }

            this.realizationDialog.showCentered();
         }
      }

   }

   /**
    * Closing is allowed only from the selection tab. From tab 1 it returns false and queues a
    * focus request on the client field.
    */
   public boolean canClose() {
      if (this.tabbedPane.getSelectedIndex() == 0) {
         return true;
      } else if (this.tabbedPane.getSelectedIndex() == 1) {
         SwingStyle.requestFocusLater(this.clientField);
         return false;
      } else {
         throw new AssertionError();
      }
   }

   /**
    * Builds and applies the SQL filter only when the criteria differ from previousParams. Loading
    * the grid and taking the snapshot happen on every call, so accepting again reloads the data.
    */
   private void applySelection() {
      DataRow params = this.getRecord();
      if (!params.equals(this.previousParams)) {
         // The new grid must be in place before setFilter below, which targets
         // this.collectionsGrid.
         this.tabbedPane.setComponentAt(1, this.createRealizationTab());
         StringBuilder filter = new StringBuilder();
         // The base condition keeps only negative amounts whose SITUACION is '0'.
         filter.append("IMPORTE<0 AND SITUACION='0' ");
         // A specific payment method replaces the type check boxes entirely.
         if (this.paymentMethodField.getObject() != null) {
            filter.append(" AND FORMAPAGO=" + this.paymentMethodField.getObject());
         } else {
            ArrayList<Integer> paymentTypes = new ArrayList<>();

            // For example, ticking Giro and Pagaré gives the list [1, 4].
            for(int i = 1; i <= 5; ++i) {
               if (params.getBooleanByName("FPAGT" + i)) {
                  paymentTypes.add(i);
               }
            }

            // No type ticked: tick and use every payment type not sent in remittances.
            if (paymentTypes.isEmpty()) {
               try {
                  this.executeQuery(() -> {
                     // Each code read also sets FPAGT<code> in the record, ticking the bound check
                     // box. The snapshot taken at the end therefore includes these ticks.
                     try (PreparedStatement statement = this.getConnection().prepareStatement("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO")) {
                        statement.setFetchSize(5);
                        ResultSet resultSet = statement.executeQuery();

                        while(resultSet.next()) {
                           // The cast expects the CODIGO column to come back as an Integer.
                           Integer code = (Integer)resultSet.getObject(1);
                           params.setValueByName("FPAGT" + code, true);
                           paymentTypes.add(code);
                        }
                     }
                  });
               } catch (AssertionError | Exception e) {
                  this.handleError(e);
               }
            }

            if (paymentTypes.size() > 0) {
               // For [1, 4] this appends "AND (F.TIPO=1 OR F.TIPO=4)". If no type is ticked and
               // the query returns no codes, no type condition is added.
               filter.append("AND (F.TIPO=" + paymentTypes.get(0));

               for(int i = 1; i < paymentTypes.size(); ++i) {
                  filter.append(" OR F.TIPO=" + paymentTypes.get(i));
               }

               filter.append(")");
            }
         }

         // Both date bounds are inclusive and are written as the field object's string form inside
         // quotes.
         if (this.dateFromField.getObject() != null) {
            filter.append(" AND FECHAVEN>='" + this.dateFromField.getObject() + "'");
         }

         if (this.dateToField.getObject() != null) {
            filter.append(" AND FECHAVEN<='" + this.dateToField.getObject() + "'");
         }

         // With no management type chosen, no management condition is added. "#" matches rows with
         // no management type. Any other type matches exactly and, when a code is given, also
         // matches GESCODIGO.
         if (this.managementTypeCombo.getObject() != null) {
            if (this.managementTypeCombo.getObject().equals("#")) {
               filter.append(" AND GESTIPO IS NULL");
            } else {
               filter.append(" AND GESTIPO='");
               filter.append(this.managementTypeCombo.getObject());
               filter.append("'");
               if (this.managementCodeField.getObject() != null) {
                  filter.append(" AND GESCODIGO=");
                  filter.append(this.managementCodeField.getObject());
               }
            }
         }

         this.collectionsGrid.setFilter(filter.toString());
      }

      // Builds a row with SITUACION "0" and, when one was chosen, the client. loadSorted receives
      // this row together with the CLIENTE column name.
      DataRow initialValues = new DataRow();
      initialValues.addColumn("SITUACION");
      if (this.clientField.getObject() != null) {
         initialValues.addColumn("CLIENTE");
         initialValues.setValueByName("CLIENTE", this.clientField.getObject());
      }

      initialValues.setValueByName("SITUACION", "0");
      // The total is cleared before loading; the refresh listener then recomputes it from the
      // checked rows.
      this.totalField.setDecimal(DecimalConstants.zero);
      this.collectionsGrid.loadSorted("CLIENTE", initialValues);
      // Taken after the filter was built and any FPAGT ticks were made, so an unchanged form
      // compares equal on the next accept.
      this.previousParams = new DataRow(this.getRecord());
      this.collectionsGrid.focusCurrent();
   }

   /**
    * Copies the current row's payment method, management type, code and names into the bottom
    * panel. With no current row, the previous values stay.
    */
   private void onSelectionChanged() {
      DataRow row = this.collectionsGrid.getEditableRow();
      if (row != null) {
         this.totalPaymentMethodField.setObject(row.getValueByName("FORMAPAGO"));
         this.totalPaymentMethodNameField.setObject(row.getValueByName("F.NOMBRE"));
         this.managementTypeLabel.setObject(row.getValueByName("GESTIPO"));
         this.managementCodeLabel.setObject(row.getValueByName("GESCODIGO"));
         this.managementNameLabel.setObject(row.getValueByName("G.NOMBREF"));
      }
   }

   /**
    * Sums the checked rows, rounding each row exactly as the displayed Importe column does. The
    * total therefore equals the sum of the shown amounts: for example, -10.004 and -5.005 at rate
    * 1 round to -10.00 and -5.01, giving -15.01.
    */
   private void recomputeTotal() {
      BigDecimal total = DecimalConstants.zero;

      for (DataRow row : this.collectionsGrid.getCheckedRows()) {
         total = total.add(row.getDecimal("IMPORTE").multiply(row.getDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP));
      }

      this.totalField.setObject(total);
   }

   /**
    * On tab 1 this opens the COBROS form for the current grid row. On tab 0, or with no current
    * row, it does nothing.
    */
   @Override
   public void deleteRecord() {
      if (this.tabbedPane.getSelectedIndex() == 1) {
         DataRow row = this.collectionsGrid.getEditableRow();
         if (row != null) {
            this.getOwner().openForm("COBROS", row);
         }
      }

   }

   /**
    * Called after a realization completes: clears the total and reloads the grid with its default
    * load.
    */
   final void resetSelection() {
      this.totalField.setDecimal(DecimalConstants.zero);
      this.collectionsGrid.reloadDefault();
   }
}
