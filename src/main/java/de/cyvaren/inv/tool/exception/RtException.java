package de.cyvaren.inv.tool.exception;

import de.cyvaren.inv.tool.Str;

/** Thrown when a common runtime exception occurs.
 */
public class RtException extends RuntimeException
	{
	private static final long serialVersionUID = -3271735711245038716L;

	public static final String MSG = "Runtime exception";

	/** new RtException(MSG)
	 */
	public RtException()
		{
		this(MSG);
		}

	/** new RtException((nil(msg)==null)?MSG:nil(msg))
	 */
	public RtException(String msg)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG);
		}

	/** super(MSG, t)
	 */
	public RtException(Throwable t)
		{
		super(MSG, t);
		}

	/** super((Str.nil(msg)==null)?MSG:Str.nil(msg), t)
	 */
	public RtException(String msg, Throwable t)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG, t);
		}
	}
