/*
 * Builds the dialog's non-floating toolbar with accept, clear, first, previous, next, last, search
 * and menu buttons in separated groups. The clear, navigation and search buttons each get a
 * tooltip and a window-wide key binding whose action-map key is the tooltip text, bound to
 * ClickSourceAction. The four navigation buttons and the search button go into a FormContext,
 * exposed as navigator, which the dialog and its dependent actions use. The accept and clear
 * buttons stay package-visible so the dialog can attach its listeners to them.
 */
package app.accounting;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import lib.util.Diagnostics;

class NavigationToolBar extends JToolBar {

  FormContext navigator;

  ToolBarButton acceptButton = new ToolBarButton(IconRegistry.acceptIcon);
  ToolBarButton clearButton = new ToolBarButton(IconRegistry.cleanIcon);

  private ToolBarButton searchButton = new ToolBarButton(IconRegistry.searchIcon);

  private ToolBarButton firstButton = new ToolBarButton(IconRegistry.firstIcon);
  private ToolBarButton previousButton = new ToolBarButton(IconRegistry.previousIcon);
  private ToolBarButton nextButton = new ToolBarButton(IconRegistry.nextIcon);
  private ToolBarButton lastButton = new ToolBarButton(IconRegistry.ultimoIcon);

  private ToolBarButton menuButton = new ToolBarButton(IconRegistry.newIcon);

  NavigationToolBar(DataEntryDialog dialog) {
    this.dialog = dialog;

    setFloatable(false);
    setBorderPainted(true);

    // The order of the add calls fixes the button order; each addSeparator call uses the
    // overridden version below.
    add(acceptButton);
    addSeparator();

    String clearHint = PreferencesDialog.withClearKeyHint("Limpiar");
    KeyStroke clearKey = PreferencesDialog.getClearKeyStroke();

    clearButton.setToolTipText(clearHint);
    // WHEN_IN_FOCUSED_WINDOW lets the key stroke work from any focused field of the dialog; the
    // tooltip string doubles as the key linking the input map to the action.
    clearButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(clearKey, clearHint);
    clearButton.getActionMap().put(clearHint, ClickSourceAction.getInstance());
    add(clearButton);
    addSeparator();

    // firstButton

    String firstHint = "Primero    Ctrl+Inicio";
    // First and last need Ctrl, while previous and next use bare Page Up and Page Down.
    KeyStroke firstKey = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK);

    firstButton.setToolTipText(firstHint);
    firstButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(firstKey, firstHint);
    firstButton.getActionMap().put(firstHint, ClickSourceAction.getInstance());
    add(firstButton);

    // previousButton

    String previousHint = "Anterior    ReP\u00E1g";
    KeyStroke previousKey = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);

    previousButton.setToolTipText(previousHint);
    previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(previousKey, previousHint);
    previousButton.getActionMap().put(previousHint, ClickSourceAction.getInstance());
    add(previousButton);

    // nextButton

    String nextHint = "Siguiente    AvP\u00E1g";
    KeyStroke nextKey = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);

    nextButton.setToolTipText(nextHint);
    nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(nextKey, nextHint);
    nextButton.getActionMap().put(nextHint, ClickSourceAction.getInstance());
    add(nextButton);

    // lastButton

    String lastHint = "Ultimo    Ctrl+Fin";
    KeyStroke lastKey = KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);

    lastButton.setToolTipText(lastHint);
    lastButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(lastKey, lastHint);
    lastButton.getActionMap().put(lastHint, ClickSourceAction.getInstance());
    add(lastButton);
    addSeparator();

    String searchHint = PreferencesDialog.withSearchKeyHint("Buscar");
    KeyStroke searchKey = PreferencesDialog.getSearchKeyStroke();

    searchButton.setToolTipText(searchHint);
    searchButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(searchKey, searchHint);
    searchButton.getActionMap().put(searchHint, ClickSourceAction.getInstance());
    add(searchButton);
    addSeparator();

    // Create menu button

    PreferencesDialog.bindKeyStroke(menuButton, "Men\u00fa", KeyEvent.VK_M, "M");
    add(menuButton);

    ToolBarButton.addToToolBar(dialog, this);

    // Built after every button is configured and added; the two final arguments are passed as
    // null.
    navigator = new FormContext(firstButton, previousButton, nextButton, lastButton, searchButton, null, null);
  }

  /**
   * Separa los botones con espacios, y con un separador salvo si
   * {@link Diagnostics#isMacOs} o el LookAndFeel multiplataforma están activos.
   */
  @Override
  public void addSeparator() {
    // On macOS or the cross-platform look and feel, only a three-space label is added; otherwise a
    // real separator is framed by one-space labels, so both cases leave spacing.
    if (Diagnostics.isMacOs || SwingStyle.isCrossPlatformLookAndFeel())
      add(new JLabel("   "));
    else {
      add(new JLabel(" "));
      super.addSeparator();
      add(new JLabel(" "));
    }
  }

  final DataEntryDialog dialog;
}
