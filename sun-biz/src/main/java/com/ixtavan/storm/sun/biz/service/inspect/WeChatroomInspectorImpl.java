/*
 * Runs two inspection passes over stored chatroom snapshots, each decoded by Gson from a row's raw
 * content, and checks them against the device table and the allocation records from
 * ControlService. givebackChatroomOwner finds chatrooms owned by a device's WeChat username where
 * that device holds no managed master allocation. For each one it pushes a transfer-owner task
 * onto the owner device's logic-id queue, naming the device that does hold the managed master
 * allocation. retreat takes chatrooms not updated in the last five minutes and not free in the
 * chatroom pool, finds device usernames among their members that hold no managed allocation there,
 * and pushes a chatroom-leave task to each such device's queue. Both passes read all devices once
 * per run and build lookup maps from them, and each chatroom is handled in its own try block, so
 * one failure is logged and the loop moves on.
 */
package com.ixtavan.storm.sun.biz.service.inspect;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunChatroomPoolConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPoolPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatChatroomPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoolPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatChatroomPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WeChatroomInspectorImpl implements WeChatroomInspector {
    private final static Logger log = LoggerFactory.getLogger(WeChatroomInspectorImpl.class);

    @Resource
    private StormSunWeChatChatroomPoMapper stormSunWeChatChatroomPoMapper;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private ControlService controlService;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private StormSunChatroomPoolPoMapper stormSunChatroomPoolPoMapper;

    /**
     * Used only to decode raw chatroom JSON; a Gson instance is thread-safe, so sharing it across
     * calls of this singleton bean is fine.
     */
    private Gson gson = new Gson();


    /**
     * Queries all chatrooms, or only those last updated before the given time if it is set.
     */
    private List<WeChatroom> queryAllWeChatroom(Long before) {
        // Every row is loaded and the time filter runs in memory, not in the query.
        List<StormSunWeChatChatroomPo> stormSunWeChatChatroomPoList = stormSunWeChatChatroomPoMapper.selectAll();
        if (before != null) {
            // Keeps rows updated strictly before the cutoff; with before = 1000, a row updated at
            // 999 stays and one updated at 1000 is dropped.
            stormSunWeChatChatroomPoList = stormSunWeChatChatroomPoList.stream()
                    .filter(po -> po.getUpdateTime().getTime() < before)
                    .collect(Collectors.toList());
        }
        return mapToChatroomList(stormSunWeChatChatroomPoList);
    }

    private List<WeChatroom> mapToChatroomList(List<StormSunWeChatChatroomPo> stormSunWeChatChatroomPoList) {
        if (CollectionUtils.isEmpty(stormSunWeChatChatroomPoList)) {
            return Collections.emptyList();
        }
        // Blank raw content maps to null and is dropped, so the result can be shorter than the row
        // list; malformed JSON makes Gson throw, and that escapes the public method because no
        // per-chatroom try is open yet.
        return stormSunWeChatChatroomPoList.stream().map(StormSunWeChatChatroomPo::getRawContent)
                .map(raw -> StringUtils.isBlank(raw) ? null : gson.fromJson(raw, WeChatroom.class))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }


    @Override
    public void givebackChatroomOwner() {
        List<WeChatroom> weChatroomList = queryAllWeChatroom(null);
        if (CollectionUtils.isEmpty(weChatroomList)) {
            return;
        }
        List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectAll();
        if (CollectionUtils.isEmpty(devicePoList)) {
            log.warn("None Device");
            return;
        }
        // The set and the map carry the same keys, so any owner that passes the set check below
        // has a device in the map; toMap throws IllegalStateException if two devices share a
        // username, ending the run.
        Set<String> robotUsernameSet = devicePoList.stream().map(StormSunDevicePo::getWechatUsername)
                .collect(Collectors.toSet());
        Map<String, StormSunDevicePo> username2Device = devicePoList.stream().collect(Collectors
                .toMap(StormSunDevicePo::getWechatUsername, Function.identity()));
        // Keeps only chatrooms whose owner is one of the devices; a null owner is logged and
        // skipped.
        List<WeChatroom> weChatroomList4RobotIsOwner = weChatroomList.stream().filter(weChatroom -> {
            String owner = weChatroom.getRoomowner();
            if (owner == null) {
                log.warn("owner is null chatroom[{}]", weChatroom.getChatroomName());
                return false;
            }
            return robotUsernameSet.contains(owner);
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(weChatroomList4RobotIsOwner)) {
            log.warn("not exist robot is owner");
            return;
        }
        // A chatroom is an issue unless its owner device holds a managed allocation on the master
        // queue key. For example, owner device logic 7 with a managed master allocation for logic
        // 9 is still an issue, and so is a chatroom with no allocations at all.
        List<WeChatroom> weChatroomList4Issue = weChatroomList4RobotIsOwner.stream().filter(weChatroom -> {
            Integer logicId = username2Device.get(weChatroom.getRoomowner()).getLogicId();
            String masterQueueKey = QueueKeyGenerator.genChatroomQueueKey(weChatroom.getChatroomName(), true);
            List<StormSunAllocationPo> allocationPoList = controlService
                    .queryAllocationByChatroom(weChatroom.getChatroomName());
            if (CollectionUtils.isEmpty(allocationPoList)) {
                return true;
            }
            // All three conditions must hold on one record; a managed master held by another
            // device, or a non-master allocation of the owner, does not exempt the chatroom.
            for (StormSunAllocationPo allocationPo : allocationPoList) {
                //该分配记录是机器人，而且在做master，而且是开工状态
                if (allocationPo.getLogicId().intValue() == logicId.intValue()
                        && allocationPo.getQueueKey().equals(masterQueueKey)
                        && allocationPo.getStatus().byteValue() == StormSunAllocationConstant.STATUS_MANAGED) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(weChatroomList4Issue)) {
            log.info("issue list is empty, congratulation!");
        }
        log.info("issue list {}", LogUtil.toString(weChatroomList4Issue));
        // Runs even when the list is empty, in which case the loop below does nothing.
        giveback(weChatroomList4Issue,username2Device);
    }

    /**
     * Each chatroom gets its own try, so one failed handover is logged and the rest still run.
     */
    private void giveback(List<WeChatroom> weChatroomList4Issue, Map<String, StormSunDevicePo> username2Device) {
        for (WeChatroom weChatroom : weChatroomList4Issue) {
            try {
                giveback(weChatroom,username2Device);
            } catch (Exception e) {
                log.error("SYS_ERROR", e);
            }
        }
    }

    /**
     * Allocations are queried again here. The target is the first record whose queue key has role
     * "m" and whose status is managed, whatever device it belongs to. With no such record, nothing
     * is pushed and an error is logged.
     */
    private void giveback(WeChatroom weChatroom,Map<String, StormSunDevicePo> username2Device) {
        StormSunDevicePo fromDevice = username2Device.get(weChatroom.getRoomowner());
        List<StormSunAllocationPo> allocationPoList = controlService
                .queryAllocationByChatroom(weChatroom.getChatroomName());
        StormSunAllocationPo onWorkMasterAllocation = null;
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            QueueKey queueKey = new QueueKey(allocationPo.getQueueKey());
            if (queueKey.getRole().equals("m")
                    && allocationPo.getStatus().byteValue() == StormSunAllocationConstant.STATUS_MANAGED) {
                onWorkMasterAllocation = allocationPo;
                break;
            }
        }
        if (onWorkMasterAllocation == null) {
            log.error("GIVE BACK FAILED NOT EXIST ONWORK MASTER | chatroom[{}] name[{}] | logic[{}]",
                    weChatroom.getChatroomName(), weChatroom.getChatroomNickname(), fromDevice.getLogicId());
            return;
        }
        // The receiving device is resolved by the logic id on the managed master allocation, not
        // from the in-memory device maps.
        StormSunDevicePo toDevice = stormSunDevicePoMapper.selectByLogicId(onWorkMasterAllocation.getLogicId());

        giveback(fromDevice, toDevice, weChatroom);
    }

    /**
     * The task goes onto the queue of the current owner device, fromDevice, and carries the
     * receiving device's WeChat username and the chatroom name.
     */
    private void giveback(StormSunDevicePo fromDevice, StormSunDevicePo toDevice, WeChatroom weChatroom) {
        SunTask sunTask = sunTaskFactory.genInstance4TransferOwner(toDevice.getWechatUsername(),
                weChatroom.getChatroomName());
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(fromDevice.getLogicId().intValue()), sunTask);
        log.info("give back success from[{}] to[{}] chatroom[{}] name[{}]",
                fromDevice.getLogicId(), toDevice.getLogicId(),
                weChatroom.getChatroomName(), weChatroom.getChatroomNickname());
    }

    @Override
    public void retreat() {
        // The cutoff is now minus 300000 ms (1000 * 60 * 5), so chatrooms updated in the last five
        // minutes are left alone in this pass.
        List<WeChatroom> weChatroomList = queryAllWeChatroom(System.currentTimeMillis() - 1000 * 60 * 5);
        // Chatrooms whose pool record is free are excluded before any device or allocation lookup.
        weChatroomList = filter(weChatroomList);
        if (CollectionUtils.isEmpty(weChatroomList)) {
            return;
        }
        List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectAll();
        if (CollectionUtils.isEmpty(devicePoList)) {
            log.warn("None Device");
            return;
        }
        // The list order sets the order of the robots found per chatroom; two maps let allocations
        // (by logic id) and members (by username) be turned into devices.
        List<String> robotUsernameList = devicePoList.stream().map(StormSunDevicePo::getWechatUsername)
                .collect(Collectors.toList());
        Map<Integer, StormSunDevicePo> logicId2Device = devicePoList.stream().collect(Collectors
                .toMap(StormSunDevicePo::getLogicId, Function.identity()));
        Map<String, StormSunDevicePo> username2Device = devicePoList.stream().collect(Collectors
                .toMap(StormSunDevicePo::getWechatUsername, Function.identity()));
        retreat(weChatroomList, robotUsernameList, logicId2Device, username2Device);
    }

    private List<WeChatroom> filter(List<WeChatroom> weChatroomList) {
        // Only pool rows with free status are read, and a set gives constant-time membership
        // checks per chatroom.
        Set<String> freeInCP = stormSunChatroomPoolPoMapper.selectByStatus(StormSunChatroomPoolConstant.STATUS_FREE).stream()
                .map(StormSunChatroomPoolPo::getChatroom)
                .collect(Collectors.toSet());
        return weChatroomList.stream()
                .filter(weChatroom -> !freeInCP.contains(weChatroom.getChatroomName()))
                .collect(Collectors.toList());
    }

    /**
     * Each chatroom gets its own try, so a failure in one is logged and does not stop the others.
     */
    private void retreat(List<WeChatroom> weChatroomList,
                         List<String> robotUsernameList,
                         Map<Integer, StormSunDevicePo> logicId2Device,
                         Map<String, StormSunDevicePo> username2Device
    ) {
        for (WeChatroom weChatroom : weChatroomList) {
            try {
                retreat(weChatroom, robotUsernameList, logicId2Device,username2Device);
            } catch (Exception e) {
                log.error("SYS_ERROR", e);
            }
        }
    }

    private void retreat(WeChatroom weChatroom,
                         List<String> robotUsernameList,
                         Map<Integer, StormSunDevicePo> logicId2Device,
                         Map<String, StormSunDevicePo> username2Device) {
        // queryRobotInWeChatroom returns null when the member list is empty;
        // CollectionUtils.isEmpty treats null like an empty list, so both cases stop here.
        List<String> robotListInWeChatroom = queryRobotInWeChatroom(weChatroom, robotUsernameList);
        if (CollectionUtils.isEmpty(robotListInWeChatroom)) {
            log.info("wechatroom not exist robot. chatroom[{}]", weChatroom.getChatroomName());
            return;
        }
        List<String> onWorkRobotListInWeChatroom = queryOnWorkRobotInWeChatroom(weChatroom, logicId2Device);
        //remove 在工的机器人
        robotListInWeChatroom.removeAll(onWorkRobotListInWeChatroom);
        if (CollectionUtils.isEmpty(robotListInWeChatroom)) {
            return;
        }
        // Each remaining robot gets a leave task on its own logic-id queue. For example, if
        // members include robots A, B and C and only A has a managed allocation, B and C are told
        // to leave.
        for (String username : robotListInWeChatroom) {
            String chatroom = weChatroom.getChatroomName();
            //没有在工，需要退群
            Integer logicId = username2Device.get(username).getLogicId();
            SunTask sunTask = sunTaskFactory.genInstance4ChatroomLeave(chatroom);
            sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId.intValue()), sunTask);
            log.info("RETREAT chatroom[{}] logicId[{}]", chatroom, logicId);
        }
    }

    /**
     * Collects the usernames of devices with a managed allocation of any role in the chatroom,
     * returning a new list in every case.
     */
    private List<String> queryOnWorkRobotInWeChatroom(WeChatroom weChatroom,
                                                      Map<Integer, StormSunDevicePo> logicId2Device) {

        List<StormSunAllocationPo> allocationPoList = controlService
                .queryAllocationByChatroom(weChatroom.getChatroomName());
        if (CollectionUtils.isEmpty(allocationPoList)) {
            log.info("wechatroom not exist allocation chatroom[{}]", weChatroom.getChatroomName());
            return new LinkedList<>();
        }
        List<String> result = new LinkedList<>();
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            if (allocationPo.getStatus().byteValue() == StormSunAllocationConstant.STATUS_MANAGED) {
                // The device is looked up by the allocation's logic id; an id with no device
                // throws here, and the per-chatroom catch logs it.
                String username = logicId2Device.get(allocationPo.getLogicId()).getWechatUsername();
                result.add(username);
            }
        }
        return result;
    }


    /**
     * Works on a copy because retainAll here and removeAll in the caller modify the list, while
     * robotUsernameList is shared by every chatroom in the run; order follows the device list.
     */
    private List<String> queryRobotInWeChatroom(WeChatroom weChatroom, List<String> robotUsernameList) {
        if (CollectionUtils.isEmpty(weChatroom.getMemberUsernameList())) {
            log.warn("wechatroom member is empty. chatroom[{}]", weChatroom.getChatroomName());
            return null;
        }
        List<String> clone = new LinkedList<>(robotUsernameList);
        clone.retainAll(weChatroom.getMemberUsernameList());
        return clone;
    }
}
