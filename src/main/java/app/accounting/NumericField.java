/*
 * Text field backed by DigitsDocument. It can optionally pad shorter input with leading zeros, up
 * to its column count, through a validator.
 */
package app.accounting;

import java.util.function.Function;

import javax.swing.text.Document;

public class NumericField extends ValidatedTextField
{
	public NumericField(int columns, boolean padWithZeros)
	{
		super(columns);

		if (padWithZeros)
		{
			addValidator((Function<Boolean, Boolean>) focusLost ->
			{
				String text = getText().trim();
				int length = text.length();
				int width = getColumns();

				// Example: with 5 columns, "42" becomes "00042"; empty text and text already at
				// full width are left alone.
				if (length > 0 && length < width)
				{
					StringBuilder builder = new StringBuilder(text);

					for (int t = length; t < width; t++)
					{
						builder.insert(0, '0');
					}
					setText(builder.toString());
					saveOriginal(true);
				}
				return true;
			});

		}
	}


	public NumericField(int columns)
	{
		this(columns, false);
	}


	@Override
	protected Document createDefaultModel()
	{
		return new DigitsDocument(this);
	}
}
