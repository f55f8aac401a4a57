/*
 * Checks RetryUtil.retryOnThrowable with a task that fails a set number of times before it
 * succeeds, counting the calls in the shared calls counter.
 */
package com.ixtavan.storm.sun.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryUtilTest {

    /**
     * JUnit makes a new test instance for each test method, so each method starts at 0; within one
     * method the counter is reset by hand between cases.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /** Throws until the given call, then returns the call number. */
    private Integer failUntil(int succeedingCall, Exception failure) throws Exception {
        int call = calls.incrementAndGet();
        if (call < succeedingCall) {
            throw failure;
        }
        return call;
    }

    @Test
    public void retriesMatchingThrowablesWithinThePolicy() throws Throwable {
        IOException failure = new IOException("down");
        // RetryNTimes(2): the first attempt plus two retries
        assertEquals(Integer.valueOf(3), RetryUtil.retryOnThrowable(IOException.class,
                new RetryUtil.RetryNTimes(2, 1), () -> failUntil(3, failure)));

        calls.set(0);
        try {
            // With failUntil(4), calls 1 to 3 fail; after the third, allowRetry(3) is 3 <= 2,
            // which is false, so the IOException is rethrown.
            RetryUtil.retryOnThrowable(IOException.class, new RetryUtil.RetryNTimes(2, 1), () -> failUntil(4, failure));
            fail();
        } catch (IOException e) {
            assertSame(failure, e);
            assertEquals(3, calls.get());
        }

        calls.set(0);
        // RetryForever with zero sleep retries through 19 failures and returns on call 20.
        assertEquals(Integer.valueOf(20), RetryUtil.retryOnThrowable(Throwable.class,
                new RetryUtil.RetryForever(0), () -> failUntil(20, failure)));
    }

    @Test
    public void otherThrowablesAreNotRetried() throws Throwable {
        IllegalStateException failure = new IllegalStateException();
        try {
            // IllegalStateException is not an IOException, so it is thrown after the first call
            // although the policy would allow five retries.
            RetryUtil.retryOnThrowable(IOException.class, new RetryUtil.RetryNTimes(5, 1), () -> failUntil(2, failure));
            fail();
        } catch (IllegalStateException e) {
            assertEquals(1, calls.get());
        }
    }
}
