/*
 * Provides a non-editable form dialog for a ReportJob. It registers itself as the job's window
 * only when the job has neither a window nor a frame. Accepting it runs the job with the dialog's
 * current record.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Ventana de control del informe.
 */

public class ReportWindow extends FormDialog
{
	final ReportJob job;

	public ReportWindow(ReportJob owner)
	{
		super(owner.getOwner(), owner.getTitle());

		job = owner;

		setFrameIcon(IconRegistry.reportIcon);

		setEditable(false);

		if (owner.window == null && owner.frame == null)
			owner.window = this;
	}

	@Override
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		job.runJob(getRecord());
	}

}
