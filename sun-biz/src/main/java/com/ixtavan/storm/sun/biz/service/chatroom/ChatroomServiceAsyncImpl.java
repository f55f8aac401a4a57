/*
 * Runs the slow, multi-step chatroom jobs on Spring's async executor and hands the actual device
 * work off as SunTasks pushed to chatroom or logic-id queues. Launching renames the room,
 * allocates a slave unless the room's unit is blacklisted, records the master allocation and the
 * unit, and refreshes the QR code when it is stale. After a 30 s pause, devices with specialized
 * flag 1 that are already in the room invite the founders, who are split among them greedily by
 * friendship. Replacing drops the master's managed status, registers a join callback for a
 * randomly picked device, has the master invite it, and requeues display-name changes.
 */
package com.ixtavan.storm.sun.biz.service.chatroom;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.model.CallbackInfo;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.biz.service.manual.TaskCallbacks;
import com.ixtavan.storm.sun.common.dict.ChatroomManageBlackList;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatQrCodeChatroomRelPo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatQrCodeChatroomRelPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackService;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.data.DataService;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ChatroomServiceAsyncImpl implements ChatroomServiceAsync {

    private static final Logger log = LoggerFactory.getLogger(ChatroomServiceAsyncImpl.class);

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;

    @Resource
    private StormSunDevicePoMapper devicePoMapper;

    @Resource
    private StormSunFriendRelationPoMapper friendRelationPoMapper;

    @Resource
    private SunTaskFactory sunTaskFactory;

    @Resource
    private SunTaskService sunTaskService;

    @Resource
    private ControlService controlService;

    @Resource
    private StormSunEntityUnitPoMapper stormSunEntityUnitPoMapper;

    @Resource
    private StormSunWeChatQrCodeChatroomRelPoMapper qrCodeChatroomRelPoMapper;

    @Resource
    private DataService dataService;

    @Resource
    private AllocationBoost allocationBoost;

    @Resource
    private AmAccountPoMapper amAccountPoMapper;

    @Resource
    private TaskCallbackService taskCallbackService;

    /**
     * Freshness window in milliseconds for a device's QR-code row; the default of 518400000 is 6
     * days. Because the field is an int, a configured value must stay below about 24.8 days.
     */
    @Value("${chatroom_qrcode_rel_update_interval_ms:518400000}")
    private int maxUpdateInterval;


    @Override
    @Async
    public void task4LaunchChatroom(LaunchChatroomStuff stuff, String chatroomname, Integer logicId) {
        // 1)Alter chatroom name.
        if (stuff.getName() != null) {
            // Only the first generated task is used, since exactly one chatroom is passed; it goes
            // to the chatroom queue chosen by the true flag, the same flag used for the master
            // allocation key below.
            SunTask alterChatroomNameTask = sunTaskFactory.genInstances4AlterChatroomName(stuff.getName(),
                Collections.singletonList(chatroomname)).get(0);
            sunTaskService.pushTask2ChatroomQueue(alterChatroomNameTask, true);
        }

        // 2)Allocate chatroom.
        if (!ChatroomManageBlackList.instance().snapshot().containsKey(stuff.getUnit())) {
            // Skipped when the unit is a key in the blacklist snapshot, so such rooms get no new
            // slave; the master allocation and the unit record below are still written.
            controlService.allocateANewSlave(chatroomname);
        }
        // Binds the launching device's logic id to the room's true-flag queue key with managed
        // status.
        StormSunAllocationPo masterAllocation = new StormSunAllocationPo(logicId, QueueKeyGenerator.genChatroomQueueKey(chatroomname, true), StormSunAllocationConstant.STATUS_MANAGED);
        allocationPoMapper.insertIgnore(masterAllocation);
        writeChatroomUnitRel(chatroomname, stuff.getUnit());

        // 3)Update qrcode
        List<StormSunWeChatQrCodeChatroomRelPo> qrCodeChatroomRelPo = qrCodeChatroomRelPoMapper
            .selectByChatroom(chatroomname);
        // A refresh task is queued when the room has no QR rows, when no row belongs to this
        // device, or when this device's row is older than maxUpdateInterval.
        if (needUpdateQrcode(qrCodeChatroomRelPo, logicId)) {
            SunTask updateQrcodeTask = sunTaskFactory.genInstance4UpdateChatroomQrcodeRel(chatroomname);
            sunTaskService.pushTask2ChatroomQueue(updateQrcodeTask, true);
        }

        // 4)Wait and invite founders.
        try {
            // A fixed 30 s pause comes before the member list is read; an interrupt is only
            // logged, and the founder step still runs.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            log.error("Sleep in task4Launch chatroom", e);
        }
        List<String> founders = stuff.getFounders();
        if (CollectionUtils.isNotEmpty(founders)) {
            WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroomname);
            List<String> memberList = weChatroom.getMemberUsernameList();
            // The candidate inviters are available devices with specialized flag 1 whose username
            // is already among the room's members.
            List<StormSunDevicePo> xDeviceInRoom = devicePoMapper
                .selectAvailableBySpecialized((byte) 1)
                .stream()
                .filter(po -> memberList.contains(po.getWechatUsername()))
                .collect(Collectors.toList());
            // With no such device in the room, no founder is invited and the job ends here.
            if (CollectionUtils.isEmpty(xDeviceInRoom)) {
                log.error("No x device in chatroom {} while inviting founder in launching.", chatroomname);
                return;
            }
            // toMap throws IllegalStateException if two in-room devices share a username.
            Map<String, Integer> xUsername2LogicId = xDeviceInRoom.stream()
                .collect(Collectors.toMap(StormSunDevicePo::getWechatUsername, StormSunDevicePo::getLogicId));
            // Only friendships from in-room devices to founders are loaded, so a founder who is no
            // device's friend is never scheduled.
            List<StormSunFriendRelationPo> friendRelationPos = friendRelationPoMapper.selectByFromUsernamesAndToUsernames(xUsername2LogicId.keySet(), founders);
            // Passes stuff's own founder list, which the planner shrinks in place as founders get
            // covered.
            Map<Integer, List<String>> schedule = getMostEfficientPlan(friendRelationPos, xUsername2LogicId, stuff.getFounders());
            // One invite task is queued per chosen logic id, carrying the founders assigned to
            // that device.
            schedule.forEach((k, v) -> {
                SunTask inviteFounderTask = sunTaskFactory.genInstance4ChatroomInvite(chatroomname, v);
                sunTaskService.pushTask2LogicIdQueue(k, inviteFounderTask);
            });
        }

    }

    /**
     * Returns false only when this device's own row exists and was updated less than
     * maxUpdateInterval ms ago; an empty list, no matching row or a stale row all give true.
     * Example: with the 6-day default, a row updated 2 days ago gives false and one updated 7 days
     * ago gives true.
     */
    private boolean needUpdateQrcode(List<StormSunWeChatQrCodeChatroomRelPo> qrCodeChatroomRelPoList, Integer logicId) {
        if (CollectionUtils.isNotEmpty(qrCodeChatroomRelPoList)) {
            StormSunWeChatQrCodeChatroomRelPo po = null;
            StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);
            for (StormSunWeChatQrCodeChatroomRelPo tmpPo : qrCodeChatroomRelPoList) {
                if (tmpPo.getWechatUsername().equals(devicePo.getWechatUsername())) {
                    po = tmpPo;
                    break;
                }
            }
            if (po != null && System.currentTimeMillis() - po.getUpdateTime().getTime() < maxUpdateInterval) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Greedy cover: each round sorts the devices by how many still-unassigned founders they are
     * friends with, most first, takes the top one and gives it all of those founders, then strikes
     * them from the founder list and from every other device. Example: A{f1,f2}, B{f2,f3}, C{f3}
     * picks A for f1 and f2, then B for f3, and stops once founders is empty. There is at most one
     * round per device.
     */
    private Map<Integer, List<String>> getMostEfficientPlan(List<StormSunFriendRelationPo> friendRelationPos, Map<String, Integer> xUsername2LogicId,
        List<String> founders) {
        Map<Integer, List<String>> result = new HashMap<>();
        Map<String, List<String>> robot2Friends = new HashMap<>();
        friendRelationPos.forEach(friendRelation -> {
            List<String> friends = robot2Friends
                .computeIfAbsent(friendRelation.getFromUsername(), k -> new ArrayList<>());
            friends.add(friendRelation.getToUsername());
        });
        List<String> robotUsernames = new ArrayList<>(robot2Friends.keySet());
        // Negating the size makes the sort descending; List.sort is stable, so tied devices keep
        // their current order.
        Comparator<String> comparator = Comparator.comparingInt(o1 -> 0 - robot2Friends.get(o1).size());
        int maxLoop = robot2Friends.size();
        for (int loop = 0; CollectionUtils.isNotEmpty(founders) && loop < maxLoop; loop++) {
            robotUsernames.sort(comparator);
            String bestRobotUsername = robotUsernames.remove(0);
            List<String> matchFriends = robot2Friends.remove(bestRobotUsername);
            result.put(xUsername2LogicId.get(bestRobotUsername), matchFriends);
            // This mutates the caller's list, and an empty list is also what ends the loop early.
            founders.removeAll(matchFriends);
            robot2Friends.forEach((k, v) -> v.removeAll(matchFriends));
        }
        return result;
    }


    private void writeChatroomUnitRel(String chatroom, Integer unit) {
        StormSunEntityUnitPo unitPo = new StormSunEntityUnitPo(chatroom, unit);
        stormSunEntityUnitPoMapper.insertOrUpdate(unitPo);
    }

    /**
     * Hands the room from its master device to a randomly picked device with specialized flag 1;
     * whether the master owns the room decides which callback runs once that device joins.
     */
    @Override
    @Async
    public void task4Replace2NormalCluster(String chatroom, Integer masterLogicId) {
        StormSunDevicePo masterDevice = devicePoMapper.selectByLogicId(masterLogicId);
        WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroom);
        // A master device that cannot be found counts as not being the owner.
        boolean masterIsOwner = masterDevice != null && Objects.equals(masterDevice.getWechatUsername(), weChatroom.getRoomowner());
        // Immediately remove master constraint.
        allocationPoMapper.updateStatusByLogicIdAndQueueKey(masterLogicId, QueueKeyGenerator.genChatroomQueueKey(chatroom, true), StormSunAllocationConstant.STATUS_UNMANAGE);
        // The pool is devices with status 0 and specialized flag 1; a null pick stops the job with
        // a NullPointerException after the master has already been set unmanaged.
        List<StormSunDevicePo> xRobotList = devicePoMapper
            .selectByStatusAndSpecialized((byte) 0, (byte) 1);
        StormSunDevicePo xDevice = ListUtil.getRandom(xRobotList);
        Objects.requireNonNull(xDevice, "Task 4 replace cluster: Null X device.");
        // The callback is registered before the invite is queued and is keyed by the join event of
        // the chosen device in this room. A master that owns the room gets the
        // transfer-owner-and-leave callback; otherwise the plain replace callback is used.
        if (masterIsOwner) {
            taskCallbackService.registerFutureTask(2,
                TaskCallbackFactory.genJoinChatroomEventKey(xDevice.getWechatUsername(), chatroom),
                new CallbackInfo(TaskCallbacks.class.getName(), "replace2ClusterIsOwnerCallback",
                    new TaskCallbacks.TransferOwnerAndLeaveParam(chatroom, masterLogicId, xDevice.getWechatUsername(), xDevice.getLogicId())));
        } else {
            taskCallbackService.registerFutureTask(2,
                TaskCallbackFactory.genJoinChatroomEventKey(xDevice.getWechatUsername(), chatroom),
                new CallbackInfo(TaskCallbacks.class.getName(), "replaceClusterCallback",
                    new TaskCallbacks.ReplaceClusterParam(chatroom, xDevice.getLogicId(), masterLogicId, false)));
        }
        // The master sends the invite itself, through its logic-id queue; the resulting join is
        // the event the callback above waits for.
        sunTaskService.pushTask2LogicIdQueue(masterLogicId,
            sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(xDevice.getWechatUsername())));
        // Display names come from the account tied to the room. The master name goes to the
        // true-flag chatroom queue and the slave name to the false one, each only when it is not
        // blank.
        AmAccountPo ownerAccountPo = amAccountPoMapper.getByChatroom(chatroom);
        if (ownerAccountPo != null) {
            String masterName = ownerAccountPo.getMasterRobotNickName();
            String slaveName = ownerAccountPo.getSlaveRobotNickName();
            if (StringUtils.isNotBlank(masterName)) {
                SunTask sunTask = sunTaskFactory.genInstance4AlterSelfDisplayName(masterName, chatroom);
                sunTaskService.pushTask2ChatroomQueue(sunTask, true);
            }
            if (StringUtils.isNotBlank(slaveName)) {
                SunTask sunTask = sunTaskFactory.genInstance4AlterSelfDisplayName(slaveName, chatroom);
                sunTaskService.pushTask2ChatroomQueue(sunTask, false);
            }
        }
    }

}
