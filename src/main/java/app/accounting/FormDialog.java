package app.accounting;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import lib.util.ValueHolder;
import lib.util.Diagnostics;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;

/**
 * Internal frame for a data-entry form whose fields live in one DataRow; toolbar actions are wired
 * per frame and only active while it has focus.
 */
public class FormDialog extends DesktopFrame implements RecordHandler
{
	/**
	 * Held weakly so an open form does not keep the main window reachable; getOwner returns null
	 * once it has been collected.
	 */
	private WeakReference app;
	private DataRow components;
	private QueryCursor txManager;
	private int callDepth;
	private ArrayList extraValues;
	private ArrayList foreignKeys;
	private ArrayList bindings;
	private LinkedHashMap onCommitValues;
	private LinkedHashSet postCommitActions;
	private HashMap storedValues;
	private boolean checked= false;
	private boolean saving= false;
	private boolean calculateOnOpen= false;
	private boolean autoCalculate= true;
	private boolean editable= true;
	ActionListener okListener, clearListener, insertListener, calculateListener, deleteListener, saveListener, helpListener;
	String acceptText= "Aceptar";
	Icon acceptIcon= IconRegistry.acceptIcon;
	
	public FormDialog(ApplicationWindow aplication, String title)
	{
		super(title);
		app= new WeakReference(aplication);
		components= new DataRow();
		// Needs the owner's connection, so the owner must be live when the form is built.
		txManager= new QueryCursor(getConnection());
		setOkAction(true);
		setClearAction(true);
		((JComponent) getContentPane()).setBorder(contentBorderNoTop);
		addInternalFrameListener(new FrameFocusListener(this));
		getOwner().getDesktop().add(this);
	}
	
	/**
	 * When the content is exactly one GridFormPanel with no border of its own, the frame border is
	 * given to that panel; on native Mac the no-top variant becomes the full four-sided border.
	 */
	private void fixContentBorder()
	{
		Component[] frames= getContentPane().getComponents();
		if (frames.length == 1 && frames[0] instanceof GridFormPanel
			&& ((GridFormPanel) frames[0]).getBorder() == null)
		{
			Border border= ((JComponent) getContentPane()).getBorder();
			if (SwingStyle.isNativeMac() && contentBorderNoTop.equals(border))
				border= contentBorder;
			((GridFormPanel) frames[0]).setBorder(border);
		}
	}
	
	/**
	 * Runs once, on first restore, after every key and binding has been declared, so each binding
	 * can see all foreign keys.
	 */
	private void applyBindings()
	{
		fixContentBorder();
		if (foreignKeys == null || bindings == null)
			return;
		for (Iterator iter= bindings.iterator(); iter.hasNext();)
		{
			ControlBinding key= (ControlBinding) iter.next();
			String fkName= key.getValue();
			int index= fkName.indexOf(',');
			// Prefix keeps the trailing comma so "A" matches "A,B" and "A" but not "AB"; for "A,B"
			// the prefix is "A,".
			String prefix= index > 0? fkName.substring(0, index + 1): fkName + ',';
			for (Iterator links= foreignKeys.iterator(); links.hasNext();)
			{
				FormForeignKeyLink fkey= (FormForeignKeyLink) links.next();
				// Every matching key overwrites the binding, so the last match in declaration
				// order wins.
				if (matchesBinding(fkey, key, prefix))
				{
					key.setValue(fkey.fkName);
					key.mergeValues(fkey.keyValues);
					key.setHint(null);
				}
			}
		}
	}
	
