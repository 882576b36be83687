/*
 * Five-column field for an hour and minute, caching the parsed XTime in time. Setting text
 * directly clears the cache, and getTime or validate rebuild it from the typed digits. setTime
 * writes the formatted text and the value together. getObject and setObject expose the same value,
 * converting a plain Date.
 */
package app.accounting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.text.Document;

import lib.util.XTime;

public class TimeField extends ValidatedTextField
{
	/**
	 * Null when the text is blank or has not been parsed since it last changed.
	 */
	XTime time;


	public TimeField()
	{
		super(5);
	}


	/**
	 * Only digits are kept. One or two digits are padded as hours, e.g. "9" becomes "0900" and
	 * "14" becomes "1400"; three digits are hour and minutes, e.g. "930" becomes "0930". More
	 * than 4 digits throws ParseException.
	 */
	private XTime parseTime() throws ParseException
	{
		String text = getText();
		assert !text.isEmpty();
		StringBuilder builder = new StringBuilder(5);

		for (int t = 0; t < text.length(); t++)
		{
			char ch = text.charAt(t);

			if (Character.isDigit(ch))
			{
				builder.append(ch);
			}
		}

		// Text with no digits at all becomes "0000", which is 00:00.
		if (builder.length() < 4)
		{
			if (builder.length() % 2 == 1)
			{
				builder.insert(0, '0');
			}
			while (builder.length() < 4)
			{
				builder.insert(2, '0');
			}
		}

		if (builder.length() == 4)
		{
			// With its default leniency, SimpleDateFormat rolls out-of-range values such as "2575"
			// over rather than throwing.
			SimpleDateFormat format = new SimpleDateFormat("HHmm");
			return new XTime(format.parse(builder.toString()));
		}
		throw new ParseException("tamaño no válido", 0);
	}


	@Override
	public void setText(String text)
	{
		// Direct text changes drop the cached value; setTime goes through setTextInternal instead
		// and then stores its own value.
		time = null;
		setTextInternal(text);
	}


	public XTime getTime()
	{
		if (time == null && !hasBlankContent())
		{
			try
			{
				setTime(parseTime());
			}
			catch (ParseException ex)
			{
			}
		}
		return time;
	}


	public void setTime(XTime time)
	{
		setTextInternal(time == null ? "" : time.getHM());
		this.time = time;
	}


	@Override
	public Object getObject()
	{
		return getTime();
	}


	@Override
	public void setObject(Object object)
	{
		if (object != null && !(object instanceof XTime))
		{
			// Any non-XTime object is cast to Date, so other types throw ClassCastException.
			object = new XTime((Date) object);
		}
		setTime((XTime) object);
	}


	@Override
	protected Document createDefaultModel()
	{
		return new NumericDocument(this);
	}


	@Override
	public boolean validate(boolean required)
	{
		try
		{
			if (time == null && !hasBlankContent())
			{
				// isModified is read before setTime rewrites the text, and that earlier value is
				// handed to saveOriginal.
				boolean flag = isModified();
				setTime(parseTime());
				saveOriginal(flag);
			}
			return super.validate(required);
		}
		catch (ParseException ex)
		{
			// Unparsable text clears the field. A required field then fails; otherwise the
			// now-blank field goes through normal validation.
			setTime((XTime) null);
			return (required ? false : super.validate(false));
		}
	}
}
