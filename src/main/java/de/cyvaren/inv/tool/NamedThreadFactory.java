/*
 * Creates non-daemon, normal-priority threads named from a fixed prefix plus a counter, placed in
 * the security manager's thread group if one exists, else the creating thread's group.
 */
package de.cyvaren.inv.tool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {

    private final String threadName;

    /**
     * Starts at -1 so the first incrementAndGet yields 0: prefix "worker" names threads
     * "worker-0", "worker-1", and so on.
     */
    private final AtomicLong threadNo = new AtomicLong(-1);

    public NamedThreadFactory (String threadName) {
        this.threadName = threadName;
    }

    public Thread newThread (Runnable r) {
        Thread t = new Thread(newThreadGroup(), New.runnable(r), threadName + "-" + threadNo.incrementAndGet(), 0);
        // A new thread inherits daemon status and priority from its creating thread, so both are
        // reset here.
        if (t.isDaemon()) t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }

    public static ThreadGroup newThreadGroup () {
        SecurityManager s = System.getSecurityManager();
        return (s != null)? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
    }

}
