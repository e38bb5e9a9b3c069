/*
 * Wraps a Callable so that any exception or error it throws is passed to
 * Handle.Single.INST.handleContinue, after which call returns null instead of propagating it.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.flow.Handle;
import java.util.concurrent.Callable;

public final class CallableWithLogging implements Callable {
    private final Callable actualCallable;
    public CallableWithLogging (Callable c) {
        Fix.require(c != null, "c");
        // Unwraps an already wrapped callable so wrappers never nest; because equals and hashCode
        // use the inner callable, a double wrap equals a single one.
        actualCallable = c instanceof CallableWithLogging ? ((CallableWithLogging) c).actualCallable : c;
    }
    public Object call () throws Exception {
        try {
            return actualCallable.call();
        } catch (Exception e) {
            Handle.Single.INST.handleContinue(e);
        } catch (Throwable t) {
            Handle.Single.INST.handleContinue(t);
        }
        // Reached only after a caught throwable, so callers see null for both failures and real
        // null results.
        return null;
    }
    public boolean equals (Object o) {
        return o != null && (this == o ||
                (o instanceof CallableWithLogging &&
                        actualCallable.equals(((CallableWithLogging) o).actualCallable)));
    }
    public int hashCode () {
        return actualCallable.hashCode();
    }
}
