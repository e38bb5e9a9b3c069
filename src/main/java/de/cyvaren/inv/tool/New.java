/*
 * Shorthand that wraps a Runnable or Callable in its logging wrapper class.
 */
package de.cyvaren.inv.tool;

import java.util.concurrent.Callable;

public final class New extends Static {

    public static Runnable runnable (Runnable r) { return new RunnableWithLogging(r); }
    public static Callable callable (Callable c) { return new CallableWithLogging(c); }

}
