package de.cyvaren.inv.tool.exception;

import de.cyvaren.inv.tool.Str;

/** Thrown when an operation is not supported.
 */
public class NoopException extends RuntimeException
	{
	private static final long serialVersionUID = -6497715360519723676L;

	public static final String MSG = "Not supported";

	/** new NoopException(MSG)
	 */
	public NoopException()
		{
		this(MSG);
		}

	/** new NoopException((nil(msg)==null)?MSG:nil(msg))
	 */
	public NoopException(String msg)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG);
		}

	/** super(MSG, t)
	 */
	public NoopException(Throwable t)
		{
		super(MSG, t);
		}

	/** super((Str.nil(msg)==null)?MSG:Str.nil(msg), t)
	 */
	public NoopException(String msg, Throwable t)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG, t);
		}
	}
