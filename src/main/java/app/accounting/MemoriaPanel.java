/*
 * Edits a multi-page form whose named fields are loaded from and saved to a database procedure
 * named after the owner's title, called with 'SELECT', 'COPIA' or 'UPDATE'. Subclasses create
 * fields through the crear* factories, which register each one under a unique name. They also add
 * pages, wire sum relations with addSumatorio, and then call buildAndLoad. Loading fills two maps,
 * accounting values and stored memoria values; each field takes its accounting value first, then
 * its memoria value, and fields backed by accounting data are disabled. Sum targets are recomputed
 * whenever a source field validates, and a target that differs from its accounting value is
 * highlighted.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;
import lib.util.ValueHolder;
import lib.util.XMap;

abstract public class MemoriaPanel extends ActionFrame {
  /**
   * Chooses the visible page; its values are page titles, which are also the card names in
   * cardPanel.
   */
  private ObjectComboBox tipoCombo = new ObjectComboBox();
  private JPanel cardPanel = new JPanel(new CardLayout());
  /**
   * Last registered field to gain focus, set by FocusTracker; it keeps its value after focus
   * leaves, so callers check isFocusOwner before acting on it.
   */
  ValueHolder focusedField;
  /**
   * Accounting values read from the CONTABLE column; they take priority over stored memoria values
   * and decide which fields are read-only.
   */
  private XMap savedValues;
  /**
   * Memoria values read from the MEMORIA column, or null when none is stored; save() refills this
   * same map from the fields.
   */
  private XMap memoriaValues;
  /**
   * nameToField and fieldToName are kept as inverse maps by registrarCampo, which rejects a
   * repeated name or field.
   */
  private Map nameToField = new HashMap();
  private Map fieldToName = new HashMap();
  /**
   * Fields registered here are left untouched when defaults are applied.
   */
  private Set noSumFields = new HashSet();
  // origin field -> list of sum fields it feeds
  private Map sumSources = new HashMap();
  // sum field -> list of its origin fields
  private Map sumTargets = new LinkedHashMap();
  /**
   * Per-field suppliers giving a field's default; for a sum target the supplier's value is also
   * displayed instead of the computed sum.
   */
  private Map defaultSuppliers = new HashMap();
  private OptionDialog exportMenu;
  final TitledPanel owner;

  protected MemoriaPanel(TitledPanel owner) {
    super(owner);
    this.owner = owner;
    setFrameIcon(IconRegistry.documentIcon);
    setAcceptIcon(IconRegistry.saveIcon);
    setAcceptText("Guardar");
    setResizable(true);
    // Toolbar: save = save(), clear = defaults, undo = recalculate(), menu = deleteRecord(), print = saveRecord()
    setCalculateAction(true);
    setOkAction(true);
    setSaveAction(true);
    setDeleteAction(true);
    tipoCombo.setMaximumRowCount(20);
    // Switches cardPanel to the page whose title is selected; this relies on addPage using the
    // title as both the combo value and the card name.
    tipoCombo.addActionListener(ae -> {
      final String id = (String) tipoCombo.getObject();
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, id);
    });
  }

  protected void addPage(ScrollFormPanel page) {
    tipoCombo.addValueItem(page.title, page.title);
    cardPanel.add(page, page.title);
  }

  @Override
  public void save() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (!Dialogs.confirm(this, owner.getTitle(), "¿Desea guardar la memoria?", "Sí", "No", Dialogs.QUESTION)) {
      return;
    }
    // The map is reused rather than replaced, so after a save it holds exactly the current field
    // values keyed by registered name, and later restores read from it.
    if (memoriaValues == null) {
      memoriaValues = new XMap();
    }
    else {
      memoriaValues.clear();
    }
    for (Iterator it = nameToField.entrySet().iterator(); it.hasNext(); ) {
      final Map.Entry e = (Map.Entry) it.next();
      memoriaValues.put(e.getKey(), ((ValueHolder) e.getValue()).getObject());
    }
    // The whole map is passed as the single parameter of the 'UPDATE' call.
    executeQuery(() -> {
      try (PreparedStatement cs = getConnection().prepareStatement("CALL " + owner.title + "('UPDATE',?)")) {
        cs.setObject(1, memoriaValues);
        cs.executeUpdate();
      }
    });
  }

  @Override
  public boolean allowsCalculate() {
    return true;
  }

  @Override
  public void resetRecord() {
    final String focalizado = "Focalizado";
    final String todo = "Toda la memoria";
    final String campo;
    // Offers the single-field choice only while the last focused field still holds focus; a
    // NoteField is named by its label, any other component generically. With no focused field the
    // whole memoria is reset after its own confirmation.
    if (focusedField instanceof NoteField && ((NoteField) focusedField).isFocusOwner()) {
      campo = "'" + ((NoteField) focusedField).getLabel() + "'";
    }
    else if (focusedField instanceof JComponent && ((JComponent) focusedField).isFocusOwner()) {
      campo = "focalizado";
    }
    else {
      resetToDefaults();
      return;
    }
    final String opcion = Dialogs.choose(this, owner.getTitle(), "¿Desea poner el valor por defecto en el campo " + campo + " o en toda la memoria?", new String[]{focalizado, todo, "Cancelar"}, Dialogs.QUESTION);
    if (focalizado.equals(opcion)) {
      setDefaultValue(focusedField);
      // A decimal field may feed sums, so every target reached from it is recomputed.
      if (focusedField instanceof DecimalField) {
        recalcularDestino((DecimalField) focusedField);
      }
    }
    else if (todo.equals(opcion)) {
      // resetToDefaults asks for a second, warning confirmation before changing anything.
      resetToDefaults();
    }
  }

  private void resetToDefaults() {
    if (Dialogs.confirm(this, owner.getTitle(), "¡ATENCIÓN!\n\n¿Realmente desea poner los valores por defecto en toda la memoria?\n\nSi realiza esta operación por error puede pulsar 'deshacer' (F3) para recuperar la memoria que esté guardada en la base de datos.", "Sí", "No", Dialogs.WARNING)) {
      // Applies defaults to every registered field, then recomputes all sums, since
      // setDefaultValue does not touch sum targets by itself.
      for (Iterator it = fieldToName.keySet().iterator(); it.hasNext(); ) {
        setDefaultValue((ValueHolder) it.next());
      }
      recalculateSums();
    }
  }

  /**
   * Default order: fields in noSumFields are skipped, a NoteField resets its own text, a bound
   * supplier is used once accounting data is loaded, otherwise the accounting value under the
   * field's name, otherwise null.
   */
  private void setDefaultValue(ValueHolder macro) {
    if (noSumFields.contains(macro)) {
      return;
    }
    if (macro instanceof NoteField) {
      ((NoteField) macro).resetText();
    }
    else if (defaultSuppliers.containsKey(macro) && savedValues != null) {
      macro.setValue(((Supplier) defaultSuppliers.get(macro)).get());
    }
    else {
      final String key = (String) fieldToName.get(macro);
      if (key != null && savedValues != null && savedValues.containsKey(key)) {
        macro.setValue(savedValues.get(key));
      }
      else {
        macro.setValue(null);
      }
    }
  }

  /**
   * Undo: for the focused field restores its loaded value, otherwise reloads the whole memoria
   * from the database with 'SELECT', discarding unsaved edits.
   */
  @Override
  public void recalculate() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    final String focalizado = "Focalizado";
    final String todo = "Toda la memoria";
    final String campo;
    if (focusedField instanceof NoteField && ((NoteField) focusedField).isFocusOwner()) {
      campo = "'" + ((NoteField) focusedField).getLabel() + "'";
    }
    else if (focusedField instanceof JComponent && ((JComponent) focusedField).isFocusOwner()) {
      campo = "focalizado";
    }
    else {
      if (Dialogs.confirm(this, owner.getTitle(), "¿Desea deshacer los cambios en toda la memoria?", "Sí", "No", Dialogs.QUESTION)) {
        reloadMemoria();
      }
      return;
    }
    final String opcion = Dialogs.choose(this, owner.getTitle(), "¿Desea deshacer los cambios en el campo " + campo + " o en toda la memoria?", new String[]{focalizado, todo, "Cancelar"}, Dialogs.QUESTION);
    if (focalizado.equals(opcion)) {
      restoreStoredValue(focusedField);
      if (focusedField instanceof DecimalField) {
        recalcularDestino((DecimalField) focusedField);
      }
    }
    else if (todo.equals(opcion)) {
      reloadMemoria();
    }
  }

  private void reloadMemoria() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    loadMemoria("SELECT");
  }

  /**
   * type is placed inside the call text as the procedure's single argument.
   */
  private void loadMemoria(String type) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    executeQuery(() -> {
      try (PreparedStatement ps = getConnection().prepareStatement("CALL " + owner.title + "('" + type + "')")) {
        final ResultSet rs = ps.executeQuery();
        // Only the first row is read; its CONTABLE and MEMORIA columns replace both maps.
        rs.next();
        savedValues = (XMap) rs.getObject("CONTABLE");
        memoriaValues = (XMap) rs.getObject("MEMORIA");
      }
    });
    // A null memoria means nothing is stored yet, so every field gets its default instead; either
    // way the sums are recomputed after the fields are filled.
    if (memoriaValues == null) {
      for (Iterator it = fieldToName.keySet().iterator(); it.hasNext(); ) {
        setDefaultValue((ValueHolder) it.next());
      }
    }
    else {
      for (Iterator it = fieldToName.keySet().iterator(); it.hasNext(); ) {
        restoreStoredValue((ValueHolder) it.next());
      }
    }
    recalculateSums();
  }

  /**
   * Priority: an unregistered field is cleared, then an accounting value under the field's name
   * wins, then the stored memoria value. Example: if CONTABLE holds A = 500 and MEMORIA holds A =
   * 450, the field shows 500.
   */
  private void restoreStoredValue(ValueHolder macro) {
    final String key = (String) fieldToName.get(macro);
    if (key == null) {
      macro.setValue(null);
    }
    else if (savedValues != null && savedValues.containsKey(key)) {
      macro.setValue(savedValues.get(key));
    }
    else if (memoriaValues != null) {
      final Object v = memoriaValues.get(key);
      macro.setValue(v != null ? v : savedValues.get(key));
    }
    else if (savedValues.containsKey(key)) {
      macro.setValue(savedValues.get(key));
    }
  }

  @Override
  public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // The menu is built once and reused; the choice is matched by its label text, and any other
    // result, such as closing the menu, does nothing.
    if (exportMenu == null) {
      exportMenu = new OptionDialog(getOwner(), owner.getTitle() + " - Menú");
      exportMenu.addLabelOption("Exportar la memoria para el registro mercantil");
      exportMenu.addLabelOption("Copiar la memoria del ejercicio anterior");
    }
    final Object option = exportMenu.select();
    if ("Exportar la memoria para el registro mercantil".equals(option)) {
      if (Dialogs.confirm(this, owner.getTitle() + " - Exportación", "Se dispone a exportar la memoria para el programa D2 del registro mercantil.\n\nPara ello hay que crear una carpeta en la ruta donde D2 guarda las memorias y seleccionar dicha carpeta.\n\n¿Desea continuar?", "Sí", "No", Dialogs.QUESTION)) {
        exportMemoria();
      }
    }
    else if ("Copiar la memoria del ejercicio anterior".equals(option)) {
      if (Dialogs.confirm(this, owner.getTitle() + " - Copia del ejercicio anterior", "Se dispone a copiar la memoria del ejercicio anterior en este ejercicio.\n\nSe perderán los cambios que haya realizado en la memoria actual.\n\n¿Desea continuar?", "Sí", "No", Dialogs.WARNING)) {
        // 'COPIA' reloads both maps from the procedure and refills the fields, but nothing is
        // written until save() runs.
        loadMemoria("COPIA");
      }
    }
  }

  @Override
  public void saveRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // Runs the report named by the owner's subtitle to the screen; exportMemoria runs the same
    // report with the file destination.
    final ReportJob job = getOwner().getReport(owner.subtitle);
    job.setDestination ("Pantalla");
    job.execute();
  }

  private void exportMemoria() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    final ReportJob job = getOwner().getReport(owner.subtitle);
    job.setDestination ("File");
    job.execute();
  }

  /**
   * Must run after subclasses have registered fields and sums: loading fills only registered
   * fields, and disableAccountingFields reads savedValues, which the load sets.
   */
  protected void buildAndLoad() {
    final JPanel headerPanel = new JPanel(new BorderLayout());
    headerPanel.setBorder(new EmptyBorder(2, 2, 4, 0));
    headerPanel.add(tipoCombo, BorderLayout.CENTER);
    getContentPane().add(headerPanel, BorderLayout.NORTH);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
    loadOnOpen();
    disableAccountingFields();
    recalculateSums();
  }

  private void loadOnOpen() {
    // Checked exceptions from the load are rethrown unchecked through Diagnostics, so a failed
    // load propagates out of buildAndLoad.
    try {
      reloadMemoria();
    }
    catch (Exception e) {
      throw Diagnostics.toRuntimeException(e);
    }
  }

  // Fields whose value comes from the accounting data are read-only
  private void disableAccountingFields() {
    for (Iterator it = fieldToName.entrySet().iterator(); it.hasNext(); ) {
      final Map.Entry e = (Map.Entry) it.next();
      // A field is disabled when its registered name is a key in savedValues; only JComponent
      // fields can be disabled.
      if (savedValues.containsKey(e.getValue())) {
        final ValueHolder macro = (ValueHolder) e.getKey();
        if (macro instanceof JComponent) {
          ((JComponent) macro).setEnabled(false);
        }
      }
    }
  }

  protected void registerNoSum(ValueHolder macro) {
    noSumFields.add(macro);
  }

  // The first field receives the sum of the remaining ones
  protected void addSumatorio(DecimalField... campos) {
    // A field may be the target of only one sum but may feed several, and a target may itself be a
    // source of another sum, which is how chains of sums are built.
    final DecimalField destino = campos[0];
    destino.setEnabled(false);
    ArrayList sumandos = new ArrayList();
    for (int n = 1; n < campos.length; n++) {
      sumandos.add(campos[n]);
    }
    if (sumTargets.containsKey(destino)) {
      throw new IllegalArgumentException("El primer campo ya es destino de un sumatorio.");
    }
    sumTargets.put(destino, sumandos);
    for (Iterator it = sumandos.iterator(); it.hasNext(); ) {
      final DecimalField origen = (DecimalField) it.next();
      // The validator is attached only the first time a field becomes a source; one call
      // recomputes every target reached from it, so later sums need no extra validator.
      ArrayList destinos = (ArrayList) sumSources.get(origen);
      if (destinos == null) {
        destinos = new ArrayList();
        sumSources.put(origen, destinos);

        origen.addValidator(val -> recalcularDestino(origen));
      }
      destinos.add(destino);
    }
  }

  /** The field's default value comes from the supplier instead of the data under its own name. */
  protected void bindDefault(ValueHolder field, Supplier supplier) {
    defaultSuppliers.put(field, supplier);
  }

  /**
   * The target shows the supplier's value instead of the sum and uses it as its default; the
   * computed sum is still the value compared with accounting data in actualizarCampo.
   */
  protected void addSumatorioSupplier(Supplier supplier, DecimalField... campos) {
    addSumatorio(campos);
    defaultSuppliers.put(campos[0], supplier);
  }

  private void recalculateSums() {
    // Recomputes from every source of every target in registration order, so a target is
    // recomputed once per source reaching it.
    for (Iterator it1 = sumTargets.values().iterator(); it1.hasNext(); ) {
      for (Iterator it2 = ((ArrayList) it1.next()).iterator(); it2.hasNext(); ) {
        recalcularDestino((DecimalField) it2.next());
      }
    }
  }

  /**
   * Recomputes every target reached from origen; null source values are skipped, and a target
   * whose sources are all empty gets null. Example: sources 10.00, null and 5.50 give 15.50.
   * Always returns true, the value handed back by the validator set in addSumatorio.
   */
  private boolean recalcularDestino(DecimalField origen) {
    for (Iterator it1 = collectSources(origen).iterator(); it1.hasNext(); ) {
      final DecimalField destino = (DecimalField) it1.next();
      BigDecimal tot = null;
      for (Iterator it2 = ((ArrayList) sumTargets.get(destino)).iterator(); it2.hasNext(); ) {
        final DecimalField sumando = (DecimalField) it2.next();
        final BigDecimal v = sumando.getDecimal();
        if (v != null) {
          tot = tot == null ? v : tot.add(v);
        }
      }
      actualizarCampo(destino, tot);
    }
    return true;
  }

  // All sum fields reached directly or transitively from the given field
  private ArrayList collectSources(DecimalField origen) {
    // Breadth-first walk over sumSources: nextLevel grows while it is scanned, and uniqueSet keeps
    // each target once, so a target reached by two paths is recomputed once and a cycle of sums
    // still ends.
    final HashSet uniqueSet = new HashSet();
    final ArrayList nextLevel = new ArrayList();
    collectSourcesInto(nextLevel, uniqueSet, origen);
    for (int n = 0; n < nextLevel.size(); n++) {
      final DecimalField e = (DecimalField) nextLevel.get(n);
      collectSourcesInto(nextLevel, uniqueSet, e);
    }
    return nextLevel;
  }

  private void collectSourcesInto(ArrayList nextLevel, HashSet uniqueSet, DecimalField origen) {
    final ArrayList destinos = (ArrayList) sumSources.get(origen);
    if (destinos != null) {
      for (Iterator it2 = destinos.iterator(); it2.hasNext(); ) {
        final DecimalField destino = (DecimalField) it2.next();
        // add returns false for an already collected target, which keeps the list free of
        // duplicates.
        if (uniqueSet.add(destino)) {
          nextLevel.add(destino);
        }
      }
    }
  }

  /**
   * value is the computed sum; it, not any supplier value, is compared with the accounting value
   * under the target's name, with null on either side treated as zero.
   */
  private void actualizarCampo(DecimalField destino, BigDecimal value) {
    Supplier supplier = (Supplier) defaultSuppliers.get(destino);
    destino.setDecimal(supplier == null ? value : (BigDecimal) supplier.get());
    final String name = (String) fieldToName.get(destino);
    BigDecimal previousValue = savedValues.getBigDecimal(name);
    if (value == null) {
      value = DecimalConstants.zero;
    }
    if (previousValue == null) {
      previousValue = DecimalConstants.zero;
    }
    // compareTo ignores scale, so 100 and 100.00 match. The error background appears only when an
    // accounting value exists and differs, for example a sum of 120 against a stored 100;
    // otherwise the target gets the inactive background.
    if (savedValues.containsKey(name) && previousValue.compareTo(value) != 0) {
      destino.setBackground(SwingStyle.lightErrorBackground);
    }
    else {
      destino.setBackground(SwingStyle.inactiveBackground);
    }
  }

  /**
   * Returns null before any load; after it, a name absent from the accounting data raises
   * AssertionError, which catch (Exception) blocks do not catch.
   */
  protected BigDecimal getAccountingValue(String name) {
    if (savedValues == null) {
      return null;
    }
    if (!savedValues.containsKey(name)) {
      throw new AssertionError("No existe: " + name);
    }
    return (BigDecimal) savedValues.get(name);
  }

  /**
   * Every registered field must be a JComponent, and its focus listener makes it the focusedField
   * that the reset and undo actions act on.
   */
  protected void registrarCampo(String name, ValueHolder campo) {
    if (nameToField.put(name, campo) != null) {
      throw new IllegalArgumentException("Ya existe: " + name);
    }
    if (fieldToName.put(campo, name) != null) {
      throw new IllegalArgumentException("Ya existe: " + name);
    }
    ((JComponent) campo).addFocusListener(new FocusTracker(this, campo));
  }

  /**
   * Always registered under FormaJuridica, so a second call fails as a duplicate name.
   */
  protected SelectorPanel crearFormaJuridica() {
    final SelectorPanel campo = new SelectorPanel(this);
    registrarCampo("FormaJuridica", campo);
    return campo;
  }

  protected ValidatedTextField crearEmail(String name) {
    final AddressField campo = new AddressField(this, "e-mail");
    registrarCampo(name, campo);
    return campo;
  }

  protected ValidatedTextField crearCampoTexto(String name, int size) {
    final ValidatedTextField campo = new ValidatedTextField(size);
    registrarCampo(name, campo);
    return campo;
  }

  protected IntegerField crearCampoEntero(String name, int size) {
    final IntegerField campo = new IntegerField(size);
    registrarCampo(name, campo);
    return campo;
  }

  protected DateField crearCampoFecha(String name) {
    final DateField campo = new DateField();
    registrarCampo(name, campo);
    return campo;
  }

  protected ObjectComboBox crearComboTipo(String name) {
    final ObjectComboBox campo = new ObjectComboBox();
    // The blank first entry holds null, so no selection is stored as null; the other entries store
    // their integer.
    campo.add("" , null);
    campo.addValueItem("1. DNI" , 1);
    campo.addValueItem("2. NIF" , 2);
    campo.addValueItem("3. NIE" , 3);
    campo.addValueItem("4. TIN" , 4);
    campo.addValueItem("5. PPT" , 5);
    campo.addValueItem("6. Otro" , 6);
    registrarCampo(name, campo);
    return campo;
  }

  protected TaxIdField crearCampoNif(String name) {
    final TaxIdField campo = new TaxIdField();
    registrarCampo(name, campo);
    return campo;
  }

  protected NoteField crearCampoNota(String name, String name2, String infoText) {
    final NoteField campo = new NoteField(this, name2, infoText);
    registrarCampo(name, campo);
    return campo;
  }

  protected DecimalField crearDecimal(String name) {
    // Ten integer digits, two decimals, negatives allowed.
    return crearDecimalConfig(name, 10, 2, true);
  }

  protected DecimalField crearDecimalConfig(String name, int maxIntPositions, int maxDecimalPositions, boolean negativeSupported) {
    final DecimalField campo = new DecimalField(maxIntPositions, maxDecimalPositions, negativeSupported);
    registrarCampo(name, campo);
    return campo;
  }

  /**
   * Names are the base name plus an index suffix: X with length 3 registers X_0, X_1 and X_2.
   */
  protected DecimalField[] crearDecimales(String name, int length) {
    final DecimalField[] decimales = new DecimalField[length];
    for (int n = 0; n < length; n++) {
      decimales[n] = crearDecimal(name + "_" + n);
    }
    return decimales;
  }

  /**
   * Lets callers combine field values without null checks, treating an empty field as zero.
   */
  protected BigDecimal valorOrCero(DecimalField decimal) {
    BigDecimal value = decimal.getDecimal();
    if (value == null) {
      value = DecimalConstants.zero;
    }
    return value;
  }

  protected ObjectComboBox crearComboProvincia(String name) {
    final ObjectComboBox campo = new ObjectComboBox();
    // A blank null entry comes first; each label stores its paired integer, which is what save()
    // writes, not the label.
    campo.add("" , null);
    campo.addValueItem("A Coruña" , 15021);
    campo.addValueItem("Albacete" , 2010);
    campo.addValueItem("Alicante" , 3026);
    campo.addValueItem("Almería" , 4015);
    campo.addValueItem("Ávila" , 5003);
    campo.addValueItem("Badajoz" , 6017);
    campo.addValueItem("Barcelona" , 8005);
    campo.addValueItem("Bilbao" , 48001);
    campo.addValueItem("Burgos" , 9014);
    campo.addValueItem("Cáceres" , 10015);
    campo.addValueItem("Cádiz" , 11016);
    campo.addValueItem("Castellón de la Plana" , 12011);
    campo.addValueItem("Ceuta" , 51001);
    campo.addValueItem("Ciudad Real" , 13013);
    campo.addValueItem("Córdoba" , 14022);
    campo.addValueItem("Cuenca" , 16003);
    campo.addValueItem("Girona" , 17010);
    campo.addValueItem("Granada" , 18020);
    campo.addValueItem("Guadalajara" , 19010);
    campo.addValueItem("Huelva" , 21007);
    campo.addValueItem("Huesca" , 22010);
    campo.addValueItem("Ibiza" , 7009);
    campo.addValueItem("Jaén" , 23015);
    campo.addValueItem("Las Palmas" , 35009);
    campo.addValueItem("León" , 24014);
    campo.addValueItem("Lleida" , 25011);
    campo.addValueItem("Logroño" , 26010);
    campo.addValueItem("Lugo" , 27013);
    campo.addValueItem("Madrid" , 28065);
    campo.addValueItem("Mahón" , 7013);
    campo.addValueItem("Málaga" , 29023);
    campo.addValueItem("Melilla" , 52001);
    campo.addValueItem("Murcia" , 30011);
    campo.addValueItem("Ourense" , 32013);
    campo.addValueItem("Oviedo" , 33029);
    campo.addValueItem("Palencia" , 34009);
    campo.addValueItem("Palma de Mallorca" , 7017);
    campo.addValueItem("Pamplona" , 31015);
    campo.addValueItem("Pontevedra" , 36015);
    campo.addValueItem("Puerto del Arrecife" , 35016);
    campo.addValueItem("Puerto del Rosario" , 35018);
    campo.addValueItem("Salamanca" , 37010);
    campo.addValueItem("San Sebastián" , 20014);
    campo.addValueItem("San Sebastián de la Gomera" , 38018);
    campo.addValueItem("Santa Cruz de la Palma" , 38004);
    campo.addValueItem("Santa Cruz de Tenerife" , 38013);
    campo.addValueItem("Santander" , 39014);
    campo.addValueItem("Santiago de Compostela" , 15028);
    campo.addValueItem("Segovia" , 40008);
    campo.addValueItem("Sevilla" , 41021);
    campo.addValueItem("Soria" , 42007);
    campo.addValueItem("Tarragona" , 43017);
    campo.addValueItem("Teruel" , 44009);
    campo.addValueItem("Toledo" , 45019);
    campo.addValueItem("Valencia" , 46030);
    campo.addValueItem("Valladolid" , 47015);
    campo.addValueItem("Valverde" , 38019);
    campo.addValueItem("Vitoria" , 1005);
    campo.addValueItem("Zamora" , 49010);
    campo.addValueItem("Zaragoza" , 50020);
    registrarCampo(name, campo);
    return campo;
  }
}
