/*
 * Base class for the card reports of one entity code: clients, suppliers, creditors,
 * representatives or banks. It holds the selection widgets, builds the column set of a template
 * row, and defines the printed table layout for that row. It also fills output rows from a
 * SQLQuery one section at a time: header, general data, classifications and observations.
 * showCardDialog adds the template columns before the dialog opens, and newRow copies that
 * template for every output row, so the columns must exist before any fill method runs. Subclasses
 * extend it through hooks for extra rows, dialog parts and footers.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import lib.util.XMap;

public abstract class CardForm extends ReportJob {
   protected CompanySettings owner;
   /**
    * reportName is derived from the code, e.g. "CLIENTES" gives "INF_FICHAS_CLIENTES".
    */
   String code, reportName;

   /**
    * startDate and endDate receive the record code in executeWith, so they bound a code range
    * despite their names; each is paired with a 40-column text field that the dialog passes along
    * to the contact search.
    */
   ValidatedTextField
      startDate,
      startDateField,
      endDate,
      endDateField,
      followUpDate= new DateField();
   ObjectCheckBox
      generalSection= new ObjectCheckBox("Datos generales"),
      observationsSection= new ObjectCheckBox("Observaciones");
   private ObjectCheckBox classificationSection= new ObjectCheckBox("Clasificación");
   ObjectCheckBox followUpSection= new ObjectCheckBox("Seguimiento");
   /**
    * When null, the classification columns, layout block, parameters, checkbox and dialog tab are
    * all skipped.
    */
   protected FilterPanel classifier;
   /**
    * Template row whose columns every newRow copy starts with; addColumns fills it.
    */
   private final DataRow fields= new DataRow();
   /**
    * Maps a key column to the column that labels it; the two-argument mapLabel stores key to
    * column.
    */
   final HashMap labelMap= new HashMap();
   /**
    * Follow-up column names captured in defineLayout; they are null until defineLayout has run.
    */
   private ArrayList followUpRows;

   public CardForm(ApplicationWindow owner, CompanySettings settings, String code) {
      // titleFor runs before any field is set, so an unknown code fails construction with an
      // AssertionError.
      super(owner, titleFor(code));
      this.owner= settings;
      this.code= code;
      reportName= "INF_FICHAS_" + this.code;
      startDate= new IntegerField(this.owner.getYearStartLevel());
      startDateField= new ValidatedTextField(40);
      endDate= new IntegerField(this.owner.getYearStartLevel());
      endDateField= new ValidatedTextField(40);
   }

   protected final void showCardDialog() {
      addColumns(fields);
      new CardDialog(this);
   }

   /**
    * Only the five listed codes are accepted; any other code, including null, throws an
    * AssertionError even when assertions are disabled. For example, "BANCOS" gives "Fichas de
    * bancos".
    */
   private static String titleFor(String code) {
      String n;
      if ("CLIENTES".equals(code)) {
         n= "clientes";
      } else if ("PROVEEDORES".equals(code)) {
         n= "proveedores";
      } else if ("ACREEDORES".equals(code)) {
         n= "acreedores";
      } else if ("REPRESENTANTES".equals(code)) {
         n= "representantes";
      } else if ("BANCOS".equals(code)) {
         n= "bancos";
      } else {
         throw new AssertionError();
      }
      return "Fichas de " + n;
   }

   /**
    * Same five codes as titleFor, giving a capitalised singular form, e.g. "PROVEEDORES" gives
    * "Proveedor".
    */
   String singularLabel(String code) {
      String n;
      if ("CLIENTES".equals(code)) {
         n= "Cliente";
      } else if ("PROVEEDORES".equals(code)) {
         n= "Proveedor";
      } else if ("ACREEDORES".equals(code)) {
         n= "Acreedor";
      } else if ("REPRESENTANTES".equals(code)) {
         n= "Representante";
      } else if ("BANCOS".equals(code)) {
         n= "Banco";
      } else {
         throw new AssertionError();
      }
      return n;
   }

   /**
    * Maps a column to itself.
    */
   protected void mapLabel(String key) {
      mapLabel(key, key);
   }

   protected void mapLabel(String column, String key) {
      labelMap.put(key, column);
   }

   /**
    * Copies every column of the given row into the map by name, using 1-based indexes. With a
    * classifier it also adds the classifier's selected flag and values, and repeats the
    * CLASIFICACION column value.
    */
   final XMap buildParams(DataRow fields) {
      XMap params= new XMap();
      for (int i= 1; i <= fields.columnCount(); i++) {
         params.put(fields.getColumnName(i), fields.getValue(i));
      }
      if (classifier != null) {
         params.put("TIPTODOS", classifier.getSelected());
         params.put("TIPTIPOS", classifier.getValues());
         params.put("CLASIFICACION", fields.getValueByName("CLASIFICACION"));
      }
      return params;
   }

   @Override
   public ReportTask createTask(DataRow row) {
      return new RecordReportFactory(this, row);
   }

   @Override
   public void executeWith(DataRow row) throws
   	   SQLException, FileNotFoundException, UnsupportedEncodingException,
	   SocketException, InterruptedIOException, EOFException {
      // The dialog is restored, then INICIO and FIN are both set to the record's CODIGO. The range
      // therefore covers just that record when the report runs again.
      FormDialog dialog= getWindow();
      dialog.restore();
      dialog.getRecord().setValueByName("INICIO", row.getValueByName("CODIGO"));
      dialog.getRecord().setValueByName("FIN", row.getValueByName("CODIGO"));
      // Recargar imprimiendo el registro actualizado:
      super.execute();
   }

   /**
    * The new row copies the template columns and is appended to the list before being returned, so
    * the list keeps the order in which callers create rows.
    */
   protected DataRow newRow(LinkedList fields) {
      DataRow row= new DataRow(this.fields);
      fields.add(row);
      return row;
   }

   protected String fieldWithName(SQLQuery query, String key) {
      Object nom= query.get(key);
      // For example, a value 12 with a _NOM value "Centro" gives "12  :  Centro"; a null key value
      // gives null.
      return nom == null ? null : nom + "  :  " + query.get(key + "_NOM");
   }

   protected void addColumns(DataRow dataRow) {
      // Generales:
      dataRow.addColumn("SECCION");
      dataRow.addColumn("OBSERV");
      // Directorio:
      for (int i= 1; i <= 4; i++) {
         dataRow.addColumn("Cab" + i);
         dataRow.addColumn("Dir" + i);
      }
      mapLabel("Cab1", "Cab2");
      mapLabel("Cab3", "Cab4");
      mapLabel("Dir1", "Dir2");
      mapLabel("Dir3", "Dir4");
      // Clasificaciones:
      if (classifier != null) {
         // Six columns hold two code, separator, name triples. The separator columns Clf1 and Clf4
         // are not mapped.
         for (int i= 0; i <= 5; i++) {
            dataRow.addColumn("Clf" + i);  // 0:2 código-desc.
         }
         mapLabel("Clf0");
         mapLabel("Clf2");
         mapLabel("Clf3");
         mapLabel("Clf5");
      }
   }

   /**
    * The dialog reads these widgets by column name, and fillGeneral reads GENERALES back from the
    * selection row.
    */
   protected void addDateFields(DataRow dataRow) {
      dataRow.setColumn("INICIO", startDate);
      dataRow.setColumn("FIN", endDate);
      dataRow.setColumn("GENERALES", generalSection);
   }

   protected void addSectionFields(DataRow dataRow) {
      if (classifier != null) {
         dataRow.setColumn("CLASIFICACION", classificationSection);
      }
      dataRow.setColumn("OBSERV", observationsSection);
   }

   /**
    * Each TextFormatter sample string sizes its column. The layout has five blocks: one line of
    * section title and observations, then the header and directory lines with labels
    * right-aligned, then two classification triples per line, then the follow-up date, operator
    * and concept line, and finally the follow-up observations.
    */
   protected void defineLayout(TableLayout t) {
      t.addColumn("SECCION", FontStyle.PLAIN);
      t.fitWidth();
      t.addNewColumnBlock();
      t.addColumn("OBSERV", FontStyle.PARAGRAPH);
      t.fitWidth();
      // Directorio:
      TextFormatter code= new TextFormatter("123456_XXXX");
      TextFormatter nombre= new TextFormatter("Nombre comercial:XXXX");
      TextFormatter nombre2= new TextFormatter("Nombre comercial:X");
      TextFormatter tel= new TextFormatter("Teléfono 1:X");
      t.addColumn("Cab1", FontStyle.LABEL, nombre2, HAlign.RIGHT);
      t.addNewColumnBlock();
      t.addColumn("Cab2", FontStyle.HEADING, code);
      t.addNewColumnBlock();
      t.addColumn("Cab3", FontStyle.LABEL, nombre, HAlign.RIGHT);
      t.addNewColumnBlock();
      t.addColumn("Cab4", FontStyle.HEADING);
      t.fitWidth();
      t.addColumn("Dir1", FontStyle.LABEL, nombre2, HAlign.RIGHT);
      t.addNewColumnBlock();
      t.addColumn("Dir2", FontStyle.PLAIN);
      t.addNewColumnBlock();
      t.addColumn("Dir3", FontStyle.LABEL, tel, HAlign.RIGHT);
      t.addNewColumnBlock();
      t.addColumn("Dir4", FontStyle.PLAIN);
      t.fitWidth();
      // Clasificaciones:
      if (classifier != null) {
         t.addNewColumnBlock();
         t.addColumn("Clf0", FontStyle.DETAIL, new TextFormatter(10));
         t.addColumn("Clf1", FontStyle.PLAIN, new TextFormatter("  :  "), HAlign.CENTER);
         t.addColumn("Clf2", FontStyle.PLAIN);
         t.addNewColumnBlock();
         t.addNewColumnBlock();
         t.addColumn("Clf3", FontStyle.DETAIL, new TextFormatter(10));
         t.addColumn("Clf4", FontStyle.PLAIN, new TextFormatter("  :  "), HAlign.CENTER);
         t.addColumn("Clf5", FontStyle.PLAIN);
         t.fitWidth();
      }
      // Seguimiento:
      t.addColumn("TABLA", FontStyle.PLAIN);
      t.fitWidth();
      t.addText("CONTACTOSEG_FECHA", FontStyle.PLAIN, "Fecha", new DateFormatter());
      t.addNewColumnBlock();
      t.addText("CONTACTOSEG_OPERARIO", FontStyle.PLAIN, "Operario", -4);
      t.addNewColumnBlock();
      t.addText("CONTACTOSEG_CONCEPTO", FontStyle.PLAIN, "Concepto", -3);
      // The names are captured before TABLA_OBSERV is added, so the follow-up row group excludes
      // the observations line.
      followUpRows= t.getColumnNames();
      t.fitWidth();
      // The spacer indents the observations line to start under the operator column.
      t.addSpacer(t.getBounds("CONTACTOSEG_OPERARIO").x);
      t.addColumn("TABLA_OBSERV", FontStyle.DETAIL);
      t.fitWidth();
   }

   /**
    * Emits only the header and general blocks; the classification, observation and extra fill
    * methods are separate entry points.
    */
   protected void fillRows(DataRow fields, SQLQuery query, LinkedList rows) {
      fillHeader(query, rows);
      fillGeneral(fields, query, rows);
   }

   /**
    * Creates two rows: code and fiscal name, then the commercial name alone in Cab3 and Cab4.
    */
   private void fillHeader(SQLQuery query, LinkedList rows) {
      DataRow row= newRow(rows);
      // Casillas semi-fijas:
      row.setValueByName("Cab1", "Código:");
      row.setValueByName("Cab2", query.get("CODIGO"));
      row.setValueByName("Cab3", "Nombre fiscal:");
      row.setValueByName("Cab4", query.get("NOMBREF"));
      row= newRow(rows);
      row.setValueByName("Cab3", "Nombre comercial:");
      row.setValueByName("Cab4", query.get("NOMBREC"));
   }

   private void fillGeneral(DataRow fields, SQLQuery query, LinkedList rows) {
      // When the general section is unchecked, nothing is added, not even the title row.
      if (!fields.getBooleanByName("GENERALES")) {
         return;
      }
      DataRow row= newRow(rows);
      row.setValueByName("SECCION", "Datos generales");
      // The DNI row is filled through an overridable method, so subclasses can change what this
      // line shows.
      fillDniCif(query, newRow(rows));
      row= newRow(rows);
      row.setValueByName("Dir1", "Domicilio:");
      row.setValueByName("Dir2", query.get("DOMICILIO"));
      row.setValueByName("Dir3", "Teléfono 1:");
      row.setValueByName("Dir4", query.get("TELEFONO1"));
      row= newRow(rows);
      // The second address line repeats the label as a ditto mark.
      row.setValueByName("Dir1", "''  :");
      row.setValueByName("Dir2", query.get("DOMICILIO2"));
      row.setValueByName("Dir3", "Teléfono 2:");
      row.setValueByName("Dir4", query.get("TELEFONO2"));
      row= newRow(rows);
      row.setValueByName("Dir1", "C. postal:");
      row.setValueByName("Dir2", query.get("CPOSTAL"));
      row.setValueByName("Dir3", "Fax:");
      row.setValueByName("Dir4", query.get("FAX"));
      row= newRow(rows);
      row.setValueByName("Dir1", "Población:");
      row.setValueByName("Dir2", query.get("POBLACION"));
      row.setValueByName("Dir3", "e-mail:");
      row.setValueByName("Dir4", query.get("EMAIL"));
      row= newRow(rows);
      row.setValueByName("Dir1", "Provincia:");
      row.setValueByName("Dir2", query.get("PROVINCIA"));
      row.setValueByName("Dir3", "Web:");
      row.setValueByName("Dir4", query.get("WEB"));
      row= newRow(rows);
      row.setValueByName("Dir1", "País:");
      row.setValueByName("Dir2", query.get("PAIS"));
      row.setValueByName("Dir3", "Contacto:");
      row.setValueByName("Dir4", query.get("CONTACTO"));
   }

   protected void fillExtra(DataRow fields, SQLQuery query, LinkedList rows)
   throws SQLException {
      // Hook.
   }

   /**
    * Consumes the consecutive following rows whose CLASIFIC_CODIGO is not null, peeking before
    * each next() so the cursor stops on the last classification row.
    */
   void fillClassifications(SQLQuery query, LinkedList rows) throws SQLException {
      final String prefix= "CLASIFIC_";
      if (!query.hasFollowing() || query.getFollowing(prefix + "CODIGO") == null) {
         return;
      }
      ArrayList codes= new ArrayList();
      ArrayList names= new ArrayList();
      while (query.hasFollowing() && query.getFollowing(prefix + "CODIGO") != null) {
         query.next();
         codes.add(query.getString(prefix + "CODIGO"));
         names.add(query.getString(prefix + "NOMBRE"));
      }
      if (codes.isEmpty()) {
         return;
      }
      DataRow row= newRow(rows);
      row.setValueByName("SECCION", "Clasificación");
      for (int i= 0; i < codes.size(); i++) {
         // Items go two per line: an even index starts a new row at Clf0, and an odd index
         // continues it at Clf3. For example, i = 0 fills Clf0 to Clf2, i = 1 fills Clf3 to Clf5,
         // and i = 2 starts a new row.
         int col= i % 2 * 3;
         if (i % 2 == 0) {
            row= newRow(rows);
         }
         row.setValueByName("Clf" + col++, codes.get(i));
         row.setValueByName("Clf" + col++, ":");
         row.setValueByName("Clf" + col++, names.get(i));
      }
   }

   void fillObservations(DataRow fields, String observations, LinkedList rows) {
      // Skipped when the section is unchecked or there is no text; otherwise a title row is
      // followed by a text row.
      if (!fields.getBooleanByName("OBSERV") || observations == null) {
         return;
      }
      DataRow row= newRow(rows);
      row.setValueByName("SECCION", "Observaciones");
      row= newRow(rows);
      row.setValueByName("OBSERV", observations);
   }

   protected void fillDniCif(SQLQuery query, DataRow row) {
      row.setValueByName("Dir1", "DNI o CIF:");
      row.setValueByName("Dir2", query.get("DNICIF"));
   }

   /**
    * Called by CardDialog before the section checkboxes are added.
    */
   protected void addPanelParts(GridFormPanel ep) {
      // Hook.
   }

   /**
    * Called by CardDialog after the follow-up fields.
    */
   protected void addFooter(GridFormPanel epParam) {}

   protected void fillFollowUpHeader(TableLayout t, SQLQuery query) {
      String tableName= query.getString("TABLA");
      // The check runs only with assertions enabled.
      assert tableName.equals("CONTACTOSEG");
      t.setValue("TABLA", "Seguimiento");
      t.updateLayout();
      // The follow-up header is finished, then the follow-up column group is laid out with its
      // default values.
      t.layoutGroupDefault(followUpRows);
   }

   protected void fillFollowUpRows(TableLayout t, SQLQuery query) {
      String tableName= query.getString("TABLA");
      assert tableName.equals("CONTACTOSEG");
      // A null date means the record has no follow-up entry, so only the layout is refreshed.
      if (query.get("CONTACTOSEG_FECHA") == null) {
         t.updateLayout();
         return;
      }
      fillFromQuery(query, followUpRows, t);
   }

   protected LinkedList observationsRow(TableLayout t, SQLQuery query) {
      String tableName= query.getString("TABLA");
      assert tableName.equals("CONTACTOSEG");
      // Returns the values that TableLayout derives from the follow-up observation text for the
      // TABLA_OBSERV column.
      return t.getColumnValues("TABLA_OBSERV", query.getString("CONTACTOSEG_OBSERV"));
   }
}
