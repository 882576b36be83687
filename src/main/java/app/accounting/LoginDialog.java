/*
 * Modal login dialog that collects a user, a password, and a server host, port and optional code.
 * It fills its fields from the per-user preferences node bd4/login. Pressing the toolbar button,
 * or Enter in the password field, runs the required-field checks and closes with accepted set.
 * After super.showCentered returns, only an accepted dialog writes back the values that differ
 * from the snapshots taken by setUser and setServerAddress. The getters return localhost and
 * MonitorServer.DEFAULT_PORT when the host or port field is empty.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import lib.util.ObjectUtil;
import lib.util.Diagnostics;

/**
 * Ventana de dialogo con datos de usuario.
 */
public class LoginDialog extends BaseDialog 
{
	/**
	 * Only used to route save errors to ApplicationWindow's log when the owner is one; other parents
	 * fall back to handleError.
	 */
	private Frame parentFrame;

	ToolBarButton acceptButton;
	
	private ValidatedTextField userField;
	private SecureField passwordField;
	private ValidatedTextField hostField;
	private IntegerField portField;
	private IntegerField codeField;
	/**
	 * Set only by onAccept after validation succeeds, and cleared each time the dialog is shown,
	 * so an earlier acceptance never triggers a save.
	 */
	private boolean accepted;
	/**
	 * Snapshots from setUser and setServerAddress; savePreferences writes a key only when its
	 * field no longer equals the snapshot, so a null snapshot makes any non-null value count as
	 * changed.
	 */
	private String savedUser;
	private String savedHost;
	private Integer savedPort;
	private Integer savedCode;

	public LoginDialog(Frame parent, String title)
	{
		super(parent, title, true);
		setResizable(false);
		parentFrame = parent;
		
		acceptButton = new ToolBarButton(IconRegistry.acceptIcon);
		userField = new ValidatedTextField(20);
		passwordField = new SecureField(20);
		hostField = new ValidatedTextField(22);
		portField = new IntegerField(5, false);
		codeField = new IntegerField(4, false);
		
		accepted = false;
		passwordField.setOptional(false);
		hostField.setLimitLength(false);
		// Routes Enter in the password field to acceptButton.doClick, so the keyboard path runs
		// the same checks as the button.
		passwordField.addKeyListener(new LoginKeyAdapter(this));
		userField.setText("");
		passwordField.setText("");
		hostField.setText("localhost");
		// These are defaults; loadPreferences at the end of the constructor replaces each one that
		// has a stored value.
		portField.setValue(MonitorServer.DEFAULT_PORT);
		
		JPanel bar = new JPanel(new BorderLayout());
		getContentPane().add(bar);
		
		PreferencesDialog.registerButton(acceptButton, "Aceptar", event -> {
			onAccept();
		});
		JToolBar loginToolBar = new JToolBar();
		loginToolBar.setFloatable(false);
		loginToolBar.setBorderPainted(true);
		loginToolBar.add(acceptButton);
		loginToolBar.add(new JLabel("  Aceptar"));
		ToolBarButton.addToToolBar(this, loginToolBar);
		// The toolbar insets depend on the look and feel: one set for cross-platform, one for
		// macOS, one for everything else.
		if (SwingStyle.isCrossPlatformLookAndFeel()) {
			loginToolBar.setBorder(new EmptyBorder(6, 6, 6, 5));
		} else if (Diagnostics.isMacOs) {
			loginToolBar.setBorder(new EmptyBorder(6, 8, 0, 7));
		} else {
			loginToolBar.setBorder(new EmptyBorder(6, 6, 6, 7));
		}
		enableDragging(loginToolBar);
		
		new JLabel(" Usuario:").setFont(SwingStyle.boldFont);
		GridFormPanel loginPanel = new GridFormPanel();
		loginPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		loginPanel.addFieldRow("Usuario:", userField);
		loginPanel.addFieldWithIcon("Clave:", passwordField, IconRegistry.acceptIcon);
		
		GridFormPanel connectPanel = new GridFormPanel();
		connectPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		connectPanel.addFieldRow("Dirección:", hostField);
		connectPanel.addFieldRow("Puerto:", portField);
		connectPanel.addLabel("  Código:");
		connectPanel.addComponent(codeField);
		
		TabbedPane tabs = new TabbedPane();
		tabs.setTabPlacement(JTabbedPane.BOTTOM);
		tabs.addTab("  Login  ", loginPanel);
		tabs.addTab("Servidor BD4", connectPanel);
		tabs.setBorder(SwingStyle.isNativeMac() ? new EmptyBorder(0, 0, 3, 0) : new EmptyBorder(0, 6, 4, 6));
		
		bar.add(loginToolBar, BorderLayout.NORTH);
		bar.add(tabs, BorderLayout.CENTER);
		pack();
		// Runs last so that stored values overwrite the literal defaults set above.
		loadPreferences();
	}
	
	@Override
	public void showCentered()
	{
		passwordField.setCaretPosition(0);
		accepted = false;
		// Focus goes to the user field when it is empty, otherwise straight to the password.
		if (userField.getObject() == null) {
			SwingStyle.requestFocusAfter(2, userField);
		} else {
			SwingStyle.requestFocusAfter(2, passwordField);
		}
		super.showCentered();
		// Save failures do not reopen the dialog; they go to the main window's log when the parent
		// is an ApplicationWindow, otherwise to handleError.
		if (accepted) {
			try {
				savePreferences();
			} catch (BackingStoreException e) {
				if (parentFrame instanceof ApplicationWindow) {
					((ApplicationWindow)parentFrame).logError(e);
				} else {
					handleError(e);
				}
			}
		}
	}
	
