/*
 * A lookup binding for one field of a FormDialog, tied to the QueryDialog search that serves it.
 * Refreshing the value reruns the dialog's foreign-key links and then resets the highlight later
 * on the event queue. onFirst shows the search, using the tooltip as its base filter for that one
 * call. onThird opens the form for the key of the current values.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class ControlBinding extends FieldBinding
{
	QueryDialog info;
	private boolean visible;
	final FormDialog dialog;
	
	ControlBinding(FormDialog owner, String fieldName, FormContext context, QueryCursor cursor, DataRow values,
		QueryDialog search, boolean show, String filter)
	{
		// Values come from the search's current selection; with a null filter, the search's own
		// base filter is used.
		super(owner, fieldName, context, true, false, true, cursor, search.getSelectedName(), values,
			search.getSelectedRow(), search.getValue(fieldName), search.getSelectedCode(),
			filter == null ? search.getBaseFilter(): filter);
		dialog= owner;
		info= search;
		visible= show;
	}
	
	@Override
	public void refreshValue() throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException
	{
		super.refreshValue();
		dialog.runForeignKeyLinks();
		BusyIndicator indicator= new BusyIndicator(dialog.getOwner());
		// The reset runs later on the event thread, and errors go to the dialog's handler; the
		// finally hides the busy indicator even when the reset fails.
		EventQueue.invokeLater((Runnable) () -> {
			try
			{
				resetHighlight();
			} catch (AssertionError error)
			{
				dialog.handleError(error);
			} catch (Exception error)
			{
				dialog.handleError(error);
			} finally
			{
				indicator.hide();
			}
		});
	}
	
	@Override
	public void onFirst() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException
	{
		String tooltip= getTooltip();
		String baseFilter= info.getBaseFilter();
		if (tooltip != null)
			info.setBaseFilter(tooltip);
		info.show(getFieldName(), getValues(), visible);
		// Puts the saved base filter back, so the tooltip filter lasts for this one show only.
		if (tooltip != null)
			info.setBaseFilter(baseFilter);
		// Lookups are refreshed only when the user accepted a row in the search.
		if (info.isAccepted())
		{
			dialog.refreshLookups();
			resetHighlight();
		}
	}
	
	@Override
	public void onThird()
	{
		DataRow values= getValues();
		String key= info.keyOf(values);
		dialog.getOwner().openForm(key, values);
	}
}
