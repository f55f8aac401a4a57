/*
 * Defines the scheduling sync switch: 1 turns it on and 0 turns it off.
 */
package com.ixtavan.storm.sun.dal.constant;

public class StormSunManageSyncConstant {

    /**
     * 打开排程
     */
    public static final byte SYNC_ON  = 1;

    /**
     * 关闭排程
     */
    public static final byte SYNC_OFF  = 0;
}
