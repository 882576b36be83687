/*
 * Base application window that builds menus with scaled and, in dark mode, inverted icons, and
 * removes menus left without items. Closing goes through canClose, which processWindowEvent checks
 * for window closes and the macOS quit handlers check before exitOnClose; requestClose skips that
 * check for one event. On macOS, initialize registers About and Quit handlers reflectively, using
 * the Java 9 desktop API or the older Apple application class. Title changes, showing and disposal
 * are moved onto the event dispatch thread. Loading the class reads the dark-mode setting once and
 * wraps System.out and System.err.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.MenuElement;

import lib.util.Diagnostics;
import lib.util.ThrowingRunnable;

public class MainFrame extends JFrame {
    /**
     * Set by the first dispose call, so later calls don't schedule a second super.dispose.
     */
    private boolean disposed;
    /**
     * False only between requestClose and the closing event it sends.
     */
    private boolean confirmClose = true;
    /**
     * Maps each source icon to its menu version, and each menu version to itself; it is guarded by
     * synchronizing on the map.
     */
    private static final HashMap iconCache = new HashMap();
    /**
     * Read once when the class loads and never changed afterwards.
     */
    private static final boolean darkMode;

    public MainFrame() {
        this.initialize();
    }

    public MainFrame(String titles) {
        super(titles);
        this.initialize();
    }

    /**
     * On macOS the system handlers replace the frame icon images. With focus traversal keys
     * disabled on the content pane, Tab and Shift+Tab reach components as key events and no longer
     * move focus.
     */
    private void initialize() {
        if (Diagnostics.isMacOs) {
            this.setupMacHandlers();
        } else {
            this.setIconImages(IconRegistry.getAppImages());
        }
        Component glassPane = this.getGlassPane();
        glassPane.addKeyListener(new GlassKeyAdapter(this));
        glassPane.addMouseListener(new GlassMouseAdapter(this));
        this.getContentPane().setFocusTraversalKeysEnabled(false);
    }

    @Override
    protected void processWindowEvent(WindowEvent wev) {
        // A closing request is dropped here when confirmation is on and canClose() refuses, so the
        // window stays open.
        if (wev.getID() == WindowEvent.WINDOW_CLOSING && this.confirmClose && !this.canClose()) {
            return;
        }
        // Resetting after every event limits the bypass set by requestClose to a single closing
        // event.
        this.confirmClose = true;
        super.processWindowEvent(wev);
    }

    /**
     * Swing components must be changed on the event dispatch thread, so calls from other threads
     * are queued and run later.
     */
    @Override
    public void setTitle(String t) {
        if (EventQueue.isDispatchThread()) {
            super.setTitle(t);
        } else {
            EventQueue.invokeLater(() -> {
                super.setTitle(t);
            });
        }

    }

    /**
     * Default lets every close through; overrides can refuse by returning false.
     */
    public boolean canClose() {
        return true;
    }

    public void showWindow() {
        if (EventQueue.isDispatchThread()) {
            this.showNow();
        } else {
            EventQueue.invokeLater(this::showNow);
        }

    }

    /**
     * Assumes the content pane is a JComponent; otherwise the cast throws ClassCastException.
     */
    private void showNow() {
        super.setVisible(true);
        SwingStyle.requestFocusLater((JComponent)this.getContentPane());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    // Closes the window without asking canClose() first
    public void requestClose() {
        // With the flag cleared, processWindowEvent skips canClose for this event and then sets
        // the flag again.
        this.confirmClose = false;
        this.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public void installMenuBar() {
        this.setJMenuBar(new InsetMenuBar(this));
    }

    /**
     * Returns true when the subtree holds at least one plain JMenuItem. It recurses into submenus
     * and popups, removes children whose subtree has no items, and then strips separators from
     * both ends.
     */
    private boolean pruneMenu(MenuElement parent) {
        boolean hasItems = false;
        JComponent jParent = (JComponent)parent;
        MenuElement[] items = parent.getSubElements();
        MenuElement[] elements = items;
        int count = items.length;

        int curr;
        for(curr = 0; curr < count; ++curr) {
            MenuElement mi = elements[curr];
            // A JMenu is also a JMenuItem, so it is excluded here and checked recursively instead.
            if (mi instanceof JMenuItem && !(mi instanceof JMenu)) {
                hasItems = true;
            } else if (this.pruneMenu(mi)) {
                hasItems = true;
            } else {
                jParent.remove((JComponent)mi);
            }
        }

        while(jParent.getComponentCount() > 0 && jParent.getComponent(0) instanceof JSeparator) {
            jParent.remove(jParent.getComponent(0));
        }

        // curr is reused to hold the index of the current last component.
        while((curr = jParent.getComponentCount() - 1) >= 0 && jParent.getComponent(curr) instanceof JSeparator) {
            jParent.remove(jParent.getComponent(curr));
        }

        return hasItems;
    }

    /**
     * installMenuBar or setJMenuBar should run first; with no menu bar the method does nothing.
     */
    public void pruneEmptyMenus() {
        JMenuBar menuBar = this.getJMenuBar();
        if (menuBar != null) {
            MenuElement[] items = menuBar.getSubElements();
            MenuElement[] elements = items;
            int count = items.length;

            for(int index = 0; index < count; ++index) {
                MenuElement menu = elements[index];
                // A top-level menu with no plain item anywhere below it is taken off the bar.
                if (!this.pruneMenu(menu)) {
                    menuBar.remove((JComponent)menu);
                }
            }
        }

    }

    /**
     * Only on native macOS, and only for ImageIcon or ScalableIcon, the icon is made 18 by 18 and
     * darkened when darkMode is set. A 32 by 32 ImageIcon is smooth-scaled to 18 by 18, while an
     * 18 by 18 one is reused. Every other icon is returned unchanged.
     */
    private static Icon toMenuIcon(Icon ico) {
        if (SwingStyle.isNativeMac() && (ico instanceof ImageIcon || ico instanceof ScalableIcon)) {
            synchronized(iconCache) {
                Icon scaled = (Icon)iconCache.get(ico);
                if (scaled == null) {
                    if (ico instanceof ScalableIcon) {
                        scaled = ((ScalableIcon)ico).scaledTo(18, false);
                    } else if (ico.getIconWidth() != 18 || ico.getIconHeight() != 18) {
                        scaled = new ImageIcon(((ImageIcon)ico).getImage().getScaledInstance(18, 18, Image.SCALE_SMOOTH));
                    } else {
                        scaled = ico;
                    }

                    if (darkMode) {
                        scaled = toDarkIcon(scaled);
                    }

                    iconCache.put(ico, scaled);
                    // The result also maps to itself, so passing an already converted icon returns
                    // it without scaling or inverting it again.
                    iconCache.put(scaled, scaled);
                }

                return scaled;
            }
        } else {
            return ico;
        }
    }

    public JMenuItem addMenuItem(JMenu parent, String name, Icon icon) {
        JMenuItem menuItem = new JMenuItem(name, toMenuIcon(icon));
        parent.add(menuItem);
        return menuItem;
    }

    public JMenu addMenu(String name) {
        // The character after the first underscore becomes the mnemonic, so "_File" gives label
        // "File" with mnemonic 'F'.
        int part = name.indexOf('_');
        if (part >= 0) {
            name = name.replaceFirst("_", "");
        }

        JMenu bar = new HoverMenu(name);
        if (part >= 0) {
            bar.setMnemonic(name.charAt(part));
        }

        // Throws NullPointerException unless a menu bar was installed first.
        this.getJMenuBar().add(bar);
        return bar;
    }

    public JMenu addSubMenu(JMenu parent, String name) {
        JMenu bar = new HoverMenu(name);
        bar.setIcon(toMenuIcon(IconRegistry.submenuIcon));
        parent.add(bar);
        return bar;
    }

    /**
     * Failures, including AssertionError, are logged and not thrown, so the window still opens
     * when the platform classes are missing.
     */
    private void setupMacHandlers() {
        try {
            if (Diagnostics.isJava9OrLater) {
                this.setupDesktopHandlers();
            } else {
                this.setupLegacyMacApp();
            }
        } catch (AssertionError | Exception e) {
            this.logError(e);
        }

    }

    private void setupLegacyMacApp() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class applicationClass = Class.forName("com.apple.eawt.Application");
        Object application = applicationClass.getDeclaredConstructor().newInstance();
        Class applicationAdapterClass = Class.forName("com.apple.eawt.ApplicationListener");
        Method setEnabledAboutMenu = applicationClass.getMethod("setEnabledAboutMenu", Boolean.TYPE);
        setEnabledAboutMenu.invoke(application, true);
        // The proxy sends every ApplicationListener call to ApplicationHandler, which handles only
        // handleQuit and handleAbout.
        Object listener = Proxy.newProxyInstance(MainFrame.class.getClassLoader(), new Class[]{applicationAdapterClass}, new ApplicationHandler(this));
        Method addApplicationListener = applicationClass.getMethod("addApplicationListener", applicationAdapterClass);
        addApplicationListener.invoke(application, listener);
        Class fullScreenClass = Class.forName("com.apple.eawt.FullScreenUtilities");
        Method setWindowCanFullScreen = fullScreenClass.getMethod("setWindowCanFullScreen", Window.class, Boolean.TYPE);
        // The receiver is passed only to satisfy Method.invoke; for a static method Java ignores
        // it.
        setWindowCanFullScreen.invoke(fullScreenClass, this, true);
    }

    /**
     * The types are looked up by name, so this class has no compile-time link to the
     * java.awt.desktop package.
     */
    private void setupDesktopHandlers() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class aboutHandler = Class.forName("java.awt.desktop.AboutHandler");
        Class quitHandler = Class.forName("java.awt.desktop.QuitHandler");
        Class quitResponse = Class.forName("java.awt.desktop.QuitResponse");
        Method cancelQuit = quitResponse.getMethod("cancel" + "Quit");
        Method setAboutHandler = Desktop.class.getMethod("setAboutHandler", aboutHandler);
        Method setQuitHandler = Desktop.class.getMethod("setQuitHandler", quitHandler);
        Object about = Proxy.newProxyInstance(MainFrame.class.getClassLoader(), new Class[]{aboutHandler}, (proxy, method, args) -> {
            if (this.isAboutEnabled()) {
                this.showAbout();
            }

            return null;
        });
        Object quit = Proxy.newProxyInstance(MainFrame.class.getClassLoader(), new Class[]{quitHandler}, (proxy, method, args) -> {
            if (this.canClose()) {
                this.exitOnClose();
            }

            // args[1] is the QuitResponse. This line runs only if exitOnClose returned without
            // exiting, so the system quit is cancelled.
            cancelQuit.invoke(args[1]);
            return null;
        });
        Desktop desktop = Desktop.getDesktop();
        setAboutHandler.invoke(desktop, about);
        setQuitHandler.invoke(desktop, quit);
    }

    protected void exitOnClose() {
        // With any other close operation a quit request does nothing.
        if (this.getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
            System.exit(0);
        }

    }

    protected boolean isAboutEnabled() {
        return false;
    }

    public void showAbout() {
    }

    @Override
    public void dispose() {
        // Repeated calls are ignored. The real dispose is queued to the event dispatch thread, so
        // the window is still live when this returns.
        if (!this.disposed) {
            this.disposed = true;
            EventQueue.invokeLater(() -> {
                super.dispose();
            });
        }

    }

    public PrintStream stdOut() {
        return System.out;
    }

    /**
     * Uses the stream of the MainFrame that contains the component, so subclasses can redirect
     * output by overriding stdOut; otherwise uses System.out.
     */
    public static PrintStream outputFor(Component comp) {
        JFrame frame = SwingStyle.getParentFrame(comp);
        return frame instanceof MainFrame ? ((MainFrame)frame).stdOut() : System.out;
    }

    public PrintStream stdErr() {
        return System.err;
    }

    public static PrintStream errorOutputFor(Component comp) {
        JFrame frame = SwingStyle.getParentFrame(comp);
        return frame instanceof MainFrame ? ((MainFrame)frame).stdErr() : System.err;
    }

    public void logTo(ThrowingRunnable run) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        Diagnostics.runSafely(run);
    }

    public void logLine(String line) {
        Diagnostics.printErrorLine(line);
    }

    public void logError(Throwable err) {
        Diagnostics.printError(err);
    }

    /**
     * Runs the macOS defaults command and treats exit status 0, meaning the global
     * AppleInterfaceStyle key was read, as dark mode.
     */
    private static boolean detectDarkMode() {
        if (!SwingStyle.isNativeMac()) {
            return false;
        } else {
            try {
                Process p = Runtime.getRuntime().exec(new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"});
                p.waitFor(100L, TimeUnit.MILLISECONDS);
                // If the process hasn't ended within 100 ms, exitValue throws
                // IllegalThreadStateException, which the catch turns into false.
                return p.exitValue() == 0;
            } catch (IOException | InterruptedException | IllegalThreadStateException e) {
                return false;
            }
        }
    }

    // Keeps the alpha channel and inverts a darkened copy of the colour channels
    private static Icon toDarkIcon(Icon icon) {
        // When the icon wraps a BufferedImage, the pixels are changed in place, so the icon
        // passed in is also changed; any other icon is first painted into a new image.
        BufferedImage img;
        if (icon instanceof ImageIcon && ((ImageIcon)icon).getImage() instanceof BufferedImage) {
            img = (BufferedImage)((ImageIcon)icon).getImage();
        } else {
            img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
        }
        int wid = img.getWidth();
        int hig = img.getHeight();

        for(int x = 0; x < wid; ++x) {
            for(int y = 0; y < hig; ++y) {
                int argb = img.getRGB(x, y);
                int rgb = (argb >> 24 & 255) << 24;
                // Each channel keeps its top 5 bits (value 0 to 31), and XOR with 0xFFFFFF
                // subtracts that from 255. Red 255 gives 31 and then 224, while red 0 stays 0 and
                // then becomes 255. Colour channels end up between 224 and 255.
                rgb |= 16777215 ^ ((argb >> 19 & 31) << 16 | (argb >> 11 & 31) << 8 | argb >> 3 & 31);
                img.setRGB(x, y, rgb);
            }
        }

        return new ImageIcon(img);
    }

    static {
        // Runs once at class load, after iconCache is created. System.out and System.err are
        // wrapped in DelegatingPrintStream around the streams they replace.
        darkMode = detectDarkMode();
        System.setOut(new lib.util.DelegatingPrintStream(System.out));
        System.setErr(new lib.util.DelegatingPrintStream(System.err));
    }
}
