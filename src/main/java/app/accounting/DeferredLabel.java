/*
 * Label that batches text set from outside the event thread. Such calls only store the latest text
 * and start a 200 ms one-shot timer, whose event-thread action shows the text pending then. Calls
 * on the event thread apply at once and drop any pending text.
 */
package app.accounting;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.Timer;

public class DeferredLabel extends JLabel
{
	private String pendingText;
	private final Timer delayTimer;


	public DeferredLabel()
	{
		this("");
	}


	public DeferredLabel(String text)
	{
		super(text);

		delayTimer = new Timer(200, e -> applyPendingText());
		delayTimer.setRepeats(false);
	}


	@Override
	public void setText(String text)
	{
		// delayTimer is still null while the JLabel constructor calls setText, on any thread.
		if (EventQueue.isDispatchThread() || delayTimer == null)
		{
			if (delayTimer != null)
			{
				synchronized (this)
				{
					delayTimer.stop();
					pendingText = null;
				}
			}
			super.setText(text);
			return;
		}
		// Null becomes empty because a null pendingText means nothing is pending.
		if (text == null)
		{
			text = "";
		}

		synchronized (this)
		{
			// Only the first pending update starts the timer; later ones within the 200 ms just
			// replace the text. So 100 rapid updates show once, with the last value.
			if (this.pendingText == null)
			{
				delayTimer.start();
			}
			this.pendingText = text;
		}
	}


	synchronized private void applyPendingText()
	{
		super.setText(pendingText);
		pendingText = null;
	}
}
