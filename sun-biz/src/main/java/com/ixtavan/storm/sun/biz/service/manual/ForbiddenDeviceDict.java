/*
 * Keeps a shared lookup from logic id to device record, built from the tab-separated classpath
 * resource forbidden-device.dict with a 120000 ms interval passed to DyncDict. Each line holds a
 * logic id, a tab, then comma-separated username, machine info and status, which extractDeviceFrom
 * turns into a device object.
 */
package com.ixtavan.storm.sun.biz.service.manual;

import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import org.apache.commons.lang3.tuple.ImmutablePair;

import sword.lib.dict.DyncDict;

public class ForbiddenDeviceDict {

    // reloaded every 120000 ms
    private static final DyncDict<Integer, StormSunDevicePo> instance = new DyncDict<>(
            ForbiddenDeviceDict.class.getClassLoader().getResource("forbidden-device.dict").getPath(),
            line -> {
                String[] kv = line.split("\t");
                Integer logicId = Integer.parseInt(kv[0]);
                return new ImmutablePair<>(logicId, extractDeviceFrom(logicId, kv[1]));
            },
            120000L, "UTF-8"
    );

    /**
     * Needs at least three comma fields; fewer throw ArrayIndexOutOfBoundsException, and a
     * non-numeric first field or status throws NumberFormatException.
     */
    private static StormSunDevicePo extractDeviceFrom(Integer logicId, String value) {
        StormSunDevicePo devicePo = new StormSunDevicePo();
        String[] varList = value.trim().split(",");
        devicePo.setLogicId(logicId);
        devicePo.setWechatUsername(varList[0].trim());
        devicePo.setMachineInfo(varList[1].trim());
        // Status must fit a byte.
        devicePo.setStatus(Byte.parseByte(varList[2].trim()));
        return devicePo;
    }

    public static DyncDict<Integer, StormSunDevicePo> instance() {
        return instance;
    }
}
