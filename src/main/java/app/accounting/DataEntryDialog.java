package app.accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;
import lib.util.ConstantValue;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;

/**
 * Modal data-entry dialog bound to a {@link DataRow} of UI components.
 *
 * <p>Provides a navigation toolbar (first / previous / next / last / search),
 * accept and clear actions run on the dialog's connection, and helpers to
 * wire {@link ForeignKeyLink} and {@link DependentAction} dependencies
 * between fields.</p>
 */

public class DataEntryDialog extends BaseDialog implements RecordHandler {

  /** Weak reference to the parent frame. */
  private WeakReference parentRef;

  /** Database connection used for navigation queries. */
  Connection connection;

  /** Data row holding the current form component values. */
  private DataRow controls = new DataRow();

  /** Query cursor passed to the dependent field bindings. */
  private QueryCursor dbContext;

  /** Counter used to prefix the generated parameter names. */
  private int parameterCounter;

  /** Whether the dialog was accepted and closed. */
  private boolean accepted = false;
  /**
   * Set once in showCentered so the one-time linking and pack run only on the first show; later
   * shows only refresh the lookups.
   */
  private boolean initialized = false;
  private boolean closeOnAccept = true;

  /**
   * ValueHolders whose current value resetAll carries across a clear; it wins over any value
   * restored from originalValues.
   */
  private ArrayList savedObjects;
  private ArrayList dependencies; // ForeignKeyLink
  private ArrayList dependentActions; // DependentAction
  /**
   * Keyed by the callback so handleTransfer registers a given callback only once; insertion order
   * is the order flushPending runs them.
   */
  private LinkedHashMap pendingCallbacks; // ThrowingRunnable -> field
  private LinkedHashSet postCommitTasks; // ThrowingRunnable
  /**
   * Field to its reset value, kept in the order of the last setFieldValue call; a ValueHolder
   * value is read again at each reset, not copied once.
   */
  private HashMap originalValues;

  private NavigationToolBar toolBar = new NavigationToolBar(this);

  /**
   * Creates a blank data-entry dialog using the main window's connection.
   *
   * @param main  parent window
   * @param title dialog title
   */
  public DataEntryDialog(ApplicationWindow main, String title) {
    super(main, title, true);
    parentRef = new WeakReference(main);
    connection = main.getConnection();
    buildLayout();
  }

  /**
   * Creates a blank data-entry dialog sharing a pre-existing connection.
   *
   * @param main       parent window
   * @param connection connection to use
   * @param title      dialog title
   */
  public DataEntryDialog(ApplicationWindow main, Connection connection, String title) {
    super(main, title, true);
    parentRef = new WeakReference(main);
    this.connection = connection;
    buildLayout();
  }

  /** Builds the navigation toolbar and the content pane layout. */
  private void buildLayout() {
    // Built here, before any dependent action is added, because DependentAction receives this
    // cursor in its constructor.
    dbContext = new QueryCursor(connection);
    // Both buttons are wired from construction; subclasses can call these again with false to
    // remove the listener.
    setupAcceptButton(true);
    setupClearButton(true);

    JComponent cp = (JComponent) getContentPane();
    cp.setBorder(new EmptyBorder(4, 4, 4, 4));

    // Resolved through the overridable getter, so a subclass toolbar is placed here in place of
    // the field.
    JComponent toolBar = getToolBar();
    toolBar.setBorder(new EmptyBorder(6, 6, 0, 5));
    enableDragging(toolBar);

    // The root pane is relaid out so the toolbar sits above the content pane rather than inside
    // it.
    getRootPane().setLayout(new BorderLayout());
    getRootPane().add(toolBar, BorderLayout.NORTH);
    getRootPane().add(cp, BorderLayout.CENTER);

    this.setResizable(false);
  }

  /**
   * Returns the navigation toolbar component, which may be overridden by subclasses.
   *
   * @return toolbar component placed at the top of the dialog
   */
  protected JComponent getToolBar() {
    return toolBar;
  }

