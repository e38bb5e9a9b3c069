/*
 * Turns any Throwable into an unchecked throw. Errors and RuntimeExceptions are rethrown as they
 * are, and checked ones are wrapped in a RuntimeException. No value is ever returned; the return
 * type lets callers write throw Throw.it(t) where a path must end.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.log.Log;

public class Throw extends Static {

    public static RuntimeException it (Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new RuntimeException(t);
        }
    }

    /**
     * Logs first. If logging itself throws, that failure is dropped and the original t is still
     * thrown in the same way as in it.
     */
    public static RuntimeException withLog (Throwable t) {
        if (t instanceof Error) {
            try {
                Log.log(t);
            } catch (Throwable tt) {
                throw (Error) t;
            }
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            try {
                Log.log(t);
            } catch (Throwable tt) {
                throw (RuntimeException) t;
            }
            throw (RuntimeException) t;
        } else {
            try {
                Log.log(t);
            } catch (Throwable tt) {
                throw new RuntimeException(t);
            }
            throw new RuntimeException(t);
        }
    }

}
