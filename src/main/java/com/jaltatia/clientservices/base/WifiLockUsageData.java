/*
 * An immutable snapshot of Wi-Fi lock counters, kept as two parallel triples (active, acquire,
 * release), one for high performance locks and one for normal locks.
 */
package com.jaltatia.clientservices.base;

/**
 * Wi-Fi lock usage since the previous report, from
 * PowerManagement.getAndResetNetworkPowerRequirementUsageData.
 */
public class WifiLockUsageData {
    public final int highPerformanceActiveCount;
    public final int highPerformanceAcquireCount;
    public final int highPerformanceReleaseCount;
    public final int normalActiveCount;
    public final int normalAcquireCount;
    public final int normalReleaseCount;

    /**
     * All six parameters are ints stored unchecked in field order, so a swapped pair compiles and
     * silently mislabels the counts.
     */
    public WifiLockUsageData(int highPerformanceActiveCount, int highPerformanceAcquireCount,
                             int highPerformanceReleaseCount, int normalActiveCount,
                             int normalAcquireCount, int normalReleaseCount) {
        this.highPerformanceActiveCount = highPerformanceActiveCount;
        this.highPerformanceAcquireCount = highPerformanceAcquireCount;
        this.highPerformanceReleaseCount = highPerformanceReleaseCount;
        this.normalActiveCount = normalActiveCount;
        this.normalAcquireCount = normalAcquireCount;
        this.normalReleaseCount = normalReleaseCount;
    }
}
