/*
 * Kinds of message that CountdownDialog maps to an option-pane icon; MENSAJE gets none.
 */
package app.accounting;

public enum MessageType
{
	MENSAJE,
	INFORMACION,
	PREGUNTA,
	PELIGRO,
	ERROR;

	/**
	 * Returns a new array on each call, so callers can change it without affecting others.
	 */
	public static MessageType[] copyValues()
	{
		return values().clone();
	}
}
