package de.cyvaren.inv.tool.flow;

import de.cyvaren.inv.tool.Throw;

/** Default throwable handler.
 *
 * <p>Lock less implementation.</p>
 */
public final class Handle extends AbstractHandle
	{
	/** Custom singleton holder.
	 *
	 * <p>A preset {@code init} replaces the default instance.</p>
	 */
	public static class SingleInit
		{
		protected static volatile AbstractHandle init;
		}

	/** Instance holder.
	 */
	public static class Single extends SingleInit
		{
		public static final AbstractHandle INST = init != null ? init : new Handle();
		}

	public static int exit(Throwable t)
		{
		return Single.INST.handleExit(t);
		}

	public static int cont(Throwable t)
		{
		return Single.INST.handleContinue(t);
		}

	private Handle()
		{
		}

	protected Object clone() throws CloneNotSupportedException
		{
		throw new CloneNotSupportedException();
		}

	public int handleExit(Throwable t)
		{
		Throw.withLog(t);
		return -1;
		}

	public int handleContinue(Throwable t)
		{
		Throw.withLog(t);
		return -1;
		}
	}
