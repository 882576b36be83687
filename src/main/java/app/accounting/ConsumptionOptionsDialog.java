/*
 * Builds the options window for the consumption report, covering registration and document date
 * ranges, subject type and code, VAT series, consumption range, simulated settlement, cash
 * criterion and destination. The constructor creates the widgets and then calls initFields,
 * bindFields and buildLayout in that order. initFields registers listeners that toggle and swap
 * fields. bindFields exposes the widgets to the record under the names that ConsumptionReport
 * reads. buildLayout places the widgets in two tabs and records where the series fields sit,
 * because the subject-type listener needs those positions to swap the client and supplier series
 * fields in place.
 */
package app.accounting;

import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueHolder;

class ConsumptionOptionsDialog extends ReportWindow {

  private DateField startDate;
  private DateField endDate;

  /**
   * Holds the subject-type code: C, P, A or S, or null when nothing is chosen. It is
   * package-private because SerieValueSource reads it.
   */
  OptionGroup taxTypeSelector;
  private ValidatedTextField codeField;
  private ValidatedTextField nameField;

  /**
   * Only one series code and name pair is on screen at a time. The repercuted pair is shown for
   * clients and the supported pair for the other types. All four fields are package-private so
   * SerieValueSource can read and clear them.
   */
  ValidatedTextField repercutedSerie;
  ValidatedTextField repercutedSerieName;
  ValidatedTextField supportedSerie;
  ValidatedTextField supportedSerieName;

  private DateField docStartDate;
  private DateField docEndDate;

  private DecimalField consumptionStart;
  private DecimalField consumptionEnd;

  private OptionGroup liquidationSelector;
  private OptionGroup cashSelector;

  private ObjectCheckBox detailCheck;
  private ObjectCheckBox includeCheck;

  private Container repercutedPanel;  // Para cambiar el Layout
  private Container supportedPanel;
  /**
   * These are slot indices inside repercutedPanel and supportedPanel. buildLayout fills them, and
   * it throws AssertionError if either field is not found, so both indices are valid once the
   * constructor returns.
   */
  private int repercutedIndex;
  private int supportedIndex;
  private TabbedPane tabs;

  /**
   * The report is shared with ConsumptionReport, whose typeSelector panel this dialog filters,
   * resets and shows as the second tab.
   */
  final ConsumptionReport report;

  /**
   * Inicializa la ventana de selección de opciones y filtros del informe.
   */

  ConsumptionOptionsDialog(ConsumptionReport job) {
    super(job);
    this.report = job;

    startDate = new DateField();
    endDate = new DateField();
    taxTypeSelector = new OptionGroup(false);

    codeField = new IntegerField(job.params.getYearStartLevel());
    nameField = new ValidatedTextField(40);
    repercutedSerie = new ValidatedTextField(2);
    repercutedSerieName = new ValidatedTextField(30);
    supportedSerie = new ValidatedTextField(2);
    supportedSerieName = new ValidatedTextField(30);

    docStartDate = new DateField();
    docEndDate = new DateField();

    consumptionStart = new DecimalField(9, 2);
    consumptionEnd = new DecimalField(9, 2);

    liquidationSelector = new OptionGroup(false);
    cashSelector = new OptionGroup(false);
    detailCheck = new ObjectCheckBox("Detallar facturas");
    includeCheck = new ObjectCheckBox("Incluir selección en listado");

    tabs = new TabbedPane();

    // The order matters because the type listener added in initFields uses repercutedPanel and the
    // two indices, and those are set only at the end of buildLayout.
    setResizable(true);
    initFields();
    bindFields();
    buildLayout();
  }

