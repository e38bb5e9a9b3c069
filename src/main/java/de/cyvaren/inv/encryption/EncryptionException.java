package de.cyvaren.inv.encryption;

import de.cyvaren.inv.tool.Str;

/** Thrown when a text is not in the encrypted, or not in the plain form that was expected.
 */
public class EncryptionException extends Exception
	{
	private static final long serialVersionUID = 4517263958212074613L;

	public static final String MSG = "Encryption exception";

	/** super((Str.nil(msg)==null)?MSG:Str.nil(msg), t)
	 */
	public EncryptionException(String msg, Throwable t)
		{
		super(((msg = Str.nil(msg)) != null) ? msg : MSG, t);
		}
	}
