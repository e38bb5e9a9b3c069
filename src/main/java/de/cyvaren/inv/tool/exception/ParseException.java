/*
 * Checked exception for parse failures, whose constructors fall back to MSG whenever Str.nil
 * returns null for the given message.
 */
package de.cyvaren.inv.tool.exception;

import de.cyvaren.inv.tool.Str;

/** Thrown when a parse exception occurs.
 */
public class ParseException extends Exception
	{
	private static final long serialVersionUID = -6532350176956231346L;

	public static final String MSG = "Parse exception";

	/** new ParseException(MSG)
	 */
	public ParseException()
		{
		this(MSG);
		}

	/** new ParseException((nil(msg)==null)?MSG:nil(msg))
	 */
	public ParseException(String msg)
		{
		// The parameter is reassigned to its Str.nil result so that Str.nil runs only once before
		// the null check.
		super(((msg = Str.nil(msg)) != null) ? msg : MSG);
		}

	/** super(MSG, t)
	 */
	public ParseException(Throwable t)
		{
		// The cause keeps its own message, and this exception reports MSG.
		super(MSG, t);
		}

	/** super((Str.nil(msg)==null)?MSG:Str.nil(msg), t)
	 */
	public ParseException(String msg, Throwable t)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG, t);
		}
	}
