/*
 * Runs an internal desktop frame for a form made of several DataForm blocks, of which only the
 * current table is enabled at a time. The first edit or restore runs execute once to build each
 * block's query, register the activation listener, pick the first block and add the frame to the
 * main window's desktop. Whenever the frame is shown or the current table changes, showInDesktop
 * points the shared toolbar buttons at that table's listeners, and FormFrameListener detaches them
 * on deactivation. Deferred actions run on the event queue and end with commit, or cancel,
 * followed by rollback on the main window's connection.
 */
package app.accounting;

import java.awt.Component;
import java.awt.EventQueue;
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
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;
import lib.util.ThrowingRunnable;

/** Marco interno para un formulario con una o varias tablas; conecta la
    tabla actual con la barra de herramientas de la ventana principal.
*/
public class FormFrame extends DesktopFrame {
  
  /**
   * Package-visible so FormFrameListener can detach this table's listeners; null until the first
   * setCurrentTable.
   */
  DataForm currentTable;
  /**
   * Held weakly; toolbar, connection and logging calls all go through getMainWindow.
   */
  private WeakReference<ApplicationWindow> mainWindowRef;
  private ArrayList<DataForm> blocks = new ArrayList<>();
  /**
   * When set, saveAction takes the menu button in place of the table's refresh listener and
   * printAction the print button in place of its reset listener; reportAction drives the help
   * button.
   */
  ActionListener reportAction;
  ActionListener saveAction;
  ActionListener printAction;
  /**
   * Tabs registered by addTab, created on first use.
   */
  private HashSet listenedButtons;
  private boolean initialized = false;
  /**
   * Set to false by edit, so the activation that opening causes only sets it to true instead of
   * refreshing.
   */
  private boolean skipNextActivation = false;
  
  private static final EmptyBorder outerBorder =
    new EmptyBorder(4, 4, 4, 4);
  /**
   * On native Mac the inner border has no top inset; createLayout may swap it for the full outer
   * border.
   */
  private static final EmptyBorder innerBorder = (SwingStyle.isNativeMac() ?
     new EmptyBorder(0, 4, 4, 4) : outerBorder);
  
  public FormFrame(ApplicationWindow window) {
    setFrameIcon(IconRegistry.frameIcon);
    mainWindowRef = new WeakReference<>(window);
    setResizable(false);
    setClosable(true);
    ((JComponent)getContentPane()).setBorder(innerBorder);
  }
  
  /**
   * Moves the content pane border onto a single GridFormPanel that has none, turning the Mac inner
   * border into the full four-sided one.
   */
  private void createLayout() {
    Component[] components = getContentPane().getComponents();
    if (components.length != 1 || !(components[0] instanceof GridFormPanel) ||
        ((GridFormPanel)components[0]).getBorder() != null)
      return;
    
    // En Mac, el borde interior se sustituye por el exterior.
    Border border = ((JComponent)getContentPane()).getBorder();
    if (SwingStyle.isNativeMac())
      if (innerBorder.equals(border))
        border = outerBorder;
    ((GridFormPanel)components[0]).setBorder(border);
  }
  
  /**
   * A second call or an empty block list throws IllegalStateException. Queries are built before
   * the listener is added, and each block other than the current one is disabled before
   * setCurrentTable enables the first.
   */
  private void execute() {
    if (initialized)
      throw new IllegalStateException();
    if (blocks.isEmpty())
      throw new IllegalStateException(
                  "No se han definido tablas en el formulario.");
    initialized = true;
    createLayout();
    for (DataForm t : blocks)
      t.buildQuery();
    addInternalFrameListener(new FormFrameListener(this));
    for (DataForm t : blocks)
      if (t != currentTable)
        t.setEnabledAll(false);
    setCurrentTable(blocks.get(0));
    pack();
    getMainWindow().getDesktop().add(this);
  }
  
  /** Al activarse el marco, refresca la tabla actual; la primera
      activación sólo se registra.
  */
  void refreshOnActivation() throws EOFException, FileNotFoundException, 
                               InterruptedIOException, 
                               UnsupportedEncodingException, 
                               SocketException, SQLException {
    // Checked in order: the first activation after edit only sets the flag; a table-based form
    // with no parent searches again; otherwise a form with a complete key, no pending changes and
    // read access reloads its grid if it has rows or fills it from its filter values, while a
    // non-table form searches again unless it holds a new record.
    DataForm t = getCurrentTable();
    
    if (!skipNextActivation)
      skipNextActivation = true;
    
    else if (t instanceof TableBasedForm && t.getParentForm() == null)
      t.searchRecords();
    
    else if (!t.isKeyIncomplete() && !t.hasPendingChanges() && t.isReadable())
      
      if (t instanceof TableBasedForm) {
        TableBasedForm tableForm = (TableBasedForm)t;
        DataGrid g = tableForm.getOrCreateGrid();
        
        if (g.hasRows())
          g.reloadDefault();
        else
          g.fillRows(tableForm.getFilterValues());
      
      } else if (!t.isNewRecord()) {
        t.searchRecords();
      }
  }
  