  /**
   * Links similar dependencies into a common value.
   */
  private void linkDependencies() {
    if (dependencies == null || dependentActions == null)
      return;

    for (int i = 0, len = dependentActions.size(); i < len; ++i) {
      DependentAction dependentAction = (DependentAction) dependentActions.get(i);
      String value = dependentAction.getValue();
      // Prefix is the text up to and including the first comma, or the whole value plus a comma;
      // e.g. "CLI,x" and "CLI" both give "CLI,". A comma at index 0 counts as none.
      String prefix = (value.indexOf(',') > 0 ?
          value.substring(0, value.indexOf(',') + 1) :
          value + ',');

      // Every matching dependency is adopted in turn, so when several match, the last one in the
      // list sets the final value and hint.
      for (int j = 0, namesStart = dependencies.size(); j < namesStart; ++j) {
        ForeignKeyLink dependency = (ForeignKeyLink) dependencies.get(j);
        if (!matchesDependency(dependency, dependentAction, prefix))
          continue;

        /* Adopt */
        dependentAction.setValue(dependency.callSignature);
        dependentAction.mergeValues(dependency.values);
        dependentAction.setHint(null);
      }
    }
  }

  private boolean matchesDependency(ForeignKeyLink dependency, DependentAction dependentAction, String prefix) {
    // The comma is appended so the name "CLI" matches "CLI,..." but not "CLIENTE".
    if (!(dependency.callSignature + ',').startsWith(prefix))
      return false;

    if (dependency.referencedColumns.length != dependentAction.config.getSelectedValues().length)
      return false;

    DataRow currentValues = dependentAction.getValues();
    for (int i = 0; i < dependency.referencedColumns.length; ++i) {
      String referencedColumn = dependency.referencedColumns[i];
      // Identity comparison: both sides must be the same ValueHolder instance, not merely equal
      // values.
      if (currentValues.getCellByName(dependentAction.config.getSelectedValues()[i]) !=
          dependency.values.getCellByName(referencedColumn))
        return false;
    }

    for (int i = 0; i < dependency.selectedColumns.length; ++i) {
      String selectedColumn = dependency.selectedColumns[i];
      int columnIndex = currentValues.columnIndex(selectedColumn);
      // Column index 0 is skipped, so only columns found at index 1 or later are compared.
      if (columnIndex > 0 &&
          currentValues.getCell(columnIndex) != dependency.values.getCellByName(selectedColumn))
        return false;
    }

    return true;
  }

  /**
   * Returns the database connection used by this dialog.
   *
   * @return connection
   */
  public Connection getConnection() {
    return connection;
  }

  /**
   * Returns the parent main window reference.
   *
   * @return main window
   */
  public ApplicationWindow getMainWindow() {
    return (ApplicationWindow) parentRef.get();
  }

  /**
   * Returns the row holding the values of the controls on the form.
   *
   * @return data row of component values
   */
  @Override
  public DataRow getRecord() {
    return controls;
  }

  /**
   * Returns the navigation strategy managing first / prev / next / last.
   *
   * @return record navigation strategy
   */
  public FormContext getNavigator() {
    return toolBar.navigator;
  }

  /**
   * Configures the action that the accept button triggers.
   *
   * @param enabled {@code false} removes the listener
   */
  public void setupAcceptButton(boolean enabled) {
    // The lambda runs on each click; a disabled button gets a null listener instead.
    ActionListener listener = !enabled ? null : ev -> {
      BusyIndicator busy = new BusyIndicator(getMainWindow());
      try {
        // Pending lookups and callbacks run first so that validation sees values already loaded.
        flushPending();

        // Returning here still passes through finally, which rolls back any open work.
        if (!validateForm())
          return;

        accept();
        commitTransaction();

        if (closeOnAccept) {
          accepted = true;
          requestClose();
        }
      } catch (AssertionError | Exception ex) {
        cancelTransaction(ex);
      } finally {
        // Rollback runs after every outcome; after a commit it leaves nothing to undo, and its
        // failure is ignored so busy.hide still runs.
        try {rollbackTransaction();} catch (Exception ignored) {}
        busy.hide();
      }
    };

    PreferencesDialog.registerButton(toolBar.acceptButton, "Aceptar", listener);
  }

