/*
 * Builds the options window for the contact balance report. It offers a contact type selector, a
 * contact code with its looked-up name, and two check boxes. These fields are bound to the record
 * columns CONTIP, CONCOD, PENDIENTES and EMITIDOS. A second row, sharing the type, code and name
 * fields, links type and code to a CONTACTS lookup that fills in the name.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * 
 * 
 * REF1 El campo "CODIGO" puede especificar acreedores o proveedores. 
 */

class ContactFilterPanel extends ReportWindow {

    final PaymentsBalanceReport owner;

    private OptionGroup typeBox = new OptionGroup(false);
    private ValidatedTextField codeField, nameField;
    private ObjectCheckBox pendingBox, issuedBox;
    
    ContactFilterPanel(PaymentsBalanceReport owner){
        super(owner);
        
        this.owner = owner;
        
        // The code length comes from the year start level, the same value ContactBalanceReport
        // uses to format CODIGO.
        codeField = new IntegerField(owner.settings.getYearStartLevel());
        nameField = new ValidatedTextField(40);
        pendingBox = new ObjectCheckBox("Pendientes");
        issuedBox = new ObjectCheckBox("Emitidos");
        
        // "P" and "A" are the only contact types that ContactBalanceReport accepts.
        typeBox.refresh();
        typeBox.addItem("Proveedor", "P");
        typeBox.addItem("Acreedor", "A");
        
        bindFields();
        buildLayout();    
    }
    
    private void bindFields(){

        final DataRow record0 = getRecord();
        
        record0.setValueByName("CONTIP", typeBox);
        record0.setValueByName("CONCOD", codeField);
        record0.setValueByName("PENDIENTES", pendingBox);
        record0.setValueByName("EMITIDOS", issuedBox);
        
        // foundRecord uses the same field objects under the lookup table's column names TIPO,
        // CODIGO and NOMBREF. A match on TIPO and CODIGO therefore lands directly in nameField.
        DataRow foundRecord = new DataRow();
        foundRecord.setValueByName("TIPO", typeBox);
        foundRecord.setValueByName("CODIGO", codeField);
        foundRecord.setValueByName("NOMBREF", nameField);

        addRelationPair("TIPO,CODIGO", foundRecord, "CONTACTOS", "Sujeto Pasivo"); // REF1
        showWarning("CODIGO", foundRecord, "ContactosPorTipo");
    }
    

    private void buildLayout(){

        GridFormPanel page = new GridFormPanel();
        page.setBorder( new EmptyBorder(4,4,4,4) );

        page.addFieldRow("Tipo de sujeto:",typeBox);
        page.addFieldWithExtra("Sujeto pasivo:", codeField, nameField);
        page.addVerticalSpace(4);
        page.addFieldRow("Comprobar:",pendingBox);
        page.addComponent(issuedBox);
        
        getContentPane().add(page);
    }

}
