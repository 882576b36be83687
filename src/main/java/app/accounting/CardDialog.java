/*
 * Collects the selection options for a CardForm report and shows them in a resizable window. It
 * first binds the form's widgets to the window's record under column names, then lays them out in
 * a grid. The form's own panel goes below the grid, and when the form has a classifier the
 * classifier gets a second tab.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CardDialog extends ReportWindow {
   /**
    * The same object passed to the superclass, kept with its CardForm type so the dialog can reach
    * the form's widgets and hooks.
    */
   final CardForm card;

   /**
    * Records are bound and panel built in this order because buildLayout reads the columns set
    * up by bindFields.
    */
   CardDialog(CardForm report) {
      super(report);
      card= report;

      setResizable(true);
      bindFields();
      buildLayout();
   }

   private void bindFields() {
      DataRow row= getRecord();

      card.addDateFields(row);
      card.addSectionFields(row);
      // The verbose flag is checked again in buildLayout, so follow-up widgets are both bound and
      // shown only when it is set.
      if (CompanySettings.isVerbose()) {
         row.setColumn("CONTACTOSEG", card.followUpSection);
         row.setColumn("FECHASEG", card.followUpDate);
      }

      // Each search is labelled from the form's code, e.g. code "CLIENTES" gives "Cliente inicio"
      // and "Cliente fin".
      ContactsPanel.addContactsWithSearch(CardDialog.this, card.startDate, card.startDateField,
         card.code, card.singularLabel(card.code) + " inicio");
      ContactsPanel.addContactsWithSearch(CardDialog.this, card.endDate, card.endDateField,
         card.code, card.singularLabel(card.code) + " fin");

      // General data and observations start checked, so both sections print unless the user clears
      // them.
      setDefaultValue(card.generalSection, true);
      setDefaultValue(card.observationsSection, true);
   }

   private void buildLayout() {
      GridFormPanel eP= new GridFormPanel();
      eP.setBorder(new LabeledBorder());
      eP.addFieldWithExtraSpanned("Inicio:", card.startDate, card.startDateField, 3);
      eP.addFieldWithExtraSpanned("Fin:", card.endDate, card.endDateField, 3);
      card.addPanelParts(eP);
      lib.util.ValueHolder f;
      DataRow row= getRecord();
      // Scanning starts at column 3, past INICIO and FIN. It stops at the first cell that is not a
      // checkbox, so only the unbroken run of section checkboxes is added.
      for (int i= 3; i <= row.columnCount(); i++) {
         f= row.getCell(i);
         if (!(f instanceof ObjectCheckBox)) {   // Casillas de sección tras INICIO y FIN.
            break;
         }
         eP.addFieldSpanned("", (JComponent)f, 3);
      }

      if (CompanySettings.isVerbose()) {
         eP.addField("", card.followUpSection);
         eP.addFieldRow("- hasta fecha:", card.followUpDate);
      }
      card.addFooter(eP);

		JPanel panel= new JPanel(new BorderLayout());
      panel.add(eP, BorderLayout.CENTER);

		panel.add(card.buildPanel(true, false), BorderLayout.SOUTH);

      // Without a classifier the panel fills the content pane directly; otherwise the panel and
      // the classifier sit on separate tabs.
      if (card.classifier == null) {
         getContentPane().add(panel);
      } else {
	      TabbedPane tabber= new TabbedPane();
   	   tabber.addTab("Selección", panel);
      	tabber.addTab("Clasificación", card.classifier);
	      getContentPane().add(tabber);
      }
   }
}
