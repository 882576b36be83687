/*
 * Card form for the BANCOS table that adds a bank-data section. The extra Ban columns are
 * registered and laid out as two label and value pairs. A checkbox stored under BANCARIOS decides
 * whether the section is printed, and fillRows appends its rows after the inherited ones.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.util.LinkedList;

public class BanksForm extends CardForm
  { private ObjectCheckBox bankHeader = new ObjectCheckBox("Datos bancarios");
  
    public BanksForm(ApplicationWindow mainWindow, CompanySettings S)
      { super(mainWindow,S,"BANCOS");
        showCardDialog(); }

    /**
     * Four extra columns, filled by fillGeneral with labels in Ban1 and Ban3 and values in Ban2
     * and Ban4; mapLabel links each pair.
     */
    protected void addColumns(DataRow record)
      { super.addColumns(record);
        for (int i=1; i<=4; i++) record.addColumn("Ban"+i);
        mapLabel("Ban1","Ban2");
        mapLabel("Ban3","Ban4"); }

    protected void addDateFields(DataRow record)
      { super.addDateFields(record);
        record.setValueByName("BANCARIOS",bankHeader); }

    protected void defineLayout(TableLayout layout)
      { super.defineLayout(layout);
        // The label columns use formatters built from sample label text and are right aligned;
        // each column goes in its own column block before fitWidth runs.
        TextFormatter TF1 = new TextFormatter("Riesgo disponible:XXXX");
        TextFormatter TF2 = new TextFormatter("Días riesgo:XXXX");
        layout.addColumn("Ban1",FontStyle.LABEL,TF1,HAlign.RIGHT); 
        layout.addNewColumnBlock();
        layout.addColumn("Ban2",FontStyle.VALUE,-3);
        layout.addNewColumnBlock();
        layout.addColumn("Ban3",FontStyle.LABEL,TF2,HAlign.RIGHT); 
        layout.addNewColumnBlock();
        layout.addColumn("Ban4",FontStyle.VALUE,-4);
        layout.fitWidth(); }

    protected void fillRows(DataRow record, SQLQuery q, LinkedList TT)
      { super.fillRows(record,q,TT);
        fillGeneral(record,q,TT); }

    private void fillGeneral(DataRow record, SQLQuery q, LinkedList TT)
      { boolean fill = record.getBooleanByName("BANCARIOS");
        if (!fill) return;
        BigDecimal limit = q.getBigDecimal("RLIMITE");
        BigDecimal actual = q.getBigDecimal("RACTUAL");
        // Available risk is limit minus current, e.g. 5000 - 1200 = 3800; a null RLIMITE or
        // RACTUAL leaves it empty.
        BigDecimal disponible = (limit == null || actual == null) ? null : limit.subtract(actual);
        DataRow R;
        R = newRow(TT);
        R.setValueByName("SECCION","Datos bancarios");
        R = newRow(TT);
        R.setValueByName("Ban1","Riesgo límite:");
        R.setValueByName("Ban2",limit);
        R.setValueByName("Ban3","IBAN:");
        R.setValueByName("Ban4",q.get("IBAN"));
        R = newRow(TT);
        R.setValueByName("Ban1","Riesgo actual:");
        R.setValueByName("Ban2",actual);
        R.setValueByName("Ban3","BIC:");
        R.setValueByName("Ban4",q.get("BIC"));
        R = newRow(TT);
        R.setValueByName("Ban1","Riesgo disponible:");
        R.setValueByName("Ban2",disponible);
        R.setValueByName("Ban3","Días riesgo:");
        R.setValueByName("Ban4",q.get("RDIAS")); }
  }