  /**
   * Configura el listener de los botones de la barra que inicializan los controles.
   */
  public void setupClearButton(boolean enabled) {
    ActionListener listener = !enabled ? null : ev -> {
      BusyIndicator busy = new BusyIndicator(getMainWindow());
      try {
        if (confirmClear())
          resetRecord();
      } catch (AssertionError | Exception ex) {
        handleError(ex);
      } finally {
        busy.hide();
      }
    };

    toolBar.clearButton.setActionListener(listener);
  }

  public void setCloseOnAccept(boolean closeOnAccept) {
    this.closeOnAccept = closeOnAccept;
  }

  /**
   * Valida el formulario antes de aceptar los cambios.
   */
  public boolean validateForm() {
    return true;
  }

  public boolean confirmClear() {
    return Dialogs.confirm(this, getTitle(), "\u00BFDesea limpiar el di\u00E1logo?", "S\u00ED", "No", Dialogs.QUESTION);
  }

  /**
   * Returns whether this dialog was accepted by the user.
   *
   * @return {@code true} if the dialog was accepted, otherwise {@code false}
   */
  public boolean isAccepted() {
    return accepted;
  }

  /**
   * Returns the entered values if the dialog was accepted, otherwise {@code null}.
   *
   * @return a copy of the entered values or {@code null}
   */
  public DataRow getAcceptedValues() {
    // A copy, so later edits on the form do not change the returned row.
    return accepted ? new DataRow(controls) : null;
  }

