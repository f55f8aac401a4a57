package com.ixtavan.storm.sun.api.robot.impl;

import com.alibaba.dubbo.config.annotation.Service;
import com.ixtavan.storm.sun.api.common.dto.response.LaidOffResult;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.robot.RobotApi;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunBannedRecordPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBannedRecordPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Dubbo service (version 1.0.0) for calls made on behalf of robots.
 */
@Component
@Service(version = "1.0.0")
public class RobotApiImpl implements RobotApi {
    private static final Logger log = LoggerFactory.getLogger(RobotApiImpl.class);

    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunBannedRecordPoMapper bannedRecordPoMapper;

    /**
     * Puts the device in status 9 with a new banned record in status 1, the state that
     * OpenApi.markRobotBannedForever and markRobotUnlocked act on. The robot's allocations in
     * status 1 go to 0; their ids are kept on the record so that markRobotUnlocked restores them.
     */
    @Override
    public SunApiResponse bannedByWeChat(Integer logicId) {
        StormSunDevicePo devicePo = logicId == null ? null : stormSunDevicePoMapper.selectByLogicId(logicId);
        if (devicePo == null) {
            return SunApiResponse.paramErrorResponse("No such robot.");
        }
        // The status update only applies while the device keeps the status read above, so a
        // concurrent ban of the same robot writes no second record.
        if (StormSunDeviceConstant.BANNED_STATUS.contains(devicePo.getStatus())
            || stormSunDevicePoMapper.updateStatusByLogicIdAndPrevStatus(logicId, devicePo.getStatus(), (byte) 9) == 0) {
            return SunApiResponse.bizErrorResponse("Robot already banned or its status changed.");
        }

        List<Integer> allocationIds = allocationPoMapper.selectByLogicIdAndStatus(logicId, StormSunAllocationConstant.STATUS_MANAGED)
            .stream()
            .map(StormSunAllocationPo::getId)
            .collect(Collectors.toList());
        LaidOffResult laidOffResult = new LaidOffResult();
        laidOffResult.setAllocationRowsAffected(allocationPoMapper.updateStatusByIdList(allocationIds, StormSunAllocationConstant.STATUS_UNMANAGE));

        StormSunBannedRecordPo bannedRecordPo = new StormSunBannedRecordPo();
        bannedRecordPo.setLogicId(logicId);
        bannedRecordPo.setStatus((byte) 1);
        bannedRecordPo.setBannedTime(new Date());
        bannedRecordPo.setAffecttedAllocationIds(StringUtils.join(allocationIds, ","));
        bannedRecordPoMapper.insert(bannedRecordPo);
        log.info("robot {} banned by WeChat, allocations laid off: {}", logicId, allocationIds);

        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(laidOffResult);
        return response;
    }
}
