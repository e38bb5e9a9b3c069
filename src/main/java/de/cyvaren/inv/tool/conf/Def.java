package de.cyvaren.inv.tool.conf;

import java.nio.charset.Charset;

/** Program behaviour default values.
 * <p>Its state belongs to the current session.</p>
 */
public final class Def {
	/** Instance holder.
	 * <p>Usage: {@code Def.Single.INST.DEBUG}</p>
	 */
	public static class Single
		{
		/** Internal singleton access.
		 */
		public static final Def INST = new Def();
		}

	/** No instance constructor.
	*/
	private Def(){}

	/** Enables debug logging.
	 */
 	public volatile boolean DEBUG = true;

 	/** Echoes file log messages to the standard output.
 	 */
 	public volatile boolean VERBOSE = true;

	/** Default charset name.
     */
	public static final String CHARSET_NAME = "UTF-8";

	public static final Charset CHARSET = Charset.forName(CHARSET_NAME);

	/** Internal tick.
	 */
	public static final long TICK = 50L;

	protected Object clone() throws CloneNotSupportedException
		{
		throw new CloneNotSupportedException();
		}
	}
