package app.accounting;
import java.sql.SQLException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ColorUIResource;

import lib.util.Diagnostics;
import lib.util.ThrowingRunnable;

public class SwingStyle {
    public static final Font uiFont;
    public static final Font boldFont;
    public static final Font monoFont;
    public static final EmptyBorder innerBorder;
    public static final EmptyBorder outerBorder;
    public static final Cursor textCursor;
    public static final Cursor waitCursor;
    public static final Cursor defaultCursor;
    public static final Color panelColor;
    public static final Color shadeColor;
    public static final Color lightShadeColor;
    public static final Color highlightColor;
    public static final Color inactiveBackground;
    public static final Color lightBlue = new Color(0xdde8f3);
    public static final Color selectionBackground;
    public static final Color frameBorderColor = new Color(0x7c8a9a);
    public static final Color errorBackground = new Color(0xffd8d8);
    public static final Color lightErrorBackground = new Color(0xffe8e8);
    public static final Color errorColor = new Color(0xc00000);
    public static final Color successColor = new Color(0x008000);
    public static final Color linkColor = new Color(0x0000a0);
    public static final Color darkBlue = new Color(0x000080);
    public static final Color textColor = Color.darkGray;
    public static final Color accentColor;
    public static final Border fieldBorder;
    public static final Border scrollBorder;
    public static final Border panelBorder;

    static {
        // Enable custom repaint manager
        RepaintManager.setCurrentManager(new ThemeRepaintManager());

        // Create custom UI font
        int size = PreferencesDialog.getFontSize();
        uiFont = createFont(Font.PLAIN, size);

        boldFont = createFont(Font.BOLD, size);

        // Use a preferred monospaced font depending on the platform
        monoFont = createMonoFont(size);

        // Create empty borders, with paddings depending on font size
        innerBorder = createInnerBorder(size);
        outerBorder = createOuterBorder(size);

        // Create mouse cursors
        textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Create background color
        panelColor = resolvePanelBackground();

        // Create darker shades of the panel color
        shadeColor = scaleColor(panelColor, 90);    // 90% brightness
        lightShadeColor = scaleColor(panelColor, 95);    // 95% brightness
        highlightColor = new Color(0xccccff);
        // Scales red and green to 110% and blue to 90%, each capped at 255. Example: a panel color
        // of (238,238,238) becomes (255,255,214).
        inactiveBackground = scaleColorChannels(panelColor, 110, 110, 90);
        selectionBackground = new Color(0xb8cfe5);
        // Must run after highlightColor is set, because resolveSelectionBackground reads it to
        // match its luminance.
        accentColor = resolveSelectionBackground();

        // Create borders for different components
        fieldBorder = new CompoundBorder(new MatteBorder(0, 0, 1, 1, panelColor), new CompoundBorder(new MatteBorder(1, 1, 1, 1, shadeColor), innerBorder));
        scrollBorder = new CompoundBorder(new MatteBorder(0, 0, 1, 1, panelColor), new MatteBorder(1, 1, 1, 1, shadeColor));
        // Adds 2 pixels of empty space outside the scroll border.
        panelBorder = new CompoundBorder(new EmptyBorder(2, 2, 2, 2), scrollBorder);
    }

    /**
     * Creates a {@link Font} object.
     *
     * @param baseSize the base size of the font
     * @return the new font
     */
    public static Font createFont(int style, int baseSize) {
        if (Diagnostics.isLinux) {
            String preferredFontName = "Liberation Sans";
            String lowerCaseFontName = preferredFontName.toLowerCase();
            Font font = new Font(preferredFontName, style, baseSize);

            // Ensure that the exact font was loaded if plain
            if (style == Font.PLAIN) {
                // A plain font must match the exact face name. A styled font may report a name
                // such as a bold variant, so for those only the family prefix is checked.
                if (preferredFontName.equals(font.getFontName())) {
                    return font;
                }
            }
            // Just ensure that some variant of preferred font was loaded
            else if (font.getFontName().toLowerCase().startsWith(lowerCaseFontName)) {
                return font;
            }
        }

        // The fallback is reached both on other platforms and when Liberation Sans did not resolve
        // on Linux.
        String fontName = Diagnostics.isLinux ? Font.DIALOG : "Arial";
        return new Font(fontName, style, baseSize);
    }