  /** Conecta los botones de la barra de herramientas con la tabla actual,
      y refresca el estado de ésta.
  */
  void showInDesktop() {
    // Each button is bound with the current table's enabled state. FormFrameListener removes
    // exactly these listeners, so both places must pick saveAction or printAction against the
    // table fallbacks the same way; refreshState is deferred and its errors go to handleError.
    boolean enabled = currentTable.isEnabled();
    MainToolBar di = getToolbar();
    di.save.setToolTipText(
      PreferencesDialog.withSaveKeyHint("Guardar"));
    di.save.setActionListenerEnabled(enabled, currentTable.getSaveListener());
    di.clear.setActionListenerEnabled(enabled, currentTable.getNewListener());
    di.delete.setActionListenerEnabled(enabled, currentTable.getDeleteListener());
    di.undo.setActionListenerEnabled(enabled, currentTable.getUndoListener());
    di.changePassword.setToolTipText(
      PreferencesDialog.withControlHint("Cambiar clave", "K"));
    di.changePassword.setActionListenerEnabled(enabled, currentTable.getSearchListener());
    di.help.setActionListener(reportAction);
    di.menu.setActionListenerEnabled(enabled, saveAction != null ? saveAction :
                       currentTable.getRefreshListener());
    di.print.setActionListener(printAction != null ? printAction : 
                      currentTable.getResetListener());
    
    EventQueue.invokeLater(() -> {
      try { currentTable.refreshState();
      } catch(Exception ex) { handleError(ex); }
    });
  }
  
  protected ArrayList getBlocks() {
    return blocks;
  }
  
  public DataForm getCurrentTable() {
    return currentTable;
  }
  
  public void goToFirst() {
    setCurrentTable(blocks.get(0));
  }
  
  /**
   * The new table is enabled before the previous one is disabled, and the toolbar is rewired only
   * while the frame is visible. The deferred step refreshes children and commits only if the table
   * is enabled; any failure cancels, and rollback runs in every case, even after a commit.
   */
  public void setCurrentTable(DataForm table) {
    if (currentTable == table)
      return;
    SwingStyle.clearFocusOwner();
    DataForm previous = currentTable;
    currentTable = table;
    table.setEnabledAll(true);
    if (previous != null)
      previous.setEnabledAll(false);
    if (isVisible())
      showInDesktop();
    
    EventQueue.invokeLater(() -> {
      try {
        if (table.isEnabled()) {
          table.refreshChildren();
          commit();
        }
      } catch (AssertionError | Exception ex) {
        cancel(ex);
      } finally {
        rollback();
      }
    });
  }
  
  /** Nombre de la primera tabla del formulario, por defecto
      escribe el nombre de la primera tabla, pero puede ser
      sobreescrito para suministrar una descripción diferente.
  */
  public String toString() {
    // When the first block is a ConfigWindow and a second exists, the second block's name is used.
    DataForm t = blocks.get(0);
    if (t instanceof ConfigWindow && blocks.size() > 1)
      return blocks.get(1).toString();
    return t.toString();
  }
  
  /** Abre el formulario; si se da un registro, lo carga en la primera
      tabla.
  */
  public void edit(DataRow record) {
    // A disabled current table means the form is locked: the frame is only restored and a message
    // logged.
    if (currentTable == null || currentTable.isEnabled()) {
      try {
        // Cleared so the activation caused by restore below is not treated as a refresh.
        skipNextActivation = false;
        boolean wasInitialized = initialized;
        if (!wasInitialized)
          execute();
        // Without a record, the reset runs on the first opening or when the current table holds a
        // new record with no pending changes, since && binds before ||.
        if (record != null) {
          setCurrentTable(blocks.get(0));
          currentTable.applyRecord(record);
        } else if (!wasInitialized || currentTable.isNewRecord() && !currentTable.hasPendingChanges()) {
          // An untouched new record asks again for its key, which another window may have taken.
          currentTable.resetRecord();
          currentTable.commitSnapshot();
        }
        super.restore();
        // After opening on the first block, a table-based form searches for records and any other
        // form focuses its key field.
        if (currentTable == blocks.get(0))
          if (currentTable instanceof TableBasedForm)
            currentTable.searchRecords();
          else
            currentTable.focusKeyField();
      } catch (AssertionError | Exception ex) {
        handleError(ex);
      }
    } else {
      super.restore();
      logMessage("El formulario est\u00e1 bloqueado.");
    }
  }
  
  @Override
  public void restore() {
    edit((DataRow)null);
  }
  
  public ApplicationWindow getMainWindow() {
    return mainWindowRef.get();
  }

  public Connection getConnection() {
    return getMainWindow().getConnection();
  }
  
  public MainToolBar getToolbar() {
    return getMainWindow().getToolBar();
  }

  /** Presiona botón de guardar.
  */
  void release() {
    // Clicks the save button later on the event queue, firing whatever listener showInDesktop
    // bound to it.
    EventQueue.invokeLater(getToolbar().save::doClick);
  }
  
