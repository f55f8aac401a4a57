package com.ixtavan.storm.sun.common.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task again, after a pause, while it throws the given kind of throwable and the policy
 * allows another attempt.
 */
public class RetryUtil {
    private static final Logger log = LoggerFactory.getLogger(RetryUtil.class);

    public interface RetryPolicy {
        /**
         * Whether another attempt may follow the given number of failed ones.
         */
        boolean allowRetry(int failures);

        long sleepMs();
    }

    /**
     * Up to times retries after the first attempt.
     */
    public static class RetryNTimes implements RetryPolicy {
        private final int times;
        private final long sleepMs;

        public RetryNTimes(int times, long sleepMs) {
            this.times = times;
            this.sleepMs = sleepMs;
        }

        @Override
        public boolean allowRetry(int failures) {
            return failures <= times;
        }

        @Override
        public long sleepMs() {
            return sleepMs;
        }
    }

    public static class RetryForever implements RetryPolicy {
        private final long sleepMs;

        public RetryForever(long sleepMs) {
            this.sleepMs = sleepMs;
        }

        @Override
        public boolean allowRetry(int failures) {
            return true;
        }

        @Override
        public long sleepMs() {
            return sleepMs;
        }
    }

    /**
     * Returns the task's first result. A throwable that is not a retryOn is thrown at once; once the
     * policy allows no more attempts, the last throwable is thrown.
     */
    public static <T> T retryOnThrowable(Class<? extends Throwable> retryOn, RetryPolicy policy, Callable<T> task)
            throws Throwable {
        for (int failures = 1; ; failures++) {
            try {
                return task.call();
            } catch (Throwable e) {
                if (!retryOn.isInstance(e) || !policy.allowRetry(failures)) {
                    throw e;
                }
                log.warn("attempt {} failed, retrying in {} ms: {}", failures, policy.sleepMs(), e.toString());
                Thread.sleep(policy.sleepMs());
            }
        }
    }
}