    /**
     * Creates a {@link Font} object.
     *
     * @param baseSize the base size of the font
     * @return the new font
     */
    public static Font createMonoFont(int baseSize) {
        // Use a preferred monospaced font depending on the platform
        String[] fontNames = Diagnostics.isMacOs
                ? new String[] { "Menlo", "Monaco", "AndaleMono" }
                : new String[] { "DejaVu Sans Mono", "Bitstream Vera Sans Mono" };
        for (String fontName : fontNames) {
            String lowerCaseFontName = fontName.toLowerCase();
            Font font = new Font(fontName, Font.PLAIN, baseSize);
            // AWT substitutes a default face for unknown names instead of failing, so the reported
            // name is compared to detect whether the requested font really exists.
            if (font.getFontName().toLowerCase().startsWith(lowerCaseFontName)) {
                return font;
            }
        }

        // Last resort if none of the above is found
        try (InputStream in = SwingStyle.class.getResourceAsStream("/man/img/DejaVuMono.ttf")) {
            // The loaded font has size 1, so it is derived to baseSize.
            return Font.createFont(Font.PLAIN, in).deriveFont(Font.PLAIN, baseSize);
        } catch (AssertionError | Exception e) {
            return new Font(Font.MONOSPACED, Font.PLAIN, baseSize);
        }
    }

    /**
     * Creates an inner {@link EmptyBorder}.
     *
     * @param baseSize the base size of the font
     * @return the new border
     */
    private static EmptyBorder createInnerBorder(int baseSize) {
        // The right padding is one pixel smaller on Java 9 or later. Example: a size of 14 gives
        // insets of 2, 3, 1, 2.
        int padding = computeInset(baseSize);
        int rightPadding = Diagnostics.isJava9OrLater ? padding - 1 : padding;
        return new EmptyBorder(2, padding, 1, rightPadding);
    }

    /**
     * Creates an outer {@link EmptyBorder}.
     *
     * @param baseSize the base size of the font
     * @return the new border
     */
    private static EmptyBorder createOuterBorder(int baseSize) {
        int padding = computeInset(baseSize);
        int rightPadding = Diagnostics.isJava9OrLater ? padding : padding + 1;
        // The outer border adds one more pixel on the left, and also on the right before Java 9.
        // Example: a size of 14 on Java 9 gives insets of 2, 4, 2, 3.
        return new EmptyBorder(2, padding + 1, 2, rightPadding);
    }

    /**
     * Returns the inset based on the base font size.
     *
     * @param baseSize the base size of the font
     * @return the inset
     */
    private static int computeInset(int baseSize) {
        // Thresholds run from the largest down, so each size maps to the first bound it meets.
        // Sizes below 14, including zero and negative values, get 2.
        if (baseSize >= 20) {
            return 6;
        }
        if (baseSize >= 18) {
            return 5;
        }
        if (baseSize >= 15) {
            return 4;
        }
        if (baseSize >= 14) {
            return 3;
        }
        return 2;
    }

