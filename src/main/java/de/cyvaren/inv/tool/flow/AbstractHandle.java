package de.cyvaren.inv.tool.flow;

/** Handler for throwables that end or continue a flow.
 */
public abstract class AbstractHandle
	{
	public abstract int handleExit(Throwable t);

	public abstract int handleContinue(Throwable t);
	}
