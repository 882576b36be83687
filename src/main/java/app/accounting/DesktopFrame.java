/*
 * Base class for internal desktop windows. It installs an Escape close action and a close
 * listener, and handles showing, restoring, selecting and closing through deferred event-thread
 * calls. Output and errors are routed through the main frame. Two static modes, fixed at class
 * load from the look and feel, change behaviour. Translucent mode makes the frame non-opaque with
 * a custom title-bar UI and a thin top border when maximized. Custom-painted mode keeps
 * resizability in a field, paints decorations and shadows by hand, and resizes the frame by
 * dragging its edges within the desktop pane. When custom painting is switched on, paint goes
 * through a VolatileImage back buffer that is rebuilt or redrawn when it is lost, resized or
 * incompatible.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.beans.PropertyVetoException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.InternalFrameEvent;

import lib.util.Diagnostics;

public class DesktopFrame extends JInternalFrame {
    /**
     * repaintPending forces the back buffer to be redrawn on the next custom paint. Title changes
     * and setCustomPainting set it.
     */
    private boolean repaintPending, customPainting, disposed, resizable;
    /**
     * closeWindow clears this right before running the default close action.
     */
    boolean allowClose = true;
    /**
     * Weakly held desktop pane, used by showInDesktop and findParentFrame when getDesktopPane
     * returns null.
     */
    WeakReference desktopRef;
    private VolatileImage buffer;
    /**
     * Both flags are fixed at class load: translucent follows the cross-platform look and feel,
     * customPainted the native Mac one.
     */
    private static final boolean translucent = SwingStyle.isCrossPlatformLookAndFeel();
    private static final boolean customPainted = SwingStyle.isNativeMac();
    /**
     * Maps each original icon to its converted or scaled copy so the copy is built once. Access is
     * synchronized on the map itself, and keys are held strongly.
     */
    private static final HashMap iconCache = new HashMap();
    /**
     * State for manual resizing. edgeHit records whether the last press landed on an edge. The
     * start position and bounds are captured while the mouse hovers over an edge.
     */
    private boolean edgeHit;
    private int dragStartX, dragStartY;
    private Rectangle dragStartBounds;
    /**
     * Last border set through setBorder, restored by setMaximum when leaving the maximized state
     * in translucent mode.
     */
    private Border savedBorder;
    private static final Border maximizedBorder = new MatteBorder(1, 0, 0, 0,
        SwingStyle.frameBorderColor);
    private static final Font titleFont = SwingStyle.createFont(Font.BOLD, 14);

    /**
     * Shared setup for both constructors. The default close operation does nothing, so closing
     * goes through DesktopFrameCloseListener and the Escape binding.
     */
    private void createLayout() {
        if (translucent) {
            setOpaque(false);
            setUI(new TitleBarFrameUI(this));
        }
        setClosable(true);
        setResizable(false);
        setBackground((Color) UIManager.get("Panel.background"));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setCursor(Cursor.getDefaultCursor());

        setIconifiable(!customPainted);

        addInternalFrameListener(new DesktopFrameCloseListener(this));
        String closeActionName = "cerrar";
        // Escape is bound in both the focused-window and the ancestor input maps, so it reaches
        // the close action wherever focus is inside the frame.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, closeActionName);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, closeActionName);
        getActionMap().put(closeActionName, new DesktopFrameCloseAction(this));
    }

    public DesktopFrame() {
        createLayout();
    }

    public DesktopFrame(String title) {
        super(title);
        createLayout();
    }

    /**
     * In custom-painted mode the value lives only in the field, which isResizable reports and
     * processMouseMotionEvent uses to allow manual edge resizing. Swing's own flag is left
     * untouched.
     */
    public void setResizable(boolean value) {
        if (customPainted) {
            resizable = value;
        } else {
            super.setResizable(value);
        }
    }

    public boolean isResizable() {
        return customPainted ? resizable : super.isResizable();
    }

    /**
     * In custom-painted mode before Java 9, an ImageIcon is redrawn once into an ARGB
     * BufferedImage at its own size. In translucent mode a ScalableIcon is scaled to the font
     * size. Either result is cached and replaces the given icon before the superclass stores it.
     */
    public void setFrameIcon(Icon icon) {
        if (customPainted && !Diagnostics.isJava9OrLater &&
                icon instanceof ImageIcon) {
            synchronized (iconCache) {
                ImageIcon newIcon = (ImageIcon)iconCache.get(icon);
                if (newIcon == null) {
                    newIcon = new ImageIcon();
                    Image image = ((ImageIcon)icon).getImage();
                    int width = icon.getIconWidth();
                    int height = icon.getIconHeight();
                    BufferedImage bufferedImage = new BufferedImage(width,
                        height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = (Graphics2D)bufferedImage.getGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                    g2.drawImage(image, 0, 0, width, height, null);
                    g2.dispose();
                    newIcon.setImage(bufferedImage);
                    iconCache.put(icon, newIcon);
                }
                icon = newIcon;
            }
        } else if (translucent && icon instanceof ScalableIcon) {
            synchronized (iconCache) {
                Icon newIcon = (ImageIcon)iconCache.get(icon);
                if (newIcon == null) {
                    int scale = PreferencesDialog.getFontSize();
                    // The target size is 16 times the font size over 15, truncated. A font size of
                    // 15 gives 16, 12 gives 12 (192/15), and 20 gives 21 (320/15).
                    newIcon = ((ScalableIcon)icon).scaled(16 * scale / 15, true);
                    iconCache.put(icon, newIcon);
                }
                icon = newIcon;
            }
        }
        super.setFrameIcon(icon);
    }

    /**
     * Callable from any thread; off the event thread the update is queued with invokeLater.
     */
    public void setTitle(final String value) {
        if (EventQueue.isDispatchThread()) {
            applyTitle(value);
        } else {
            EventQueue.invokeLater(() -> applyTitle(value));
        }
    }

    private void applyTitle(String value) {

        super.setTitle(value);
        // Marks the back buffer stale so the next custom paint shows the new title.
        repaintPending = true;
    }

    /**
     * setMaximum calls super.setBorder directly, so the maximized border never overwrites the
     * border saved here.
     */
    public void setBorder(Border border) {
        savedBorder = border;
        super.setBorder(border);
    }

    /**
     * In translucent mode the border is switched before the state change: a 1-pixel top line when
     * maximized, the saved border when restored.
     */
    public void setMaximum(boolean value) throws PropertyVetoException {
        if (translucent) {
            super.setBorder(value ? maximizedBorder : savedBorder);
        }
        super.setMaximum(value);
    }

    /**
     * Leaves the iconified and maximized states, so that getBounds gives the normal bounds that
     * the main window stores.
     */
    public void persistBounds() {
        // A vetoed change is ignored and the frame keeps that state.
        try {
            if (isIcon()) {
                setIcon(false);
            }
            if (isMaximum()) {
                setMaximum(false);
            }
        } catch (PropertyVetoException ex) {
        }
    }

    public boolean mayClose() {
        return true;
    }

    /**
     * isClosed is reset after every visibility change, so a frame shown or hidden again is not
     * reported as closed.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        isClosed = false;
    }

    /**
     * After packing, a queued step sets the minimum size. It takes the preferred size and reduces
     * its height by the content pane's gap between preferred and minimum height. A resizable frame
     * smaller than that minimum is then enlarged. Example: preferred 400x300, content preferred
     * height 250 and minimum 200 give a minimum of 400x250, so a 380x260 frame becomes 400x260.
     */
    public void pack() {
        super.pack();

        EventQueue.invokeLater(() -> {
            Dimension preferred = getPreferredSize();
            preferred.height += getContentPane().getMinimumSize().height -
                getContentPane().getPreferredSize().height;
            setMinimumSize(preferred);
            if (isResizable()) {
                Dimension sz = getSize();
                if (sz.width < preferred.width || sz.height < preferred.height) {
                    if (sz.width < preferred.width) {
                        sz.width = preferred.width;
                    }
                    if (sz.height < preferred.height) {
                        sz.height = preferred.height;
                    }
                    setSize(sz);
                }
            }
        });
    }

    /**
     * Prefers the current desktop pane and falls back to the weakly held one.
     */
    private JFrame findParentFrame() {
        JDesktopPane desktopPane = getDesktopPane();
        if (desktopPane == null && desktopRef != null) {
            desktopPane = (JDesktopPane)desktopRef.get();
        }
        return SwingStyle.getParentFrame(desktopPane);
    }

    /**
     * Shows a busy indicator on the parent frame and returns it. Returns null when no parent frame
     * is found.
     */
    private BusyIndicator createRestorer() {
        if (findParentFrame() == null) {
            return null;
        }
        BusyIndicator restorer = new BusyIndicator(findParentFrame());
        restorer.show();
        return restorer;
    }

    /**
     * Clears the closed flag, then runs the rest through invokeLaterNested with depth 2. That step
     * deiconifies the frame, shows it (re-adding it to the desktop if needed) or brings it to the
     * front, and finally hides the busy indicator.
     */
    public void restore() {
        BusyIndicator restorer = createRestorer();
        isClosed = false;
        SwingStyle.invokeLaterNested(2, () -> {
            try {
                if (isIcon()) {
                    setIcon(false);
                }
            } catch (PropertyVetoException ex) {
            }
            if (!isVisible()) {
                showInDesktop();
            } else {
                bringToFront();
            }
            if (restorer != null) {
                restorer.hide();
            }
        });
    }

    /**
     * Does nothing when the frame is already selected. Errors from toFront or setSelected,
     * assertion errors included, go to handleError instead of propagating.
     */
    public void bringToFront() {
        if (!isSelected()) {
            try {
                toFront();
                setSelected(true);
            } catch (AssertionError | Exception ex) {
                handleError(ex);
            }
        }
    }

    /**
     * When the frame has left its desktop, it is re-added to the remembered pane, and the bounds
     * read before add are reapplied after it. Nothing is shown if no desktop pane is available.
     */
    private void showInDesktop() {
        JDesktopPane desktopPane = getDesktopPane();
        if (desktopPane == null && desktopRef != null) {
            desktopPane = (JDesktopPane)desktopRef.get();
            if (desktopPane != null) {
                int x = getX();
                int y = getY();
                int width = getWidth();
                int height = getHeight();
                desktopPane.add(this);
                setBounds(x, y, width, height);
            }
        }
        if (desktopPane != null) {
            revalidate();
            // super.show is called directly, so this class's show override is not re-entered.
            super.show();
        }
    }

    public void show() {
        isClosed = false;
        showInDesktop();
    }

    /**
     * Records the flag before the superclass acts. When closing, it fires INTERNAL_FRAME_CLOSED
     * itself afterwards.
     */
    public void setClosed(boolean value) throws PropertyVetoException {
        isClosed = value;
        super.setClosed(value);
        if (value) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSED);
        }
    }

    /**
     * Closes when the frame has no window or is the selected frame. A frame inside a window but
     * not selected is left open.
     */
    private void closeIfActive() {
        if (SwingUtilities.windowForComponent(this) != null &&
                !isSelected()) {
            return;
        }
        doDefaultCloseAction();
    }

    /**
     * Queued on the event thread; allowClose is cleared before doDefaultCloseAction runs.
     */
    public final void closeWindow() {
        EventQueue.invokeLater(() -> {
            allowClose = false;
            doDefaultCloseAction();
        });
    }

    /**
     * The desktop pane is captured before super.dispose, which detaches the frame from its parent.
     * Removal from the pane is then queued for a later event.
     */
    private void disposeFromDesktop() {
        JDesktopPane desktopPane = getDesktopPane();
        super.dispose();
        if (desktopPane != null) {
            EventQueue.invokeLater(() -> desktopPane.remove(DesktopFrame.this));
        }
    }

    /**
     * The disposed flag makes repeated calls tear down only once. The work runs through
     * invokeLaterNested with depth 3.
     */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            SwingStyle.invokeLaterNested(3,
                this::disposeFromDesktop);
        }
    }

    /**
     * Output and error streams are looked up by MainFrame for this particular frame.
     */
    public PrintStream getOutStream() {
        return MainFrame.outputFor(this);
    }

    public PrintStream getErrorOutput() {
        return MainFrame.errorOutputFor(this);
    }

    public void logMessage(String value) {
        SwingStyle.showStatus(this, value);
    }

    public void handleError(Throwable throwable) {
        SwingStyle.showThrowable(this, throwable);
    }

    /**
     * With custom painting on, the whole frame is drawn through the back buffer. Otherwise normal
     * Swing painting applies.
     */
    public void paint(Graphics g) {
        if (customPainting) {
            paintCustom(g);
        } else {
            super.paint(g);
        }
    }

    /**
     * Turning custom painting on also marks the buffer stale, so the first custom paint renders it
     * fully.
     */
    protected void setCustomPainting(boolean value) {
        repaintPending = value;
        customPainting = value;
    }

    /**
     * In translucent mode the border is painted straight to g, and the clip is narrowed to the
     * area inside the border insets. The loop follows the VolatileImage pattern: check, re-render
     * when new, restored, incompatible or stale, draw, and repeat while contents were lost during
     * the draw.
     */
    protected void paintCustom(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (translucent) {
            super.paintBorder(g);
            Insets insets = getBorder().getBorderInsets(this);
            Rectangle bounds = new Rectangle(insets.left, insets.top,
                width - insets.left - insets.right, height - insets.top -
                insets.bottom);
            g.setClip(g.getClipBounds().intersection(bounds));
        }
        GraphicsConfiguration configuration = getGraphicsConfiguration();

        // Inicializar bandera
        boolean reapply = repaintPending || buffer.contentsLost();
        // The pending flag is reset once it has been folded into reapply.
        repaintPending = false;

        do {
            int status = checkBuffer(configuration, width, height);
            // checkBuffer also returns IMAGE_INCOMPATIBLE for a missing or resized buffer, so
            // those cases rebuild it too.
            boolean fullValidation = (status == VolatileImage.IMAGE_INCOMPATIBLE);
            if (fullValidation || reapply || status == VolatileImage.IMAGE_RESTORED) {
                renderBuffer(configuration, width, height, fullValidation);
            }
            g.drawImage(buffer, 0, 0, this);
            reapply = buffer.contentsLost();
        } while (reapply);
    }

    /**
     * Returns IMAGE_INCOMPATIBLE when there is no buffer or its size differs from the frame.
     * Otherwise it returns validate's result for the given configuration.
     */
    private int checkBuffer(GraphicsConfiguration configuration, int width,
            int height) {
        int status = VolatileImage.IMAGE_INCOMPATIBLE;
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            return status;
        }
        return buffer.validate(configuration);
    }

    /**
     * Recreates the buffer when asked to or when validate finds it incompatible. It then clears
     * the buffer and paints the component, border and children into it, repeating if the contents
     * were lost meanwhile.
     */
    private void renderBuffer(GraphicsConfiguration configuration, int width,
            int height, boolean fullValidation) {
        do {
            if (fullValidation || buffer.validate(configuration) ==
                    VolatileImage.IMAGE_INCOMPATIBLE) {
                createBuffer(configuration, width, height);
                fullValidation = false;
            }

            // Clear the buffered image area before rendering the image
            Graphics2D g2 = buffer.createGraphics();
            // The Clear composite wipes old pixels, alpha included, and SrcOver is restored for
            // normal painting.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0, 0, width, height);
            g2.setComposite(AlphaComposite.SrcOver);

            paintComponent(g2);
            paintBorder(g2);
            paintChildren(g2);
            g2.dispose();
        } while (buffer.contentsLost());
    }

    private void createBuffer(GraphicsConfiguration configuration, int width,
            int height) {
        // The old buffer's resources are released before it is replaced.
        if (buffer != null) {
            buffer.flush();
        }

        // Create backbuffer that is the same size as the window. Calling
        // createCompatibleVolatileImage ensures that the image will be
        // accelerated if possible
        buffer = configuration.createCompatibleVolatileImage(width, height,
            translucent ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
    }

    /**
     * Custom-painted mode replaces the look-and-feel border with hand-drawn decorations.
     */
    protected void paintBorder(Graphics g) {
        if (customPainted) {
            paintDecorations((Graphics2D)g);
        } else {
            super.paintBorder(g);
        }
    }

    /**
     * Draws a rounded title bar, three round buttons, the icon with the centered title, and
     * gradient shadows along the sides and bottom. Positions scale with dy (top inset minus 4)
     * against a base of 46. With a top inset of 50, buttons are 24 px wide at y 16, with x offsets
     * of 17, 57 and 97 from the left inset.
     */
    private void paintDecorations(Graphics2D g2) {
        Paint oldPaint = g2.getPaint();
        int width = getWidth();
        int height = getHeight();
        // A selected frame gets a 10 px shadow and starts its side shadows 16 px down. An
        // unselected one gets 5 px and starts at 14 px.
        int shadowThickness = isSelected() ? 10 : 5;
        int cornerSensitivity = isSelected() ? 6 : 9;
        Insets insets = getInsets();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        Color border = new Color(0, 0, 0, 32);
        // This local transparent color hides the static translucent flag for the rest of the
        // method.
        Color translucent = new Color(0, 0, 0, 0);
        Color shadow = new Color(0, 0, 0, 64);
        Color gloss = new Color(255, 255, 255, 128);
        Color red = new Color(255, 95, 87);
        Color gray = new Color(213, 213, 213);
        Color green = new Color(41, 200, 64);
        int contentWidth = width - insets.left - insets.right;
        g2.setColor(new Color(0, 0, 0, 48));
        g2.drawRoundRect(insets.left, 4, contentWidth, insets.top + 16, 16, 16);
        g2.setColor(SwingStyle.panelColor);
        g2.fillRoundRect(insets.left, 5, contentWidth, insets.top + 16, 16, 16);
        g2.setColor(gloss);
        g2.drawRoundRect(insets.left, 5, contentWidth, insets.top + 16, 16, 16);
        int dy = insets.top - 4;
        int y = 5 + (11 * dy / 46);
        int side = 24 * dy / 46;
        // The first button is red only when the frame is selected. The third is green only when it
        // is selected and maximizable. The middle one is always gray.
        paintButton(g2, insets.left + (17 * dy / 46), y, side, border, isSelected() ?
            red : gray);
        paintButton(g2, insets.left + (57 * dy / 46), y, side, border, gray);
        paintButton(g2, insets.left + (97 * dy / 46), y, side, border, !isSelected() ||
            !isMaximizable() ? gray : green);
        g2.setFont(titleFont);
        // The title is centered with 20 px reserved for the icon, but never starts left of
        // 165*dy/46. Example: width 600 and a 200 px title give (600-200-20)/2 = 190.
        int titleX = (int)((width - g2.getFontMetrics().getStringBounds(title,
            g2).getWidth() - 20.0) / 2.0);
        int titleY = insets.top - 6;
        if (titleX < 165 * dy / 46) {
            titleX = 165 * dy / 46;
        }
        // The frame icon is cast to ImageIcon, so this mode requires one; it is drawn at 15x15
        // before the title.
        g2.drawImage(((ImageIcon)getFrameIcon()).getImage(), titleX, 8, 15, 15,
            null);
        g2.setColor(!isSelected() ? new Color(160, 160, 160) : Color.darkGray);
        g2.drawString(title, titleX + 20, titleY);
        float[] fractions = { 0.0f, 1.0f };
        Color[] colors = { shadow, translucent };
        // The left shadow fades from transparent at the outer edge to the shadow color at the
        // inset. A radial gradient fills the strip above it toward the top corner, and the right
        // side mirrors this.
        g2.setPaint(new GradientPaint(insets.left - shadowThickness, 0.0f,
            translucent, insets.left, 0.0f, shadow));
        g2.fillRect(insets.left - shadowThickness, cornerSensitivity + shadowThickness,
             shadowThickness, height - insets.bottom - cornerSensitivity - shadowThickness);
        g2.setPaint(new RadialGradientPaint(insets.left, cornerSensitivity + shadowThickness,
            shadowThickness, fractions, colors));
        g2.fillRect(insets.left - shadowThickness, 0, shadowThickness,
            cornerSensitivity + shadowThickness);

        g2.setPaint(new GradientPaint(width - insets.right, 0.0f, shadow,
            width - insets.right + shadowThickness, 0.0f, translucent));
        g2.fillRect(width - insets.right,
             cornerSensitivity + shadowThickness, shadowThickness,
             height - insets.bottom - cornerSensitivity - shadowThickness);
        g2.setPaint(new RadialGradientPaint(width - insets.right, cornerSensitivity + shadowThickness,
            shadowThickness, fractions, colors));
        g2.fillRect(width - insets.right, 0, shadowThickness, cornerSensitivity + shadowThickness);
        // The bottom shadow fades downward across the bottom inset, with radial gradients for both
        // bottom corners.
        g2.setPaint(new GradientPaint(0.0f, height - insets.bottom, shadow,
            0.0f, height - insets.bottom + shadowThickness, translucent));
        g2.fillRect(insets.left, height - insets.bottom, contentWidth, insets.bottom);
        g2.setPaint(new RadialGradientPaint(insets.left, height - insets.bottom, shadowThickness,
            fractions, colors));
        g2.fillRect(insets.left - shadowThickness, height - insets.bottom, shadowThickness, shadowThickness);
        g2.setPaint(new RadialGradientPaint(width - insets.right, height - insets.bottom,
            shadowThickness, fractions, colors));
        g2.fillRect(width - insets.right, height - insets.bottom, shadowThickness, shadowThickness);
        g2.setPaint(oldPaint);
    }

    /**
     * Fills the disc with the inner color and overlays the translucent outer color. It then
     * repaints the inner color 1 px inside, leaving a thin darker ring.
     */
    private void paintButton(Graphics g, int x, int y, int side, Color outer, Color inner) {
        g.setColor(inner);
        g.fillOval(x, y, side, side);
        g.setColor(outer);
        g.fillOval(x, y, side, side);
        g.setColor(inner);
        g.fillOval(x + 1, y + 1, side - 2, side - 2);
    }

    /**
     * In custom-painted mode, a press on an edge is kept from the superclass, and edgeHit records
     * it for the coming drag. edgeHit is only assigned on presses in that mode.
     */
    public void processMouseEvent(MouseEvent event) {
        if (!customPainted || event.getID() != MouseEvent.MOUSE_PRESSED ||
                !(edgeHit = isOnEdge(event))) {
            super.processMouseEvent(event);
        }
    }

    /**
     * Manual resizing applies only when custom painted and resizable.
     */
    public void processMouseMotionEvent(MouseEvent event) {
        if (customPainted && isResizable()) {
            handleMouseMotion(event);
        } else {
            super.processMouseMotionEvent(event);
        }
    }

    /**
     * During a drag, the current cursor type picks the resize direction; a drag that did not start
     * on an edge goes to the superclass. A drag whose cursor matches no case falls through to the
     * hover logic. On hover, a point off the edges restores the default cursor. A point on an edge
     * records the drag start and sets the matching resize cursor.
     */
    private void handleMouseMotion(MouseEvent event) {
        int eventID = event.getID();
        if (dragStartBounds != null && eventID == MouseEvent.MOUSE_DRAGGED) {
            if (!edgeHit) {
                super.processMouseMotionEvent(event);
                return;
            }
            switch (getCursor().getType()) {
            case Cursor.NW_RESIZE_CURSOR:
                resizeTopLeft(event);
                return;
            case Cursor.W_RESIZE_CURSOR:
                resizeLeft(event);
                return;
            case Cursor.SW_RESIZE_CURSOR:
                resizeBottomLeft(event);
                return;
            case Cursor.NE_RESIZE_CURSOR:
                resizeTopRight(event);
                return;
            case Cursor.E_RESIZE_CURSOR:
                resizeRight(event);
                return;
            case Cursor.SE_RESIZE_CURSOR:
                resizeBottomRight(event);
                return;
            case Cursor.S_RESIZE_CURSOR:
                resizeBottom(event);
                return;
            }
        }
        if (!isOnEdge(event)) {
            setCursorType(Cursor.DEFAULT_CURSOR);
            super.processMouseMotionEvent(event);
            return;
        }
        // Captured on every hover over an edge, so a drag starts from the last position seen
        // before the button went down.
        dragStartX = event.getXOnScreen();
        dragStartY = event.getYOnScreen();
        dragStartBounds = getBounds();
        int x = event.getX();
        int y = event.getY();
        int width = getWidth();
        int height = getHeight();
        // Corners are the top 24 px within 16 px of a side, and the bottom region below height-40
        // within 32 px of a side. Example: in a 400x300 frame, (10,270) is past 260 with x under
        // 32, so it gets the south-west cursor. The top middle leaves the cursor unchanged.
        if (y < 24) {
            if (x < 16) {
                setCursorType(Cursor.NW_RESIZE_CURSOR);
            } else if (x > width - 16) {
                setCursorType(Cursor.NE_RESIZE_CURSOR);
            }
        } else if (y > height - 24 - 16) {
            if (x < 32) {
                setCursorType(Cursor.SW_RESIZE_CURSOR);
            } else if (x > width - 16 - 16) {
                setCursorType(Cursor.SE_RESIZE_CURSOR);
            } else {
                setCursorType(Cursor.S_RESIZE_CURSOR);
            }
        } else if (x < 16) {
            setCursorType(Cursor.W_RESIZE_CURSOR);
        } else if (x > width - 16) {
            setCursorType(Cursor.E_RESIZE_CURSOR);
        }
    }

    /**
     * Edges are the 16 px side strips and the bottom 24 px. The top counts only within the side
     * strips, and a maximized frame has no edges.
     */
    private boolean isOnEdge(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        int width = getWidth();
        int height = getHeight();
        return !isMaximum() && (x < 16 || x > width - 16 || y > height - 24);
    }

    /**
     * setCursor is skipped when that predefined cursor is already set.
     */
    private void setCursorType(int cursorType) {
        Cursor cursor = Cursor.getPredefinedCursor(cursorType);
        if (cursor != getCursor()) {
            setCursor(cursor);
        }
    }

    /**
     * Deltas are start minus current screen position, so dragging left or up gives positive
     * values. Left and top edges move the origin by the delta and grow the size by it; right and
     * bottom edges shrink the size by it. Example: dragging the left edge 30 px left gives deltaX
     * 30, so x drops by 30 and width grows by 30.
     */
    private void resizeTopLeft(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        int deltaY = dragStartY - event.getYOnScreen();
        setBoundsWithinLimits(dragStartBounds.x - deltaX, dragStartBounds.y - deltaY,
            dragStartBounds.width + deltaX, dragStartBounds.height + deltaY);
    }

    private void resizeBottomLeft(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        int deltaY = dragStartY - event.getYOnScreen();
        setBoundsWithinLimits(dragStartBounds.x - deltaX, dragStartBounds.y,
             dragStartBounds.width + deltaX,
             dragStartBounds.height - deltaY);
    }

    private void resizeLeft(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        setBoundsWithinLimits(dragStartBounds.x - deltaX, dragStartBounds.y,
            dragStartBounds.width + deltaX, dragStartBounds.height);
    }

    private void resizeTopRight(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        int deltaY = dragStartY - event.getYOnScreen();
        setBoundsWithinLimits(dragStartBounds.x, dragStartBounds.y - deltaY,
            dragStartBounds.width - deltaX, dragStartBounds.height + deltaY);
    }

    private void resizeBottomRight(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        int deltaY = dragStartY - event.getYOnScreen();
        setBoundsWithinLimits(dragStartBounds.x, dragStartBounds.y,
             dragStartBounds.width - deltaX,
             dragStartBounds.height - deltaY);
    }

    private void resizeRight(MouseEvent event) {
        int deltaX = dragStartX - event.getXOnScreen();
        setBoundsWithinLimits(dragStartBounds.x, dragStartBounds.y,
            dragStartBounds.width - deltaX, dragStartBounds.height);
    }

    private void resizeBottom(MouseEvent event) {
        int deltaY = dragStartY - event.getYOnScreen();
        setBoundsWithinLimits(dragStartBounds.x, dragStartBounds.y,
            dragStartBounds.width, dragStartBounds.height - deltaY);
    }

    /**
     * Shrinking below the minimum moves the origin back by the shortfall, but not before the
     * drag-start origin, so the opposite edge stays put. Example: minimum width 200, start x 100
     * and width 250, left edge dragged 80 px right: x 180, width 170 becomes x 150, width 200.
     */
    private void setBoundsWithinLimits(int x, int y, int width, int height) {
        Dimension minimumSize = getMinimumSize();
        if (minimumSize != null) {
            if (width < minimumSize.width) {
                x += width - minimumSize.width;
                if (x < dragStartBounds.x) {
                    x = dragStartBounds.x;
                }
                width = minimumSize.width;
            }
            if (height < minimumSize.height) {
                y += height - minimumSize.height;
                if (y < dragStartBounds.y) {
                    y = dragStartBounds.y;
                }
                height = minimumSize.height;
            }
        }
        // A negative origin is pinned to 0, and the size becomes the frame's current far edge.
        if (x < 0) {
            x = 0;
            width = getX() + getWidth();
        }
        if (y < 0) {
            y = 0;
            height = getY() + getHeight();
        }
        // Far edges are clipped to the desktop pane's size.
        if (x + width > getDesktopPane().getWidth()) {
            width = getDesktopPane().getWidth() - x;
        }
        if (y + height > getDesktopPane().getHeight()) {
            height = getDesktopPane().getHeight() - y;
        }
        setBounds(x, y, width, height);
    }
}
