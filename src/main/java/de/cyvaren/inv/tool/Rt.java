/*
 * Reports JVM heap figures in bytes, and each figure has a no-argument form that uses the current
 * Runtime.
 */
package de.cyvaren.inv.tool;

public class Rt extends Static {
    
    public static Runtime getRuntime () { return Runtime.getRuntime(); }
    
    public static long memMax () { return memMax(getRuntime()); }
    
    public static long memMax (Runtime runtime) {
        return runtime.maxMemory();
    }
    
    public static long memMaxAvail () { return memMaxAvail(getRuntime()); }
    
    public static long memMaxAvail (Runtime runtime) {
        // Used heap is total minus free, and subtracting it from the maximum leaves what can still
        // be allocated. E.g. max 512 MB, total 200, free 50 gives 362 MB.
        return runtime.maxMemory() -
            (runtime.totalMemory() - runtime.freeMemory());
    }
    
    public static long memUsedByProg () { return memUsedByProg(getRuntime()); }
    
    public static long memUsedByProg (Runtime runtime) {
        return runtime.totalMemory() - runtime.freeMemory();
    }
    
    public static long memUsedByJava () { return memUsedByJava(getRuntime()); }
    
    public static long memUsedByJava (Runtime runtime) {
        // Counts all heap the JVM has reserved so far, including its free part.
        return runtime.totalMemory();
    }

}
