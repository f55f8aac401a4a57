/*
 * Wraps method calls as an AOP Alliance interceptor and logs how long each one took. Calls under
 * the threshold get an info line with class, method and milliseconds. Slower calls get a warning
 * that also prints their arguments. Timing and logging sit in a finally block, so they run whether
 * the call returns or throws.
 */
package com.ixtavan.storm.sun.common.interceptor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceInterceptor implements MethodInterceptor {

    private static final Logger log                      = LoggerFactory.getLogger(PerformanceInterceptor.class);

    /**
     * Each interceptor has its own threshold.
     */
    private long                warningThresholdMs       = 2000L;

    /**
     * Both constructors are package-private, so only code in this package can create one. This one
     * keeps the 2000 ms default.
     */
    PerformanceInterceptor() {

    }

    PerformanceInterceptor(long warningThresholdMs) {
        this.warningThresholdMs = warningThresholdMs;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        long startTime = System.currentTimeMillis();
        try {
            return invocation.proceed();
        } finally {
            String methodName = invocation.getMethod().getName();
            String className = invocation.getThis().getClass().getSimpleName();
            long deltaTime = System.currentTimeMillis() - startTime;
            // The comparison is strict: with a 2000 ms threshold, a 1999 ms call logs at info
            // level, while a 2000 ms call logs a warning.
            if (deltaTime < warningThresholdMs) {
                log.info("invoke {}.{} cost {}ms.", className, methodName, deltaTime);
            } else {
            	log.warn("invoke {}.{} cost {}ms, params {}", 
            			className, methodName, deltaTime, printArguments(invocation.getArguments()));
            }
        }
    }

    private String printArguments(Object[] arguments) {
        // ArrayUtils.toString prints the elements inside braces, and prints "{}" for a null array.
        return ArrayUtils.toString(arguments);
    }
}