  private void initFields() {

    // The item values C, P, A and S are the codes tested here, in SerieValueSource and in
    // ConsumptionReport.createDefaultPage.
    taxTypeSelector.addItem("Cliente", "C");
    taxTypeSelector.addItem("Proveedor", "P");
    taxTypeSelector.addItem("Acreedor", "A");
    taxTypeSelector.addItem("Proveedor y acreedor", "S");
    // The classification tab and the code field are enabled only for a single type, so S disables
    // them. The series field is enabled for any non-null type.
    taxTypeSelector.addChangeListener(arg0 -> {

      Object tipocon = taxTypeSelector.getObject();

      tabs.setEnabled(tipocon != null && !tipocon.equals("S"));
      codeField.setEnabled(tipocon != null && !tipocon.equals("S"));
      repercutedSerie.setEnabled(tipocon != null);
      supportedSerie.setEnabled(tipocon != null);

      // With no type chosen, the filter panel and every code, name and series field are cleared so
      // that no stale selection reaches the record.
      if (tipocon == null) {
        report.typeSelector.reset();
        codeField.setObject(null);
        nameField.setObject(null);
        repercutedSerie.setObject(null);
        repercutedSerieName.setObject(null);
        supportedSerie.setObject(null);
        supportedSerieName.setObject(null);
      }
      else {
        if (tipocon.equals("C")) {
          // The swap happens only when the wrong field occupies the slot. For example, going from
          // P to A finds supportedSerie already in place, so only the filter changes.
          if (repercutedPanel.getComponent(repercutedIndex) != repercutedSerie) {

            repercutedPanel.remove(repercutedIndex);
            repercutedPanel.add(repercutedSerie, repercutedIndex);

            // The name slot belongs to the container that held repercutedSerieName at layout time,
            // so the swapped-in name field takes exactly that position.
            supportedPanel.remove(supportedIndex);
            supportedPanel.add(repercutedSerieName, supportedIndex);
          }
          report.typeSelector.setFilter("TIPOSCLI");
        }
        else if (tipocon.equals("P") || tipocon.equals("A") || tipocon.equals("S")) {
          if (repercutedPanel.getComponent(repercutedIndex) != supportedSerie) {

            repercutedPanel.remove(repercutedIndex);
            repercutedPanel.add(supportedSerie, repercutedIndex);

            supportedPanel.remove(supportedIndex);
            supportedPanel.add(supportedSerieName, supportedIndex);
          }
          if (tipocon.equals("P")) {
            report.typeSelector.setFilter("TIPOSPRO");
          }
          else if (tipocon.equals("A")) {
            report.typeSelector.setFilter("TIPOSACR");
          }
          else {
            // For S, no filter is set and the previous one stays, but the tab is disabled by the
            // enable logic above.
            assert tipocon.equals("S");
          }
        }
        else {
          throw new AssertionError();
        }
        // The panels are laid out again and repainted after every non-null change, whether or not
        // a swap happened, so a removed and re-added field appears at once.
        repercutedPanel.doLayout();
        repercutedPanel.repaint();

        supportedPanel.doLayout();
        supportedPanel.repaint();
      }
    });

    // The "No" entry carries null, which means no simulated settlement, and the listener below
    // treats null that way.
    liquidationSelector.add("No", null);
    liquidationSelector.addItem("Modelo 347", 347);
    liquidationSelector.addItem("Modelo 349", 349);
    // While a model is selected, the consumption range cannot be edited and takes preset values
    // instead. Model 347 sets a fixed lower bound, clears the upper bound and enables the cash
    // choice. Model 349 clears both bounds. Returning to "No" makes the bounds editable again but
    // keeps their values.
    liquidationSelector.addChangeListener(arg0 -> {
      Integer liquidacion = (Integer) liquidationSelector.getObject();
      consumptionStart.setEnabled(liquidacion == null);
      consumptionEnd.setEnabled(liquidacion == null);
      if (liquidacion == null) {
        cashSelector.setEnabled(false);
        cashSelector.setObject(null);
      }
      else if (liquidacion == 347) {
        consumptionStart.setObject(new BigDecimal("3005.06"));
        consumptionEnd.setObject(null);
        cashSelector.setEnabled(true);
      }
      else {
        assert liquidacion == 349;
        consumptionStart.setObject(null);
        consumptionEnd.setObject(null);
        cashSelector.setEnabled(false);
        cashSelector.setObject(null);
      }
    });

    // The null entry is the "no cash" option. The cash selector is enabled only while Model 347 is
    // chosen.
    cashSelector.add("Sin efectivo", null);
    cashSelector.addItem("Según forma de pago", "F");
    cashSelector.addItem("Según cobros", "C");
    cashSelector.setEnabled(false);

    // This initial state matches a null subject type: no tab switching, no code and no series
    // until a type is picked.
    tabs.setEnabled(false);
    codeField.setEnabled(false);
    repercutedSerie.setEnabled(false);
    supportedSerie.setEnabled(false);
  }

  /**
   * Enlaza los campos con el registro de parámetros y define las búsquedas.
   */

