/*
 * Subclasses register command-line keys mapped to option names, and run picks one option to pass
 * to execute. If the first argument is a registered key, it chooses the option and is dropped from
 * the arguments. Otherwise the single default option is used, or, when there is not exactly one, a
 * modal menu lists the default options. Options marked for confirmation show an about window while
 * execute runs on the event thread. run then calls updateRun, which may replace a Run.jar beside
 * the program jar with the bundled copy when the JVM exits.
 */
package app.accounting;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public abstract class AppLauncher
{
	private lib.util.AppInfo config;
	/**
	 * Option names offered when no key is given; with exactly one, it is used without asking.
	 */
	private ArrayList defaultValues = new ArrayList();
	/**
	 * Option names whose execution is wrapped in the about window.
	 */
	private Set confirmValues = new HashSet();
	/**
	 * Maps key to option name in insertion order, which is also the order printHelp lists them.
	 */
	private Map options = new LinkedHashMap();
	/**
	 * Set on the first call to updateRun and never cleared, so the update check runs at most once
	 * per JVM.
	 */
	private static boolean updating;


	protected AppLauncher(lib.util.AppInfo config)
	{
		this.config = config;
	}


	protected final void addOption(String option, String value)
	{
		addOption(option, value, false, false);
	}


	/**
	 * Under this overload a default option is also a confirm option.
	 */
	protected final void addOption(String option, String value, boolean isDefault)
	{
		addOption(option, value, isDefault, isDefault);
	}


	protected final void addOption(String option, String value, boolean isDefault, boolean isConfirm)
	{
		// A repeated key throws IllegalArgumentException.
		if (options.put(option, value) != null)
		{
			throw new IllegalArgumentException("Clave repetida: " + option);
		}

		if (isDefault)
		{
			defaultValues.add(value);
		}

		if (isConfirm)
		{
			confirmValues.add(value);
		}
	}


	protected abstract void execute(String option, String[] args) throws IOException, SQLException;

	
	public final void run(String[] args)
	{
		lib.util.Diagnostics.recordCallerAt(2);
		String option = null;

		if (args.length > 0)
		{
			// Revisando si se pidió ayuda
			if ("-?".equals(args[0]) || "-help".equals(args[0]))
			{
				printHelp();
			}

			// Extrayendo el nombre de la clave
			if ((option = (String) options.get(args[0])) != null)
			{
				args = Arrays.copyOfRange(args, 1, args.length);
			}
		}

		// Revisando opción por defecto
		if (option != null)
		{
			dispatch(option, args); // Usando opción elegida por línea de comandos
		}
		else if (defaultValues.size() == 1)
		{
			dispatch((String) defaultValues.get(0), args); // Opción por defecto
		}
		else
		{
			showChoice(args); // Opción elegida por el usuario
		}
		// Runs as soon as dispatch returns or has queued its work on the event thread, so it does
		// not wait for execute in the menu or confirm paths.
		updateRun();
	}


	private void printHelp()
	{
		String keys = "-?, -help";
		System.out.println("\nPARAMETROS:\n");
		int width = keys.length();

		for (String key : (Set<String>) options.keySet())
		{
			width = Math.max(width, key.length());
		}
		width += 2;
		// Keys are right-aligned to the longest key plus two. With keys "-a" and "-import", width
		// is max(9, 7) + 2 = 11, giving the format "%11s : %s".
		System.out.printf("%" + width + "s : %s\n", keys, "Mostrar esta ayuda");

		// Each option name is printed only under its first key in insertion order; later keys with
		// the same name are not listed.
		HashSet duplicates = new HashSet();

		for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) options.entrySet())
		{
			String value = entry.getValue();

			if (duplicates.add(value))
			{
				System.out.printf("%" + width + "s : %s\n", entry.getKey(), value);
			}
		}
		System.out.println();
		System.exit(0);
	}


	private void showChoice(String[] args)
	{
		int length = defaultValues.size();
		assert length > 1;
		String[] options = (String[]) defaultValues.toArray(new String[length]);

		// The dialog runs on the event thread; a null selection, from closing without choosing,
		// ends the process.
		EventQueue.invokeLater(() ->
			{
				ChoiceDialog dialog = new ChoiceDialog(options);
				String selection = dialog.select(); // Muestra formulario al usuario
				dialog.dispose();

				if (selection == null)
				{
					lib.util.Diagnostics.exitWith(0);
				}
				dispatch(selection, args);
			});
	}


	private void dispatch(String option, String[] args)
	{
		if (confirmValues.contains(option))
		{
			// The window is shown first, and execute is queued as a further event so it runs after
			// showCentered. The window is disposed after runSafely returns.
			EventQueue.invokeLater(() ->
				{
					AboutPanel panel = createWindow(config);
					BorderedFrame dialog = new BorderedFrame(panel);
					dialog.showCentered();
					EventQueue.invokeLater(() -> {runSafely(option, args); dialog.dispose();});
				});
		}
		else
		{
			runSafely(option, args);
		}
	}


	private void runSafely(String option, String[] args)
	{
		// Any exception or assertion error is reported and ends the process with status 0.
		try
		{
			execute(option, args);
		}
		catch (AssertionError | Exception ex)
		{
			lib.util.Diagnostics.printError(ex);
			System.exit(0);
		}
	}


	/**
	 * Subclasses may override this to show a different panel in the confirmation window.
	 */
	protected AboutPanel createWindow(lib.util.AppInfo config)
	{
		return new AboutPanel(config);
	}


	// Reemplaza el archivo "Run.jar" ubicado junto al programa por la copia incluida como recurso,
	// si su fecha no coincide con la indicada en el manifiesto del programa.
	public static void updateRun()
	{
		if (updating)
		{
			return;
		}

		try
		{
			updating = true;
			URI uri = getJarUri();

			if (uri == null)
			{
				return;
			}
			File jar = new File(uri);
			File runJar = new File(jar.getParent(), "Run.jar");

			if (!runJar.exists())
			{
				return;
			}
			// Value of Run-LastModified in this program's manifest; 0 means absent or not a number
			// and stops the update.
			long lastModified = readLastModified(jar);

			if (lastModified == 0L)
			{
				return;
			}
			if (isSameTime(runJar, lastModified))
			{
				return;
			}
			// The bundled copy is written beside the jar under another name and only moved over
			// Run.jar when the JVM shuts down.
			File update = new File(jar.getParent(), "Run_update.jar");
			extractRunJar(update, lastModified);
			replaceOnExit(update, runJar);
		}
		catch (AssertionError | Exception ex)
		{
			lib.util.Diagnostics.printError(ex);
		}
	}


	// Ubicación del jar que contiene el recurso "Run.jar", o null si no se ejecuta desde un archivo jar
	private static URI getJarUri() throws URISyntaxException
	{
		// Example: a resource URL jar:file:/opt/app/app.jar!/Run.jar yields file:/opt/app/app.jar.
		// A plain file: URL, or a jar URL not on a file, gives null.
		String prefix = "jar:";
		String entry = "/Run.jar";
		String suffix = "!" + entry;
		URL resource = AppLauncher.class.getResource(entry);

		if (resource == null)
		{
			return null;
		}
		String url = resource.toString();

		if (url.startsWith(prefix) && url.endsWith(suffix))
		{
			String path = url.substring(prefix.length());

			if (!path.startsWith("file:"))
			{
				return null;
			}
			String location = path.substring(0, path.length() - suffix.length());
			return new URI(location);
		}
		return null;
	}


	private static long readLastModified(File file) throws IOException
	{
		try (JarFile jar = new JarFile(file, false))
		{
			String value = jar.getManifest().getMainAttributes().getValue("Run-LastModified");

			if (value == null)
			{
				return 0L;
			}

			try
			{
				return Long.parseLong(value);
			}
			catch (NumberFormatException ex)
			{
				return 0L;
			}
		}
	}


	private static void extractRunJar(File file, long lastModified) throws IOException
	{
		// An earlier Run_update.jar that already has the right time is reused rather than
		// extracted again.
		if (isSameTime(file, lastModified))
		{
			return;
		}

		try (InputStream in = AppLauncher.class.getResourceAsStream("/Run.jar");
			OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[4096];
			int read;

			while ((read = in.read(buffer, 0, buffer.length)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		// Stamping the manifest time lets later starts see Run.jar as current once the move has
		// happened.
		file.setLastModified(lastModified);
	}


	private static boolean isSameTime(File file, long time)
	{
		// Times within 2000 ms either way count as equal. A missing file reports 0, so it only
		// matches times near 0.
		return Math.abs(file.lastModified() - time) < 2000L;
	}


	// Al terminar el programa, mueve "source" sobre "target"; en Windows se hace con cmd, tras un ping a localhost
	private static void replaceOnExit(File source, File target)
	{
		Runtime runtime = Runtime.getRuntime();

		runtime.addShutdownHook(new Thread(() ->
			{
				try
				{
					// Skips the move if the update file is gone or Run.jar no longer exists.
					if (!source.exists() || !target.exists())
					{
						return;
					}

					if (lib.util.Diagnostics.isWindows)
					{
						// cmd runs as a separate process, so the move can finish after this JVM
						// has exited; each path is wrapped in quotes for cmd.
						runtime.exec(new String[] {"cmd", "/c", "ping", "localhost", "&", "move", "/Y", "\"" + source + "\"",
							"\"" + target + "\""});
					}
					else
					{
						// On other systems the move is done in place: delete the target, then
						// rename the source onto it.
						target.delete();
						source.renameTo(target);
					}
				}
				catch (Exception ex)
				{
					System.out.println(ex);
				}
			}));
	}


	/**
	 * Returns user.home on macOS when it lies under a Library/Containers directory, which is where
	 * sandboxed apps get their home; returns null otherwise.
	 */
	public static String getMacAppSandboxHome()
	{
		if (!lib.util.Diagnostics.isMacOs)
		{
			return null;
		}
		String home = System.getProperty("user.home");
		return home.contains("/Library/Containers/") ? home : null;
	}


	public static boolean isMacAppSandbox()
	{
		return getMacAppSandboxHome() != null;
	}
}