	/**
	 * Matches only when the name starts with the prefix, both sides have the same number of
	 * fields, and each field pair uses the very same ValueHolder object, not just an equal value.
	 */
	private boolean matchesBinding(FormForeignKeyLink fkey, ControlBinding key,
		String prefix)
	{
		if (!(fkey.fkName + ',').startsWith(prefix))
			return false;
		if (fkey.fieldNames.length != key.info.getSelectedValues().length)
			return false;
		for (int a= 0; a < fkey.fieldNames.length; ++a)
		{
			String fieldName= fkey.fieldNames[a];
			String keyName= key.info.getSelectedValues()[a];
			if (key.getValues().getCellByName(keyName) != fkey.keyValues
				.getCellByName(fieldName))
				return false;
		}
		return true;
	}
	
	/**
	 * Devuelve la conexión actual de la base de datos que se está utilizando en la aplicación.
	 */
	public Connection getConnection()
	{
		return getOwner().getConnection();
	}
	
	/**
	 * Devuelve la ventana principal de la aplicación.
	 */
	public ApplicationWindow getOwner()
	{
		return (ApplicationWindow) app.get();
	}
	
	/**
	 * Devuelve el panel de botones con los comandos básicos de mantenimiento.
	 */
	public MainToolBar getToolBar()
	{
		return getOwner().getToolBar();
	}
	
	/**
	 * Inicializa el comportamiento del botón Aceptar.
	 * @param enable si ha de mostrarse o no el botón.
	 */
	public void setOkAction(boolean enable)
	{
		// Order is checks, calculate, then commit; the finally rollback after a commit only
		// discards work done after it, and it also runs when allowsCalculate is false.
		okListener= !enable ? null: (ActionListener) evt -> {
			BusyIndicator indicator= new BusyIndicator(getOwner());
			try
			{
				runChecks();
				if (allowsCalculate())
				{
					calculate();
					if (editable)
						commit();
				}
			} catch (AssertionError T)
			{
				cancelWithError(T);
			} catch (Exception T)
			{
				cancelWithError(T);
			} finally
			{
				// Always runs, even after a commit or an earlier rollback in cancelWithError, so a
				// failure leaves no open transaction.
				rollbackTransaction();
				indicator.hide();
			}
		};
	}
	
	/**
	 * Inicializa el comportamiento del botón Limpiar.
	 * @param enable si ha de mostrarse o no el botón.
	 */
	public void setClearAction(boolean enable)
	{
		clearListener= !enable ? null: (ActionListener) evt -> {
			BusyIndicator indicator= new BusyIndicator(getOwner());
			try
			{
				if (confirmClear())
					resetRecord();
			} catch (AssertionError T)
			{
				handleError(T);
			} catch (Exception T)
			{
				handleError(T);
			} finally
			{
				indicator.hide();
			}
		};
	}
	
	/**
	 * Inicializa la acción de calcular.
	 * @param enable si ha de mostrarse o no el botón.
	 */
	public void setCalculateAction(boolean enable)
	{
		if (enable)
			calculateListener= (ActionListener) evt -> {
				try
				{
					recalculate();
				} catch (AssertionError T)
				{
					handleError(T);
				} catch (Exception T)
				{
					handleError(T);
				}
			};
		else
		{
			calculateListener= null;
			// A form with no calculate action cannot calculate on open either.
			calculateOnOpen= false;
		}
	}
	
	/**
	 * Inicializa la acción de borrar.
	 * @param enable si ha de mostrarse o no el botón.
	 */
	public void setDeleteAction(boolean enable)
	{
		deleteListener= !enable ? null: (ActionListener) evt -> {
			try
			{
				deleteRecord();
				commit();
			} catch (AssertionError T)
			{
				cancelWithError(T);
			} catch (Exception T)
			{
				cancelWithError(T);
			} finally
			{
				rollbackTransaction();
			}
		};
	}
	
	/**
	 * Inicializa la acción de guardar.
	 * @param enable si ha de mostrarse o no el botón.
	 */
	public void setSaveAction(boolean enable)
	{
		saveListener= !enable ? null: (ActionListener) evt -> {
			try
			{
				saveRecord();
				commit();
			} catch (AssertionError T)
			{
				cancelWithError(T);
			} catch (Exception T)
			{
				cancelWithError(T);
			} finally
			{
				rollbackTransaction();
			}
		};
	}
	
