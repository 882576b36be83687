/*
 * Main abstract window of a desktop database application: it lays out a toolbar over a desktop of
 * internal frames, owns one JDBC connection, and creates forms, reports, processes and search
 * dialogs on demand through overridable factory methods. Each of these is cached by name in a map
 * of weak references. Window geometry for the frame and its children is packed into longs in
 * boundsStore. It is loaded from user Preferences when a connection is set and written back on
 * exit, with a per-entry counter that ages out windows that are no longer reopened. A static count
 * of open windows calls Diagnostics.exitWith(0) when the last one releases its resources.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import client.jdbc.ClientConnection;
import client.jdbc.ConnectionFactory;
import lib.util.AppInfo;
import lib.util.Diagnostics;
import lib.util.ResultHolder;
import lib.util.ThrowingRunnable;

public abstract class ApplicationWindow extends MainFrame
{	// Propiedades:
	/**
	 * Set in the constructor to a WaitingPrintStream that wraps errorStream; logTo writes through
	 * it and stdOut returns it. It is closed together with errorStream, only once, in
	 * releaseResources.
	 */
	private PrintStream outputStream;
	private PrintStream errorStream;
	/**
	 * Assigned only by setConnection, which refuses a second value, and set back to null by
	 * closeConnection. It is volatile because the cancel action of the waiting stream reads it.
	 */
	private volatile Connection connection;
	MainToolBar toolBar;
	private DesktopPane desktop;
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Each of the four cache maps holds name -> WeakReference. An entry whose referent has been
	 * collected stays in the map, dereference yields null for it, and the matching getX method
	 * then creates a new instance under the same key.
	 */
	private HashMap formMap = new HashMap();
	private HashMap reportMap = new HashMap();
	private HashMap processMap = new HashMap();
	private HashMap searchMap = new HashMap();
	/**
	 * Maps a key ("FrameApp", or a name prefixed with "Frm_", "Bus_", "Inf_", "Vis_" or "Pro_") to
	 * a Long packed rectangle in the layout described above encodeBounds.
	 */
	private HashMap boundsStore = new HashMap();
	/**
	 * urlPrefix is rebuilt by setDatabaseName and checked by setConnection. dbName is the last
	 * path segment of the connected URL, and reconnect reuses it.
	 */
	private String appName, dbName, urlPrefix, databaseName;
	private Credentials credentials;
	private HelpBuilder helpIndex;
	private ManPageFrame helpFrame;
	private MenuBase menuFactory;
	private NameRegistry permissions = new NameRegistry();
	private AppInfo aboutInfo;
	private DiskUsagePanel statusPanel;
	int topInset = -1; // -1 = no inicializado, cero = ninguno
	int cascadeX, cascadeY, cascadeWidth, cascadeHeight;
	/**
	 * Makes the work in releaseResources' finally block run once, so the open-window count drops
	 * by exactly one for each window.
	 */
	private volatile boolean closed;
	/**
	 * Only changed inside the synchronized adjustOpenCount.
	 */
	private static int openWindowCount;
	/**
	 * showPanel uses this window as the owner of the about dialog while the referent is still
	 * alive.
	 */
	static volatile WeakReference currentWindow;

	/**
	 * The constructor increments the open count before anything else. errorStream must exist
	 * before the waiting stream that wraps it, and toolBar must exist before detectDarkMode and
	 * addMouseHandlers use it. createMenuBase runs here, so a subclass override runs before that
	 * subclass's own field initializers.
	 */
	public ApplicationWindow(String name)
	{	super(name);
		adjustOpenCount(1);
		setDefaultCloseOperation(MainFrame.DISPOSE_ON_CLOSE);
		appName = name;
		SwingStyle.initialize();
		errorStream  = new ErrorStream(this);
		WaitingPrintStream waitingStream = new WaitingPrintStream(this, errorStream);
		// Cancelling a wait shown by the output stream disposes the session of the current client
		// connection.
		waitingStream.setCancelAction
		(	this::setupLegacyMacApp
		);
		outputStream = waitingStream;
		toolBar      = new MainToolBar();
		desktop      = new DesktopPane();
		menuFactory	 = createMenuBase();
		// Contenido de la ventana:
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(desktop);
		setupDesktopHandlers();
		detectDarkMode();
		addMouseHandlers(toolBar);
		installKeyDispatcher();
		setSize(640, 480);
		setLocation(0, 0);
	}

	/**
	 * Reads the volatile field into a local once, so a concurrent closeConnection that nulls it
	 * cannot change the value between the type test and the call. Only ClientConnection sessions
	 * are disposed, and a failure is logged instead of thrown.
	 */
	private void setupLegacyMacApp()
	{	try
		{	Connection current = connection;
			if (current instanceof ClientConnection)
			{	((ClientConnection)current).disposeSession();
			}
		}
		catch (SQLException e) { logError(e); }
	}

	private void setupDesktopHandlers()
	{	addWindowListener(new FrameWindowListener(this));
	}

	/**
	 * The connection is closed on every call, but the count and stream cleanup in finally runs
	 * once. Reaching an open count of zero calls Diagnostics.exitWith before the streams are
	 * closed.
	 */
	protected void releaseResources()
	{	try
		{	if (connection!=null) connection.close();
		}
		catch (SQLException e) { logError(e); }
		finally
		{	if (!closed)
			{	closed = true;
				adjustOpenCount(-1);
				outputStream.close(); errorStream.close();
			}
		}
	}

	/**
	 * A hidden window is released and disposed later on the event thread. A visible one goes
	 * through the superclass close path.
	 */
	@Override
	public void requestClose()
	{	if (isVisible()==false)
		{	EventQueue.invokeLater
			(	() -> { releaseResources(); dispose(); }
			);
		}
		else
		{	super.requestClose();
		}
	}

	/**
	 * Accepts only +1 or -1 (checked by assert). It is synchronized and static because windows on
	 * any thread share the count. When the count reaches zero, Diagnostics.exitWith(0) is called.
	 */
	private static synchronized void adjustOpenCount(int n)
	{	assert (n==1 || n==-1);
		openWindowCount += n;
		assert openWindowCount>=0;
		if (openWindowCount==0) Diagnostics.exitWith(0);
	}

	/**
	 * Applies only on macOS. Cmd+W is bound there under any look-and-feel, while the title-bar
	 * client properties and the resize listener are installed only with the system look-and-feel.
	 */
	private void detectDarkMode()
	{	if (Diagnostics.isMacOs == false) return;
		bindCloseKey();
		if (SwingStyle.isSystemLookAndFeel()==false) return;
		JRootPane rootPane = getRootPane();
		rootPane.putClientProperty("apple.awt.brushMetalLook", true);
		rootPane.putClientProperty("apple.awt.transparentTitleBar", true);
		addComponentListener(new FrameResizeListener(this));
	}

	/**
	 * Lazily caches the top inset. Example: with a transparent toolbar and insets.top 28, it
	 * caches 28 and switches the root pane to full window content. If insets.top is still 0, it
	 * returns 0 without caching, so a later call asks again. A non-transparent toolbar caches 0
	 * permanently.
	 */
	private int getTopInset()
	{	if (topInset == -1)
		{	if (toolBar.isTransparent())
			{	int top = getInsets().top;
				if (top == 0)
				{	return 0; // Se volverá a consultar en la próxima llamada.
				}
				topInset = top;
				getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
			}
			else
			{	topInset = 0;
			}
		}
		return topInset;
	}

	/**
	 * Registered in the toolbar's WHEN_IN_FOCUSED_WINDOW map, so Meta+W triggers FrameAction
	 * whenever any component of this window has focus.
	 */
	private void bindCloseKey()
	{	KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK);
		final String commandName = "cmd+W";
		toolBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, commandName);
		toolBar.getActionMap().put(commandName, new FrameAction(this));
	}

	/**
	 * The parameter shadows the field, so the same mouse and drag listeners can be attached to the
	 * menu bar from setJMenuBar.
	 */
	private void addMouseHandlers(JComponent toolBar)
	{	toolBar.addMouseListener(new FrameMouseListener(this));
		toolBar.addMouseMotionListener(new FrameDragListener(this));
	}

	/**
	 * Pixel-exact test: the frame must sit at 0,0 with exactly the size of its screen's bounds.
	 */
	boolean isFrameMaximized()
	{	Rectangle bounds = getGraphicsConfiguration().getBounds();
		return getX()==0 && getY()==0 && getWidth()==bounds.width && getHeight()==bounds.height;
	}

	/**
	 * Drag and mouse handlers are added to the menu bar except on macOS with a non-cross-platform
	 * look-and-feel.
	 */
	@Override
	public void setJMenuBar(JMenuBar menuBar)
	{	super.setJMenuBar(menuBar);
		if (menuBar!=null && (Diagnostics.isMacOs==false || SwingStyle.isCrossPlatformLookAndFeel()) )
		{	addMouseHandlers(menuBar);
		}
	}

	/** Redraws the window after its menu bar has been rebuilt. */
	protected void showDesktop()
	{	getRootPane().revalidate(); desktop.repaint();
	}

	/**
	 * The modifier test is an equality, so Ctrl+Shift+Tab does not match. Returning true consumes
	 * the press before normal focus traversal sees it. The dispatcher is global, so cycleWindows
	 * checks that this frame is active.
	 */
	private void installKeyDispatcher()
	// Ctrl+Tab muestra el menú para cambiar de ventana interna.
	{	KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher
		(	event ->
			{	if (event.getKeyCode() == KeyEvent.VK_TAB && event.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && event.getID() == KeyEvent.KEY_PRESSED)
				{	cycleWindows(); return true;
				}
				else
				{	return false;
				}
			}
		);
	}

	/**
	 * Every visible internal frame saves its bounds, and forms first move to their first record.
	 * Any frame other than FormFrame or FormDialog is cast to DesktopFrame. One refusal makes the
	 * result false, but the loop keeps going so the remaining frames still persist their bounds.
	 */
	@Override
	public boolean canClose()
	{	boolean result = true;
		JInternalFrame[] frameList = desktop.getAllFrames();
		for (JInternalFrame frame: frameList)
		{	if (frame.isVisible())
			{	if (frame instanceof FormFrame)
				{	((FormFrame)frame).goToFirst();
					((FormFrame)frame).persistBounds();
				}
				else
				if (frame instanceof FormDialog)
				{	((FormDialog)frame).persistBounds();
				}
				else
				if (((DesktopFrame)frame).mayClose())
				{	((DesktopFrame)frame).persistBounds();
				}
				else
				{	result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Returns ConnectionFactory.isUnsupported(). setDatabaseName and login branch on this value.
	 */
	public boolean isDriverLoaded()
	{	return ConnectionFactory.isUnsupported();
	}

	public String getDatabaseName() { return databaseName; }

	public void setDatabaseName(String value)
	{	urlPrefix = "jdbc:bd4://"; databaseName = value;
		if (isDriverLoaded() && value!=null) urlPrefix += value + "/";
	}

	/**
	 * Hook for subclasses. addFormItem, addReportItem and addProcessItem dereference the result,
	 * so they need an override that returns a MenuBase.
	 */
	protected MenuBase createMenuBase() { return null; }

	// Ventanas:
	private Preferences getPreferences()
	{	return Preferences.userRoot().node("bd4").node("rectangles");
	}

	/**
	 * The store is filled from preferences only while it is empty. Once it holds any key, later
	 * connections keep the in-memory values. The work is always run on the event thread, either
	 * directly or queued.
	 */
	protected void loadBounds()
	{	if (boundsStore.size() > 0) return;
		if (EventQueue.isDispatchThread())
		{	applyBounds();
		}
		else
		{	EventQueue.invokeLater(this::applyBounds);
		}
	}

	/**
	 * Reads every key of the user node bd4/rectangles and skips zero values. A backing-store
	 * failure is ignored and the frame falls back to its defaults. With no "FrameApp" entry, a
	 * screen larger than 800x600 in both dimensions gives an 800x600 frame; otherwise the frame is
	 * maximized, except on macOS.
	 */
	protected void applyBounds()
	{	try
		{	Preferences pref = getPreferences();
			String[] keyArray = pref.keys();
			for (String key: keyArray)
			{	long value = pref.getLong(key, 0);
				if (value != 0) boundsStore.put(key, value);
			}
		}
		catch (BackingStoreException e) {}
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		Long value = (Long)boundsStore.get("FrameApp");
		if (value == null)
		{	if (dimension.width>800 && dimension.height>600)
			{	setSize(800, 600);
			}
			else
			if (Diagnostics.isMacOs == false)
			{	setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		}
		else // Ajustar el rectángulo si excede los límites de la pantalla.
		{	if (decodeX(value)+decodeWidth(value) > dimension.width)
			{	value = withWidth(withX(value, 0), dimension.width);
			}
			// The x test above and this y test clamp independently. Example: on a 1366x768 screen,
			// a saved y=100 with height 700 ends at 800 > 768, so it becomes y=0 with height 768.
			if (decodeY(value)+decodeHeight(value) > dimension.height)
			{	value = withHeight(withY(value, 0), dimension.height);
			}
			setBounds
			(	decodeX(value), decodeY(value),
				decodeWidth(value), decodeHeight(value)
			);
			// Outside macOS, a rectangle within 3 pixels of the full screen counts as maximized.
			// Example: 0,0,1920,1080 on a 1920x1080 screen. captureBounds stores a maximized frame
			// exactly that way.
			if (Diagnostics.isMacOs == false &&
				Math.abs(decodeX(value)) < 4 && Math.abs(decodeY(value)) < 4 &&
				Math.abs(dimension.width-decodeWidth(value)) < 4 &&
				Math.abs(dimension.height-decodeHeight(value)) < 4)
			{	setExtendedState(Frame.MAXIMIZED_BOTH);
			}
			validate();
		}
	}


	/**
	 * Does nothing without credentials or while hidden. captureBounds first refreshes the entries
	 * of live windows. nodeExists does not create the node, so preferences are written only when
	 * bd4/rectangles already exists.
	 */
	protected void saveBounds()
	{	if (getCredentials()==null || isVisible()==false) return;
		try
		{	captureBounds();
			if (Preferences.userRoot()
				.node("bd4").nodeExists("rectangles")==false)
			{	return;
			}
			Preferences store = getPreferences();
			Iterator entryIterator = boundsStore.entrySet().iterator();
			while (entryIterator.hasNext())
			{	Map.Entry i = (Map.Entry)entryIterator.next();
				long encoded = ((Long)i.getValue()).longValue();
				// Each save raises the counter by one. Live windows were just re-encoded with
				// counter 0 and are stored with 1, while an entry that is never refreshed climbs
				// once per save and is removed from preferences once it reads 20 (it stays in
				// boundsStore).
				if (decodeState(encoded) < 20)
				{	encoded = withState(encoded, decodeState(encoded)+1);
					store.putLong((String)i.getKey(), encoded);
				}
				else
				{	store.remove((String)i.getKey());
				}
			}
			// Flushes to the backing store. Any exception or assertion failure is swallowed, so a
			// preference problem cannot interrupt closing.
			store.sync();
		}
		catch (AssertionError | Exception ignore) {}
	}

	/**
	 * A maximized frame is recorded as the full screen at 0,0, so applyBounds maximizes it again.
	 * Only children still referenced are recorded, and collected ones keep their earlier value.
	 * Every value is re-encoded with a counter of 0.
	 */
	private void captureBounds()
	{	long value;
		if ((getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
		{	Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			value = encodeBounds(new Rectangle(0, 0, dimension.width, dimension.height));
		}
		else
		{	value = encodeBounds(getBounds());
		}
		boundsStore.put("FrameApp", value);
	// FormFrame:
		Map.Entry i;
		FormFrame form;
		Iterator entryIterator = formMap.entrySet().iterator();
		while (entryIterator.hasNext())
		{	i = (Map.Entry)entryIterator.next();
			form = (FormFrame)dereference((WeakReference)i.getValue());
			if (form!=null)
			{	value = encodeBounds(form.getBounds());
				boundsStore.put("Frm_"+(String)i.getKey(), value);
			}
		}
	// QueryDialog:
		entryIterator = searchMap.entrySet().iterator();
		while (entryIterator.hasNext())
		{	i = (Map.Entry)entryIterator.next();
			QueryDialog search = (QueryDialog)dereference((WeakReference)i.getValue());
			if (search!=null)
			{	value = encodeBounds(search.getBounds());
				boundsStore.put("Bus_"+(String)i.getKey(), value);
			}
		}
	// ReportJob:
		entryIterator = reportMap.entrySet().iterator();
		while (entryIterator.hasNext())
		{	i = (Map.Entry)entryIterator.next();
			ReportJob job = (ReportJob)dereference((WeakReference)i.getValue());
			if (job!=null)
			{	Component window = job.getWindow(); // Obtener el rectángulo del informe.
				if (window!=null)
				{	value = encodeBounds(window.getBounds());
					boundsStore.put("Inf_"+(String)i.getKey(), value);
				}
				// A report gives two entries: "Inf_" for its parameter window and "Vis_" for the
				// preview rectangle that getReport later restores.
				Rectangle bounds = job.getBounds(); // Obtener el rectángulo de la vista previa.
				if (bounds!=null)
				{	value = encodeBounds(bounds);
					boundsStore.put("Vis_"+(String)i.getKey(), value);
				}
			}
		}
	// BaseAction:
		entryIterator = processMap.entrySet().iterator();
		while (entryIterator.hasNext())
		{	i = (Map.Entry)entryIterator.next();
			BaseAction job = (BaseAction)dereference((WeakReference)i.getValue());
			if (job!=null)
			{	Component window = job.getPanel();
				if (window!=null)
				{	value = encodeBounds(window.getBounds());
					boundsStore.put("Pro_"+(String)i.getKey(), value);
				}
			}
		}
	}

	public void setConnection(Connection value) throws
	EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException
	{	if (connection != null) throw new IllegalStateException();
		String url = value.getMetaData().getURL();
		if (url.startsWith(urlPrefix)==false)
		{	throw new SQLException("El URL '"+url+"' no coincide con '"+urlPrefix+"'.");
		}
		else
		{	dbName = url.substring(url.lastIndexOf('/')+1);
		}
		connection = value;
		loadBounds();
	}

	public String getConnectionName() { return dbName; }

	/**
	 * Default that always fails; subclasses provide the real connection logic.
	 */
	public void openConnection() throws
	EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException
	{	throw new SQLException("No se ha definido: openConnection()");
	}

	/**
	 * Does nothing without a connection. The window cleanup runs on the event thread, and the
	 * connection close runs after it even when the cleanup fails or is interrupted. On the event
	 * thread the close goes through logTo; otherwise closer runs directly, and its checked
	 * exceptions reach the caller undeclared via rethrowUnchecked. Clearing statusPanel makes the
	 * next about dialog build a new one.
	 */
	public void closeConnection() throws
	SQLException, EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException
	{	if (connection==null) return;
		System.out.println("Cerrando conexión...");
		// Bounds are captured before the windows are disposed, so a reconnect reopens them where
		// they were.
		final Runnable runnable = () -> { captureBounds(); closeForms(); closeReports(); closeProcesses(); closeSearches(); };
		final ThrowingRunnable closer =
		() ->
		{ try
		  {	connection.close(); connection = null; statusPanel = null;	}
			catch (Throwable er) { throw rethrowUnchecked(er); }
		};
		if (EventQueue.isDispatchThread())
		{	try { runnable.run(); } finally { logTo(closer); }
		}
		else
		{	try { EventQueue.invokeAndWait(runnable); } catch (InterruptedException | InvocationTargetException e) { return; } finally { closer.run(); }
		}
	}

	/**
	 * Reconnects to the same database name. Credentials are kept, so login connects again without
	 * showing the dialog.
	 */
	public void reconnect() throws EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException
	{	closeConnection(); setConnection(login(dbName));
	}

	/**
	 * Saves and disposes every live form, then empties the map so the next getForm creates a new
	 * one.
	 */
	private void closeForms()
	{	Iterator formIterator = formMap.values().iterator();
		while (formIterator.hasNext())
		{	FormFrame form = (FormFrame)dereference((WeakReference)formIterator.next());
			if (form!=null)
			{	form.persistBounds(); form.dispose();
			}
		}
		formMap.clear();
	}

	private void closeReports()
	{	Iterator reportIterator = reportMap.values().iterator();
		while (reportIterator.hasNext())
		{	ReportJob report = (ReportJob)dereference((WeakReference)reportIterator.next());
			if (report!=null)
			{	DesktopFrame desktopFrame = report.getWindow();
				if (desktopFrame!=null)
				{	desktopFrame.persistBounds();
					desktopFrame.dispose();
				}
			}
		}
		reportMap.clear();
	}

	private void closeProcesses()
	{	Iterator processIterator = processMap.values().iterator();
		while (processIterator.hasNext())
		{	BaseAction process = (BaseAction)dereference((WeakReference)processIterator.next());
			if (process!=null)
			{	DesktopFrame desktopFrame = process.getPanel();
				if (desktopFrame!=null)
				{	desktopFrame.persistBounds();
					desktopFrame.dispose();
				}
			}
		}
		processMap.clear();
	}

	private void closeSearches()
	{	Iterator searchIterator = searchMap.values().iterator();
		while (searchIterator.hasNext())
		{	QueryDialog search = (QueryDialog)dereference((WeakReference)searchIterator.next());
			if (search!=null)
			{	search.saveState(); search.dispose();
			}
		}
		searchMap.clear();
	}

	public Connection getConnection() { return connection; }

	/**
	 * A null user clears the credentials, which makes the next login show the dialog.
	 */
	public void setCredentials(String user, String password)
	{	credentials = user==null ? null : new Credentials(user, password);
	}

	public Credentials getCredentials() { return credentials; }

	/**
	 * Both role checks require credentials to be set.
	 */
	public boolean isDba()
	{	return "DBA".equals(getCredentials().getUser());
	}

	public boolean isAdminOrDba()
	{	final String name = getCredentials().getUser();
		return "DBA".equals(name) || "ADMIN".equals(name);
	}

	public MainToolBar getToolBar() { return toolBar; }

	public JDesktopPane getDesktop() { return desktop; }

	/**
	 * Autocommit is turned off, so callers must commit. Any failure, checked or not, is rethrown
	 * as is without being declared.
	 */
	public Connection connect(String database, String user, String password)
	{	try
		{	System.out.println("Conectando...");
			Connection cn = ConnectionFactory.connect(urlPrefix + database, user, password);
			cn.setAutoCommit(false);
			return cn;
		}
		catch (Throwable er) { throw rethrowUnchecked(er); }
	}

	/**
	 * There are three paths. With no credentials and isDriverLoaded() false, the database name is
	 * cleared and DBA defaults are set. With credentials, it connects once and failures propagate
	 * through logTo. Otherwise the dialog loop repeats until connect succeeds or the user cancels,
	 * which throws SQLException. Failed attempts are logged and the dialog is shown again.
	 */
	public Connection login(String db) throws
	EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException
	{	final String database = db;
		final ResultHolder resultHolder = new ResultHolder();
		if (credentials==null && isDriverLoaded()==false)
		{	setDatabaseName(null); setCredentials("DBA", "SQL");
		}
		if (credentials!=null)
		{	logTo
			(	() ->
				resultHolder.set(connect(database, credentials.getUser(), credentials.getPassword()))
			);
		}
		else
		{	LoginDialog dialog = initialize();
			dialog.setServerAddress(databaseName);
			while(resultHolder.getObject()==null)
			{	dialog.showCentered();
				setDatabaseName(dialog.getServerAddress());
				if (dialog.isAccepted()==false)
				{	throw new SQLException("Se ha cancelado la conexión.");
				}
				else
				{	final String user = dialog.getUser();
					final String password = dialog.getPassword();
					try
					{	logTo
						(	() ->
							{	resultHolder.set(connect(database, user, password));
								setCredentials(user, password);
							}
						);
					}
					catch (AssertionError | Exception e) { logError(e); }
				}
			}
			dialog.dispose();
		}
		return (Connection)resultHolder.getObject();
	}

	/**
	 * Opens a second connection to the current URL with the stored credentials. It needs both a
	 * connection and credentials, and autocommit is off.
	 */
	public Connection connectWithCredentials() throws SQLException
	{	Connection cn = ConnectionFactory.connect
		(	connection.getMetaData().getURL(),
			credentials.getUser(),
			credentials.getPassword()
		);
		cn.setAutoCommit(false); return cn;
	}

	/**
	 * Overridable factory for the login dialog; the application name is passed as its title.
	 */
	protected LoginDialog initialize() { return new LoginDialog(this, appName); }

	/**
	 * Fails unless overridden; addNewWindowItem logs that failure.
	 */
	protected void showNow()
	{	throw new UnsupportedOperationException();
	}

	protected FormFrame createForm(String fileName) { return null; }

	protected ReportJob createReport(String reportName) { return null; }

	protected BaseAction createProcess(String actionName) { return null; }

	protected QueryDialog createSearch(String tableName) { return null; }

	/**
	 * Queued on the event thread. Negative coordinates become 0, non-resizable frames keep their
	 * current size, and the frame is then shifted or shrunk to fit the desktop. Example: on a
	 * 1000x700 desktop, x=800 with w=400 becomes x=600, and w=1200 becomes x=0 with w=1000. The
	 * minimum size is applied last, and a non-Long entry is ignored.
	 */
	private void restoreFrameBounds(final String key, final JInternalFrame frame)
	{	EventQueue.invokeLater
		(	() ->
			{	try
				{	Long encodedValue = (Long)boundsStore.get(key);
					if (encodedValue != null)
					{	int x      = decodeX(encodedValue),
						y      = decodeY(encodedValue),
						width  = decodeWidth(encodedValue),
						height = decodeHeight(encodedValue);
						if (x<0) x = 0; if (y<0) y = 0;
						if (frame.isResizable() == false)
						{	Dimension size = frame.getSize();
							width = size.width; height = size.height;
						}
						Dimension size = desktop.getSize();
						if (x+width > size.width)
						{	if (width < size.width)
							{	x = size.width - width;
							}
							else
							{	x = 0; width = size.width;
							}
						}
						if (y+height > size.height)
						{	if (height < size.height)
							{	y = size.height - height;
							}
							else
							{	y = 0; height = size.height;
							}
						}
						Dimension minSize = frame.getMinimumSize();
						if (width  < minSize.width ) width  = minSize.width;
						if (height < minSize.height) height = minSize.height;
						frame.reshape(x, y, width, height);
					}
				}
				catch (ClassCastException e) {}
			}
		);
	}

	/**
	 * Returns the cached live form or builds one under a busy indicator that is hidden in finally.
	 * A null from createForm throws IllegalArgumentException naming the form. "Frm_"+name is the
	 * key for both restored bounds and the help topic.
	 */
	public synchronized FormFrame getForm(String fileName)
	{	FormFrame frame = (FormFrame)dereference((WeakReference)formMap.get(fileName));
		if (frame==null)
		{	BusyIndicator busy = new BusyIndicator(this); busy.show();
			try
			{	frame = createForm(fileName);
				if (frame != null)
				{	formMap.put(fileName, wrapReference(frame));
					String key = "Frm_"+fileName;
					restoreFrameBounds(key, frame);
					if (hasHelpTopic(key)) frame.setReportName(key);
				}
				else
				{	throw new IllegalArgumentException("Formulario: "+fileName);
				}
			}
			finally { busy.hide(); }
		}
		return frame;
	}

	/**
	 * Same caching as getForm, plus restoring the preview rectangle from "Vis_". The one column
	 * and one row are reset on every call, for cached and new reports alike.
	 */
	public synchronized ReportJob getReport(String reportName)
	{	ReportJob report = (ReportJob)dereference((WeakReference)reportMap.get(reportName));
		if (report==null)
		{	BusyIndicator busy = new BusyIndicator(this); busy.show();
			try
			{	report = createReport(reportName);
				if (report != null)
				{	reportMap.put(reportName, wrapReference(report));
					FormDialog frame = report.getWindow();
					if (frame != null)
					{	String key = "Inf_"+reportName;
						restoreFrameBounds(key, frame);
						if (hasHelpTopic(key)) frame.setHelpTopic(key);
					}
					// Restaurar posición y tamaño de la vista previa:
					Long rect = (Long)boundsStore.get("Vis_"+reportName);
					if (rect!=null)
					{	report.setBounds
						(	decodeX(rect), decodeY(rect),
							decodeWidth(rect), decodeHeight(rect)
						);
					}
				}
				else
				{	throw new IllegalArgumentException("Informe: "+reportName);
				}
			}
			finally { busy.hide(); }
		}
		report.setColumns(1); report.setRows(1);
		return report;
	}

	/**
	 * Same caching as getForm; bounds and the help topic are restored only when the process has a
	 * panel.
	 */
	public synchronized BaseAction getProcess(String actionName)
	{	BaseAction process = (BaseAction)dereference((WeakReference)processMap.get(actionName));
		if (process==null)
		{	BusyIndicator busy = new BusyIndicator(this); busy.show();
			try
			{	process = createProcess(actionName);
				if (process != null)
				{	processMap.put(actionName, wrapReference(process));
					FormDialog frame = process.getPanel();
					if (frame != null)
					{	String key = "Pro_"+actionName;
						restoreFrameBounds(key, frame);
						if (hasHelpTopic(key)) frame.setHelpTopic(key);
					}
				}
				else
				{	throw new IllegalArgumentException("Proceso: "+actionName);
				}
			}
			finally { busy.hide(); }
		}
		return process;
	}

	/**
	 * Same caching as getForm, but only the saved size is restored, and only when both width and
	 * height are positive.
	 */
	public synchronized QueryDialog getSearch(String tableName)
	{	QueryDialog search = (QueryDialog)dereference((WeakReference)searchMap.get(tableName));
		if (search==null)
		{	BusyIndicator busy = new BusyIndicator(this); busy.show();
			try
			{	search = createSearch(tableName);
				if (search != null)
				{	searchMap.put(tableName, wrapReference(search));
					try
					{	Long rect = (Long)boundsStore.get("Bus_"+tableName);
						if (rect!=null && decodeWidth(rect)>0 && decodeHeight(rect)>0)
						{	search.setSize(decodeWidth(rect), decodeHeight(rect));
						}
					}
					catch (ClassCastException e) {}
				}
				else
				{	throw new IllegalArgumentException("Búsqueda: "+tableName);
				}
			}
			finally { busy.hide(); }
		}
		return search;
	}

	/**
	 * Does nothing when permissions forbid the form. Any exception or assertion failure from
	 * creating or editing is logged instead of thrown, so menu actions never propagate it.
	 * showForm passes a null key.
	 */
	public void openForm(String fileName, DataRow key)
	{	try
		{	if (permissions.isFormFree(fileName))
			{	getForm(fileName).edit(key);
			}
		}
		catch (AssertionError | Exception e) { logError(e); }
	}

	public void showForm(String fileName)
	{	openForm(fileName, null);
	}

	/**
	 * Same permission check and logging as openForm, for reports and processes.
	 */
	public void openReport(String reportName)
	{	try
		{	if (permissions.isInfFree(reportName))
			{	getReport(reportName).execute();
			}
		}
		catch (AssertionError | Exception e) { logError(e); }
	}

	public void runReport(String reportName, DataRow parameters)
	{	try
		{	if (permissions.isInfFree(reportName))
			{	getReport(reportName).executeWith(parameters);
			}
		}
		catch (AssertionError | Exception e) { logError(e); }
	}

	public void openProcess(String actionName)
	{	try
		{	if (permissions.isProFree(actionName))
			{	getProcess(actionName).execute();
			}
		}
		catch (AssertionError | Exception e) { logError(e); }
	}

	public void runProcess(String actionName, DataRow parameters)
	{	try
		{	if (permissions.isProFree(actionName))
			{	getProcess(actionName).run(parameters);
			}
		}
		catch (AssertionError | Exception e) { logError(e); }
	}

	/**
	 * These variants queue the call on the event thread, so they can be called from any thread.
	 */
	public void openFormLater(final String fileName, final DataRow key)
	{	EventQueue.invokeLater(() -> openForm(fileName, key));
	}

	public void runReportLater(final String reportName, final DataRow parameters)
	{	EventQueue.invokeLater(() -> runReport(reportName, parameters));
	}

	public void runProcessLater(final String actionName, final DataRow parameters)
	{	EventQueue.invokeLater(() -> runProcess(actionName, parameters));
	}

	// Información de Ayuda:
	public void setHelpIndex(HelpBuilder value)
	{	helpIndex = value;
		// Wires the toolbar's manual button only for a non-null index; a null index leaves the
		// previous listener in place.
		if (helpIndex != null)
		{	toolBar.manual.setActionListener(event -> showHelp(helpIndex.getFirstLink()));
		}
	}

	private boolean hasHelpTopic(String key)
	{	return helpIndex!=null && helpIndex.hasTopic(key);
	}

	/**
	 * The help frame is built once and reused. Its size is set only at creation: 2/3 of the
	 * desktop width and 4/5 of its height, e.g. a 1200x900 desktop gives 800x720. It shares the
	 * toolbar's navigation buttons.
	 */
	public void showHelp(String link)
	{	if (helpFrame == null)
		{	BusyIndicator busy = new BusyIndicator(this); busy.show();
			try
			{	helpFrame = new ManPageFrame("Ayuda", helpIndex, toolBar.first,toolBar.previous,toolBar.next,toolBar.last);
				helpFrame.setFrameIcon(IconRegistry.infoIcon);
				Dimension dimension = getDesktop().getSize();
				helpFrame.setSize((dimension.width*2)/3, (dimension.height*4)/5);
				getDesktop().add(helpFrame);
			}
			finally { busy.hide(); }
		}
		helpFrame.showPage(link);
	}

	/**
	 * DBA gets a submenu with backup, restore and documents items. ADMIN gets only the backup item
	 * directly in the menu, and any other user gets nothing. Both items go through
	 * addProcessEntry, so permissions still filter them.
	 */
	public void addBackupMenu(
		JMenu menu, String backupProcess, String restoreProcess)
	{	String user = getCredentials().getUser(); 
		if (user.equals("DBA"))
		{	JMenu subMenu = addSubMenu(menu, "Copia de seguridad");
			addSearchItem(subMenu, backupProcess, "Guardar");
			addSearchItem(subMenu, restoreProcess, "Restaurar");	
			addDocumentsItem(subMenu);
		}
		else		
		if (user.equals("ADMIN"))
		{	addSearchItem(menu, backupProcess, "Copia de seguridad");
		}
	}

	/**
	 * Opens the "files" folder under the jar directory with the system desktop. A missing folder
	 * is reported through logLine, and other failures are logged.
	 */
	private void addDocumentsItem(JMenu menu)
	{	JMenuItem item = addMenuItem(menu, "Documentos", IconRegistry.genericIcon);
		item.addActionListener
		(	event ->
			{	try
				{	File file = new File(DataDirectory.getJarDir()+"files");
					if (file.exists())
					{	Desktop.getDesktop().open(file);
					}
					else
					{	logLine
						(	"No existe la carpeta de documentos.\n"+
							"Es posible que no exista porque todavía no se haya"+
							" añadido ningún documento."
						);
					}
				}
				catch (Exception e) { logError(e); }
			}
		);
	}

	// Preferencias y Salir:
	public JMenuItem addPreferencesItem(JMenu menu)
	{	JMenuItem item = addMenuItem(menu, "Preferencias", IconRegistry.preferencesIcon);
		item.addActionListener
		(	event ->
			{	PreferencesDialog dialog = new PreferencesDialog(this);
				dialog.showCentered(); dialog.dispose();
			}
		);
		return item;
	}

	public JMenuItem addExitItem(JMenu menu)
	{	JMenuItem item = addMenuItem(menu, "Salir", IconRegistry.exitIcon);
		// The window closes only when every internal frame agrees in canClose.
		item.addActionListener
		(	event -> { if (canClose()) requestClose(); }
		);
		return item;
	}

	// Menú de la aplicación:
	public NameRegistry getPermissions() { return permissions; }

	/**
	 * Hook: no session information unless a subclass overrides it.
	 */
	public SignatureCredentials getSessionInfo() { return null; }

	/** Datos de la empresa abierta (la ventana de contabilidad los tiene). */
	public CompanySettings getSettings() { return null; }

	/**
	 * Label and icon come from the menu factory's node for this form.
	 */
	public JMenuItem addFormItem(JMenu menu, String fileName)
	{	MenuNode menuNode = menuFactory.formNode(fileName);
		return addFormEntry(menu, fileName, menuNode.getLabel(), menuNode.getIcon());
	}

	/**
	 * Returns null and adds nothing when the form is not permitted, so callers must accept a null
	 * item.
	 */
	public JMenuItem addFormEntry(JMenu menu,
		final String fileName, String entryText, Icon icon)
	{	JMenuItem item = null;
		if (permissions.isFormFree(fileName))
		{	item = addMenuItem(menu, entryText, icon);
			item.addActionListener(event -> showForm(fileName));
		}
		return item;
	}

	public JMenuItem addFormItemLabeled(JMenu menu,
		String fileName, String entryText)
	{	return addFormEntry(menu, fileName, entryText, IconRegistry.formIcon);
	}

	public JMenuItem addReportItem(JMenu menu, String reportName)
	{	return addReportEntry(menu, reportName,
			menuFactory.reportNode(reportName).getLabel()); 
	}

	public JMenuItem addReportEntry(JMenu menu,
		final String reportName, String entryText)
	{	JMenuItem item = null;
		if (permissions.isInfFree(reportName))
		{	item = addMenuItem(menu, entryText, IconRegistry.reportIcon);
			item.addActionListener(event -> openReport(reportName));
		}
		return item;
	}

	/**
	 * Same pattern as addFormItem, with the label and icon of the process node.
	 */
	public JMenuItem addProcessItem(JMenu menu, String actionName)
	{	MenuNode menuNode = menuFactory.processNode(actionName);
		return addProcessEntry(menu, actionName, menuNode.getLabel(), menuNode.getIcon());	}

	public JMenuItem addProcessEntry(JMenu menu,
		final String actionName, String entryText, Icon icon)
	{	JMenuItem item = null;
		if (permissions.isProFree(actionName))
		{	item = addMenuItem(menu, entryText, icon);
			item.addActionListener(event -> openProcess(actionName));
		}
		return item;
	}

	/**
	 * Despite its name, this adds a process entry with the generic icon.
	 */
	public JMenuItem addSearchItem(JMenu menu, String actionName, String entryText)
	{	return addProcessEntry(menu, actionName, entryText, IconRegistry.genericIcon);
	}

	/**
	 * Errors, including the UnsupportedOperationException from the default showNow, are logged.
	 */
	public JMenuItem addNewWindowItem(JMenu menu)
	{	final JMenuItem item = addMenuItem(menu, "Nueva ventana", IconRegistry.genericIcon);
		item.setMnemonic(KeyEvent.VK_M);
		item.addActionListener
		(	event -> { try { showNow(); } catch (AssertionError | Exception e) { logError(e); } }
		);
		return item;
	}

	public JMenuItem addHelpItem(JMenu menu, String entryText, String fileName)
	{	final String link = fileName;
		final JMenuItem item = addMenuItem(menu, entryText, IconRegistry.infoIcon);
		item.setMnemonic(KeyEvent.VK_M);
		item.addActionListener(event -> showHelp(link));
		return item;
	}

	/**
	 * Storing the info is what makes isAboutEnabled return true.
	 */
	public JMenuItem addAboutItem(JMenu menu, AppInfo info)
	{	aboutInfo = info;
		JMenuItem item = addMenuItem(menu, "Acerca de...", IconRegistry.infoIcon);
		item.addActionListener(event -> showAbout());
		return item;
	}

	/**
	 * Bounds are saved first because releaseResources may reach Diagnostics.exitWith when this is
	 * the last window, and saveBounds also requires the window to still be visible.
	 */
	@Override
	protected void exitOnClose()
	{	saveBounds(); releaseResources();
	}

	@Override
	protected boolean isAboutEnabled() { return aboutInfo!=null; }

	@Override
	public void showAbout() { showPanel(new AboutPanel(aboutInfo)); }

	/**
	 * The owner is the window held in currentWindow while it is alive, otherwise this one. The
	 * status panel always comes from this window.
	 */
	protected void showPanel(JPanel panel)
	{	ApplicationWindow window = null;
		if (currentWindow != null) window = (ApplicationWindow)currentWindow.get();
		if (window==null) window = this;
		AboutDialog.show(window, panel, getStatusPanel());
	}

	/**
	 * Created lazily and dropped by closeConnection.
	 */
	private JPanel getStatusPanel()
	{	if (statusPanel==null) statusPanel = new DiskUsagePanel(this);
		return statusPanel;
	}

	/**
	 * Accepts a null reference, which is what a missing map entry gives.
	 */
	private Object dereference(WeakReference reference)
	{	return reference==null ? null : reference.get();
	}

	private WeakReference wrapReference(Object reference)
	{	return new WeakReference(reference);
	}

	/**
	 * Keeps the text before the first ':', cuts it to 35 characters plus "..." and trims it.
	 * Example: "Clientes: Pérez" gives "Clientes".
	 */
	static String shortTitle(DesktopFrame frame)
	{	final int max = 35;
		String title = frame.getTitle();
		int separator = title.indexOf(':');
		if (separator != -1) title = title.substring(0, separator);
		if (title.length() > max)
		{	title = title.substring(0, max) + "...";
		}
		return title.trim();
	}

	/*
		Rectángulo codificado en un long:
			bits 56-63: contador de guardados,
			bits 42-55: x, bits 28-41: y,
			bits 14-27: ancho, bits 0-13: alto (0 a 16383 cada uno).
	*/

	private long encodeBounds(Rectangle bounds)
	{	final long result = 0;
		// The counter starts at 0 and negative x or y is clamped to 0. Example: (10,20,800,600)
		// gives 10<<42 | 20<<28 | 800<<14 | 600. Sizes above 16383 fail the asserts when enabled
		// and are masked to 14 bits otherwise.
		return withHeight(withWidth
		(	withY(withX(result, Math.max(0, bounds.x)),
				Math.max(0, bounds.y)), bounds.width), bounds.height
		);
	}

	/**
	 * The top 8 bits hold the save counter used by saveBounds.
	 */
	private int decodeState(long value)
	{	return (int)((value >> 56) & 0xFF);
	}

	/**
	 * Keeps the low 56 bits and replaces only the counter byte.
	 */
	private long withState(long value, int state)
	{	assert (state>=0 && state<=0xFF);
		// 0x00FFFFFFFFFFFFFF
		return (value & 0x00FFFFFFFFFFFFFFL) | (((long)state & 0xFF) << 56);
	}

	private int decodeX(long value)
	{	return (int)((value >> 42) & 0x3FFF);
	}

	/**
	 * Each with-method clears only its own 14-bit field, so the other fields and the counter
	 * survive.
	 */
	private long withX(long value, int x)
	{	assert (x>=0x0000 && x<=0x3FFF);
		// 0xFF0003FFFFFFFFFF
		return (value & 0xFF0003FFFFFFFFFFL) | (((long)x & 0x3FFF) << 42);
	}

	/**
	 * Each decode-method shifts its field down and masks it to 14 bits, giving 0 to 16383.
	 */
	private int decodeY(long value)
	{	return (int)((value >> 28) & 0x3FFF);
	}

	private long withY(long value, int y)
	{	assert (y>=0x0000 && y<=0x3FFF);
		// 0xFFFFFC000FFFFFFF
		return (value & 0xFFFFFC000FFFFFFFL) | (((long)y & 0x3FFF) << 28);
	}

	private int decodeWidth(long value)
	{	return (int)((value >> 14) & 0x3FFF);
	}

	private long withWidth(long value, int width)
	{	assert (width>=0x0000 && width<=0x3FFF);
		// 0xFFFFFFFFF0003FFF
		return (value & 0xFFFFFFFFF0003FFFL) | (((long)width & 0x3FFF) << 14);
	}

	private int decodeHeight(long value)
	{	return (int)(value & 0x3FFF);
	}

	/**
	 * Height occupies the lowest 14 bits, so no shift is needed.
	 */
	private long withHeight(long value, int height)
	{	assert (height>=0x0000 && height<=0x3FFF);
		// 0xFFFFFFFFFFFFC000
		return (value & 0xFFFFFFFFFFFFC000L) | ((long)height & 0x3FFF);
	}

	/**
	 * Runs only while this frame is active and the menu is not already open. The menu is rebuilt
	 * on each call from getAllFrames, with frame 0 placed last. Synthetic Up and Down presses are
	 * then sent to the menu to move its keyboard selection.
	 */
	private void cycleWindows()
	{	if (isActive() == false || popupMenu.isVisible()==true) return;
		if (SwingStyle.isCrossPlatformLookAndFeel())
		{	popupMenu.setBorder(HoverMenu.menuBorder);
		}
		JInternalFrame[] frameList = desktop.getAllFrames();
		// An empty desktop shows no menu.
		if (frameList.length==0) return;
		while (popupMenu.getComponentCount() > 0) popupMenu.remove(0);
		for (int index=1; index<frameList.length; index += 1)
		{	popupMenu.add(new FrameMenuItem((DesktopFrame)frameList[index]));
		}
		popupMenu.add(new FrameMenuItem((DesktopFrame)frameList[0]));
		popupMenu.pack();
		popupMenu.show(desktop, 1, 1);
		KeyEvent event = new KeyEvent(
			popupMenu, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
			0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		popupMenu.dispatchEvent(event);
		event = new KeyEvent(
			popupMenu, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
			0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		popupMenu.dispatchEvent(event);
	}

	/**
	 * Hook: no subtitle unless a subclass overrides it.
	 */
	public String getSubtitle() { return null; }

	// Propietario de la consola:
	@Override
	public PrintStream stdOut() { return outputStream; }
	/**
	 * Errors go to the window's own ErrorStream, as do logError and logLine.
	 */
	@Override
	public PrintStream stdErr() { return errorStream; }
	/**
	 * Runs r through Diagnostics with the waiting output stream as the target.
	 */
	@Override
	public void logTo(ThrowingRunnable r) throws
	SQLException, EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException, SocketException
	{	Diagnostics.runSafelyTo(outputStream, r);
	}

	@Override
	public void logError(Throwable e)
	{	Diagnostics.printErrorTo(errorStream, e);
	}

	@Override
	public void logLine(String message)
	{	Diagnostics.printLineTo(errorStream, message);
	}

	// Relanza cualquier excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{	throw (T)thrown;
	}
}
