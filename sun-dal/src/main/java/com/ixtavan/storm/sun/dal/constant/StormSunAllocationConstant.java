/*
 * Defines the allocation scheduling status codes and a check for the managed state.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;

public class StormSunAllocationConstant {

    /**
     * 未排程
     */
    public static final byte STATUS_UNMANAGE = 0;

    /**
     * 已排程
     */
    public static final byte STATUS_MANAGED = 1;


    /**
     * Returns true only for status 1. A null allocation or a null status throws
     * NullPointerException.
     */
    public static boolean isAllocationManaged(StormSunAllocationPo allocationPo) {

        if (STATUS_MANAGED == allocationPo.getStatus().byteValue()) {
            return true;
        }
        return false;
    }


}