	public void setCalculateOnOpen(boolean value)
	{
		// Calculating on open needs the listener, so it is created on demand.
		if (value && calculateListener == null)
			setCalculateAction(true);
		this.calculateOnOpen= value;
	}
	
	public void setAutoCalculate(boolean value)
	{
		this.autoCalculate= value;
	}
	
	public boolean allowsCalculate()
	{
		return true;
	}
	
	public boolean confirmClear()
	{
		return Dialogs.confirm(this, getTitle(), "¿Desea limpiar el diálogo?", "Sí",
			"No", Dialogs.QUESTION);
	}
	
	public void calculate() throws IOException, SQLException
	{
		executeQuery((ThrowingRunnable) () -> {
			System.out.println("Calculando...");
			calculateStep();
		});
		// Runs only after the calculation step has finished.
		if (autoCalculate)
			onCalculate();
	}
	
	private void runChecks() throws SQLException, EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{
		// Nothing declared means nothing to check, so the output wrapper is skipped.
		if (foreignKeys == null && onCommitValues == null
			&& postCommitActions == null)
			return;
		// Keys are looked up first, then commit checks in insertion order, then post-commit
		// actions; the first failure stops the rest.
		executeQuery((ThrowingRunnable) () -> {
			System.out.println("Comprobando...");
			if (foreignKeys != null)
				for (Iterator keys= foreignKeys.iterator(); keys.hasNext();)
				{
					// Read again, though the code is unchanged: another window may have saved the row.
					FormForeignKeyLink key= (FormForeignKeyLink) keys.next();
					key.forget();
					key.lookup();
				}
			if (onCommitValues != null)
				QueryUtil.runAll(onCommitValues);
			if (postCommitActions != null)
				for (Iterator actions= postCommitActions.iterator(); actions.hasNext();)
				{
					ThrowingRunnable action= (ThrowingRunnable) actions.next();
					action.run();
				}
		});
	}
	
	public void calculateStep() throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		try
		{
			accept();
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}
	
	/** Trabajo del botón Aceptar en las ventanas que lo definen (informes, exportaciones). */
	public void accept() throws IOException, SQLException
	{
	}
	
	/** Con false, Aceptar no confirma la transacción: la ventana sólo lee (informes). */
	public void setEditable(boolean value)
	{
		editable= value;
	}
	
