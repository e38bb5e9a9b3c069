/*
 * Decorates a Runnable so that any Throwable it throws goes to the shared Handle instance instead
 * of escaping run().
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.flow.Handle;

public final class RunnableWithLogging implements Runnable {
    private final Runnable actualRunnable;
    public RunnableWithLogging (Runnable r) {
        Fix.require(r != null, "r");
        // An existing wrapper is unwrapped, so wrapping twice never stacks layers. equals and
        // hashCode then compare the inner runnable, so two wrappers of the same task are equal.
        actualRunnable = r instanceof RunnableWithLogging ? ((RunnableWithLogging) r).actualRunnable : r;
    }
    public void run () {
        try {
            actualRunnable.run();
        } catch (Throwable t) {
            Handle.Single.INST.handleContinue(t);
        }
    }
    public boolean equals (Object o) {
        return o != null && (this == o ||
                (o instanceof RunnableWithLogging &&
                        actualRunnable.equals(((RunnableWithLogging) o).actualRunnable)));
    }
    public int hashCode () {
        return actualRunnable.hashCode();
    }
}
