/*
 * Offers named device lists on top of StormSunDevicePoMapper, so callers don't pass raw status and
 * specialized codes themselves. Some methods read rows straight from the mapper by status, and
 * optionally by specialized code or username. Others load a list through another method here and
 * narrow it in memory, by robot status, virtual flag, area or logic id. No state is shared apart
 * from the injected mapper and DEVICE_AREA_BOUND.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DeviceBoost {
    // 设备ID分区边界：小于为Bj区域，大于等于为Wh区域
    public static int DEVICE_AREA_BOUND = 90000;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;

    /**
     * The four available* methods differ only in the specialized code they pass (1, 2, 4 and 3),
     * each with status 0.
     */
    public List<StormSunDevicePo> availableX() {
        return availableDevices((byte) 1);
    }

    public List<StormSunDevicePo> availableMaster() {
        return availableDevices((byte) 2);
    }

    public List<StormSunDevicePo> availableIndividual() {
        return availableDevices((byte) 4);
    }

    public List<StormSunDevicePo> availableSlave() {
        return availableDevices((byte) 3);
    }

    /**
     * Status is fixed at 0, the same status availableDevices() uses without a specialized filter.
     */
    private List<StormSunDevicePo> availableDevices(Byte specialized) {
        return stormSunDevicePoMapper.selectByStatusAndSpecialized((byte) 0, specialized);
    }

    public List<StormSunDevicePo> availableDevices() {
        return stormSunDevicePoMapper.selectByStatusList(Collections.singletonList((byte) 0));
    }

    /**
     * Unlike the available* methods, this accepts every status listed in
     * DeviceConstant.ONLINE_DEVICE_STATUS.
     */
    public List<StormSunDevicePo> onlineDevices() {
        return stormSunDevicePoMapper.selectByStatusList(DeviceConstant.ONLINE_DEVICE_STATUS);
    }

    /**
     * Returns null both when no row matches the username and when its status is outside
     * IS_VALID_ROBOT_STATUS, so callers can't tell the two cases apart.
     */
    public StormSunDevicePo robotDeviceByUsername(String username) {
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByUsername(username);
        if (devicePo == null || !DeviceConstant.IS_VALID_ROBOT_STATUS.contains(devicePo.getStatus())) {
            return null;
        }
        return devicePo;
    }

    /**
     * Applies the same status check as robotDeviceByUsername to each row; rows that fail it are
     * dropped, not reported.
     */
    public List<StormSunDevicePo> robotDeviceByUsernames(Collection<String> usernameList) {
        return stormSunDevicePoMapper.selectByUsernameList(usernameList)
                .stream()
                .filter(d -> DeviceConstant.IS_VALID_ROBOT_STATUS.contains(d.getStatus()))
                .collect(Collectors.toList());
    }

    public List<StormSunDevicePo> fullLoadDevices() {
        return stormSunDevicePoMapper.selectByStatusList(Collections.singletonList((byte) 3));
    }

    /**
     * Each full-load row must carry a non-null virtual flag, because byteValue() is called on it;
     * only rows whose flag is 0 are kept.
     */
    public List<StormSunDevicePo> fullLoadDevicesExceptVirtual() {
        return fullLoadDevices().stream().filter(d -> d.getMachineIsVirtual().byteValue() == 0).collect(Collectors.toList());
    }

    /**
     * Example with the bound at 90000: device 89999 is kept here and device 90000 goes to the Wh
     * method. Objects.equals lets a null specialized match only rows whose specialized is also
     * null.
     */
    public List<StormSunDevicePo> getDevicesBjExceptVirtualBySpecialized(Byte specialized) {
        return onlineDevices().stream().filter(d -> d.getDeviceId() < DEVICE_AREA_BOUND
                && Objects.equals(d.getSpecialized(), specialized) && d.getMachineIsVirtual().byteValue() == 0)
                .collect(Collectors.toList());
    }

    public List<StormSunDevicePo> getDevicesWhExceptVirtualBySpecialized(Byte specialized) {
        return onlineDevices().stream().filter(d -> d.getDeviceId() >= DEVICE_AREA_BOUND
                && Objects.equals(d.getSpecialized(), specialized) && d.getMachineIsVirtual().byteValue() == 0)
                .collect(Collectors.toList());
    }

    /**
     * Loads every online device and then filters in memory with List.contains, so the cost grows
     * with both list sizes.
     */
    public List<StormSunDevicePo> getOnlineDevicesByLogicIdList(List<Integer> logicIdList) {
        return onlineDevices().stream().filter(d -> logicIdList.contains(d.getLogicId())).collect(Collectors.toList());
    }

}
