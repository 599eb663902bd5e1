package com.jaltatia.clientservices.base;

import android.content.Context;
import android.os.PowerManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * CpuWakeLock: CPU Power Management with WakeLock support.
 */
public class CpuWakeLock {
    private static final boolean DEBUG_WAKE = false;

    /**
     * Created lazily by setWakeLock on the first acquire or release. It stays null while App has
     * no context.
     */
    private static PowerManager.WakeLock mWakeLock;

    // WakeLock Handle used as signature to ensure a successful call to release the wake lock
    private static long mWakeLockHandle = 0;

    // CPU WakeLock set for debugging, Key = WakeLockHandle, Value = RequesterString
    // RequesterName is used only to make debugging easy, does not have to be unique.
    private final static Map<Long, String> mCpuWakeLockSet = new HashMap<>();

    // ****** For OverloadMonitor, DAC data collection (period between GetAndReset calls)

    // Keep track of number active WakeLocks.
    // Maintain a Locked-Period Counter Start Time (in ms) and cumulative time locked
    // These inform us of the %age WakeLock utilization.
    private static int mActiveWakeLockCount = 0;
    private static int mAcquireCount = 0;
    private static int mReleaseCount = 0;
    private static long mOMLockActiveStartTime = 0;
    private static long mOMLastReportTime = 0;
    private static int mOMLockActiveCumulatedTime = 0;
    private static int mOMLockActiveSegmentCounts = 0;


    private CpuWakeLock() { }

