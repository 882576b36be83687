/*
 * Reads user-interface preferences once per run in a static block and exposes them to the rest of
 * the program through static getters, keystroke helpers and tooltip-hint builders. The settings
 * are font size, look and feel, large icons and seven function-key numbers, each read from the
 * per-user preferences node with range checks and defaults. The dialog loads the current static
 * values into its fields in showCentered, shows itself, and on Accept writes the fields back to
 * the store. The static values are not updated there, so changes apply only from the next run. The
 * static helpers also register the Accept shortcuts used by other dialogs.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;

public class PreferencesDialog extends BaseDialog {

	private OptionGroup fontSizeCombo = new OptionGroup("Tamaño del texto");
	private OptionGroup lookCombo = new OptionGroup("Aspecto");
	private ObjectCheckBox largeIconsBox = new ObjectCheckBox("Iconos grandes");
	private IntegerField helpKey = new IntegerField(2);
	private IntegerField saveKey = new IntegerField(2);
	private IntegerField clearKey = new IntegerField(2);
	private IntegerField deleteKey = new IntegerField(2);
	private IntegerField undoKey = new IntegerField(2);
	private IntegerField searchKey = new IntegerField(2);
	private IntegerField researchKey = new IntegerField(2);
	private boolean accepted = false;

	/**
	 * Derived from the screen height: 12 up to 600 pixels, 14 up to 768, and above that 16 on
	 * macOS or 17 elsewhere.
	 */
	private static int defaultFontSize;
	/**
	 * Kept within 11 to 22 by the static block; in headless runs it stays 12.
	 */
	private static int fontSize;

	private static boolean largeIcons = false;

	/**
	 * Starts true only on macOS and is read from the store only there, so other systems always use
	 * the cross-platform look and feel.
	 */
	private static boolean nativeLookAndFeel = Diagnostics.isMacOs;

	/**
	 * Function-key numbers, each held within 1 to 9 so keyStrokeForFunctionKey can map it.
	 */
	private static int helpKeyNumber = 1;
	private static int saveKeyNumber = 9;
	private static int clearKeyNumber = 8;
	private static int deleteKeyNumber = 6;
	private static int undoKeyNumber = 3;
	private static int searchKeyNumber = 4;
	private static int researchKeyNumber = 5;

	static {
		// Both values are assigned in the finally block, so the fields are set even if reading the
		// screen or the store throws. The exception still propagates and fails class
		// initialisation.
		int size = 12;
		int defaultSize = 12;
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				int h = Toolkit.getDefaultToolkit().getScreenSize().height;

				// Tamaño por defecto según la altura de la pantalla
				if (h > 600) {
					defaultSize = 14;
					if (h > 768) {
						defaultSize = (Diagnostics.isMacOs ? 16 : 17);
					}
				}
				Preferences prefs = getPreferences();
				if (Diagnostics.isMacOs)
					nativeLookAndFeel = prefs.getBoolean("lookAndFeelNativo", true);
				size = prefs.getInt("fontSize", defaultSize);
				helpKeyNumber = readKeyNumber(prefs, "fAyuda", 1);
				saveKeyNumber = readKeyNumber(prefs, "fGuardar", 9);
				clearKeyNumber = readKeyNumber(prefs, "fLimpiar", 8);
				deleteKeyNumber = readKeyNumber(prefs, "fBorrar", 6);
				undoKeyNumber = readKeyNumber(prefs, "fDeshacer", 3);
				searchKeyNumber = readKeyNumber(prefs, "fBuscar", 4);
				researchKeyNumber = readKeyNumber(prefs, "fRebuscar", 5);
				largeIcons = prefs.getBoolean("iconosGrandes", false);
				// A stored size outside 11 to 22 falls back to the screen-based default, not to
				// 12.
				if (size < 11 || size > 22)
					size = defaultSize;
			}
		} finally {
			fontSize = size;
			defaultFontSize = defaultSize;
		}
	}

	/**
	 * A stored number out of range, such as 0 or 12, yields the default rather than being clamped.
	 */
	private static int readKeyNumber(Preferences prefs, String key, int defaultValue) {
		int n = prefs.getInt(key, defaultValue);
		return n >= 1 && n <= 9 ? n : defaultValue;
	}

	public PreferencesDialog(JFrame frame) {
		super(frame, "Preferencias", true);
		setResizable(false);

		ToolBarButton acceptButton = new ToolBarButton(IconRegistry.acceptIcon);
		ToolBarButton defaultsButton = new ToolBarButton(IconRegistry.undoIcon);

		// Accept closes only when all seven key fields pass validation; the && chain stops at the
		// first field that fails.
		registerButton(acceptButton, "Aceptar", event -> {
			if (helpKey.validate(true) && saveKey.validate(true) && clearKey.validate(true)
					&& deleteKey.validate(true) && undoKey .validate(true) && searchKey.validate(true) && researchKey.validate(true)) {
				accepted = true;
				requestClose();
			}
		});

		defaultsButton.setToolTipText("Valores por defecto");
		// Removes the whole preferences node and the sibling rectangles node, then closes without
		// accepting, so showCentered does not write the old field values back.
		defaultsButton.setActionListener(event -> {
			if (!Dialogs.confirm(this, getTitle(),
				"¿Desea restaurar los valores por defecto?\n\n" +
				"Los cambios no tendrán efecto hasta la próxima ejecución del programa.", "Sí", "No", Dialogs.QUESTION)
			) {
				return;
			}

			try {
				Preferences node = Preferences.userRoot().node("bd4");
				node.node("rectangles").removeNode();
				node.node("preferences").removeNode();
				accepted = false;
				requestClose();
			} catch (BackingStoreException ex) {
				// A failure of the store is reported and the dialog stays open.
				Diagnostics.printError(ex);
			}
		});

		fontSizeCombo.refresh();
		// Sizes run from 11 to 22 without 13. A stored 13 passes the static range check but
		// matches no item, which is the case showCentered handles.
		fontSizeCombo.addItem(" 11 : Muy pequeño", 11);
		fontSizeCombo.addItem(" 12 : Pequeño ", 12);
		fontSizeCombo.addItem(" 14", 14);
		fontSizeCombo.addItem(" 15", 15);
		fontSizeCombo.addItem(" 16 : Mediano ", 16);
		fontSizeCombo.addItem(" 17", 17);
		fontSizeCombo.addItem(" 18 : Grande ", 18);
		fontSizeCombo.addItem(" 19", 19);
		fontSizeCombo.addItem(" 20 : Muy grande ", 20);
		fontSizeCombo.addItem(" 21", 21);
		fontSizeCombo.addItem(" 22 : Extra grande ", 22);

		lookCombo.refresh();
		// Items carry Boolean values matching nativeLookAndFeel; the second item is labelled with
		// the running system's name.
		lookCombo.addItem(" Java ", false);
		lookCombo.addItem(" " + System.getProperty("os.name") + " ", true);

		GridFormPanel functionKeysPanel = new GridFormPanel();
		functionKeysPanel.setBorder(new LabeledBorder("Teclas de función"));
		functionKeysPanel.addVerticalSpace(2);
		functionKeysPanel.addCell(helpKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.helpIcon);
		functionKeysPanel.addLabel("Ayuda");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(saveKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.saveIcon);
		functionKeysPanel.addLabel("Guardar");
		functionKeysPanel.addLabel(" / ");
		functionKeysPanel.addIcon(IconRegistry.acceptIcon);
		functionKeysPanel.addLabel("Aceptar");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(clearKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.cleanIcon);
		functionKeysPanel.addLabel("Limpiar");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(deleteKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.deleteIcon);
		functionKeysPanel.addLabel("Borrar");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(undoKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.undoIcon);
		functionKeysPanel.addLabel("Deshacer");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(searchKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.searchIcon);
		functionKeysPanel.addLabel("Buscar  /  Zoom");
		functionKeysPanel.addVerticalSpace(6);
		functionKeysPanel.addCell(researchKey);
		functionKeysPanel.addLabel(":");
		functionKeysPanel.addIcon(IconRegistry.searchIcon);
		functionKeysPanel.addLabel("Rebuscar  /  Buscar página");

		// An empty field falls back to the key number in force when the dialog was built.
		bindKeyValidator(helpKey, helpKeyNumber);
		bindKeyValidator(saveKey, saveKeyNumber);
		bindKeyValidator(clearKey, clearKeyNumber);
		bindKeyValidator(deleteKey, deleteKeyNumber);
		bindKeyValidator(undoKey, undoKeyNumber);
		bindKeyValidator(searchKey, searchKeyNumber);
		bindKeyValidator(researchKey, researchKeyNumber);

		JToolBar toolBar = new JToolBar();

		toolBar.setFloatable(false);
		toolBar.setBorderPainted(true);
		toolBar.setBorder(new EmptyBorder(6, 2, 4, 2));
		toolBar.add(acceptButton);
		toolBar.add(new JLabel(" Aceptar    "));
		toolBar.add(defaultsButton);
		toolBar.add(new JLabel(" Valores por defecto"));
		enableDragging(toolBar);

		JPanel iconPanel = new JPanel(new BorderLayout());
		iconPanel.setBorder(new LabeledBorder());
		iconPanel.add(largeIconsBox, BorderLayout.CENTER);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(fontSizeCombo, BorderLayout.NORTH);
		centerPanel.add(iconPanel, BorderLayout.CENTER);

		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setBorder(new EmptyBorder(0, 4, 4, 4));
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(centerPanel, BorderLayout.CENTER);
		contentPane.add(functionKeysPanel, BorderLayout.EAST);
		// The look choice is shown only on macOS, the only system where it is read back at
		// start-up.
		if (Diagnostics.isMacOs)
			contentPane.add(lookCombo, BorderLayout.WEST);
		pack();
	}

	/**
	 * An unmodified field passes. An empty one is refilled with n and passes. A value outside 1 to
	 * 9 shows a message and fails. Example: entering 10 is refused, while clearing the field
	 * restores the earlier key.
	 */
	private void bindKeyValidator(IntegerField field, int n) {
		field.addValidator((Boolean modificado) -> {
			if (!modificado)
				return true;
			Integer key = field.getValue();
			if (key == null) {
				field.setObject(n);
				return true;
			}
			else if (key < 1 || key > 9) {
				showMessage("Sólo se pueden configurar las teclas de función desde 1 hasta 9.");
				return false;
			}
			return true;
		});
	}

	/**
	 * Reloads the static values every time, so edits from an earlier cancelled showing are
	 * discarded.
	 */
	@Override
	public void showCentered() {
		fontSizeCombo.setObject(fontSize);
		// getObject gives null when no item has the value, for example a stored 13.
		if (fontSizeCombo.getObject() == null) {
			fontSize = defaultFontSize;
			fontSizeCombo.setObject(defaultFontSize);
		}

		largeIconsBox.setObject(largeIcons);
		lookCombo.setObject(nativeLookAndFeel);

		helpKey.setObject(helpKeyNumber);
		saveKey.setObject(saveKeyNumber);
		clearKey.setObject(clearKeyNumber);
		deleteKey.setObject(deleteKeyNumber);
		undoKey.setObject(undoKeyNumber);
		searchKey.setObject(searchKeyNumber);
		researchKey.setObject(researchKeyNumber);

		// Cleared before showing, so only the Accept action, which sets it, leads to saving.
		accepted = false;

		// The code after this relies on the dialog having been closed by the time this returns.
		super.showCentered();

		if (!accepted)
			return;

		Preferences prefs = getPreferences();

		// Saved on every system, although the stored value is read back only on macOS.
		prefs.putBoolean("lookAndFeelNativo", (Boolean) lookCombo.getObject());
		prefs.putInt("fontSize", (Integer) fontSizeCombo.getObject());

		prefs.putInt("fAyuda", helpKey.getValue());
		prefs.putInt("fGuardar", saveKey.getValue());
		prefs.putInt("fLimpiar", clearKey.getValue());
		prefs.putInt("fBorrar", deleteKey.getValue());
		prefs.putInt("fDeshacer", undoKey.getValue());
		prefs.putInt("fBuscar", searchKey.getValue());
		prefs.putInt("fRebuscar", researchKey.getValue());
		prefs.putBoolean("iconosGrandes", largeIconsBox.isSelected());

		// Flushing forces the values into the store now; a failure is rethrown unchecked.
		try {
			prefs.flush();
		}
		catch (BackingStoreException ex) {
			throw Diagnostics.toRuntimeException(ex);
		}
		Dialogs.showMessage(getParent(), "Preferencias",
			"Los cambios no tendrán efecto hasta la próxima ejecución del programa.", "Aceptar", Dialogs.INFORMATION);
	}

	/**
	 * The node used by the static block and by showCentered, and deleted by the defaults button.
	 */
	private static Preferences getPreferences() {
		return Preferences.userRoot().node("bd4").node("preferences");
	}

	public static int getFontSize() {
		return fontSize;
	}

	public static boolean isLargeIcons() {
		return largeIcons;
	}

	public static String getLookAndFeelClassName() {
		return nativeLookAndFeel ? UIManager.getSystemLookAndFeelClassName() : UIManager.getCrossPlatformLookAndFeelClassName();
	}

	/**
	 * Example: with the help key set to 1, "Ayuda" becomes "Ayuda    F1".
	 */
	public static String addHelpKeyHint(String text) {
		return text + "    " + "F" + helpKeyNumber;
	}

	public static KeyStroke getHelpKeyStroke() {
		return keyStrokeForFunctionKey(helpKeyNumber);
	}

	/**
	 * The function key's input-map entry has no action of its own. It relies on bindKeyStroke
	 * below storing ClickSourceAction under the same text, which also binds Ctrl+Enter, and
	 * Cmd+Enter on macOS. Both keys work while b is anywhere in the focused window.
	 */
	public static String registerButtonShortcut(ToolBarButton b, String text) {
		text = withSaveKeyHint(text);
		b.setToolTipText(text);
		b.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStrokeForFunctionKey(saveKeyNumber), text);
		bindKeyStroke(b, text, KeyEvent.VK_ENTER, null);
		return text;
	}

	/**
	 * Returns the tooltip text with its hints, which is also the key used in b's action map.
	 */
	public static String registerButton(ToolBarButton b, String text, ActionListener listener) {
		text = registerButtonShortcut(b, text);
		b.setActionListener(listener);
		return text;
	}

	public static String withSaveKeyHint(String text) {
		// Example: with save key 9 outside macOS, "Aceptar" becomes "Aceptar    F9  ó
		// Ctrl+Intro".
		String modif = Diagnostics.isMacOs ? "Cmd+Intro" : "Ctrl+Intro";
		return text + "    " + "F" + saveKeyNumber + "  ó  " + modif;
	}

	public static String withControlHint(String text, String key) {
		return text + "    " + (Diagnostics.isMacOs ? "Cmd" : "Ctrl") + "+" + key;
	}

	/**
	 * With a hint, both the tooltip and the binding name gain a Ctrl or Cmd suffix; without one
	 * the text is used unchanged. Ctrl is always bound, and macOS also binds Meta.
	 */
	public static void bindKeyStroke(ToolBarButton b, String text, int keyCode, String hint) {
		if (hint != null) {
			text = withControlHint(text, hint);
			b.setToolTipText(text);
		}
		InputMap map = b.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		map.put(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK), text);
		if (Diagnostics.isMacOs) {
			map.put(KeyStroke.getKeyStroke(keyCode, InputEvent.META_DOWN_MASK), text);
		}
		// ClickSourceAction clicks the event source, so one shared instance serves every button.
		b.getActionMap().put(text, ClickSourceAction.getInstance());
	}

	public static String withClearKeyHint(String text) {
		return text + "    " + "F" + clearKeyNumber;
	}

	public static KeyStroke getClearKeyStroke() {
		return keyStrokeForFunctionKey(clearKeyNumber);
	}

	public static String withDeleteKeyHint(String text) {
		return text + "    " + "F" + deleteKeyNumber;
	}

	public static KeyStroke getDeleteKeyStroke() {
		return keyStrokeForFunctionKey(deleteKeyNumber);
	}

	public static String withUndoKeyHint(String text) {
		return text + "    " + "F" + undoKeyNumber;
	}

	public static KeyStroke getUndoKeyStroke() {
		return keyStrokeForFunctionKey(undoKeyNumber);
	}

	public static String withSearchKeyHint(String text) {
		return text + "    " + "F" + searchKeyNumber;
	}

	public static KeyStroke getSearchKeyStroke() {
		return keyStrokeForFunctionKey(searchKeyNumber);
	}

	public static String withResearchKeyHint(String text) {
		return text + "    " + "F" + researchKeyNumber;
	}

	public static KeyStroke getResearchKeyStroke() {
		return keyStrokeForFunctionKey(researchKeyNumber);
	}

	/**
	 * Callers pass numbers that readKeyNumber or the initial values keep within 1 to 9; any other
	 * number throws AssertionError.
	 */
	private static KeyStroke keyStrokeForFunctionKey(int n) {
		switch (n) {
		case 1: return KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
		case 2: return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		case 3: return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
		case 4: return KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
		case 5: return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		case 6: return KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
		case 7: return KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
		case 8: return KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
		case 9: return KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
		default: throw new AssertionError();
		}
	}

}
