/*
 * Checks the Redis-backed frequency window and lock on two raw keys that are removed before each
 * test. FreqControl.busy marks a window and reports whether it was already taken. RedisLock
 * instances on one key exclude each other until unlock, or, for the four-argument form, until the
 * lock lapses.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.sal.redis.RedisLock;
import com.ixtavan.storm.sun.service.frequency.FreqControl;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class ServiceLockTest extends ProgramTest {

    private static final String WINDOW = "storm_sun_test_window";
    private static final String LOCK = "storm_sun_test_lock";

    @Resource
    private FreqControl freqControl;

    @Before
    public void setUp() {
        // These keys are used raw, without toRedisKey.
        redisClient.del(WINDOW);
        redisClient.del(LOCK);
    }

    /** A window is taken once while it lasts; a lock is held by one holder until unlocked, and lock() ends on an interrupt without it. */
    @Test
    public void busyWindowAndLock() {
        // The first call takes the window and returns false; a second call within 60 s finds it
        // taken.
        assertFalse(freqControl.busy(WINDOW, 60));
        assertTrue(freqControl.busy(WINDOW, 60));
        RedisLock lock = new RedisLock(redisClient, LOCK);
        RedisLock other = new RedisLock(redisClient, LOCK);
        assertTrue(lock.tryLock());
        assertFalse(other.tryLock());
        // The flag is set first, so lock() meets an interrupt while the key is held elsewhere and
        // throws.
        Thread.currentThread().interrupt();
        assertThrows(IllegalStateException.class, other::lock);
        // Thread.interrupted checks that the flag survived and also clears it, so it does not leak
        // into later tests on this thread.
        assertTrue(Thread.interrupted());
        lock.unlock();
        assertTrue(other.tryLock());
        other.unlock();
    }

    /** Windows and expiring locks lapse by themselves; a timed tryLock keeps trying until its time is up. */
    @Test
    public void windowsAndExpiringLocksLapse() throws Exception {
        assertThrows(ParamException.class, () -> freqControl.busy(WINDOW, 0));
        assertThrows(ParamException.class, () -> freqControl.busy("", 1));
        assertFalse(freqControl.busy(WINDOW, 1));
        // Holder a takes the lock with a lifetime of 1.
        assertTrue(new RedisLock(redisClient, LOCK, "a", 1).tryLock());
        long start = System.nanoTime();
        // b cannot get the lock within 250 ms; the elapsed time of at least 200 ms shows it kept
        // trying instead of failing at once, with slack left for timer coarseness.
        assertFalse(new RedisLock(redisClient, LOCK, "b", 1).tryLock(250, TimeUnit.MILLISECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
        // 1100 ms outlasts both the 1 s window and a's lock.
        Thread.sleep(1100);
        assertFalse(freqControl.busy(WINDOW, 1));
        assertTrue(new RedisLock(redisClient, LOCK, "b", 1).tryLock());
    }
}