  private void bindFields() {

    // SERIE and SERIE_NOM are computed from whichever pair the current type uses. The record
    // therefore carries one series value and one name whether the repercuted or the supported
    // fields are on screen.
    ValueHolder serieSource = new SerieValueSource(this);
    ValueHolder serieNameSource = () -> {
      Object tipocon = taxTypeSelector.getObject();
      if (tipocon == null) {
        return null;
      }
      if (tipocon.equals("C")) {
        return repercutedSerieName.getObject();
      }
      else if (tipocon.equals("P") || tipocon.equals("A") || tipocon.equals("S")) {
        return supportedSerieName.getObject();
      }
      else {
        throw new AssertionError();
      }
    };

    // These names are what ConsumptionReport.createQuery and createRunQuery read back from the
    // parameters, so renaming one here breaks the query arguments.
    DataRow r = getRecord();
    r.setValueByName("FECHAINI", startDate);
    r.setValueByName("FECHAFIN", endDate);
    r.setValueByName("CONTIP", taxTypeSelector);
    r.setValueByName("CONCOD", codeField);
    r.setValueByName("CONNOM", nameField);

    r.setValueByName("SERIE", serieSource);
    r.setValueByName("SERIE_NOM", serieNameSource);

    r.setValueByName("FECHADOCINI", docStartDate);
    r.setValueByName("FECHADOCFIN", docEndDate);

    r.setValueByName("CONSUMOINI", consumptionStart);
    r.setValueByName("CONSUMOFIN", consumptionEnd);

    r.setValueByName("LIQUIDACION", liquidationSelector);
    r.setValueByName("EFECTIVO", cashSelector);
    r.setValueByName("FACTURAS", detailCheck);
    r.setValueByName("SELECCION", includeCheck);

    // A separate row feeds the contact lookup. Keying it on TIPO and CODIGO makes the subject code
    // resolve within the chosen type, and NOMBREF receives the name.
    DataRow params = new DataRow();
    params.setValueByName("TIPO", taxTypeSelector);
    params.setValueByName("CODIGO", codeField);
    params.setValueByName("NOMBREF", nameField);

    addRelationPair("TIPO,CODIGO", params, "CONTACTOS", "Sujeto pasivo");
    showWarning("CODIGO", params, "ContactosPorTipo");

    // Each series code field is paired with its own name field and lookup table, so the pairs stay
    // consistent whichever one is currently displayed.
    addCodeLookupPair(repercutedSerie, repercutedSerieName, "IVASREP", "Serie de IVA repercutido");
    addCodeLookupPair(supportedSerie, supportedSerieName, "IVASSOP", "Serie de IVA soportado");

    // The registration date fields get their starting range from the same helper used by
    // PresetVatRegisterReport.
    PresetVatRegisterReport.initDateRange(this, startDate, endDate);
  }

  private void buildLayout() {

    GridFormPanel selectionPanel = new GridFormPanel();
    selectionPanel.setBorder(new LabeledBorder());

    selectionPanel.addFieldWithText("Fecha de registro inicio:", startDate, " Fin:");
    selectionPanel.addComponent(endDate);

    selectionPanel.addVerticalSpace(4);
    selectionPanel.addFieldRow("Tipo de sujeto:", taxTypeSelector);
    selectionPanel.addFieldWithExtra("Sujeto pasivo:", codeField, nameField);

    selectionPanel.addVerticalSpace(4);
    // Only the repercuted pair is placed in the grid. The supported pair enters the layout later
    // through the type listener's swap.
    selectionPanel.addFieldWithExtra("Serie:", repercutedSerie, repercutedSerieName);

    selectionPanel.addFieldWithText("Fecha de documento inicio:", docStartDate, " Fin:");
    selectionPanel.addComponent(docEndDate);

    selectionPanel.addFieldWithText("Consumo inicio:", consumptionStart, " Fin:");
    selectionPanel.addComponent(consumptionEnd);

    selectionPanel.addVerticalSpace(4);
    selectionPanel.addFieldRow("Simular liquidación:", liquidationSelector);
    selectionPanel.addFieldRow("Efectivo:", cashSelector);
    selectionPanel.addFieldRow("", detailCheck);
    selectionPanel.addFieldRow("", includeCheck);
    selectionPanel.addVerticalSpace(4);
    selectionPanel.addFieldRow("Destino:", report.ensureDestinations(true));

    tabs.addTab("Selección", selectionPanel);
    // The second tab is the report's shared filter panel. It is enabled only when a single subject
    // type is chosen.
    tabs.addTab("Clasificación de sujetos", report.typeSelector);

    getContentPane().add(tabs);

    // Alinea los campos:
    supportedSerie.setBorder(repercutedSerie.getBorder());
    supportedSerieName.setBorder(repercutedSerieName.getBorder());

    // The grid panel decides where the series fields end up, so their parent containers and
    // positions are searched for by identity rather than assumed.
    repercutedPanel = repercutedSerie.getParent();
    repercutedIndex = -1;

    int ncomp = repercutedPanel.getComponentCount();
    for (int n = 0; n < ncomp; n++) {
      if (repercutedPanel.getComponent(n) == repercutedSerie) {
        repercutedIndex = n;
        break;
      }
    }
    // The name field may have a different parent from the code field, so its container is looked
    // up separately. It is stored as supportedPanel even though it holds the repercuted name at
    // first.
    supportedPanel = repercutedSerieName.getParent();
    supportedIndex = -1;

    ncomp = supportedPanel.getComponentCount();
    for (int n = 0; n < ncomp; n++) {
      if (supportedPanel.getComponent(n) == repercutedSerieName) {
        supportedIndex = n;
        break;
      }
    }
    if (repercutedIndex == -1 || supportedIndex == -1) {
      throw new AssertionError();
    }
  }

  /**
   * Limpia el panel de tipo de sujeto actual.
   */

  @Override
  public void resetRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    super.resetRecord();
    // The classification panel is cleared on every resetRecord, so selections do not carry over from a
    // previous run.
    report.typeSelector.reset();
  }

  /**
   * Any selection other than Model 347 gives landscape output, including "No", whose null value
   * does not equal 347. The orientation is set before delegating to super.accept.
   */
  @Override
  public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // Modelo 347 está en vertical, pero los demás no:
    report.setLandscape(!lib.util.ObjectUtil.areEqual(347, liquidationSelector.getObject()));
    super.accept();
  }

}