    /**
     * Indicates whether Swing cross-platform look and feel is set.
     *
     * @return {@code true} if the Swing cross-platform look and feel is set and {@code false} otherwise
     */
    public static boolean isCrossPlatformLookAndFeel() {
        return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getCrossPlatformLookAndFeelClassName());
    }

    /**
     * Indicates whether native operating system look and feel is set.
     *
     * @return {@code true} if the native operating system look and feel is set and {@code false} otherwise
     */
    public static boolean isSystemLookAndFeel() {
        return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Indicates whether native macOS look and feel is set.
     *
     * @return {@code true} if native macOS look and feel is set and {@code false} otherwise
     */
    public static boolean isNativeMac() {
        return Diagnostics.isMacOs && isSystemLookAndFeel();
    }

    /**
     * Indicates whether native look and feel is set on macOS 10.16 or later.
     *
     * @return {@code true} if so and {@code false} otherwise
     */
    public static boolean isNativeFlagged() {
        return Diagnostics.isMacOs1016OrLater && isSystemLookAndFeel();
    }

    /**
     * Finds the top-level ancestor component in GUI hierarchy.
     *
     * @param component the component to search for
     * @return the top-level ancestor or null if not found
     */
    public static Component findTopLevelAncestor(Component component) {
        while (component != null) {
            // Stops at the first internal frame, dialog or frame, so an internal frame counts as
            // top level even inside a JFrame. Returns null if none is found.
            if (component instanceof JInternalFrame) {
                break;
            }
            if (component instanceof JDialog) {
                break;
            }
            if (component instanceof JFrame) {
                break;
            }
            component = component.getParent();
        }
        return component;
    }

    /**
     * Indicates whether component's top-level ancestor in GUI hierarchy is visible.
     *
     * @param component the component to check
     * @return {@code true} if the top-level ancestor is visible and {@code false} otherwise
     */
    public static boolean isTopLevelVisible(Component component) {
        Component topLevel = findTopLevelAncestor(component);
        // Returns false when no top-level ancestor exists.
        return topLevel == null ? false : topLevel.isVisible();
    }

    /**
     * Finds the previous {@link JComponent} that could receive the focus instead of the given component.
     *
     * @param parent the component to check
     * @return the focus receiver
     */
    public static JComponent findFocusContainer(Component parent) {
        // The traverser starts from the component itself. After each level, root is moved to the
        // container just searched, so that the next search one level up can skip the subtree
        // already searched.
        FocusTraverser traverser = new FocusTraverser(parent);

        // Don't consider any ancestor above top-level container
        Component topLevel = findTopLevelAncestor(parent);

        Component child;
        // Walks up the ancestors and searches each one for a previous focusable component. It
        // stops at the first success or at the top-level ancestor, so containers above it are
        // never searched.
        while ((parent = parent.getParent()) != null) {
            traverser.focusPrevious(parent);

            // Break both on success and on top-level ancestor
            if (traverser.focused != null || parent == topLevel) {
                break;
            }

            child = parent;
            traverser.root = child;
        }

        // Cleared so that the fallback search below covers the whole top-level container without
        // excluding any subtree.
        traverser.root = null;

        // If no focusable components were found then find one in top-level container
        return traverser.focused == null ? traverser.findLastFocusable(topLevel) : traverser.focused;
    }

    /**
     * Finds the next {@link JComponent} that could receive the focus instead of the given component.
     *
     * @param component the component to check
     * @return the focus receiver
     */
    public static JComponent findFocusTarget(Component component) {
        FocusTraverser traverser = new FocusTraverser(component);

        // Don't consider any ancestor above top-level container
        Component topLevel = findTopLevelAncestor(component);

        Component child;
        // Mirrors findFocusContainer, but searches forward and falls back to the first focusable
        // component in the top-level container.
        while ((component = component.getParent()) != null) {
            traverser.focusNext(component);

            // Break both on success and on top-level ancestor
            if (traverser.focused != null || component == topLevel) {
                break;
            }

            child = component;
            traverser.root = child;
        }

        traverser.root = null;

        // If no focusable components were found then find one in top-level container
        return traverser.focused == null ? traverser.findFocusable(topLevel, true) : traverser.focused;
    }

    /**
     * Clears component focus in all currently open frames.
     */
    public static void clearFocusOwner() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
    }

    /**
     * Clears component focus and then calls {@link Component#requestFocusInWindow()} safely.
     *
     * @param component the component to request focus on
     */
    public static void requestFocusSafely(Component component) {
        if (component == null) {
            return;
        }

        // Check that component is not already the focus owner
        if (component.isFocusOwner()) {
            // Already focused: for a validated text field, only reselect its text, and skip
            // clearing focus and requesting it again.
            if (component instanceof ValidatedTextField) {
                ((ValidatedTextField)component).selectAll();
            }
            return;
        }

        // First clear focus in all currently open frames
        clearFocusOwner();

        // Check that component is showing
        if (!component.isShowing()) {
            try {
                // If a tabbed pane is an ancestor then select the tab that contains this component
                Component child = component;
                Component parent = component.getParent();
                // Every enclosing TabbedPane along the path, not only the nearest one, is switched
                // to the tab holding the path, so that the component can become showing.
                while (parent != null) {
                    if (parent instanceof TabbedPane) {
                        TabbedPane tabbedPane = (TabbedPane)parent;
                        int index = tabbedPane.indexOfComponent(child);
                        if (index != -1 && index != tabbedPane.getSelectedIndex()) {
                            tabbedPane.setSelectedIndex(index);
                        }
                    }
                    child = parent;
                    parent = parent.getParent();
                }
            } catch (AssertionError | Exception e) {}
        }

        // Then request focus for the component later
        EventQueue.invokeLater(() -> {
            component.requestFocusInWindow();
        });
    }

    /**
     * This function executes {@link #requestFocusSafely(java.awt.Component)} once later on the EDT.
     *
     * @param component the component to request focus on
     */
    public static void requestFocusLater(Component component) {
        SwingStyle.requestFocusAfter(1, component);
    }

    /**
     * This function executes {@link #requestFocusSafely(java.awt.Component)} once after n runnables are performed
     * later on the EDT.
     *
     * @param afterHowMany the number of runnables to wait before executing
     * @param component    the component to request focus on
     */
    public static void requestFocusAfter(int afterHowMany, Component component) {
        // afterHowMany must be at least 1. Otherwise wrapNestedRunnable throws when asserts are
        // disabled.
        SwingStyle.invokeLaterNested(afterHowMany, () -> SwingStyle.requestFocusSafely(component));
    }
    
    /**
     * Transfers the focus from the component to the next one later on the EDT.
     * 
     * @param component the component to perform the operation on
     */
    public static void transferFocusLater(Component component) {
        EventQueue.invokeLater(component::transferFocus);
    }

    /**
     * Removes all previous {@link EnterKeyAdvancer} and replaces them with a new one.
     *
     * @param component the component to add a Enter (Return) key listener to
     * @param targets the targets to proxy the event to
     */
    public static void installKeyNavigation(JComponent component, JComponent... targets) {
        // Remove all previously added EnterKeyAdvancer instances
        KeyListener[] listeners = component.getKeyListeners();
        // Removing the old advancers first keeps repeated calls from stacking several Enter
        // handlers on the same component.
        for (KeyListener listener : listeners) {
            if (listener instanceof EnterKeyAdvancer) {
                component.removeKeyListener(listener);
            }
        }

        // Mark the component as not optional
        if (component instanceof Configurable) {
            ((Configurable)component).setOptional(false);
        }

        // Add a new EnterKeyAdvancer instance
        component.addKeyListener(new EnterKeyAdvancer(component, targets));
    }

    /**
     * Clears the tracked focus component.
     */
    public static void clearTrackedFocus() {
        lastFocused = null;
    }

    /**
     * Sets the tracked focus component.
     * 
     * @param component component to track focus for
     */
    public static void setTrackedFocus(Component component) {
        lastFocused = component;
    }

    /**
     * Indicates whether the tracked focus component is equal to the given component.
     *
     * @param component the component to check
     * @return {@code true} if the tracked focus component is equal to the given component and {@code false} otherwise
     */
    public static boolean isTrackedFocus(Component component) {
        return lastFocused == component;
    }

    /**
     * Resets the tracked focus component on key presses and implements <i>Enter</i> (<i>Return</i>)
     * and <i>Arrow</i> (<i>Down</i> and <i>Up</i>) key navigation.
     *
     * @param event the key event to be handled
     * @param enterMeansNext <i>Enter</i> (<i>Return</i>) key means <i>Next</i>
     * @param upDownMeansPrevNext <i>Arrow</i> (<i>Down</i> and <i>Up</i>) keys means <i>Previous</i> and <i>Next</i>
     */
    public static void handleKeyNavigation(KeyEvent event, boolean enterMeansNext, boolean upDownMeansPrevNext) {
        // Skip consumed events
        // Check for no modifiers present (CTRL, META, ALT, etc.)
        if (event.isConsumed() || event.getModifiersEx() != 0) {
            return;
        }

        // Reset the tracked focus component on key press
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // The tracked component is cleared on every unmodified key press, including keys not
            // handled below. An Enter press sets it again below.
            SwingStyle.clearTrackedFocus();
        }

        switch (event.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                // Check if only focusable component in top-level container
                boolean other = false;
                JComponent component = (JComponent)event.getComponent();
                // This assumes the event source is a JComponent with a top-level ancestor. Without
                // one, topLevel is null and the next line throws.
                Container topLevel = (Container)SwingStyle.findTopLevelAncestor(component);
                FocusTraversalPolicy policy = topLevel.getFocusTraversalPolicy();
                // When the component is both first and last in the traversal policy, it is the
                // only focusable component, so Enter is left for the component itself.
                if (policy != null && policy.getFirstComponent(topLevel) == component &&
                        policy.getLastComponent(topLevel) == component) {
                    other = true;
                }

                if (event.getID() == KeyEvent.KEY_PRESSED) {
                    // Remember the component that got the Enter key
                    SwingStyle.setTrackedFocus(event.getComponent());
                    
                    // Focus the NEXT component unless this is the only focusable one
                    if (enterMeansNext && !other) {
                        // Deferred so that the current key event completes before the focus moves.
                        SwingStyle.transferFocusLater(component);
                    }
                }

                // Consume the Enter key event when it means moving the focus
                if (enterMeansNext && !other) {
                    // Consumed for pressed, typed and released events alike, so the component
                    // never sees an Enter that means moving on.
                    event.consume();
                }
                break;

            case KeyEvent.VK_DOWN:
                // Consume the key event only if arrow key navigation is enabled
                if (upDownMeansPrevNext) {
                    // Focus NEXT field on key pressed
                    if (event.getID() == KeyEvent.KEY_PRESSED) {
                        event.getComponent().transferFocus();
                    }

                    // Consumed for every event type, but focus moves only on the press, so one key
                    // stroke moves one field.
                    event.consume();
                }
                break;

            case KeyEvent.VK_UP:
                // Consume the key event only if arrow key navigation is enabled
                if (upDownMeansPrevNext) {
                    // Focus PREVIOUS field on key pressed
                    if (event.getID() == KeyEvent.KEY_PRESSED) {
                        event.getComponent().transferFocusBackward();
                    }

                    event.consume();
                }
                break;
        }
    }

    /**
     * Nested variant of {@link EventQueue#invokeLater(java.lang.Runnable)}.
     * <p>
     * Note that if nesting depth is 1 it's just a normal invokeLater() call.
     *
     * @param depth number of invokeLater() invocations to wrap
     * @param runnable the runnable to run after n runnables are performed
     */
    public static void invokeLaterNested(int depth, Runnable runnable) {
        assert (depth > 0);
        EventQueue.invokeLater(SwingStyle.wrapNestedRunnable(depth, runnable));
    }

    // Helper method that wraps the runnable deeply inside an invokeLater() call
    private static Runnable wrapNestedRunnable(int depth, Runnable runnable) {
        // Depth 1 runs on the first event queue pass. Each extra level adds one invokeLater hop.
        // Depth 3 runs after two re-posts.
        if (depth == 1) {
            return runnable;
        } else if (depth > 1) {
            return () -> {
                EventQueue.invokeLater(SwingStyle.wrapNestedRunnable(depth - 1, runnable));
            };
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Executes an action on the EDT (either immediately if already on the EDT, or later) and waits for it to complete.
     * <p>
     * If not already on the EDT, any error or exception is wrapped in a {@code RuntimeException}
     * thrown on the calling thread.
     *
     * @param action the action to perform
     * @throws RuntimeException if the action throws an error or exception
     */
    public static void invokeAndWaitSafely(Runnable action) {
        // On the EDT itself, invokeAndWait would throw, so the action runs directly and its
        // exceptions pass through unwrapped.
        if (EventQueue.isDispatchThread()) {
            action.run();
        } else {
            try {
                EventQueue.invokeAndWait(action);
            } catch (AssertionError | Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean initialized;

    /**
     * Initializes the GUI theme once.
     */
    public static void initialize() {
        // This guard is not synchronized, so initialization is assumed to be called from one
        // thread.
        if (initialized) {
            return;
        }
        initialized = true;

        // Base font size
        int size = PreferencesDialog.getFontSize();

        // Lay out containers dynamically while resizing
        Toolkit.getDefaultToolkit().setDynamicLayout(true);

        // Adjust look and feel
        String className = PreferencesDialog.getLookAndFeelClassName();
        // Decided from the requested class name before setting it, so a failed setLookAndFeel
        // still applies the cross-platform overrides when that class was requested.
        boolean crossPlatformLookAndFeel = className.equals(UIManager.getCrossPlatformLookAndFeelClassName());
        try {
            // A look and feel that fails to load is ignored, and the current one stays in place.
            UIManager.setLookAndFeel(className);
        } catch (AssertionError | Exception e) {}

        // Override UI fonts
        UIManager.put("Button.font", uiFont);
        UIManager.put("CheckBox.font", uiFont);
        UIManager.put("CheckBoxMenuItem.font", uiFont);
        UIManager.put("CheckBoxMenuItem.acceleratorFont", uiFont);
        UIManager.put("ColorChooser.font", uiFont);
        UIManager.put("ComboBox.font", uiFont);
        UIManager.put("DesktopIcon.font", uiFont);
        UIManager.put("EditorPane.font", uiFont);
        UIManager.put("FormattedTextField.font", uiFont);
        UIManager.put("Label.font", uiFont);
        UIManager.put("List.font", uiFont);
        UIManager.put("Menu.font", uiFont);
        UIManager.put("Menu.acceleratorFont", uiFont);
        UIManager.put("MenuBar.font", uiFont);
        UIManager.put("MenuItem.font", uiFont);
        UIManager.put("MenuItem.acceleratorFont", uiFont);
        UIManager.put("OptionPane.font", uiFont);
        UIManager.put("OptionPane.messageFont", uiFont);
        UIManager.put("OptionPane.buttonFont", uiFont);
        UIManager.put("Panel.font", uiFont);
        UIManager.put("PasswordField.font", uiFont);
        UIManager.put("PopupMenu.font", uiFont);
        UIManager.put("ProgressBar.font", uiFont);
        UIManager.put("RadioButton.font", uiFont);
        UIManager.put("RadioButtonMenuItem.font", uiFont);
        UIManager.put("RadioButtonMenuItem.acceleratorFont", uiFont);
        UIManager.put("ScrollPane.font", uiFont);
        UIManager.put("ScrollPane.border", scrollBorder);
        UIManager.put("Spinner.font", uiFont);
        UIManager.put("TabbedPane.font", uiFont);
        UIManager.put("Table.font", uiFont);
        UIManager.put("TableHeader.font", uiFont);
        // Both text areas and single-line text fields use the monospaced font.
        UIManager.put("TextArea.font", monoFont);
        UIManager.put("TextField.font", monoFont);
        UIManager.put("TextPane.font", uiFont);
        UIManager.put("TitledBorder.font", uiFont);
        UIManager.put("ToggleButton.font", uiFont);
        UIManager.put("ToolBar.font", uiFont);
        UIManager.put("ToolTip.font", uiFont);
        UIManager.put("Tree.font", uiFont);
        UIManager.put("Viewport.font", uiFont);

        // Override styles
        UIManager.put("Label.foreground", textColor);
        UIManager.put("TitledBorder.titleColor", textColor);
        // Uses 75% of each accent channel with integer division. Example: an accent red of 204
        // gives 153.
        UIManager.put("Desktop.background", new Color(3 * accentColor.getRed() / 4, 3 * accentColor.getGreen() / 4, 3 * accentColor.getBlue() / 4));

        // Override selection colors
        UIManager.put("TextArea.selectionForeground", Color.black);
        UIManager.put("TextArea.selectionBackground", accentColor);
        UIManager.put("PasswordField.selectionForeground", Color.black);
        UIManager.put("PasswordField.selectionBackground", accentColor);
        UIManager.put("FormattedTextField.selectionForeground", Color.black);
        UIManager.put("FormattedTextField.selectionBackground", accentColor);
        UIManager.put("TextPane.selectionForeground", Color.black);
        UIManager.put("TextPane.selectionBackground", accentColor);
        UIManager.put("EditorPane.selectionForeground", Color.black);
        UIManager.put("EditorPane.selectionBackground", accentColor);
        UIManager.put("TextField.selectionForeground", Color.black);
        UIManager.put("TextField.selectionBackground", accentColor);

        // Override text field borders and inactive colors
        UIManager.put("TextField.border", fieldBorder);
        UIManager.put("PasswordField.border", fieldBorder);
        UIManager.put("TextField.inactiveForeground", textColor);
        UIManager.put("TextField.inactiveBackground", inactiveBackground);
        UIManager.put("PasswordField.inactiveForeground", textColor);
        UIManager.put("PasswordField.inactiveBackground", inactiveBackground);

        // Override titled border
        UIManager.put("TitledBorder.border", new LabeledBorder());

        if (crossPlatformLookAndFeel) {
            // Override colors for cross-platform look and feel menus
            UIManager.put("Menu.borderPainted", Boolean.valueOf(false));
            UIManager.put("MenuItem.borderPainted", Boolean.valueOf(false));
            UIManager.put("Menu.selectionForeground", Color.black);
            UIManager.put("Menu.selectionBackground", selectionBackground);
            UIManager.put("MenuItem.selectionForeground", Color.black);
            UIManager.put("MenuItem.selectionBackground", selectionBackground);
            UIManager.put("ComboBox.selectionForeground", Color.black);
            UIManager.put("ComboBox.selectionBackground", selectionBackground);
            UIManager.put("CheckBoxMenuItem.selectionForeground", Color.black);
            UIManager.put("CheckBoxMenuItem.selectionBackground", selectionBackground);

            // Override cross-platform specific component borders
            UIManager.put("ComboBox.border", new EmptyBorder(0, 0, 1, 1));

            // Make menu bar gradient same as panel color
            UIManager.put("MenuBar.gradient", Arrays.asList(new Serializable[] { 0.0, 0.0, new ColorUIResource(255,255,255), new ColorUIResource(panelColor), new ColorUIResource(panelColor) }));

            // Make scroll bar a bit smaller
            UIManager.put("ScrollBar.minimumThumbSize", new Dimension(24, 24));
            UIManager.put("ScrollBar.width", 15);

            // Override scroll bar and track colors
            UIManager.put("ScrollBar.thumb", Color.lightGray);
            UIManager.put("ScrollBar.track", new Color(0xe7e7e7));
            UIManager.put("ScrollBar.background", new Color(0xfafafa));

            // Override gradients for buttons
            List<Serializable> gradient = Arrays.asList(new Serializable[] { 0.1, 0.0, new ColorUIResource(lightBlue), new ColorUIResource(lightBlue), new ColorUIResource(selectionBackground) });
            UIManager.put("RadioButton.gradient", gradient);
            UIManager.put("CheckBox.gradient", gradient);
            UIManager.put("Button.gradient", gradient);

            // Override internal frame borders, title font and icons
            UIManager.put("InternalFrame.border", new CompoundBorder(new EmptyBorder(4, 10, 10, 10), new MatteBorder(2, 2, 2, 2, frameBorderColor)));
            UIManager.put("InternalFrame.titleFont", createFont(Font.BOLD, size - 1));
            // Scales the icon size to 4/3 of the title font size, which is one smaller than the
            // base size. Example: a base size of 13 gives 16*12/12 = 16, and 16 gives 16*15/12 =
            // 20. size is reassigned here, so any use of it after this line sees the icon size,
            // not the font size.
            size = 16 * (size - 1) / 12;
            UIManager.put("InternalFrame.iconifyIcon", IconRegistry.iconifyIcon.scaled(size, true));
            UIManager.put("InternalFrame.minimizeIcon", IconRegistry.minimizeIcon.scaled(size, true));
            UIManager.put("InternalFrame.maximizeIcon", IconRegistry.maximizeIcon.scaled(size, true));
            UIManager.put("InternalFrame.closeIcon", IconRegistry.closeIcon.scaled(size, true));
        } else if (Diagnostics.isMacOs) {
            // Override combo box border on macOS
            UIManager.put("ComboBox.border", new EmptyBorder(0, -3, 0, -1));

            // Use macOS menu bar at the top of the screen
            System.setProperty("apple.laf.useScreenMenuBar", "true");

            // From macOS 10.16 the selected tab titles and shadows copy the non-selected title color
            // and the tab highlight.
            if (Diagnostics.isMacOs1016OrLater) {
                // Use the non-selected tab title color for selected tab titles too
                Object titleColor = UIManager.get("TabbedPane.nonSelectedTabTitleNormalColor");
                String[] fixTitleColors = new String[] { "TabbedPane.selectedTabTitleNormalColor",
                        "TabbedPane.selectedTabTitleDisabledColor", "TabbedPane.selectedTabTitlePressedColor" };
                for (String fixTitleColor: fixTitleColors) {
                    UIManager.put(fixTitleColor, titleColor);
                }

                // Use the tab highlight color for selected tab title shadows
                Object shadowColor = UIManager.get("TabbedPane.highlight");
                String[] fixShadowColors = new String[] { "TabbedPane.selectedTabTitleShadowNormalColor",
                        "TabbedPane.selectedTabTitleShadowDisabledColor" };
                for (String fixShadowColor: fixShadowColors) {
                    UIManager.put(fixShadowColor, shadowColor);
                }
            }
        }

        // Kept separate from the menu overrides above, but applies only under the cross-platform
        // look and feel too.
        if (crossPlatformLookAndFeel) {
            // Override colors for tabs
            UIManager.put("TabbedPane.background", scaleColorChannels(panelColor, 95, 98, 101));
            UIManager.put("TabbedPane.selected", selectionBackground);
            UIManager.put("TabbedPane.selectHighlight", selectionBackground);
            UIManager.put("TabbedPane.contentAreaColor", selectionBackground);
            UIManager.put("TabbedPane.selectHighlight", selectionBackground);
            UIManager.put("TabbedPane.light", selectionBackground);
            UIManager.put("TabbedPane.darkShadow", selectionBackground);
            UIManager.put("TabbedPane.borderHightlightColor", scaleColor(selectionBackground, 80));
        }
    }

    private static Color resolvePanelBackground() {
        if (isNativeFlagged()) {
            Color panelColor = new Color(241, 242, 243);
            UIManager.put("Panel.background", panelColor);
            UIManager.put("ToolBar.background", panelColor);
            return panelColor;
        }
        // Returns whatever the active look and feel supplies. The static block runs before
        // initialize, so this is the look and feel that was active when the class was loaded.
        return (Color) UIManager.get("Panel.background");
    }

    private static Color resolveSelectionBackground() {
        // Get and tweak selection background color
        Color selectionColor = (Color) UIManager.get("TextArea.selectionBackground");
        // When the look and feel has no text selection color, highlightColor is used unchanged.
        if (selectionColor == null) {
            return highlightColor;
        }
        int r = selectionColor.getRed();
        int g = selectionColor.getGreen();
        int b = selectionColor.getBlue();
        int m = 256; // max color
        int l1 = luminance(highlightColor);
        int l2 = luminance(selectionColor);
        if (l1 != l2) {
            // Pushes each channel toward the top of the range by the fraction needed to lift the
            // luminance of the selection color to that of highlightColor. Example: with l1=200 and
            // l2=150, a channel at 100 gains (256-100)*50/106 = 73, giving 173. If l1 is below l2
            // the step is negative and the color darkens. m is 256, so m - l2 is at least 1 and
            // the division never divides by zero.
            r += (m - r) * (l1 - l2) / (m - l2);
            g += (m - g) * (l1 - l2) / (m - l2);
            b += (m - b) * (l1 - l2) / (m - l2);
            // The shift can overshoot in either direction, so each channel is clamped to 0..255
            // before the Color is built, which would otherwise throw.
            selectionColor = new Color(clamp(r), clamp(g), clamp(b));
        }
        return selectionColor;
    }

    private static int luminance(Color color) {
        // Integer weighted sum with weights 30/59/11 out of 100, giving a value in 0..255.
        // Example: for 0xccccff it is (30*204 + 59*204 + 11*255)/100 = 209.
        return (30 * color.getRed() + 59 * color.getGreen() + 11 * color.getBlue()) / 100;
    }

    private static int clamp(int n) {
        return n < 0 ? 0 : (n > 255 ? 255 : n);
    }

    /**
     * Returns a new lighter/darker color.
     *
     * @param color the source color
     * @param percent the percentage of the original brightness
     * @return a new color
     */
    private static Color scaleColor(Color color, int percent) {
        return scaleColorChannels(color, percent, percent, percent);
    }

    /**
     * Returns a new lighter/darker color per RGB channels.
     *
     * @param color the source color
     * @param percentRed the percentage of the original red channel brightness
     * @param percentGreen the percentage of the original green channel brightness
     * @param percentBlue the percentage of the original blue channel brightness
     * @return a new color
     */
    private static Color scaleColorChannels(Color color, int percentRed, int percentGreen, int percentBlue) {
        int red = color.getRed() * percentRed / 100;
        int green = color.getGreen() * percentGreen / 100;
        int blue = color.getBlue() * percentBlue / 100;
        // Percentages above 100 can push a channel past 255, so only the upper bound is capped.
        // Percentages are never negative here, so no lower bound is needed.
        return new Color(red > 255 ? 255 : red, green > 255 ? 255 : green, blue > 255 ? 255 : blue);
    }

    /**
     * Returns the parent frame of the component.
     *
     * @param component the component
     * @return the parent frame
     */
    public static JFrame getParentFrame(Component component) {
        if (component == null) {
            return null;
        }
        if (component instanceof JFrame) {
            return (JFrame)component;
        }
        // Starts from the owning window if one exists, then walks up. When an internal frame is
        // met, the walk continues from its desktop pane.
        Component window = SwingUtilities.windowForComponent(component);
        if (window != null) {
            component = window;
        }
        while (component != null) {
            if (component instanceof JFrame) {
                break;
            }
            if (component instanceof JInternalFrame) {
                component = ((JInternalFrame)component).getDesktopPane();
            } else {
                component = component.getParent();
            }
        }
        // Returns null when no JFrame is found.
        return (JFrame)component;
    }

    /**
     * Use custom focus traversal policy for custom keyboard navigation.
     *
     * @param panel the container to search for
     */
    public static void enableFocusCycle(JPanel panel) {
        panel.setFocusCycleRoot(true);
        panel.setFocusTraversalPolicy(focusPolicy);
    }
    /**
     * One policy instance is shared by every panel passed to enableFocusCycle.
     */
    private static final FocusTraversalPolicy focusPolicy = new FocusOrderPolicy();

    // Tracked focus component
    private static Component lastFocused;
    
    /**
     * Runs a throwing runnable through the window of the component, if it has a suitable one.
     *
     * @param component the component requesting message display
     * @param throwingRunnable the runnable
     * @throws RequiredFieldException if the runnable throws it
     * @throws EOFException if the runnable throws it
     * @throws FileNotFoundException if the runnable throws it
     * @throws InterruptedIOException if the runnable throws it
     * @throws UnsupportedEncodingException if the runnable throws it
     * @throws SocketException if the runnable throws it
     */
    public static void showMessage(Component component, ThrowingRunnable throwingRunnable)
            throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        Window window = SwingUtilities.windowForComponent(component);
        // Errors go to the main frame log or to the dialog's query handler. Other windows, or
        // none, run the action without GUI error reporting.
        if (window instanceof MainFrame) {
            ((MainFrame)window).logTo(throwingRunnable);
        } else if (window instanceof BaseDialog) {
            ((BaseDialog)window).executeQuery(throwingRunnable);
        } else {
            // Run without GUI error handling
            Diagnostics.runSafely(throwingRunnable);
        }
    }

    /**
     * Use a status string as the GUI message.
     *
     * @param component the component requesting message display
     * @param status the message
     */
    public static void showStatus(Component component, String status) {
        // Routed by window type in the same way as showMessage. Without a suitable window, the
        // status goes to the error output.
        Window window = SwingUtilities.windowForComponent(component);
        if (window instanceof MainFrame) {
            ((MainFrame)window).logLine(status);
        } else if (window instanceof BaseDialog) {
            ((BaseDialog)window).showMessage(status);
        } else {
            Diagnostics.printErrorLine(status);
        }
    }

    /**
     * Use an exception source as the GUI error handler.
     *
     * @param component the component requesting exception handling
     * @param throwable the exception
     */
    public static void showThrowable(Component component, Throwable throwable) {
        Window window = SwingUtilities.windowForComponent(component);
        if (window instanceof MainFrame) {
            ((MainFrame)window).logError(throwable);
        } else if (window instanceof BaseDialog) {
            ((BaseDialog)window).handleError(throwable);
        } else {
            Diagnostics.printError(throwable);
        }
    }
}
