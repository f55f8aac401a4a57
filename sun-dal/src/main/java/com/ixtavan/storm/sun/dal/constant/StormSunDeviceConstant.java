/*
 * Classifies devices by their specialized code and their status, building on the inherited
 * DeviceConstant values. Each check has a Byte form that compares with Objects.equals, so a null
 * code yields false. Each also has a device form that returns false for a null device and
 * otherwise delegates to the Byte form.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import java.util.Objects;

public class StormSunDeviceConstant extends DeviceConstant {

    /**
     * Matches specialized code 1. isMaster, isSlave and isIndividual below match codes 2, 3 and 4
     * in the same way.
     */
    public static boolean isXRobot(Byte specialized) {
        return Objects.equals(specialized, Byte.valueOf((byte) 1));
    }

    public static boolean isXRobot(StormSunDevicePo devicePo) {
        if (devicePo != null && isXRobot(devicePo.getSpecialized())) {
            return true;
        }
        return false;
    }

    public static boolean isMaster(Byte specialized) {
        return Objects.equals(specialized, Byte.valueOf((byte) 2));
    }

    public static boolean isMaster(StormSunDevicePo devicePo) {
        if (devicePo != null && isMaster(devicePo.getSpecialized())) {
            return true;
        }
        return false;
    }

    public static boolean isSlave(Byte specialized) {
        return Objects.equals(specialized, Byte.valueOf((byte) 3));
    }

    public static boolean isSlave(StormSunDevicePo devicePo) {
        if (devicePo != null && isSlave(devicePo.getSpecialized())) {
            return true;
        }
        return false;
    }

    public static boolean isIndividual(Byte specialized) {
        return Objects.equals(specialized, Byte.valueOf((byte) 4));
    }

    public static boolean isIndividual(StormSunDevicePo devicePo) {
        if (devicePo != null && isIndividual(devicePo.getSpecialized())) {
            return true;
        }
        return false;
    }

    /**
     * True for code 2 or 3. For example, code 3 fails isMaster, passes isSlave, and returns true.
     */
    public static boolean isMasterOrSlave(Byte specialized) {
        if (isMaster(specialized) || isSlave(specialized)) {
            return true;
        }
        return false;
    }

    public static boolean isMasterOrSlave(StormSunDevicePo devicePo) {
        if (devicePo != null && isMasterOrSlave(devicePo.getSpecialized())) {
            return true;
        }
        return false;
    }

    /**
     * Matches status 2 only; a null status gives false.
     */
    public static boolean isRobotBannedForever(StormSunDevicePo devicePo) {
        if (devicePo != null && Objects.equals(devicePo.getStatus(), Byte.valueOf((byte) 2))) {
            return true;
        }
        return false;
    }

    /**
     * Matches status 0 only, so a device that is banned forever (status 2) is never reported as
     * available.
     */
    public static boolean isRobotAvailable(StormSunDevicePo devicePo) {
        if (devicePo != null && Objects.equals(devicePo.getStatus(), Byte.valueOf((byte) 0))) {
            return true;
        }
        return false;
    }

    /**
     * Membership is decided by calling contains on the inherited COULD_PICK_TASK_STATUS collection
     * with the boxed status, so the allowed statuses are whatever that collection holds.
     */
    public static boolean isRobotCouldPickTask(StormSunDevicePo devicePo) {
        if (devicePo != null && COULD_PICK_TASK_STATUS.contains(devicePo.getStatus())) {
            return true;
        }
        return false;
    }

}
