// Stand-in for the maker's platform class com.quaretec.shr.util.profiling.PerfMonitor: performance probes, switched off.
package com.quaretec.shr.util.profiling;

public class PerfMonitor {
    public static boolean isPlatformEnabled() { return false; }

    public static int startEvent(Class source, String eventName) { return -1; }

    public static void stopEvent(int handle, Object data, String message) { }
}