    /**
     * Creates one shared partial wake lock for all callers. Reference counting keeps the CPU awake
     * until every acquire has been matched by a release.
     */
    private static void setWakeLock() {
        Context context = App.getContext();
        if ((mWakeLock == null) && (context != null)) {
            PowerManager powerManager = (PowerManager)context.getSystemService(
                                                                    Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpWakeLock");
            mWakeLock.setReferenceCounted(true);
        }
    }

    /**
     * Acquire the Cpu Wake Lock, to keep the CPU running while the display is off.
     * Wake Lock acquired is a reference counted lock, meaning every acquire WakeLock request
     * must have a subsequent release WakeLock request call to be able to release the WakeLock
     *
     * @return handle identifying this acquisition, to be passed to releaseWakeLock
     */
    public synchronized static long acquireWakeLock(String requesterName) {
        if (mWakeLock == null) {
            setWakeLock();
        }
        // The lock is taken before a handle is issued, so every returned handle stands for one
        // held reference.
        mWakeLock.acquire();

        // Record the fact that this wakeLock was acquired. And generate signature for the call.
        mWakeLockHandle++;
        // After the counter wraps, zero is skipped, so a returned handle is never 0.
        if (mWakeLockHandle == 0) {
            mWakeLockHandle++;
        }
        long returnedWakeLockHandle = mWakeLockHandle;
        mCpuWakeLockSet.put(returnedWakeLockHandle, requesterName);

        // Update Overload Monitor activity info
        mActiveWakeLockCount++;
        mAcquireCount++;
        // Only the change from zero to one active lock opens a new locked segment. Nested acquires
        // extend the open one. For example, acquires at 1000 and 1500 ms with releases at 2000 and
        // 3000 ms give one segment of 2000 ms.
        if (mActiveWakeLockCount == 1) {
            mOMLockActiveStartTime = System.currentTimeMillis();
            mOMLockActiveSegmentCounts++;
        }

        return returnedWakeLockHandle;
    }

    /**
     * Release CPU Wake Lock, WakeLock Release may be reference counted depending on
     * reference_counted = true setting when WakeLock was created.
     *
     * @param wakeLockHandle The reference handle to acquired wake lock
     */
    public synchronized static void releaseWakeLock(long wakeLockHandle) {
        if (mWakeLock == null) {
            setWakeLock();
        }

        // WakeLock must be acquired before it can be released. Update for Overload Monitor
        mActiveWakeLockCount--;
        mReleaseCount++;
        // A reference-counted wake lock throws when released more often than acquired. Checking
        // isHeld first keeps extra releases from failing.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // For debugging only... check to be sure the lock being release was recorded as
        // previously acquired. Log instance of bad lock release.
        String requesterName = mCpuWakeLockSet.remove(wakeLockHandle);
        if (requesterName == null) {
            Log.w("Release cpu wakelock : WARNING: wakeLockHandle ["+ wakeLockHandle +
                    "] is not recorded");
        }
        else if (requesterName.isEmpty()) {
            Log.w("Release cpu wakelock : WARNING: wakeLockHandle ["+ wakeLockHandle +
                    "] has empty requesterName");
        }

        // Update Overload Monitor
        if (mActiveWakeLockCount == 0) {
            long now = System.currentTimeMillis();
            int activeTimePeriod = (int)(now - mOMLockActiveStartTime);
            mOMLockActiveStartTime = 0;
            mOMLockActiveCumulatedTime += activeTimePeriod;
        }
    }

    /**
     * Returns false until the lock has been created. It reads the platform lock state, not the
     * handle map.
     */
    public static boolean isHeld() {
        if (mWakeLock == null) {
            return false;
        }
        else {
            return mWakeLock.isHeld();
        }
    }

    /**
     * Lists every handle acquired and not yet released, with its requester name.
     */
    public synchronized static void logCpuWakeLockDataDetails() {
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("CpuWakeLock - Details of cpuWakeLockSet: ");
        int cpuWakeLockSetSize = mCpuWakeLockSet.size();
        logBuffer.append(" size = "); logBuffer.append(cpuWakeLockSetSize);
        logBuffer.append(" [lockhandle name] :");
        Set<Map.Entry<Long, String>> entrySet = mCpuWakeLockSet.entrySet();
        for (Map.Entry<Long, String> entry : entrySet) {
            logBuffer.append("[");
            logBuffer.append(entry.getKey());
            String requesterName = entry.getValue();
            logBuffer.append(" \"");
            logBuffer.append(requesterName);
            logBuffer.append("\"] ");
        }
        Log.d(logBuffer.toString());
    }

    // These data reflect the status of WakeLock use between period of calls. Getter
    // method GetAndReset will reset these data.
    public synchronized static WakeLockUsageData getAndResetWakeLockUsageData() {
        final int aWakeLockCount = mActiveWakeLockCount;
        final int aAcquireCount = mAcquireCount;
        final int aReleaseCount = mReleaseCount;
        mAcquireCount = 0; // Reset
        mReleaseCount = 0; // Reset
        final long now = System.currentTimeMillis();
        int activeTimePeriod = 0;
        int aActiveTimePeriod;
        int aActiveTimeInPercent = 0;
        int activeSegments = 0;
        // While a lock is still held, the open segment is cut at now and its time so far is
        // reported. The start moves to now, so the next report counts only the remainder. The
        // segment count restarts at 1 because the held segment carries into the next period.
        if (mActiveWakeLockCount > 0) {
            activeTimePeriod = (int)(now - mOMLockActiveStartTime);
            mOMLockActiveStartTime = now;
            // Return OMLockActiveCumulatedTime + time from up till now. Reset start time
            aActiveTimePeriod = mOMLockActiveCumulatedTime + activeTimePeriod;
            activeSegments = mOMLockActiveSegmentCounts;
            mOMLockActiveSegmentCounts = 1;                  // Set as active
        }
        else {
            aActiveTimePeriod = mOMLockActiveCumulatedTime;
            activeSegments = mOMLockActiveSegmentCounts;
            mOMLockActiveSegmentCounts = 0;  // Ended segment
        }
        // Calculate active time in percent since last report
        int reportTimePeriod = 0;
        // The first call has no earlier report, so the percentage stays 0 and the call only sets
        // the baseline.
        if (mOMLastReportTime != 0) {
            reportTimePeriod = (int)(now - mOMLastReportTime);
        }
        if (reportTimePeriod != 0) {
            // Example: 1500 ms locked over a 6000 ms report period gives 25.
            aActiveTimeInPercent = aActiveTimePeriod*100/reportTimePeriod;
        }

        mOMLastReportTime = now;  // Update report period to process
        mOMLockActiveCumulatedTime = 0;  // Reset for new accumulation


        return new WakeLockUsageData(
                aWakeLockCount,
                aAcquireCount,
                aReleaseCount,
                activeSegments,
                aActiveTimePeriod, aActiveTimeInPercent);
    }
}
