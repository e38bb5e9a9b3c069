package de.cyvaren.inv.tool.exception;

import de.cyvaren.inv.tool.Str;

/** Thrown to indicate that a method has been passed an illegal argument.
 */
public class ArgException extends RuntimeException
	{
	private static final long serialVersionUID = 6066700861721210243L;

	public static final String MSG = "Illegal argument exception";

	/** new ArgException("Illegal argument exception").
	 */
	public ArgException()
		{
		this(MSG);
		}

	/** new ArgException((nil(msg)==null)?"Illegal argument exception":nil(msg))
	 */
	public ArgException(String msg)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG);
		}

	/** super("Illegal argument exception", t)
	 */
	public ArgException(Throwable t)
		{
		super(MSG, t);
		}

	/** super((Str.nil(msg)==null)?"Illegal argument exception":Str.nil(msg), t)
	 */
	public ArgException(String msg, Throwable t)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG, t);
		}
	}
