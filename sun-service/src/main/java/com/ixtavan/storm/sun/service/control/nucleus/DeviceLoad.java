/*
 * Mutable holder pairing a device with two load counts, unit and global, and its allocation list;
 * Lombok @Data generates getters, setters, equals, hashCode and toString.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import java.util.List;

import lombok.Data;

@Data
public class DeviceLoad {
    private StormSunDevicePo device;
    private int unit;
    private int global;

    private List<StormSunAllocationPo> allocationPoList;

    public DeviceLoad(StormSunDevicePo device) {
        this.device = device;
    }

    public DeviceLoad(StormSunDevicePo devicePo, int global) {
        this.device = devicePo;
        this.global = global;
    }

    public DeviceLoad(StormSunDevicePo device, int unit, int global) {
        this.device = device;
        this.unit = unit;
        this.global = global;
    }


    /**
     * Steps the global count by one; neither method checks bounds, so minusGlobal() can take it
     * below zero.
     */
    public void plusGlobal() {
        global++;
    }

    public void minusGlobal() {
        global--;
    }
}
