/*
 * Defines the two touch-type values: -1 for negative and 1 for positive.
 */
package com.ixtavan.storm.sun.dal.constant;

public class StormSunAntiConstant {

    /**
     * 否定的TouchType
     */
    public static final int TOUCH_NEGATIVE  = -1;

    /**
     * 肯定的TouchType
     */
    public static final int TOUCH_POSITIVE  = 1;

}