	/**
	 * Limpia los valores de la ficha y devuelve el foco al primer campo.
	 */
	@Override
	public void resetRecord() throws SQLException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		executeQuery((ThrowingRunnable) this::loadValues);
		focusFirstField();
	}
	
	public void loadValues()
	{
		// Extra values are copied aside before the clear so that non-null ones survive it.
		Object[] extras= null;
		if (extraValues != null)
		{
			extras= new Object[extraValues.size()];
			for (int a= 0; a < extras.length; ++a)
			{
				ValueHolder item= (ValueHolder) extraValues.get(a);
				extras[a]= item.getObject();
			}
		}
		// Clears the fields and both key rows before the stored values go back, so a default wins
		// over stale input.
		components.clearValues();
		if (foreignKeys != null)
			for (Iterator keys= foreignKeys.iterator(); keys.hasNext();)
			{
				FormForeignKeyLink key= (FormForeignKeyLink) keys.next();
				key.keyValues.clearValues();
				key.valuesNeeded.clearValues();
			}
		// Kept values go back before the stored ones, so what a stored value's listeners set (the
		// account that Tipo gives in Evolución anual) is not undone; a kept value still wins over its
		// own cell's stored one. The keys take the kept codes and names as they are, so a code that a
		// listener sets next is looked up again.
		if (extraValues != null)
		{
			for (int a= 0; a < extras.length; ++a)
				if (extras[a] != null)
					((ValueHolder) extraValues.get(a)).setValue(extras[a]);
			runForeignKeyLinks();
		}
		if (storedValues != null)
			for (Iterator values= storedValues.entrySet().iterator(); values
				.hasNext();)
			{
				Map.Entry value= (Map.Entry) values.next();
				int kept= extraValues == null ? -1 : extraValues.indexOf(value.getKey());
				if (kept >= 0 && extras[kept] != null)
					continue;
				Object item= value.getValue();
				if (item instanceof ValueHolder)
					item= ((ValueHolder) item).getObject();
				((ValueHolder) value.getKey()).setValue(item);
			}
		// Resolves keys again against the restored values so lookup fields match their codes.
		runForeignKeyLinks();
	}
	
	/**
	 * Vuelve a calcular los resultados de la ficha.
	 */
	public void recalculate() throws SQLException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		executeQuery((ThrowingRunnable) () -> {
			System.out.println("Calculando...");
			onCalculate();
		});
	}
	
	public void onCalculate()
	{
	}
	
	/**
	 * Borra el registro actual.
	 */
	public void deleteRecord() throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException,
		SQLException
	{
	}
	
	/**
	 * Guarda la ficha actual.
	 */
	public void saveRecord() throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException,
		SQLException
	{
	}
	
	/**
	 * Devuelve el primer componente enabled de la ficha.
	 */
	public JComponent firstEnabledField()
	{
		int count= components.columnCount();
		// DataRow columns are 1-based here.
		for (int a= 1; a <= count; ++a)
		{
			ValueHolder item= components.getCell(a);
			if (item instanceof JComponent)
			{
				JComponent component= (JComponent) item;
				if (component.isEnabled())
					return component;
			}
		}
		return null;
	}
	
	/**
	 * Solicita el foco para el primer campo de la ficha.
	 */
	public void focusFirstField()
	{
		JComponent component= firstEnabledField();
		if (component != null)
			SwingStyle.requestFocusAfter(2, component);
	}
	
	private QueryDialog lookupSearch(String name)
	{
		return getOwner().getSearch(name);
	}
	
	@Override
	public void showOptionMessage(String code, DataRow components, String table,
		String id)
	{
		// Foreign keys must be declared before any check is added with handleTransfer, since that
		// raises callDepth.
		if (callDepth > 0)
			throw new IllegalStateException(
				"Las claves ajenas deben indicarse antes que las llamadas a procedimientos almacenados.");
		if (foreignKeys == null)
			foreignKeys= new ArrayList();
		foreignKeys.add(new FormForeignKeyLink(this, code, components, table, id));
	}
	
	@Override
	public void showMessage(String code, DataRow components, String table)
	{
		showOptionMessage(code, components, table, null);
	}
	
	public void bindNamedField(String fkName, DataRow keys, String code, boolean bool)
	{
		bindField(fkName, keys, lookupSearch(code), bool);
	}
	
	public void bindField(String fkName, DataRow keys, QueryDialog info, boolean detail)
	{
		bindFieldNamed(fkName, keys, info, detail, null);
	}
	
	public final void bindFieldNamed(String fkName, DataRow keys, QueryDialog info, boolean detail,
		String tooltip)
	{
		if (bindings == null)
			bindings= new ArrayList();
		String[] fieldNames= TextUtil.split(fkName);
		for (int a= 0; a < fieldNames.length; ++a)
		{
			String fieldName= fieldNames[a];
			if (keys.isInstanceByName(fieldName, JComponent.class))
				bindings.add(new ControlBinding(this, fieldName,
					getToolBar().navigator, txManager, keys, info, detail, tooltip));
		}
	}
	
	@Override
	public void showWarning(String code, DataRow components, String table)
	{
		bindLookup(code, components, lookupSearch(table));
	}
	
	public void bindLookup(String fkName, DataRow keys, QueryDialog info)
	{
		bindField(fkName, keys, info, info.isCodeEnabled());
	}
	
	public void addRelationPair(String key, DataRow components, String table,
		String id)
	{
		// Declares the key against the search's table for these values (a contact search gives the
		// table of the row's type) and a lookup binding for the same fields.
		showOptionMessage(key, components, lookupSearch(table).keyOf(components),
			id);
		showWarning(key, components, table);
	}
	
	public void addCodeLookup(ValueHolder code, String table, String id)
	{
		addRelationPair("CODIGO", new DataRow(code), table, id);
	}
	
	public void addCodeLookupPair(ValueHolder code, ValueHolder text, String table, String id)
	{
		addRelationPair("CODIGO", new DataRow(code, text), table, id);
	}
	
	public void addCodeLookupPair(ValueHolder code, ValueHolder text, String table)
	{
		addCodeLookupPair(code, text, table, null);
	}
	
	public void requireField(final ValueHolder cell, final String message)
	{
		// Check runs on commit: a null value stops the save with the given message.
		handleTransfer(cell, (ThrowingRunnable) () -> {
			Object value= cell.getObject();
			if (value == null)
				throw new RequiredFieldException(message);
		});
	}
	
	public void requireColumn(String name, String message)
	{
		requireField(components.getCellByName(name), message);
	}
	
	public void setRequired(final ValueHolder cell, final Object value, String message)
	{
		requireField(cell, message);
		storeValue(cell, value);
	}
	
	public void setDefaultValue(final ValueHolder cell, final Object value)
	{
		// On commit, a null field takes the default, read at that moment when it is a ValueHolder, so it
		// follows live values.
		handleTransfer(cell, (ThrowingRunnable) () -> {
			Object cellValue= cell.getObject();
			if (cellValue == null)
			{
				Object defaultValue= value;
				if (defaultValue instanceof ValueHolder)
					defaultValue= ((ValueHolder) defaultValue).getObject();
				cell.setValue(defaultValue);
			}
		});
		storeValue(cell, value);
	}
	
	@Override
	public void handleResult(ThrowingRunnable action)
	{
		handleTransfer(null, action);
	}
	
	@Override
	public void handleTransfer(final ValueHolder cell, final ThrowingRunnable action)
	{
		QueryUtil.bindAction(cell, action);
		if (onCommitValues == null)
			onCommitValues= new LinkedHashMap();
		// Registering the same action twice keeps the first cell and its position in the order.
		if (!onCommitValues.containsKey(action))
			onCommitValues.put(action, cell);
	}

	/**
	 * Vuelve a buscar las claves ajenas para asegurarse de que los valores encontrados
	 * coinciden con los indicados.
	 */
	public final void runForeignKeyLinks()
	{
		// The saving flag stops reentry, since resolve itself calls back here after each query.
		if (foreignKeys != null && !saving)
			try
			{
				saving= true;
				for (Iterator keys= foreignKeys.iterator(); keys.hasNext();)
					((FormForeignKeyLink) keys.next()).resolve();
			} finally
			{
				saving= false;
			}
	}
	
	@Override
	public DataRow getRecord()
	{
		return components;
	}
	
	/** Los campos de la ventana por nombre de columna (como getRecord). */
	public DataRow getParameters()
	{
		return components;
	}
	
	private void triggerAccept()
	{
		getToolBar().save.doClick();
	}
	
	/**
	 * Añade listeners de teclado a una lista de campos para gestionar la tecla Intro.
	 */
	public void addKeyListeners(final JComponent ...components)
	{
		for (int a= 0; a < components.length; ++a)
		{
			JComponent component= components[a];
			if (component instanceof Configurable)
				((Configurable) component).setOptional(false);
			component.addKeyListener(new FormEnterKeyListener(this, components,
				component));
		}
	}
	
	public Object getStoredValue(ValueHolder cell)
	{
		if (storedValues == null)
			return null;
		Object value= storedValues.get(cell);
		if (value instanceof ValueHolder)
			value= ((ValueHolder) value).getObject();
		return value;
	}
	
	public void restoreValue(ValueHolder cell)
	{
		cell.setValue(getStoredValue(cell));
	}
	
	public void storeValue(ValueHolder cell, Object value)
	{
		// A stored value replaces any extra-value entry for the same cell.
		if (extraValues != null)
			extraValues.remove(cell);
		if (storedValues == null)
			storedValues= new LinkedHashMap();
		// Removed before put so the LinkedHashMap moves the cell to the end of the order.
		storedValues.remove(cell);
		storedValues.put(cell, value);
		if (value instanceof ValueHolder)
			cell.setValue(((ValueHolder) value).getObject());
		else
			cell.setValue(value);
	}
	
	public void addExtraValue(ValueHolder cell)
	{
		if (extraValues == null)
			extraValues= new ArrayList();
		extraValues.add(cell);
	}
	
	@Override
	public void restore()
	{
		try
		{
			// Bindings and pack happen only on the first restore.
			if (!checked)
			{
				applyBindings();
				checked= true;
				pack();
			}
			if (calculateOnOpen)
				recalculate();
			refreshLookups();
		} catch (AssertionError T)
		{
			handleError(T);
		} catch (Exception T)
		{
			handleError(T);
		}
		// Still runs when recalculating or refreshing the lookups fails, so the frame always opens.
		super.restore();
		focusFirstField();
	}
	
	/**
	 * Indica el tema que abre el botón de ayuda; con null se desactiva.
	 */
	public void setHelpTopic(String topic)
	{
		if (topic == null)
			helpListener= null;
		else
			helpListener= (ActionListener) evt -> getOwner().showHelp(topic);
	}
	
	public void setAcceptText(String text)
	{
		this.acceptText= text;
	}
	
	public void setAcceptIcon(Icon icon)
	{
		this.acceptIcon= icon;
	}
	
	@Override
	public final void refreshLookups() throws SQLException, EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		executeQuery((ThrowingRunnable) this::runForeignKeyLinks);
	}

	private void commit() throws SQLException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		if (getConnection() != null)
			executeQuery((ThrowingRunnable) () -> {
				try
				{
					System.out.println("Confirmando...");
					getConnection().commit();
				} catch (Throwable throwable)
				{
					throw rethrow(throwable);
				}
			});
	}
	
	private void rollbackTransaction()
	{
		try
		{
			// Failures are ignored; this runs in finally blocks and must not hide the first error.
			executeQuery((ThrowingRunnable) getConnection()::rollback);
		}
		catch (AssertionError T)
		{
		}
		catch (Exception T)
		{
		}
	}
	
	private void cancelWithError(Throwable cause)
	{
		System.out.println("Cancelando...");
		rollbackTransaction();
		handleError(cause);
	}
	
	@Override
	public PrintStream getOutStream()
	{
		return getOwner().stdOut();
	}
	
	@Override
	public PrintStream getErrorOutput()
	{
		return getOwner().stdErr();
	}
	
	@Override
	public void executeQuery(ThrowingRunnable action) throws SQLException, EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		Diagnostics.runSafelyTo(getOutStream(), action);
	}
	
	@Override
	public void logMessage(String text)
	{
		getOwner().logLine(text);
	}
	
	@Override
	public void handleError(Throwable cause)
	{
		getOwner().logError(cause);
	}
	
	/**
	 * Relanza la excepción sin declararla.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T
	{
		// Unchecked cast lets checked exceptions pass through lambdas that do not declare them.
		throw (T) throwable;
	}
	
	private static final EmptyBorder contentBorder= new EmptyBorder(4, 4, 4, 4);
	/**
	 * Only native Mac leaves out the top inset.
	 */
	private static final EmptyBorder contentBorderNoTop= SwingStyle.isNativeMac() ?
		new EmptyBorder(0, 4, 4, 4): contentBorder;
}
