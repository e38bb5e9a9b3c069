/*
 * Declares a one-method contract that maps any object to some result object.
 */
package de.cyvaren.inv.tool.fun;

public interface Eval
	{
	Object eval(Object obj);
	}
