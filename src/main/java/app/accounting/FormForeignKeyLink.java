/*
 * Ties code fields of a DataRow to a row read from fkName: when the codes change, queryMatch loads
 * the row and copies its key columns into the same DataRow. When nothing matches, those key
 * columns are cleared. valuesNeeded keeps the values of the last lookup, so shouldLoad can tell
 * whether the codes or the keys changed, and busy blocks re-entry while a load runs. Text-field
 * codes get a validator that resolves on each validation. lookup throws when no row is found and a
 * message is set, while resolve returns false and then reruns the dialog's links.
 */
package app.accounting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ConstantValue;
import lib.util.TextUtil;

class FormForeignKeyLink
{
	String fieldNames[];
	private String keyNames[], allKeys[];
	String fkName;
	private String message;
	DataRow keyValues, valuesNeeded;
	private boolean busy;
	final FormDialog dialog;
	
	FormForeignKeyLink(FormDialog forms, String codes, DataRow values, String fkName, String message)
	{
		dialog= forms;
		busy= false;
		fieldNames= TextUtil.split(codes);
		// Columns holding ConstantValue cells are dropped from the keys; valuesNeeded remembers what
		// was last looked up, to detect changes.
		keyNames= allKeys= TextUtil.split(values.keyOf(fieldNames));
		keyValues= values;
		this.fkName= fkName;
		this.message= message;
		ArrayList computed= new ArrayList();
		for (int a= 0; a < allKeys.length; ++a)
		{
			String key= allKeys[a];
			if (!values.isInstanceByName(key, ConstantValue.class))
				computed.add(key);
		}
		// With no ConstantValue column, valuesNeeded is built from values; otherwise it is a fresh
		// row holding just the code columns and the kept key columns.
		if (allKeys.length == computed.size())
			valuesNeeded= new DataRow(values);
		else
		{
			allKeys= keyNames=
				(String[]) computed.toArray(new String[computed.size()]);
			valuesNeeded= new DataRow();
			for (int a= 0; a < fieldNames.length; ++a)
				valuesNeeded.addColumn(fieldNames[a]);
			for (int a= 0; a < allKeys.length; ++a)
				valuesNeeded.addColumn(allKeys[a]);
		}
		for (int a= 0; a < fieldNames.length; ++a)
		{
			// Only the last code field reports a missing row, so a code made of several fields is
			// judged once all parts are present.
			boolean last= a + 1 == fieldNames.length;
			final ValueHolder cell= keyValues.getCellByName(fieldNames[a]);
			if (cell instanceof ValidatedTextField)
			{
				((ValidatedTextField) cell).setUpperCase(true);
				((ValidatedTextField) cell)
					.addValidator((Function<Boolean,Boolean>) b1 -> {
						boolean found;
						try
						{
							found= resolve();
						} catch (AssertionError error)
						{
							dialog.handleError(error);
							return false;
						}
						catch (Exception t)
						{
							dialog.handleError(t);
							return false;
						}
						// No error is shown when b1 is false, a row was found, the field is not
						// the last one, or there is no message; otherwise the error dialog is
						// shown and the input is rejected.
						if (!b1 || found || !last || FormForeignKeyLink.this.message == null)
							return true;
						Dialogs.showMessage(dialog, "Error",
							"No se ha encontrado: "
								+ FormForeignKeyLink.this.message,
							"Aceptar", Dialogs.ERROR);
						return false;
					});
			}
		}
		// Key columns filled by the lookup are disabled for editing.
		for (int a= 0; a < keyNames.length; ++a)
		{
			String key= keyNames[a];
			ValueHolder cell= keyValues.getCellByName(key);
			if (cell instanceof JComponent)
				((JComponent) cell).setEnabled(false);
		}
	}
	
	/**
	 * True when any field is null.
	 */
	private boolean hasMissingKeys()
	{
		for (int i= 0; i < fieldNames.length; ++i)
			if (keyValues.getValueByName(fieldNames[i]) == null)
				return true;
		return false;
	}
	
	private void clearKeys()
	{
		for (int a= 0; a < keyNames.length; ++a)
		{
			String key= keyNames[a];
			assert !keyValues.isInstanceByName(key, ConstantValue.class);
			keyValues.setValueByName(key, null);
		}
		valuesNeeded.copyFrom(keyValues);
		// With a message and all codes present, the codes in valuesNeeded are nulled, so the next
		// shouldLoad sees codes changed but keys equal (both null) and looks them up again.
		// Without a message, both sides match and no reload happens.
		if (message != null && !hasMissingKeys())
			for (int a= 0; a < fieldNames.length; ++a)
				valuesNeeded.setValueByName(fieldNames[a], null);
	}
	
	/** Makes the next lookup read the row again, as if its code had just been typed. */
	final void forget()
	{
		valuesNeeded.copyFrom(keyValues);
		for (int a= 0; a < fieldNames.length; ++a)
			valuesNeeded.setValueByName(fieldNames[a], null);
	}
	
	private boolean shouldLoad()
	{
		if (busy)
			return false;
		if (hasMissingKeys())
		{
			clearKeys();
			return false;
		}
		// Loads when exactly one side differs: new codes with the last keys, or changed keys with
		// the same codes. When both changed, valuesNeeded takes the current values and nothing is
		// loaded; when neither changed, nothing is loaded either.
		boolean sameFields= keyValues.sameValuesFor(valuesNeeded, fieldNames);
		boolean sameKeys= keyValues.sameValuesFor(valuesNeeded, allKeys);
		if (!sameFields && !sameKeys)
			valuesNeeded.copyFrom(keyValues);
		return sameFields ^ sameKeys;
	}
	
	final void lookup()
	{
		if (!shouldLoad())
			return;
		try
		{
			try
			{
				busy= true;
				if (!queryMatch())
				{
					clearKeys();
					if (message != null)
					{
						throw new SQLException(
								"No se ha encontrado: " + message);
					}
				}
			} finally
			{
				busy= false;
			}
		} catch (Throwable throwable)
		{
			// The rethrow lets the checked SQLException leave a method with no throws clause; the
			// inner finally has already reset busy.
			throw rethrow(throwable);
		}
	}
	
	final boolean resolve()
	{
		boolean ok= true;
		if (shouldLoad())
			try
			{
				busy= true;
				if (!queryMatch())
				{
					ok= false;
					clearKeys();
				}
				// Runs every link again through the dialog, which skips the run when it is already
				// running them; busy keeps this link from reloading meanwhile.
				dialog.runForeignKeyLinks();
			} finally
			{
				busy= false;
			}
		return ok;
	}
	
	private boolean queryMatch()
	{
		DataRow row= new DataRow(keyValues);
		if (QueryUtil.loadRecord(dialog.getConnection(), fkName, fieldNames, row))
		{
			keyValues.copyFrom(row);
			// A match counts only if, after the copy, keyValues still holds the loaded codes and
			// keys; then valuesNeeded records them as the last lookup.
			if (keyValues.sameValuesFor(row, fieldNames) && keyValues
				.sameValuesFor(row, keyNames))
			{
				valuesNeeded.copyFrom(row);
				return true;
			}
		}
		return false;
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T
	{
		throw (T)throwable;
	}

}