  /**
   * Configurable components are made non-optional, and each gets an EnterFocusAdapter that
   * receives the whole group and the component itself.
   */
  public void addKeyListeners(JComponent... components) {
    for (JComponent c : components) {
      if (c instanceof Configurable)
        ((Configurable)c).setOptional(false);

      c.addKeyListener(new EnterFocusAdapter(this, components, c));
    }
  }
  
  @Override
  public boolean mayClose() {
    // Closing steps back one level at a time and returns true only from the first block. On a
    // table-based form a marked current row is unmarked first; with rows present but none marked,
    // focus moves to the grid and closing is refused. From a child block the parent becomes
    // current, and any error also returns false.
    try {
      if (!currentTable.isAllowed())
        return false;
      if (currentTable instanceof TableBasedForm) {
        DataGrid g = ((TableBasedForm)currentTable).getOrCreateGrid();
        if (g.isCurrentMarked())
          g.unmarkCurrent();
        else if (g.hasRows()) {
          EventQueue.invokeLater(g::focusCurrent);
          return false;
        }
      }
      if (currentTable == blocks.get(0))
        return true;
      DataForm parent = currentTable.getParentForm();
      // Only a table-based child that is its parent's chained form gets a tab reset, found by
      // walking up from its grid to the nearest TabbedPane.
      if (parent.getChainedForm() == currentTable &&
          currentTable instanceof TableBasedForm) {
        
        // Seleccionar la primera pestaña antes de regresar a la tabla padre.
        for (Component c = ((TableBasedForm)currentTable).getOrCreateGrid(); 
                       c != null; c = c.getParent())
          if (c instanceof TabbedPane) {
            ((TabbedPane)c).setSelectedIndex(0);
            break;
          }
      }
      setCurrentTable(parent);
    } catch (AssertionError | Exception ex) {
      handleError(ex);
    }
    return false;
  }

  /**
   * A null name clears the help action.
   */
  public void setReportName(String name) {
    if (name == null)
      reportAction = null;
    else
      reportAction = (a) -> getMainWindow().showHelp(name);
  }
  
  /** Activa o desactiva la acción que llama a <i>save()</i> y confirma
      la transacción.
  */
  public void setSaveAction(boolean enabled) {
    if (!enabled) {
      saveAction = null;
      return;
    }
    // Each click runs save then commit; on failure cancel rolls back and reports, and the finally
    // block rolls back again in every case.
    saveAction = a -> {
      try {
        save();
        commit();
      }
      catch (AssertionError | Exception ex) {
        cancel(ex);
      } finally {
        rollback();
      }
    };
  }
  
  /**
   * Does nothing here; the save action calls it, so an override gives that action its work.
   */
  public void save() { }
  
  /** Activa o desactiva la acción que llama a <i>printCard()</i> y
      confirma la transacción.
  */
  public void setPrintAction(boolean enabled) {
    if (!enabled) {
      printAction = null;
      return;
    }
    printAction = a -> {
      try {
        printCard();
        commit();
      }
      catch (AssertionError | Exception ex) {
        cancel(ex);
      } finally {
        rollback();
      }
    };
  }
  
  /**
   * Does nothing here; the print action calls it.
   */
  public void printCard() { }
  
  private void commit() throws SQLException, EOFException,
                                FileNotFoundException, InterruptedIOException, 
                                UnsupportedEncodingException, SocketException {
    // Without a connection nothing is committed; with one, the commit runs through execute with
    // the main window's output stream.
    if (getConnection() != null)
      execute(() -> {
        System.out.println("Confirmando...");
        getConnection().commit();
      });
  }
  
  final public void rollback() {
    try {
      // All failures are swallowed, including a null connection, since the method reference
      // getConnection()::rollback throws NullPointerException as soon as it is evaluated on null.
      execute(getConnection()::rollback);
    } catch (AssertionError | Exception ex) { }
  }
  
  /** Deshace la transacción y reporta el error.
  */
  protected void cancel(Throwable ex) {
    // Rolls back before reporting, so the error is logged after the transaction is undone.
    System.out.println("Cancelando...");
    rollback();
    handleError(ex);
  }
  
  
  /** Registra la pestaña; devuelve false si ya estaba registrada.
  */
  protected boolean addTab(TabbedPane tab) {
    if (listenedButtons == null)
      listenedButtons = new HashSet();
    return listenedButtons.add(tab);
  }
  
  @Override
  public PrintStream getOutStream() {
    return getMainWindow().stdOut();
  }
  
  @Override
  public PrintStream getErrorOutput() {
    return getMainWindow().stdErr();
  }
  
  public void execute(ThrowingRunnable script) throws SQLException,
                           EOFException, FileNotFoundException,
                           InterruptedIOException, UnsupportedEncodingException,
                           SocketException {
    Diagnostics.runSafelyTo(getOutStream(), script);
  }
  
  @Override
  public void logMessage(String message) {
    getMainWindow().logLine(message);
  }
  
  @Override
  public void handleError(Throwable ex) {
    getMainWindow().logError(ex);
  }

}
