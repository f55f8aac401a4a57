/*
 * Operational commands for robot devices: reboot one device, queue chat-message cleanup for
 * Beijing or Wuhan devices by specialized value, and mark devices offline. Commands reach devices
 * as tasks from SunTaskFactory pushed onto per-logicId queues through SunTaskService. Each cleanup
 * method builds a Redis lock per region and specialized value with CLEAR_MSG_OPERATION_INTERVAL,
 * so the same cleanup is not queued twice while that lock holds. setOffline writes status and a
 * timestamped note through the device mapper.
 */
package com.ixtavan.storm.sun.biz.service;

import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.common.util.TimeUtils;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.boost.DeviceBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.sal.redis.RedisLock;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ManageServiceImpl implements ManageService {

  @Resource
  private StormSunDevicePoMapper devicePoMapper;
  @Resource
  private SunTaskService sunTaskService;
  @Resource
  private SunTaskFactory sunTaskFactory;
  @Resource
  private DeviceBoost deviceBoost;
  @Resource
  private RedisClient redisClient;

  /**
   * Passed to every cleanup RedisLock; 60 * 60 = 3600.
   */
  private static final long CLEAR_MSG_OPERATION_INTERVAL = 60 * 60;

  @Override
  public SunApiResponse reboot(Integer logicId) {
    // A null id and an id with no device row both return a parameter error before any task is
    // queued. On success, the device row is returned as data.
    if (logicId == null) {
      return SunApiResponse.paramErrorResponse("Input logic id.");
    }

    StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);
    if (devicePo == null) {
      return SunApiResponse.paramErrorResponse("Invalid logic id.");
    }

    sunTaskService.pushTask2LogicIdQueue(logicId, sunTaskFactory.genInstance4Reboot());

    SunApiResponse response = SunApiResponse.successResponse();
    response.setData(devicePo);
    return response;
  }

  @Override
  public SunApiResponse clearMsg4Bj(List<Byte> specializedList) {
    if (CollectionUtils.isEmpty(specializedList)) {
      return SunApiResponse.paramErrorResponse("Empty specialized list.");
    }
    // 重复添加前，需要先进行判断
    List<Byte> lockedSpecialized = new ArrayList<>();
    List<Byte> successSpecialized = new ArrayList<>();
    // Each value is handled on its own. Values outside ALL_SPECIALIZED are skipped and appear in
    // neither result list: for input [1, 99], with 99 unknown and 1 not locked, success is [1] and
    // locked is [].
    for(Byte specialized : specializedList) {
      if (!DeviceConstant.ALL_SPECIALIZED.contains(specialized)) {
        continue;
      }
      // 设置key，在一段时间内不能再次对同种specialized的设备进行清理
      RedisLock redisLock = new RedisLock(redisClient, RedisConstant.genKey4ClearMsg4Bj(specialized), "clearMsg4Bj", CLEAR_MSG_OPERATION_INTERVAL);
      // When tryLock returns false, the value is reported as already added and no task is pushed.
      // Otherwise one clear-message task goes onto the logicId queue of each non-virtual Beijing
      // device with that value.
      if (redisLock.tryLock()) {
        deviceBoost.getDevicesBjExceptVirtualBySpecialized(specialized)
            .forEach(d -> sunTaskService.pushTask(
                QueueKeyGenerator.genLogicIdQueueKey(d.getLogicId().intValue()),
                sunTaskFactory.genInstance4ClearChatMsg()
            ));
        successSpecialized.add(specialized);
      } else {
        lockedSpecialized.add(specialized);
      }
    }
    // The response is a success even when every value was locked or skipped, so callers must read
    // the message to see the outcome.
    String resultMsg = new StringBuilder("[北京]清理任务添加成功: ")
        .append(successSpecialized)
        .append(". 清理任务已添加过：")
        .append(lockedSpecialized)
        .toString();
    return SunApiResponse.successResponse(resultMsg);
  }

  @Override
  public SunApiResponse clearMsg4Wh(List<Byte> specializedList) {
    if (CollectionUtils.isEmpty(specializedList)) {
      return SunApiResponse.paramErrorResponse("Empty specialized list.");
    }
    List<Byte> lockedSpecialized = new ArrayList<>();
    List<Byte> successSpecialized = new ArrayList<>();
    // Same flow as clearMsg4Bj, but with the Wuhan lock-key generator and the Wuhan device query.
    for(Byte specialized : specializedList) {
      if (!DeviceConstant.ALL_SPECIALIZED.contains(specialized)) {
        continue;
      }
      RedisLock redisLock = new RedisLock(redisClient, RedisConstant.genKey4ClearMsg4Wh(specialized), "clearMsg4Bj", CLEAR_MSG_OPERATION_INTERVAL);
      if (redisLock.tryLock()) {
        deviceBoost.getDevicesWhExceptVirtualBySpecialized(specialized)
            .forEach(d -> sunTaskService.pushTask(
                QueueKeyGenerator.genLogicIdQueueKey(d.getLogicId().intValue()),
                sunTaskFactory.genInstance4ClearChatMsg()
            ));
        successSpecialized.add(specialized);
      } else {
        lockedSpecialized.add(specialized);
      }
    }
    String resultMsg = new StringBuilder("[武汉]清理任务添加成功: ")
        .append(successSpecialized)
        .append(". 清理任务已添加过：")
        .append(lockedSpecialized)
        .toString();
    return SunApiResponse.successResponse(resultMsg);
  }

  @Override
  public SunApiResponse setOffline(List<Integer> logicIds, String note) {
    // Both a non-empty id list and a non-empty note are required. A list that matches no device
    // row is a parameter error.
    if (CollectionUtils.isEmpty(logicIds) || StringUtils.isEmpty(note)) {
      return SunApiResponse.paramErrorResponse("Empty logic id or comment.");
    }

    List<StormSunDevicePo> devicesPos = devicePoMapper.selectByLogicIdList(logicIds);
    if (CollectionUtils.isEmpty(devicesPos)) {
      return SunApiResponse.paramErrorResponse("Invalid logic id.");
    }

    // Only devices whose status is in ONLINE_DEVICE_STATUS are updated, and the returned data
    // holds exactly those ids. For ids [5, 7] where only 5 is online, the data is [5].
    List<Integer> onlineLogicIds = new ArrayList<>();
    for (StormSunDevicePo devicePo : devicesPos) {
      if (DeviceConstant.ONLINE_DEVICE_STATUS.contains(devicePo.getStatus())) {
        onlineLogicIds.add(devicePo.getLogicId());
      }
    }
    devicePoMapper.updateStatusAndNoteByLogicId(onlineLogicIds, (byte) 1, genOfflineNote(note));

    SunApiResponse response = SunApiResponse.successResponse();
    response.setData(onlineLogicIds);
    return response;
  }

  /**
   * Appends the current formatted time in brackets, so "maintenance" becomes "maintenance
   * [<time>]".
   */
  private String genOfflineNote(String note) {
    return new StringBuilder(note).append(" [").append(TimeUtils.normalFormatDateTime()).append("]").toString();
  }
}
