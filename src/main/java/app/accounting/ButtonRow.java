/*
 * Bar of option buttons for a CountdownDialog: a click stores the button index in the dialog's
 * selected field and asks the dialog to close.
 */
package app.accounting;

class ButtonRow extends ButtonBar
{
	final CountdownDialog dialog;

	ButtonRow(CountdownDialog dialog, String... options)
	{
		super(options);
		this.dialog = dialog;
	}

	@Override
	public void onButton(int index)
	{
		dialog.selected = index;
		dialog.requestClose();
	}
}