  /**
   * Resets the values and focuses the first enabled field.
   */
  @Override
  public void resetRecord()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    executeQuery(this::resetAll);
    focusFirstField();
  }

  /**
   * Restores controls to their original values and reloads the dependencies.
   */
  public void resetAll() {
    // Saved values are captured before clearValues, which would otherwise wipe them.
    Object saved[] = null;
    if (savedObjects != null) {
      saved = new Object[savedObjects.size()];
      for (int i = 0; i < saved.length; ++i)
        saved[i] = ((ValueHolder) savedObjects.get(i)).getObject();
    }

    controls.clearValues();

    if (dependencies != null)
      for (int i = 0, len = dependencies.size(); i < len; ++i) {
        ForeignKeyLink dependency = (ForeignKeyLink) dependencies.get(i);
        dependency.values.clearValues();
        dependency.pendingValues.clearValues();
      }

    if (originalValues != null)
      for (Iterator it = originalValues.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        Object obj = entry.getValue();

        // A ValueHolder reset value is read at reset time, so it follows that holder's current
        // content.
        if (obj instanceof ValueHolder)
          obj = ((ValueHolder) obj).getObject();
        ((ValueHolder) entry.getKey()).setObject(obj);
      }

    // Null saved values are skipped, so an empty registered field keeps whatever the
    // originalValues pass gave it.
    if (savedObjects != null)
      for (int i = 0; i < saved.length; ++i)
        if (saved[i] != null)
          ((ValueHolder) savedObjects.get(i)).setObject(saved[i]);

    // Runs last so key lookups see the restored values.
    applyDependencies();
  }

  public JComponent findFirstEnabledComponent() {
    // DataRow columns are 1-based here.
    for (int i = 1, n = controls.columnCount(); i <= n; ++i) {
      ValueHolder value = controls.getCell(i);
      if (value instanceof JComponent) {
        JComponent component = (JComponent) value;
        if (component.isEnabled())
          return component;
      }
    }

    return null;
  }

  public void focusFirstField() {
    JComponent component = findFirstEnabledComponent();
    if (component != null)
      SwingStyle.requestFocusLater(component);
  }

  @Override
  public void showOptionMessage(String referencedColumns, DataRow values, String callSignature, String errorMessage) {
    if (dependencies == null)
      dependencies = new ArrayList();
    dependencies.add(new ForeignKeyLink(this, referencedColumns, values, callSignature, errorMessage));
  }

  @Override
  public void showMessage(String keys, DataRow values, String callSignature) {
    showOptionMessage(keys, values, callSignature, null);
  }

  public final void linkForeignKey(String keys, DataRow values, String value) {
    if (dependencies == null)
      throw new IllegalStateException("No se ha encontrado ninguna clave ajena de la que dependa el procedimiento almacenado.");

    // Bumped for every call, even one that later throws, so each call gets its own "P<n>."
    // parameter prefix.
    ++parameterCounter;
    boolean found = false;
    final String[] keyColumns = TextUtil.split(keys);
    // valueColumns holds the value columns keyOf derives from the key columns.
    final String[] valueColumns = TextUtil.split(values.keyOf(keyColumns));

    for (int i = 0, len = dependencies.size(); i < len; ++i) {
      ForeignKeyLink dependency = (ForeignKeyLink) dependencies.get(i);

      StringBuilder signature = new StringBuilder(dependency.callSignature);
      IdentityHashMap identityNames = new IdentityHashMap();
      LinkedHashMap identities = new LinkedHashMap();
      for (int j = 1, n = dependency.values.columnCount(); j <= n; ++j) {
        String name = dependency.values.getColumnName(j);
        ValueHolder identity = dependency.values.getCell(j);
        identities.put(name, identity);
        identityNames.put(identity, name);
      }

      boolean dependentKey = true;
      // A dependency qualifies only if every key cell is, by identity, one of its controls; an
      // empty key list makes every dependency qualify.
      for (int j = 0; j < keyColumns.length; ++j)
        dependentKey &= identityNames.containsKey(values.getCellByName(keyColumns[j]));
      if (!dependentKey)
        continue;

      found = true;
      ArrayList selectedColumns = new ArrayList();
      selectedColumns.addAll(Arrays.asList(dependency.selectedColumns));
      for (int j = 0; j < valueColumns.length; ++j) {
        // E.g. counter 2 and column "NOMBRE" give parameter "P2.NOMBRE".
        String parameter = "P" + parameterCounter + '.' + valueColumns[j];
        ValueHolder identity = values.getCellByName(valueColumns[j]);
        identities.put(parameter, identity);
        // ConstantValue values are passed as parameters but are not added as columns to load.
        if (!(identity instanceof ConstantValue))
          selectedColumns.add(parameter);
      }

      signature.append(',');
      signature.append(value);
      signature.append(" (");

      // Marks the position after " (" so the first name needs no leading comma.
      int namesStart = signature.length();
      for (int j = 0; j < keyColumns.length; ++j) {
        if (signature.length() > namesStart)
          signature.append(',');
        signature.append(
            (String) identityNames.get(
                values.getCellByName(keyColumns[j])));
      }

      // The result looks like "<old>,<value> (K1,K2) P2", one suffix appended per call.
      signature.append(") P");
      signature.append(parameterCounter);
      dependency.callSignature = signature.toString();
      dependency.selectedColumns = (String[]) selectedColumns.toArray(new String[selectedColumns.size()]);
      // A new row replaces the old one; other holders of the old DataRow keep seeing the previous
      // columns.
      dependency.values = new DataRow();
      for (Iterator it = identities.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        dependency.values.setColumn((String) entry.getKey(), (ValueHolder) entry.getValue());
      }
    }

    // Throws after all dependencies are rewritten, so matches found before the throw are already
    // changed.
    if (!found)
      throw new IllegalStateException("No se ha encontrado ninguna clave ajena de la que dependa el procedimiento almacenado.");
  }

  /**
   * Crea una acción dependiente para cada control con nombre que sea un {@link JComponent}.
   */
  public void addDependentActions(String value, DataRow values, QueryDialog config, boolean enabled) {
    if (dependentActions == null)
      dependentActions = new ArrayList();

    final String[] split = TextUtil.split(value);

    // Only names whose control is a JComponent get an action; others are silently skipped.
    for (int i = 0; i < split.length; ++i)
      if (values.isInstanceByName(split[i], JComponent.class))
        dependentActions.add(new DependentAction(this, split[i], toolBar.navigator, dbContext, values, config, enabled));
  }

  public void addDependentActionsDefault(String value, DataRow values, QueryDialog config) {
    addDependentActions(value, values, config, config.isCodeEnabled());
  }

  public void addDependentActionsByName(String value, DataRow values, String configName, boolean enabled) {
    addDependentActions(value, values, getMainWindow().getSearch(configName), enabled);
  }

  @Override
  public void showWarning(String names, DataRow values, String configName) {
    addDependentActionsDefault(names, values, getMainWindow().getSearch(configName));
  }

  /**
   * Enlaza los campos clave a valores calculables bajo dependencia de clave ajena
   * y añade una acción dependiente a cada campo clave.
   *
   * @param keys   campos clave separados por comas.
   * @param values controles de las claves y de los valores dependientes.
   * @param funct  llamada que calcula los valores y nombre de la búsqueda.
   * @param names  texto mostrado cuando no se encuentra la clave.
   */
  public void addKeyDependency(String keys, DataRow values, String funct, String names) {
    showOptionMessage(keys, values, funct, names);
    final String[] split = TextUtil.split(keys);
    for (int i = 0; i < split.length; ++i)
      showWarning(split[i], values, funct);
  }

  public void addCodeDependency(ValueHolder codeTextField, ValueHolder dataTextField, String mnemonic, String callSignature) {
    addKeyDependency("CODIGO", new DataRow(codeTextField, dataTextField), mnemonic, callSignature);
  }

  public void requireField(ValueHolder field, String error) {
    handleTransfer(field, () -> {
      // Registered as a change callback, so the check runs when pending callbacks are flushed on
      // accept.
      if (field.getObject() == null)
        throw new RequiredFieldException(error);
    });
  }

  public void setDefaultValue(ValueHolder field, Object value) {
    // The default fills the field only while it is still empty, then setFieldValue also makes it
    // the reset value.
    handleTransfer(field, () -> {
      if (field.getObject() == null) {
        Object value_bis = value;
        if (value_bis instanceof ValueHolder)
          value_bis = ((ValueHolder) value).getObject();

        field.setObject(value_bis);
      }
    });

    setFieldValue(field, value);
  }

  /**
   * Registra una función a realizar cuando se ejecuten las dependencias de campos.
   */
  @Override
  public void handleResult(ThrowingRunnable call) {
    handleTransfer((ValueHolder) null, call);
  }

  /**
   * Registra una función a realizar si existen cambios en una variable.
   */
  @Override
  public void handleTransfer(ValueHolder field, ThrowingRunnable call) {
    QueryUtil.bindAction(field, call);

    if (pendingCallbacks == null)
      pendingCallbacks = new LinkedHashMap();
    // Re-registering the same callback keeps its first field and position.
    if (!pendingCallbacks.containsKey(call))
      pendingCallbacks.put(call, field);
  }

  /**
   * Establece el valor de un control. Al limpiar el diálogo se restablece este valor.
   */
  public void setFieldValue(ValueHolder field, Object value) {
    // A field given a value here stops carrying its value across clears.
    if (savedObjects != null)
      savedObjects.remove(field);

    if (originalValues == null)
      originalValues = new LinkedHashMap();

    // Removed first so the put moves the key to the end of the insertion order.
    originalValues.remove(field);
    originalValues.put(field, value);

    if (value instanceof ValueHolder)
      value = ((ValueHolder) value).getObject();

    field.setObject(value);
  }

  /**
   * Establece el valor de un control. Al limpiar el diálogo se restablece este valor.
   */
  public void setValue(DataRow row, String name, Object value) {
    setFieldValue(row.getCellByName(name), value);
  }

  /**
   * Establece el valor de un control. Al limpiar el diálogo se restablece este valor.
   */
  public void setValueByName(String name, Object value) {
    setValue(controls, name, value);
  }

  /**
   * Registra el control para que al limpiar el formulario se conserve su valor.
   */
  public void registerField(ValueHolder field) {
    if (savedObjects == null)
      savedObjects = new ArrayList();
    savedObjects.add(field);
  }

  /**
   * Comprueba y carga los valores de todas las claves ajenas.
   */
  public void applyDependencies() {
    if (dependencies != null)
      for (int i = 0, len = dependencies.size(); i < len; ++i)
        ((ForeignKeyLink) dependencies.get(i)).validateAndLoad();
  }

  void clickAccept() {
    toolBar.acceptButton.doClick();
  }

  public void addEnterKeyListener(JComponent component) {
    // Fields reached by Enter are marked not optional.
    if (component instanceof Configurable)
      ((Configurable) component).setOptional(false);

    component.addKeyListener(new EnterKeyListener(this));
  }

  /**
   * Shows the dialog initializing dependencies if necessary.
   */
  @Override
  public void showCentered() {
    try {
      if (!initialized) {
        linkDependencies();
        initialized = true;
        pack();
      }

      // Runs on every show, so dependencies are reloaded each time the dialog opens.
      refreshLookups();
    } catch (Exception ex) {
      handleError(ex);
    }

    // Cleared after refreshLookups, so an earlier accept does not carry over to this showing.
    accepted = false;
    focusFirstField();
    super.showCentered();
  }

  private void flushPending()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // Skips the executeQuery call when nothing has been registered.
    if (dependencies == null && pendingCallbacks == null && postCommitTasks == null)
      return;

    executeQuery(() -> {
      if (dependencies != null) {
        for (int i = 0, len = dependencies.size(); i < len; ++i) {
          ForeignKeyLink dependency = (ForeignKeyLink) dependencies.get(i);
          dependency.refresh();
        }
      }

      if (pendingCallbacks != null)
        QueryUtil.runAll(pendingCallbacks);

      if (postCommitTasks != null)
        for (Iterator it = postCommitTasks.iterator(); it.hasNext(); ) {
          ThrowingRunnable callback = (ThrowingRunnable) it.next();
          callback.run();
        }
    });
  }

  public void accept()
      throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
      SocketException, SQLException {
    executeQuery(() -> {
      System.out.println("Calculando...");
      execute();
    });
  }

  /**
   * Se ejecuta al aceptar, antes de confirmar la transacción.
   */
  public void execute()
      throws InterruptedIOException, SocketException {
  }

  /**
   * Se invoca cuando es vuelto a abrir un cuadro de diálogo.
   */
  @Override
  public final void refreshLookups()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    executeQuery(this::applyDependencies);
  }

  /**
   * Confirma la transacción.
   */
  private void commitTransaction()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    executeQuery(() -> {
      System.out.println("Confirmando...");
      // Runs through executeQuery like the other steps, so failures surface in the same way.
      connection.commit();
    });
  }

  /**
   * Deshace la transacción tras un error y lo notifica.
   */
  private void cancelTransaction(Throwable ex) {
    System.out.println("Cancelando...");
    rollbackTransaction();
    handleError(ex);
  }

  /**
   * <b>Ejecuta</b> un ROLLBACK.
   */
  private void rollbackTransaction() {
    try {
      // Errors are swallowed so rollback can run inside finally and error paths.
      executeQuery(connection::rollback);
    } catch (Exception ignored) {}
  }

  @Override
  public PrintStream outStream()
      {return getMainWindow().stdOut();}

  @Override
  public PrintStream errStream()
      {return getMainWindow().stdErr();}

  @Override
  public void executeQuery(ThrowingRunnable call)
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    Diagnostics.runSafelyTo(outStream(), call);
  }

  @Override
  public void showMessage(String message)
      {getMainWindow().logLine(message);}

  /**
   * Notifica el error a la ventana principal.
   */
  @Override
  public void handleError(Throwable ex)
      {getMainWindow().logError(ex);}

}
