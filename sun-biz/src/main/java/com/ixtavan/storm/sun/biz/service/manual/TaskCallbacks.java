/*
 * Callback handlers that receive a JSON payload, parse it with BizConf.gson into one of the nested
 * parameter classes, and drive robots in and out of a chatroom through queued tasks. Most handlers
 * ask ControlService for a replacement robot, then register a follow-up CallbackInfo with
 * TaskCallbackService on a join-chatroom or become-owner event of that robot, and then push an
 * invite task. Each CallbackInfo names this class, a method of it and a parameter object, so the
 * handlers chain. replace2ClusterIsOwnerCallback leads to replaceClusterCallback, which leads to
 * transferOwnerAndLeave and possibly allocateSlaveCallback. Chains end by pushing leave tasks
 * through doLeaveChatroom or transferOwnerAndLeave.
 */
package com.ixtavan.storm.sun.biz.service.manual;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.model.CallbackInfo;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackService;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskCallbacks {
    
    private static final Logger log = LoggerFactory.getLogger(TaskCallbacks.class);

    @Resource
    private TaskCallbackService callbackService;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private ControlService controlService;
    @Resource
    private StormSunEntityUnitPoMapper entityUnitPoMapper;
    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    
    /**
     * Payload for doLeaveChatroom: every logic id listed here gets its own leave task for the
     * chatroom; the JSON keys must match these field names as BizConf.gson maps them.
     */
    public static @Data @AllArgsConstructor class LeaveChatroomParam {
        private String chatroom;
        private List<Integer> logicIds;
    }
    
    public static @Data @AllArgsConstructor class ReplaceMasterCallbackParam {
        private String chatroom;
        /**
         * Logic id of the device whose WeChat username is passed to allocateOneMaster and whose
         * queue sends the invite.
         */
        private Integer xLogicId;
    }
    
    /**
     * isRoomOwner is unboxed in replaceClusterCallback, so a payload without it fails there;
     * oldOwnerLogicId names the robot that will later hand over ownership and leave.
     */
    public static @Data @AllArgsConstructor class ReplaceClusterParam {
        private String chatroom;
        private Integer xLogicId;
        private Integer oldOwnerLogicId;
        private Boolean isRoomOwner;
    }
    
    /**
     * brokerLogicId is both the robot removed after repair and the queue that sends the invite.
     */
    public static @Data @AllArgsConstructor class RepairChatroomCallbackParam {
        private String chatroom;
        private Integer brokerLogicId;
    }

    /**
     * logicId is the robot that hands ownership to targetUsername and then leaves; targetLogicId
     * is reused as the X logic id of the next step.
     */
    public static @Data @AllArgsConstructor class TransferOwnerAndLeaveParam {
        private String chatroom;
        private Integer logicId;
        private String targetUsername;
        private Integer targetLogicId;
    }
    
    public static @Data @AllArgsConstructor class ChatroomLogicIdCallbackParam {
        private String chatroom;
        private Integer logicId;
    }

    /**
     * Allocates a new master using the X device's username, arranges for the unmanaged master
     * robots to leave once the new robot joins, and has the X robot invite it.
     */
    public void replaceMasterCallback(String params) {
        ReplaceMasterCallbackParam callbackParam = BizConf.gson.fromJson(params, ReplaceMasterCallbackParam.class);
        final String chatroom = callbackParam.getChatroom();
        // The chatroom must have an entity-unit row; the lookup result is dereferenced without a
        // check.
        final Integer unit = entityUnitPoMapper.selectByEntity(chatroom).getUnit(); 
        StormSunDevicePo xDevicePo = devicePoMapper.selectByLogicId(callbackParam.getXLogicId());
        // With no device for the X logic id, nothing is allocated or registered; the callback only
        // logs.
        if (null == xDevicePo) {
            log.warn("can not find device with logicId {}, ignore it.", callbackParam.getXLogicId());
            return;
        }
        StormSunDevicePo svrRobot = controlService.allocateOneMaster(chatroom, unit, xDevicePo.getWechatUsername());
        // 留微信 master
        List<Integer> logicIdsWithUnmanaged = allocationPoMapper
                .selectByQueueKeyAndStatus(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), StormSunAllocationConstant.STATUS_UNMANAGE)
                .stream()
                .map(StormSunAllocationPo::getLogicId)
                .collect(Collectors.toList());
        // The leave list is captured now, at registration, not when the join happens. Registration
        // comes before the invite push, so a callback is already waiting when the new robot joins.
        callbackService.registerFutureTask(2, 
                TaskCallbackFactory.genJoinChatroomEventKey(svrRobot.getWechatUsername(), chatroom),
                new CallbackInfo(TaskCallbacks.class.getName(), 
                "doLeaveChatroom", new LeaveChatroomParam(chatroom, logicIdsWithUnmanaged)));
        // The invite goes onto the X robot's queue, so the existing X robot sends it, not the new
        // robot.
        SunTask inviteTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(svrRobot.getWechatUsername()));
        log.info("robot [{}] will be invited to join chatroom {}.", svrRobot.getLogicId(), chatroom);
        sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(callbackParam.getXLogicId()), inviteTask);
    }

    /**
     * Makes the target robot the new X. Once it becomes owner, replaceClusterCallback runs with
     * xLogicId and oldOwnerLogicId both set to targetLogicId and isRoomOwner true. So the target
     * later invites another master, hands ownership to it and leaves.
     */
    public void replace2ClusterIsOwnerCallback(String paramJson) {
        TransferOwnerAndLeaveParam param = BizConf.gson.fromJson(paramJson, TransferOwnerAndLeaveParam.class);
        // 在新的成为 owner 事件上注册一个事件, 要求 X 分配一个新的 slave
        callbackService.registerFutureTask(4,
                TaskCallbackFactory.genBeOwnerEventKey(param.getTargetUsername(), param.getChatroom()),
                new CallbackInfo(TaskCallbacks.class.getName(), "replaceClusterCallback",
                        new ReplaceClusterParam(param.getChatroom(), param.getTargetLogicId(), param.getTargetLogicId(), true)));
        // Ownership transfer is queued only after the become-owner callback is registered.
        transferOwnerAndLeave(param);
    }
    
    /**
     * Allocates a new master through the X device, has the old owner transfer ownership and leave
     * once the new robot joins, and arranges a new slave.
     */
    public void replaceClusterCallback(String paramJson) {
        ReplaceClusterParam param = BizConf.gson.fromJson(paramJson, ReplaceClusterParam.class);
        String chatroom = param.getChatroom();
        final Integer unit = entityUnitPoMapper.selectByEntity(chatroom).getUnit();
        StormSunDevicePo xDevicePo = devicePoMapper.selectByLogicId(param.getXLogicId());
        if (null == xDevicePo) {
            log.warn("can not find device with logicId {}, ignore it.", param.getXLogicId());
            return;
        }
        StormSunDevicePo svrRobot = controlService.allocateOneMaster(chatroom, unit, xDevicePo.getWechatUsername());
        // 转移群主, 然后留微信 master
        callbackService.registerFutureTask(2,
                TaskCallbackFactory.genJoinChatroomEventKey(svrRobot.getWechatUsername(), chatroom),
                new CallbackInfo(TaskCallbacks.class.getName(), "transferOwnerAndLeave",
                        new TransferOwnerAndLeaveParam(chatroom, param.getOldOwnerLogicId(), svrRobot.getWechatUsername(), svrRobot.getLogicId())));
        SunTask inviteTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(svrRobot.getWechatUsername()));
        log.info("Replace 2 normal cluster: robot [{}] will be invited to chatroom {}.", svrRobot.getLogicId(), chatroom);
        // Invite is sent by the X robot's queue, as in replaceMasterCallback.
        sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(param.getXLogicId()), inviteTask);
        // 如果已做过群主, 那么还需要补 slave
        if (param.getIsRoomOwner()) {
            callbackService.registerFutureTask(4,
                    TaskCallbackFactory.genBeOwnerEventKey(svrRobot.getWechatUsername(), param.getChatroom()),
                    new CallbackInfo(TaskCallbacks.class.getName(), "allocateSlaveCallback",
                            param.getChatroom()));
        } else {
            controlService.allocateANewSlave(chatroom);
        }
    }
    
    /**
     * The payload is the JSON of the plain chatroom string registered in replaceClusterCallback.
     */
    public void allocateSlaveCallback(String paramJson) {
        controlService.allocateANewSlave(BizConf.gson.fromJson(paramJson, String.class));
    }

    /**
     * Replaces a faulty broker robot in a chatroom, judged by the managed allocations of the
     * chatroom's queue keys.
     */
    public void repairChatroomCallback(String params) {
        final RepairChatroomCallbackParam callbackParam = BizConf.gson.fromJson(params, RepairChatroomCallbackParam.class);
        final String chatroom = callbackParam.getChatroom();
        final Integer unit = entityUnitPoMapper.selectByEntity(chatroom).getUnit();
        StormSunDevicePo device = devicePoMapper.selectByLogicId(callbackParam.getBrokerLogicId());
        
        if (device == null) {
            log.warn("can not find device with logic id {}, ignore it.", callbackParam.getBrokerLogicId());
            return;
        }

        log.info("try to repair chatroom {}", chatroom);
        //查询现有微信
        List<StormSunAllocationPo> allocationPoList = allocationPoMapper
                .selectByQueueKeyListAndStatus(QueueKeyGenerator.genChatroomQueueKeyAll(chatroom), StormSunAllocationConstant.STATUS_MANAGED);
        
        // Roles are read from each allocation's queue key: "m" marks masters and "s" marks slaves;
        // other roles fall into neither list.
        List<StormSunAllocationPo> masterAllocations = allocationPoList.stream()
                .filter(x -> Objects.equals(new QueueKey(x.getQueueKey()).getRole(), "m"))
                .collect(Collectors.toList());
        List<StormSunAllocationPo> slaveAllocations = allocationPoList.stream()
                .filter(x -> Objects.equals(new QueueKey(x.getQueueKey()).getRole(), "s"))
                .collect(Collectors.toList());
        
        // Only the broker is removed; other robots are left alone.
        final LeaveChatroomParam leaveChatroomParam = new LeaveChatroomParam(chatroom, Collections.singletonList(callbackParam.getBrokerLogicId()));
        
        // With no managed master or slave at all, nothing is repaired and the broker stays.
        if (masterAllocations.isEmpty() && slaveAllocations.isEmpty()) {
            log.warn("chatroom {} has no valid robot", chatroom);
            return;
        }

        StormSunDevicePo target;
        
        // Cases: no master but a slave gives a new master built from the broker's username. A
        // master but no slave gives a new slave tied to the first master's logic id. Both present
        // means the broker is not needed, so it leaves at once with no replacement.
        if (masterAllocations.isEmpty()) {
            target = controlService.allocateOneMaster(chatroom, unit, device.getWechatUsername());
        } else if (slaveAllocations.isEmpty()) {
            target = controlService.allocateANewSlave(chatroom, masterAllocations.get(0).getLogicId());
        } else {
            doLeaveChatroom(leaveChatroomParam);
            return;
        }

        log.info("robot [{}] will be invited to join chatroom {}.", target.getLogicId(), chatroom);
        // 当分配到的新机器成功进群, 则通知坏机器退群
        callbackService.registerFutureTask(2,
                TaskCallbackFactory.genJoinChatroomEventKey(target.getWechatUsername(), chatroom),
                new CallbackInfo(TaskCallbacks.class.getName(), "doLeaveChatroom", leaveChatroomParam));
        // 发送群邀请
        SunTask inviteTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(target.getWechatUsername()));
        log.info("robot [{}] will be invited to join chatroom {}.", target.getLogicId(), chatroom);
        // Unlike the replace flows, the invite goes on the broker's logic-id queue, so the broker
        // sends the invite before it leaves.
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(callbackParam.getBrokerLogicId()), inviteTask);
    }

    /**
     * String entry point used when the callback registered in replaceClusterCallback fires.
     */
    public void transferOwnerAndLeave(String param) {
        transferOwnerAndLeave(BizConf.gson.fromJson(param, TransferOwnerAndLeaveParam.class));
    }
    
    /**
     * Both tasks go to the same robot's logic-id queue, transfer first, so ownership is handed
     * over before that robot leaves.
     */
    public void transferOwnerAndLeave(TransferOwnerAndLeaveParam param) {
        sunTaskService.pushTask2LogicIdQueue(param.getLogicId(),
                sunTaskFactory.genInstance4TransferOwner(param.getTargetUsername(), param.getChatroom()));
        sunTaskService.pushTask2LogicIdQueue(param.getLogicId(),
                sunTaskFactory.genInstance4ChatroomLeave(param.getChatroom()));
    }
    
    /**
     * Queues an open-verify-invitation task for the chatroom on the given robot's logic-id queue.
     */
    public void openVerifyInvitationCallback(String params) {
        ChatroomLogicIdCallbackParam callbackParam = BizConf.gson.fromJson(params, ChatroomLogicIdCallbackParam.class);
        sunTaskService.pushTask2LogicIdQueue(callbackParam.getLogicId(),
                sunTaskFactory.genInstance4OpenVerifyInvitation(callbackParam.getChatroom()));
    }

    /**
     * String entry point named in the CallbackInfo objects; it parses the payload and delegates to
     * the private overload.
     */
    public void doLeaveChatroom(String param) {
        LeaveChatroomParam leaveChatroomParam = BizConf.gson.fromJson(param, LeaveChatroomParam.class);
        doLeaveChatroom(leaveChatroomParam);
    }
    
    /**
     * Skips silently when the chatroom id is invalid or the list is null or empty; otherwise each
     * logic id gets a separate leave task on its own queue.
     */
    private void doLeaveChatroom(LeaveChatroomParam leaveChatroomParam) {
        String chatroom = leaveChatroomParam.getChatroom();
        List<Integer> logicIds = leaveChatroomParam.getLogicIds();
        if (isChatroomValid(chatroom) && CollectionUtils.isNotEmpty(logicIds)) {
            logicIds.forEach(logicId -> {
                String queueKey = QueueKeyGenerator.genLogicIdQueueKey(logicId);
                log.info("robot [{}] will leave chatroom {}", logicId, chatroom);
                sunTaskService.pushTask(queueKey, sunTaskFactory.genInstance4ChatroomLeave(chatroom));
            });
        }
    }
    
    /**
     * A chatroom id counts as valid only if it is non-blank and contains "@"; for example, "abc"
     * fails and no leave tasks are pushed.
     */
    private boolean isChatroomValid(String chatroom) {
        if (StringUtils.isNotBlank(chatroom) && chatroom.contains("@")) {
            return true;
        }
        return false;
    }

}
