/*
 * Card form for the CLIENTES table with an economic-data section and a list of bank accounts. Its
 * overrides extend the inherited column, field, section and layout steps. fillRows adds the
 * economic rows when the ECONOMICOS checkbox is set, and fillExtra then lists the following query
 * rows that carry a CLICUBAN_CODIGO value as bank accounts, moving the query forward as it goes.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.sql.SQLException;
import java.util.LinkedList;

public class ClientsForm extends CardForm
  { private ObjectCheckBox ecoHeader = new ObjectCheckBox("Datos económicos");
    private ObjectCheckBox accountHeader = new ObjectCheckBox("Cuentas bancarias");
  
    /**
     * Builds the card and shows its dialog at once.
     */
    public ClientsForm(ApplicationWindow mainWindow, CompanySettings S) { this(mainWindow,S,true); }

    /**
     * When c is false the card is built but not shown, so the caller must call showCardDialog itself.
     */
    public ClientsForm(ApplicationWindow mainWindow, CompanySettings S, boolean c)
      { super(mainWindow,S,"CLIENTES");
        // The classifier panel is set to item 8 and filtered by TIPOSCLI before the dialog can be
        // shown.
        classifier = new FilterPanel(mainWindow);
        classifier.selectItem(8);
        classifier.setFilter("TIPOSCLI");
        if (c) showCardDialog(); }

    protected void addColumns(DataRow record)
      { super.addColumns(record);
        for (int i=1; i<=4; i++) record.addColumn("Eco"+i);
        mapLabel("Eco1","Eco2");
        mapLabel("Eco3","Eco4"); }

    protected void addDateFields(DataRow record)
      { super.addDateFields(record);
        record.setValueByName("ECONOMICOS",ecoHeader); }

    protected void addSectionFields(DataRow settings)
      { super.addSectionFields(settings);
        settings.setValueByName("CUENTAS",accountHeader); }

    protected void defineLayout(TableLayout layout)
      { super.defineLayout(layout);
        TextFormatter TF1 = new TextFormatter("Nombre comercial:X");
        TextFormatter TF2 = new TextFormatter("Cuenta bancaria por defecto:X");
        layout.addColumn("Eco1",FontStyle.LABEL,TF1,HAlign.RIGHT); 
        layout.addNewColumnBlock();
        layout.addColumn("Eco2",FontStyle.VALUE);
        layout.addNewColumnBlock();
        layout.addColumn("Eco3",FontStyle.LABEL,TF2,HAlign.RIGHT); 
        layout.addNewColumnBlock();
        layout.addColumn("Eco4",FontStyle.VALUE);
        layout.fitWidth(); }

    protected void fillRows(DataRow record, SQLQuery q, LinkedList TT)
      { super.fillRows(record,q,TT);
        fillGeneral(record,q,TT); }

    protected void fillExtra(DataRow record, SQLQuery q, LinkedList TT)
      throws SQLException
      { super.fillExtra(record,q,TT);
        fillHeader(q,TT); }

    private void fillGeneral(DataRow record, SQLQuery q, LinkedList TT)
      { boolean fill = record.getBooleanByName("ECONOMICOS");
        if (!fill) return;
        DataRow R = newRow(TT);
        R.setValueByName("SECCION","Datos económicos");
        R = newRow(TT);
        R.setValueByName("Eco1","IVA:");
        R.setValueByName("Eco2",q.getBoolean("IVA")?"Sí":"No");
        R.setValueByName("Eco3","Recargo de equivalencia:");
        R.setValueByName("Eco4",q.getBoolean("REQUIV")?"Sí":"No");
        R = newRow(TT);
        R.setValueByName("Eco1","Moneda:");
        R.setValueByName("Eco2",fieldWithName(q,"MONEDA"));
        R.setValueByName("Eco3","Periodo vacacional 1:");
        if (q.get("VACINID1")!=null)
          R.setValueByName("Eco4",
            "desde "+q.get("VACINID1")+"-"+q.get("VACINIM1")+
            " hasta "+q.get("VACFIND1")+"-"+q.get("VACFINM1"));
        R = newRow(TT);
        R.setValueByName("Eco1","Forma de pago:");
        R.setValueByName("Eco2",fieldWithName(q,"FORMAPAGO"));
        R.setValueByName("Eco3","Periodo vacacional 2:");
        if (q.get("VACINID2")!=null)
          R.setValueByName("Eco4",
            "desde "+q.get("VACINID2")+"-"+q.get("VACINIM2")+
            " hasta "+q.get("VACFIND2")+"-"+q.get("VACFINM2"));
        R = newRow(TT);
        R.setValueByName("Eco1","Días fijos pago:");
        // Fixed payment days: with both set the text is like '5, 20', with one set it is that
        // value alone, and with neither it is an empty string.
        StringBuilder b = new StringBuilder();
        if (q.get("DFPAGO1")!=null) 
          { b.append(q.get("DFPAGO1"));
            if (q.get("DFPAGO2")!=null) b.append(", "); }
        if (q.get("DFPAGO2")!=null) b.append(q.get("DFPAGO2"));
        R.setValueByName("Eco2",b.toString());
        R.setValueByName("Eco3","Cuenta bancaria por defecto:");
        R.setValueByName("Eco4",q.get("IBAN"));
        R = newRow(TT);
        R.setValueByName("Eco3","BIC:");
        R.setValueByName("Eco4",q.get("BIC")); }

    private void fillHeader(SQLQuery q, LinkedList TT)
      throws SQLException
      { String pr = "CLICUBAN_";
        if (!q.hasFollowing() || q.getFollowing(pr+"CODIGO")==null) return;
        DataRow R;
        R = newRow(TT);
        R.setValueByName("SECCION","Cuentas bancarias");
        boolean firstbank = true;
        // Each pass moves the query onto the following row before reading it, so on return the
        // query rests on the last bank row that was read.
        while (q.hasFollowing() && q.getFollowing(pr+"CODIGO")!=null)
          { q.next();
            // Every account after the first gets an extra empty row before its own rows,
            // separating consecutive accounts.
            if (firstbank) 
              { firstbank = false; }
            else
              { R = newRow(TT); }
            R = newRow(TT);
            R.setValueByName("Dir1","IBAN:");
            R.setValueByName("Dir2",q.get(pr+"IBAN"));
            R = newRow(TT);
            R.setValueByName("Dir1","BIC:");
            R.setValueByName("Dir2",q.get(pr+"BIC"));
            R.setValueByName("Dir3","C. postal:");
            R.setValueByName("Dir4",q.get(pr+"CPOSTAL"));
            R = newRow(TT);
            R.setValueByName("Dir1","Banco:");
            R.setValueByName("Dir2",q.get(pr+"NOMBRE"));
            R.setValueByName("Dir3","Población:");
            R.setValueByName("Dir4",q.get(pr+"POBLACION"));
            R = newRow(TT);
            R.setValueByName("Dir1","Domicilio:");
            R.setValueByName("Dir2",q.get(pr+"DOMICILIO"));
            R.setValueByName("Dir3","Provincia:");
            R.setValueByName("Dir4",q.get(pr+"PROVINCIA"));
            R = newRow(TT);
            // The label '' marks this as the second address line under Domicilio.
            R.setValueByName("Dir1","''  :");
            R.setValueByName("Dir2",q.get(pr+"DOMICILIO2"));
            R.setValueByName("Dir3","País:");
            R.setValueByName("Dir4",q.get(pr+"PAIS")); }}
  }
