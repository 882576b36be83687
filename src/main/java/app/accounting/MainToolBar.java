/*
 * Builds the main Swing toolbar of icon buttons for editing, record navigation, searching and
 * other commands. It binds each button to a window-wide keystroke and groups the navigation and
 * search buttons into a FormContext. On macOS it can also paint extra layers over the toolbar.
 * These layers depend on the Java version, read once when the class loads, and on whether the root
 * pane reports a transparent title bar. setTransparent switches the layers on or off, and
 * isTransparent caches its answer after the first call.
 */
package app.accounting;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;
import lib.util.VersionComparator;

public class MainToolBar extends JToolBar {
  /** Groups the navigation and search buttons. */
  public final FormContext navigator;
  public final ToolBarButton save = new ToolBarButton(IconRegistry.saveIcon);
  public final ToolBarButton clear = new ToolBarButton(IconRegistry.cleanIcon);
  public final ToolBarButton delete = new ToolBarButton(IconRegistry.deleteIcon);
  public final ToolBarButton undo = new ToolBarButton(IconRegistry.undoIcon);
  public final ToolBarButton first = new ToolBarButton(IconRegistry.firstIcon);
  public final ToolBarButton previous = new ToolBarButton(IconRegistry.previousIcon);
  public final ToolBarButton next = new ToolBarButton(IconRegistry.nextIcon);
  public final ToolBarButton last = new ToolBarButton(IconRegistry.ultimoIcon);
  public final ToolBarButton search = new ToolBarButton(IconRegistry.searchIcon);
  public final ToolBarButton searchAgain = new ToolBarButton(IconRegistry.searchIcon);
  public final ToolBarButton openForm = new ToolBarButton(IconRegistry.openFormIcon);
  public final ToolBarButton menu = new ToolBarButton(IconRegistry.menuIcon);
  public final ToolBarButton changePassword =
      new ToolBarButton(IconRegistry.passwordIcon);
  public final ToolBarButton print = new ToolBarButton(IconRegistry.printIcon);
  public final ToolBarButton manual =
      new ToolBarButton(IconRegistry.manualIcon);
  public final ToolBarButton help = new ToolBarButton(IconRegistry.helpIcon);
  public final SafeLabel spacer = new SafeLabel();
  /** Whether the extra painting over the toolbar is enabled. */
  private boolean transparent;
  /**
   * Both version checks start with isMac, so off macOS tint is null and transparentTitleSupported
   * is false.
   */
  private static final boolean isMac = SwingStyle.isNativeMac();
  /**
   * True only for macOS on Java 14.0.2 or later, or on 11.0.x from 11.0.8 up; isTransparent reads
   * the root pane property only when it is true.
   */
  private static final boolean transparentTitleSupported;
  /** Tint painted over the toolbar, or null if this Java version needs none. */
  private static final Color tint;
  static {
    String version = System.getProperty("java.version").replace('_', '.');
    // The tint is black with alpha 0x0E out of 0xFF, a very faint darkening.
    tint = isTransparentJava(version) ? new Color(0, 0, 0, 0x0E) : null;
    transparentTitleSupported = isNewerJava(version);
  }
  /** Whether the tint must be painted for the given Java version. */
  private static boolean isTransparentJava(String version) {
    return isMac && System.getProperty("app.preferences.id") == null
        && (VersionComparator.compare(version, "11.0.6") >= 0
            || (version.startsWith("1.8.0")
                && VersionComparator.compare(version, "1.8.0.252") >= 0));
  }
  /**
   * Example: "11.0.8" and "14.0.2" pass; "11.0.7" fails, and so does "12.0.1", which is neither
   * 11.0.x nor at least 14.0.2.
   */
  private static boolean isNewerJava(String version) {
    return isMac && (
        VersionComparator.compare(version, "14.0.2") >= 0
        || (version.startsWith("11.0.")
            && VersionComparator.compare(version, "11.0.8") >= 0));
  }
  /**
   * Create a navigation toolbar including a form context and default
   * actions.
   */
  public MainToolBar() {
    setFloatable(false);
    setBorderPainted(true);
    // The empty border adds 2 pixels above, 15 on the left, 6 below and none on the right.
    setBorder(new EmptyBorder(2, 15, 6, 0));
    {
      PreferencesDialog.registerButtonShortcut(save, "Guardar");
      add(save);
    }
    addSeparator();
    // One shared action instance handles every keystroke binding below except the manual's.
    final Action clickAction = ClickSourceAction.getInstance();
    {
      String tip = PreferencesDialog.withClearKeyHint("Limpiar");
      KeyStroke k = PreferencesDialog.getClearKeyStroke();
      clear.setToolTipText(tip);
      // The tooltip text doubles as the input-map and action-map key. WHEN_IN_FOCUSED_WINDOW makes
      // keystroke k work from any component in the window.
      clear.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      clear.getActionMap().put(tip, clickAction);
      add(clear);
    }
    addSeparator();
    {
      String tip = PreferencesDialog.withDeleteKeyHint("Borrar");
      KeyStroke k = PreferencesDialog.getDeleteKeyStroke();
      delete.setToolTipText(tip);
      delete.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      delete.getActionMap().put(tip, clickAction);
      add(delete);
    }
    addSeparator();
    {
      String tip = PreferencesDialog.withUndoKeyHint("Deshacer");
      KeyStroke k = PreferencesDialog.getUndoKeyStroke();
      undo.setToolTipText(tip);
      undo.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      undo.getActionMap().put(tip, clickAction);
      add(undo);
    }
    addSeparator();
    {
      // The navigation keys (Ctrl+Home, PageUp, PageDown, Ctrl+End) are fixed here rather than
      // taken from PreferencesDialog, and tip is reused for each of the four buttons.
      String tip = "Primero    Ctrl+Inicio";
      {
        KeyStroke k =
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK);
        first.setToolTipText(tip);
        first.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
        first.getActionMap().put(tip, clickAction);
        add(first);
      }
      tip = "Anterior    RePág";
      {
        KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        previous.setToolTipText(tip);
        previous.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
        previous.getActionMap().put(tip, clickAction);
        add(previous);
      }
      tip = "Siguiente    AvPág";
      {
        KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        next.setToolTipText(tip);
        next.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
        next.getActionMap().put(tip, clickAction);
        add(next);
      }
      tip = "Último    Ctrl+Fin";
      {
        KeyStroke k =
            KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
        last.setToolTipText(tip);
        last.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
        last.getActionMap().put(tip, clickAction);
        add(last);
      }
    }
    addSeparator();
    {
      String tip = PreferencesDialog.withSearchKeyHint("Buscar");
      KeyStroke k = PreferencesDialog.getSearchKeyStroke();
      search.setToolTipText(tip);
      search.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      search.getActionMap().put(tip, clickAction);
      add(search);
    }
    {
      String tip = PreferencesDialog.withResearchKeyHint("Rebuscar");
      KeyStroke k = PreferencesDialog.getResearchKeyStroke();
      searchAgain.setToolTipText(tip);
      searchAgain.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      searchAgain.getActionMap().put(tip, clickAction);
      add(searchAgain);
    }
    addSeparator();
    // These four buttons get their binding from bindKeyStroke, which takes a key code and its
    // letter, instead of the explicit map setup used elsewhere.
    PreferencesDialog.bindKeyStroke(openForm, "Abrir formulario",
        KeyEvent.VK_F, "F");
    add(openForm);
    PreferencesDialog.bindKeyStroke(menu, "Menú", KeyEvent.VK_M, "M");
    add(menu);
    addSeparator();
    PreferencesDialog.bindKeyStroke(changePassword, "Cambiar clave",
        KeyEvent.VK_K, "K");
    add(changePassword);
    addSeparator();
    PreferencesDialog.bindKeyStroke(print, "Imprimir", KeyEvent.VK_P, "P");
    add(print);
    addSeparator();
    {
      String tip = PreferencesDialog.addHelpKeyHint("Ayuda");
      KeyStroke k = PreferencesDialog.getHelpKeyStroke();
      help.setToolTipText(tip);
      help.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, tip);
      help.getActionMap().put(tip, clickAction);
      add(help);
    }
    {
      final String manualKeyTip =
          PreferencesDialog.addHelpKeyHint("Manual");
      // Help and manual share the help keystroke. The manual's binding uses ClickAction, which
      // clicks help while help is enabled and manual otherwise.
      KeyStroke k = PreferencesDialog.getHelpKeyStroke();
      manual.setToolTipText(manualKeyTip);
      manual.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(k, manualKeyTip);
      manual.getActionMap().put(manualKeyTip, new ClickAction(this));
      add(manual);
    }
    // Leaves the same three-space gap as addSeparator before the spacer label at the end.
    add(new JLabel("   "));
    add(spacer);
    // Created after all buttons exist; it receives the four navigation buttons plus search,
    // searchAgain and openForm.
    navigator = new FormContext(first, previous, next, last, search,
        searchAgain, openForm);
  }
  /**
   * Overrides JToolBar's separator with a three-space label, and the constructor's addSeparator
   * calls use this version.
   */
  public void addSeparator() {
    add(new JLabel("   "));
  }
  @Override
  protected void paintChildren(Graphics g) {
    // Under the buttons, the light shade is painted only when the flag is on and the title bar is
    // transparent.
    if (transparent && isTransparent()) {
      g.setColor(SwingStyle.lightShadeColor);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintChildren(g);
    if (transparent) {
      // After the buttons, a transparent title bar gets a gradient and any other case gets the
      // tint, if there is one. Example: at height 40 the gradient's alpha goes from 0 at y=0 to 24
      // at y=40.
      if (isTransparent()) {
        // macOS 10.16 or later gets no gradient.
        if (Diagnostics.isMacOs1016OrLater)
          return;
        ((Graphics2D) g).setPaint(new GradientPaint(0, 0,
            new Color(0, 0, 0, 0), 0, getHeight(), new Color(0, 0, 0, 24)));
        g.fillRect(0, 0, getWidth(), getHeight());
      } else if (tint != null) {
        g.setColor(tint);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }
  /**
   * Enables or disables the extra painting over the toolbar, when this
   * Java version needs it.
   */
  public void setTransparent(boolean value) {
    // Calls are ignored when neither layer can apply, so the flag stays false off macOS; repaint
    // shows the change.
    if (isTransparent() || tint != null) {
      transparent = value;
      repaint();
    }
  }
  /**
   * Null until the first isTransparent call, after which the answer is fixed for the life of the
   * toolbar.
   */
  private Boolean transparentTitleBar;
  /**
   * Indicates whether the Java runtime is rendering the title bar as
   * transparent.
   */
  public boolean isTransparent() {
    if (transparentTitleBar == null) {
      // When this branch runs, getRootPane() is dereferenced, so the toolbar must already be
      // inside a root pane.
      if (transparentTitleSupported) {
        Object clientProperty =
            getRootPane().getClientProperty("apple.awt.transparentTitleBar");
        // A missing property or one that is not a Boolean counts as false.
        transparentTitleBar =
            clientProperty instanceof Boolean && (Boolean) clientProperty;
      } else {
        transparentTitleBar = false;
      }
    }
    return transparentTitleBar;
  }
}
