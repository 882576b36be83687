/*
 * Document for a NumericField. While the field's limitLength flag is set, it rejects any insert
 * that contains a non-digit or would exceed the field's column count.
 */
package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class DigitsDocument extends FilteredDocument
{
	final NumericField field;


	DigitsDocument(NumericField field)
	{
		this.field = field;
	}


	@Override
	public void insertString(int offset, String text, AttributeSet a) throws BadLocationException
	{
		if (field.limitLength)
		{
			int length = text.length();

			for (int t = 0; t < length; t++)
			{
				char ch = text.charAt(t);

				if (ch < '0' || ch > '9')
				{
					return;
				}
			}
			// The end position is one past the content, hence the +1. With 5 columns and 3
			// characters present, end is 4: inserting 2 gives 6 and is allowed, while inserting 3
			// gives 7 and is rejected whole.
			if (getEndPosition().getOffset() + length > field.getColumns() + 1)
			{
				return;
			}
		}
		super.insertString(offset, text, a);
	}
}
