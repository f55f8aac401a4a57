/*
 * Defines load optimization status codes: 1 means in progress, 2 succeeded and 3 failed.
 */
package com.ixtavan.storm.sun.dal.constant;

public class StormSunLoadOptimizeHistoryPoConstant {

    public static final byte STATUS_OPTIMIZING       = 1;

    public static final byte STATUS_OPTIMIZED_SUCCESS       = 2;

    public static final byte STATUS_OPTIMIZED_FAILED       = 3;
}
