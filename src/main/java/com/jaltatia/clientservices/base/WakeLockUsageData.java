/*
 * An immutable snapshot of six CPU wake lock counters, filled once by its constructor and read
 * through public final fields.
 */
package com.jaltatia.clientservices.base;

/**
 * CPU wake lock usage since the previous report, from CpuWakeLock.getAndResetWakeLockUsageData.
 */
public class WakeLockUsageData {
    public final int activeCount;
    public final int acquireCount;
    public final int releaseCount;
    public final int activeSegments;
    public final int activeTimeMs;
    public final int activeTimePercent;

    /**
     * Stores the arguments unchecked, in field order; since all six are ints, swapped arguments
     * still compile.
     */
    public WakeLockUsageData(int activeCount, int acquireCount, int releaseCount,
                             int activeSegments, int activeTimeMs, int activeTimePercent) {
        this.activeCount = activeCount;
        this.acquireCount = acquireCount;
        this.releaseCount = releaseCount;
        this.activeSegments = activeSegments;
        this.activeTimeMs = activeTimeMs;
        this.activeTimePercent = activeTimePercent;
    }
}