	/**
	 * Returns true when the field is empty, meaning validation failed; before returning it shows a
	 * message naming userText and moves focus back to that field.
	 */
	private boolean validateRequired(ValidatedTextField hv, String userText)
	{
		if (hv.getObject() == null) {
			Dialogs.showMessage(this, getTitle(), "Es necesario introducir " + userText + ".", "Aceptar", Dialogs.DEFAULT_OPTION);
			SwingStyle.requestFocusSafely(hv);
			return true;
		}
		return false;
	}
	
	/**
	 * Checks user, host and port in that order; the first empty one stops acceptance, and neither
	 * the password nor the code is checked here.
	 */
	private void onAccept()
	{
		if (validateRequired(userField, "el usuario")) return;
		if (validateRequired(hostField, "la dirección")) return;
		if (validateRequired(portField, "el puerto")) return;
		accepted = true;
		requestClose();
	}
	
	public boolean isAccepted()
	{
		return accepted;
	}
	
	public void setUser(String value)
	{ 
		// Null becomes an empty field; the stored user is upper-cased, and the snapshot is taken
		// from the field afterwards.
		userField.setText(value == null ? "" : value.toUpperCase());
		savedUser = userField.getStringValue();
	}
	
	public String getUser()
	{
		// Upper-cases again because text typed after setUser may be lower case; an empty field
		// gives null.
		String value = (String)userField.getObject();
		if (value != null) value = value.toUpperCase();
		return value;
	}
	
	public String getPassword()
	{
		return passwordField.getPasswordText();
	}
	
	public String getHost()
	{
		String value = hostField.getText().trim();
		return value.length() == 0 ? "localhost" : value;
	}
	
	public int getPort()
	{
		Integer value = portField.getValue();
		return value == null ? MonitorServer.DEFAULT_PORT : value;
	}
	
	/**
	 * Builds host:port with an optional /code suffix, for example db:7000/3, or db:7000 when the
	 * code field is empty.
	 */
	public String getServerAddress()
	{
		StringBuilder b = new StringBuilder();
		b.append(getHost());
		b.append(':');
		b.append(getPort());
		
		Integer code = getCode();
		if (code != null) {
			b.append('/');
			b.append(code);
		}
		
		return b.toString();
	}
	
	/**
	 * Parses host[:port][/code]; for example db:7000/3 sets host db, port 7000 and code 3, db/3
	 * sets host and code and leaves the port as it was, and an empty host part becomes localhost.
	 */
	public void setServerAddress(String value)
	{
		if (value != null) {
			int p = value.indexOf(':');
			int s = value.indexOf('/');
			if (p < 0) {
				int end = s < 0 ? value.length() : s;
				hostField.setText(end > 0 ? value.substring(0, end) : "localhost");
			} else {
				hostField.setText(p > 0 ? value.substring(0, p) : "localhost");
				p++;
				int end = s < 0 ? value.length() : s;
				portField.setText(value.substring(p, end));
			}
			if (s >= 0) codeField.setText(value.substring(s + 1));
		}
		// Snapshots are taken even for a null value, so the fields as they stand count as
		// unchanged.
		savedHost = hostField.getStringValue();
		savedPort = portField.getValue();
		savedCode = codeField.getValue();
	}
	
	public Integer getCode()
	{
		return codeField.getValue();
	}
	
	private void loadPreferences()
	{
		Preferences prefs = getPreferences();
		String user = prefs.get("user", null);
		String host = prefs.get("host", null);
		// A value of -1 means the key is absent, and the field keeps its default.
		int port = prefs.getInt("port", -1);
		int code = prefs.getInt("code", -1);
		if (user != null) userField.setObject(user);
		if (host != null) hostField.setObject(host);
		if (port != -1) portField.setObject(port);
		if (code != -1) codeField.setObject(code);
	}
	
	private void savePreferences() throws BackingStoreException
	{
		Preferences prefs = getPreferences();
		if (!ObjectUtil.equal(savedUser, userField.getStringValue())) {
			prefs.put("user", userField.getStringValue());
		}
		if (!ObjectUtil.equal(savedHost, hostField.getStringValue())) {
			prefs.put("host", hostField.getStringValue());
		}
		Integer port = portField.getValue();
		Integer code = codeField.getValue();
		if (!ObjectUtil.equal(savedPort, port)) {
			// A cleared port or code removes its key, so the next load leaves that field at its
			// default.
			if (port == null) {
				prefs.remove("port");
			} else {
				prefs.putInt("port", port);
			}
		}
		if (!ObjectUtil.equal(savedCode, code)) {
			if (code == null) {
				prefs.remove("code");
			} else {
				prefs.putInt("code", code);
			}
		}
		// flush pushes the changes to the backing store and is the source of the
		// BackingStoreException that showCentered handles.
		prefs.flush();
	}
	
	private Preferences getPreferences()
	{
		Preferences prefs = Preferences.userRoot();
		return prefs.node("bd4").node("login");
	}
}
