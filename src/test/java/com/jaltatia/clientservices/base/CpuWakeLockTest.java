/*
 * Checks CpuWakeLock's static, process-wide counting: the lock stays held until every handle from
 * acquireWakeLock is released, and getAndResetWakeLockUsageData reports counts gathered since the
 * previous call and then starts over. Each test first drains the report, since the counters
 * outlive a single test.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuWakeLockTest {

    @Test
    public void lockIsHeldUntilEveryAcquireIsReleased() {
        long first = CpuWakeLock.acquireWakeLock("first");
        long second = CpuWakeLock.acquireWakeLock("second");
        // Handles are non-zero and differ per acquire, so each release names exactly one acquire.
        assertNotEquals(0, first);
        assertNotEquals(first, second);

        CpuWakeLock.releaseWakeLock(first);
        assertTrue(CpuWakeLock.isHeld());
        CpuWakeLock.releaseWakeLock(second);
        assertFalse(CpuWakeLock.isHeld());
    }

    @Test
    public void usageReportCountsSinceTheLastReport() {
        CpuWakeLock.getAndResetWakeLockUsageData();
        long outer = CpuWakeLock.acquireWakeLock("outer");
        long inner = CpuWakeLock.acquireWakeLock("inner");
        CpuWakeLock.releaseWakeLock(inner);
        CpuWakeLock.releaseWakeLock(outer);
        CpuWakeLock.releaseWakeLock(CpuWakeLock.acquireWakeLock("again"));
        CpuWakeLock.logCpuWakeLockDataDetails();

        WakeLockUsageData data = CpuWakeLock.getAndResetWakeLockUsageData();
        assertEquals(0, data.activeCount);
        assertEquals(3, data.acquireCount);
        assertEquals(3, data.releaseCount);
        // The nested outer and inner pair keeps the lock held without a gap and counts as one
        // segment; the separate "again" acquire makes the second.
        assertEquals(2, data.activeSegments);

        data = CpuWakeLock.getAndResetWakeLockUsageData();
        assertEquals(0, data.acquireCount);
        assertEquals(0, data.releaseCount);
        assertEquals(0, data.activeSegments);
        assertEquals(0, data.activeTimeMs);
    }

    @Test
    public void heldLockCarriesItsSegmentIntoTheNextReport() {
        CpuWakeLock.getAndResetWakeLockUsageData();
        long handle = CpuWakeLock.acquireWakeLock("held");
        // Reset while held: the report shows the one active handle, and the next report still
        // counts a segment because the lock stayed held across the reset.
        assertEquals(1, CpuWakeLock.getAndResetWakeLockUsageData().activeCount);
        assertEquals(1, CpuWakeLock.getAndResetWakeLockUsageData().activeSegments);
        CpuWakeLock.releaseWakeLock(handle);
    }
}
