/*
 * Implements the open API as a Dubbo service that turns caller requests into work for WeChat
 * robots. Most methods check their input, build SunTask objects through SunTaskFactory and hand
 * them to SunTaskService. The target is a chatroom master or slave queue, a friend queue, a
 * per-device logic-id queue or an X-robot queue. Other methods read or rewrite device, allocation,
 * entity-unit and banned-record rows through the mappers, or pass the whole call to the chatroom,
 * device, friend, live or inspector services. Allocation rows pair a device logic id with a queue
 * key and a status, and fire, liberate, robotLoad, replace2NormalCluster and chatroom self-repair
 * all read or rewrite them. Many responses only confirm that tasks were queued, and batchSend and
 * alterSelfDisplayName queue theirs on another thread after returning.
 */
package com.ixtavan.storm.sun.api.open.impl;

import com.alibaba.dubbo.config.annotation.Service;
import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.api.common.dto.request.UnlockRobotRequest;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceBannedRecord;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceReport;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.ChatroomUnitRel;
import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.model.LiveTask;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunDevice;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.FriendRequestInfo;
import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.api.common.proto.RobotLoad;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;
import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.api.common.util.WeChatUtils;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.storm.sun.biz.service.chatroom.ChatroomService;
import com.ixtavan.storm.sun.biz.service.chatroom.ChatroomServiceAsync;
import com.ixtavan.storm.sun.biz.service.device.DeviceService;
import com.ixtavan.storm.sun.biz.service.friend.FriendService;
import com.ixtavan.storm.sun.biz.service.inspect.WeChatroomInspector;
import com.ixtavan.storm.sun.biz.service.live.LiveManagementService;
import com.ixtavan.storm.sun.common.dict.ChatroomManageBlackList;
import com.ixtavan.storm.sun.common.util.PageUtil;
import com.ixtavan.storm.sun.common.util.executor.LazyExecutorService;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunBannedRecordPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRequestPo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.boost.DeviceBoost;
import com.ixtavan.storm.sun.dal.um.boost.ExclusiveBoost;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBannedRecordPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRequestPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateNucleus;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateRequest;
import com.ixtavan.storm.sun.service.data.DataService;
import com.ixtavan.storm.sun.service.frequency.FreqControl;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.ixtavan.storm.sun.service.wechat.WeChatNotifyService;
import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring bean and as a Dubbo provider with version 1.0.0, so remote consumers
 * must ask for that version. Apart from the injected collaborators and two configured values it
 * keeps no state between calls, so concurrent requests share only what the services and mappers
 * themselves share.
 */
@Component
@Service(version = "1.0.0")
public class OpenApiImpl implements OpenApi {
    private static final Logger log = LoggerFactory.getLogger(OpenApiImpl.class);

    @Resource
    private ControlService controlService;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private DataService dataService;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private WeChatroomInspector weChatroomInspector;
    @Resource
    private StormSunEntityUnitPoMapper stormSunEntityUnitPoMapper;
    @Resource
    private FreqControl freqControl;
    @Resource
    private DeviceBoost deviceBoost;
    @Resource
    private ChatroomBoost chatroomBoost;
    @Resource
    private ChatroomService chatroomService;
    @Resource
    private ChatroomServiceAsync chatroomServiceAsync;
    @Resource
    private DeviceService deviceService;
    @Resource
    private StormSunBannedRecordPoMapper bannedRecordPoMapper;
    @Resource
    private LiveManagementService liveManagementService;
    @Resource
    private FriendService friendService;
    @Resource
    private StormSunFriendRequestPoMapper friendRequestPoMapper;
    @Resource
    private StormSunFriendRelationPoMapper friendRelationPoMapper;
    @Resource
    private AllocationBoost allocationBoost;
    @Resource
    private ExclusiveBoost exclusiveBoost;
    /**
     * Maximum age, in milliseconds, of a friend request that acceptFriendRequest will still act
     * on. The default 432000000 ms is 5 × 86,400,000 ms, which is five days.
     */
    @Value("${friend_request_overdue_ms:432000000}")
    private long friendRequestOverdueTime;
    /**
     * Fallback for liveLoadLimit, used whenever the Redis override is missing or cannot be parsed
     * as an int.
     */
    @Value("${live.load.limit:6}")
    private Integer defaultLiveLoad;
    @Resource
    private RedisClient redisClient;
    @Resource
    private WeChatNotifyService weChatNotifyService;
    @Resource
    private AmAccountPoMapper amAccountPoMapper;
    @Resource
    private AllocateNucleus allocateNucleus;

    /**
     * Routes to the shared send path with toMaster false, so chatroom-addressed messages go to the
     * non-master chatroom queue.
     */
    @Override
    public SunApiResponse send(SunChat sunChat) {
        return send(sunChat, false);
    }

    /**
     * Same as send, except that chatroom-addressed messages are pushed with toMaster true.
     */
    @Override
    public SunApiResponse sendViaMaster(SunChat sunChat) {
        return send(sunChat, true);
    }

    /**
     * Checks the chat with isValid, dispatches it synchronously and reports success. An address
     * type other than 1 or 2 makes send0 throw UnsupportedOperationException, and that exception
     * reaches the caller instead of an error response.
     */
    private SunApiResponse send(SunChat sunChat, boolean toMaster) {
        if (sunChat == null || !sunChat.isValid()) {
            return SunApiResponse.paramErrorResponse("Invalid sunChat obj.");
        }
        send0(sunChat, null, toMaster);
        return SunApiResponse.successResponse();
    }

    /**
     * Shared by send and batchSend. Builds one or more tasks for the chat's message type, content
     * and addresses, stamps the package id on them, then picks the queue family from the address
     * type.
     */
    private void send0(SunChat sunChat, Long packageId, boolean toMaster) {
        List<SunTask> sunTaskList = sunTaskFactory.genInstances4Chat(sunChat.getWeChatMsgType()
            , sunChat.getContent()
            , sunChat.getAddressList()
            , sunChat.getAddressType());

        // Runs even when packageId is null, so single sends always carry a null package id
        // whatever the factory set.
        fillPackageId(sunTaskList, packageId);

        // Address type 1 goes to the chatroom queues, honouring toMaster, and type 2 goes to the
        // friend queue, where toMaster plays no part.
        switch (sunChat.getAddressType()) {
            case 1:
                sunTaskService.pushTasks2ChatroomQueue(sunTaskList, toMaster);
                break;
            case 2:
                sunTaskService.pushTasks2FriendQueue(sunTaskList);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Overwrites the package id on every task in the list. Passing null clears it, and an empty
     * list does nothing.
     */
    private void fillPackageId(List<SunTask> sunTaskList, Long packageId) {
        for (SunTask sunTask : sunTaskList) {
            sunTask.setPackageId(packageId);
        }
    }

    /**
     * Sends through one specific robot instead of the shared queues. Only addresses that are
     * already friends of that device's WeChat account are kept, and the rest are dropped without
     * any report.
     */
    @Override
    public SunApiResponse sendByIndividual(Integer logicId, SunChat sunChat) {
        if (sunChat == null || !sunChat.isValid()) {
            return SunApiResponse.paramErrorResponse("Error: sunChat obj.");
        }

        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (devicePo == null) {
            return SunApiResponse.paramErrorResponse("No such logic id.");
        }

        // Friend list of the robot's own WeChat username. Each address is checked with
        // List.contains, so the cost grows with addresses × friends.
        List<String> robotFriends = friendService.getFriendListInContacts(devicePo.getWechatUsername());
        List<String> usernames = sunChat.getAddressList();
        // Keeps the caller's order. Example: addresses [a, b, c] against friends [b, c, d] leave
        // [b, c]; if none match, the call fails with a param error.
        List<String> validUsernames = usernames.stream().filter(username -> robotFriends.contains(username)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(validUsernames)) {
            return SunApiResponse.paramErrorResponse("No valid friend's relation.");
        }

        // Address type is forced to 2 whatever the chat carried, because only friend addresses
        // survived the filter.
        List<SunTask> sunTaskList = sunTaskFactory.genInstances4Chat(sunChat.getWeChatMsgType()
            , sunChat.getContent()
            , validUsernames
            , 2);
        // Uses the device's own logic-id queue, so only that robot executes these tasks.
        sunTaskService.pushTasks2LogicIdQueue(logicId, sunTaskList);
        return SunApiResponse.successResponse();
    }

    /**
     * Batch version of send that uses the non-master chatroom queue.
     */
    @Override
    public SunApiResponse batchSend(List<SunChat> sunChatList, Long packageId) {
        return batchSend(sunChatList, packageId, false);
    }

    /**
     * Batch version of sendViaMaster.
     */
    @Override
    public SunApiResponse batchSendViaMaster(List<SunChat> sunChatList, Long packageId) {
        return batchSend(sunChatList, packageId, true);
    }

    /**
     * Validates the list through ListUtil.validate, then dispatches every chat on a new thread and
     * returns at once with packageId as data. A success response therefore means only that
     * dispatch started. Failures are written to the log and are not reported to the caller.
     */
    private SunApiResponse batchSend(List<SunChat> sunChatList, Long packageId, boolean toMaster) {
        if (!ListUtil.validate(sunChatList)) {
            log.error("{} sunChatList[{}] packageId[{}]", "PARAM_ERROR", LogUtil.toString(sunChatList)
                , packageId);
            return SunApiResponse.paramErrorResponse("Error: sunChat obj.");
        }

        // Each chat is dispatched inside its own try, so an invalid address type or a factory
        // error on one chat is logged and the loop moves on to the next.
        Thread thread = new Thread(() -> {
            for (SunChat sunChat : sunChatList) {
                try {
                    send0(sunChat, packageId, toMaster);
                } catch (Exception e) {
                    log.error("SYS_ERROR send error sunChat[" + LogUtil.toString(sunChat) + "] packageId["
                        + LogUtil.toString(packageId) + "]", e);
                }
            }
        });
        // A non-daemon thread keeps the JVM alive until every chat in the batch has been
        // dispatched.
        thread.setDaemon(false);
        thread.start();

        // The packageId echoed back lets the caller match this acceptance to the tasks, which all
        // carry the same package id.
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(packageId);
        return response;
    }

    /**
     * Same as the batch variant with a null package id, which skips fillPackageId.
     */
    @Override
    public SunApiResponse alterChatroomNotice(String content, List<String> chatroomList) {
        return batchAlterChatroomNotice(content, chatroomList, null);
    }

    @Override
    public SunApiResponse batchAlterChatroomNotice(String content, List<String> chatroomList, Long packageId) {
        // Content is checked by WeChatUtils.isNotValidNoticeContent after the list check, so an
        // empty list is reported first even when the content is also invalid.
        if (CollectionUtils.isEmpty(chatroomList)) {
            return SunApiResponse.paramErrorResponse("Empty chatroom list.");
        }

        if (WeChatUtils.isNotValidNoticeContent(content)) {
            return SunApiResponse.paramErrorResponse("Error: notice content.");
        }

        List<SunTask> sunTaskList = sunTaskFactory.genInstances4AlterChatroomNotice(content, chatroomList);
        // Unlike send0, the package id is only written when one was given, so factory defaults
        // survive for the single-call variant.
        if (packageId != null) {
            fillPackageId(sunTaskList, packageId);
        }

        // Notice changes always go to the master chatroom queue.
        sunTaskService.pushTasks2ChatroomQueue(sunTaskList, true);
        return SunApiResponse.successResponse();
    }

    /**
     * names[0] is the master robot's display name and names[1], when present, the slave's.
     * Example: ["Host"] sets only the master name, and ["", "Helper"] sets only the slave name.
     * Task building and queuing run on LazyExecutorService after this method has already returned
     * success.
     */
    @Override
    public SunApiResponse alterSelfDisplayName(String[] names, List<String> chatroomList) {
        if (ArrayUtils.isEmpty(names) || CollectionUtils.isEmpty(chatroomList)) {
            return SunApiResponse.paramErrorResponse("Empty param.");
        }
        // Copied to final locals so the lambda can capture them. A one-element array yields an
        // empty slave name, which the blank check below skips.
        final String masterName = names[0];
        final String slaveName = (names.length > 1) ? names[1] : "";
        LazyExecutorService.getInstance().submit(() -> {
            if (StringUtils.isNotBlank(masterName)) {
                List<SunTask> sunTaskList = sunTaskFactory.genInstances4AlterSelfDisplayName(masterName, chatroomList);
                // Master names go to the master chatroom queue (true) and slave names to the other
                // chatroom queue (false).
                sunTaskService.pushTasks2ChatroomQueue(sunTaskList, true);
            }
            if (StringUtils.isNotBlank(slaveName)) {
                List<SunTask> sunTaskList = sunTaskFactory.genInstances4AlterSelfDisplayName(slaveName, chatroomList);
                sunTaskService.pushTasks2ChatroomQueue(sunTaskList, false);
            }
        });
        return SunApiResponse.successResponse();
    }

    /**
     * Name is checked with WeChatUtils.isNotValidName. The rename tasks always go to the master
     * chatroom queue.
     */
    @Override
    public SunApiResponse alterChatroomName(String content, List<String> chatroomList) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return SunApiResponse.paramErrorResponse("Empty chatroom list.");
        }

        if (WeChatUtils.isNotValidName(content)) {
            return SunApiResponse.paramErrorResponse("Error: name.");
        }

        List<SunTask> sunTaskList = sunTaskFactory.genInstances4AlterChatroomName(content, chatroomList);
        sunTaskService.pushTasks2ChatroomQueue(sunTaskList, true);
        return SunApiResponse.successResponse();
    }

    /**
     * Queues a kick only when the username is not an available robot, and data 1 reports that a
     * kick was queued. If the username belongs to an available robot nothing is queued and data is
     * 0, so this call never removes an available robot.
     */
    @Override
    public SunApiResponse kickSomeBody(String username, String chatroom) {
        if (StringUtils.isBlank(username) || StringUtils.isBlank(chatroom)) {
            log.warn("{} username[{}] chatroom[{}]", "PARAM_ERROR", username, chatroom);
            return SunApiResponse.paramErrorResponse();
        }

        // A username with no device row gives null here. That null is passed on to
        // isRobotAvailable, so the result depends on how that check treats null.
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByUsername(username);
        SunApiResponse response = SunApiResponse.successResponse();
        if (!StormSunDeviceConstant.isRobotAvailable(devicePo)) {
            SunTask sunTask = sunTaskFactory.genInstance4KickSomeBody(username, chatroom);
            sunTaskService.pushTask2ChatroomQueue(sunTask, true);
            response.setData(1);
        } else {
            response.setData(0);
        }

        return response;
    }

    /**
     * Unlike kickSomeBody, this kicks the whole list in one task and does not screen out robots.
     * It first requires that the chatroom is known and that its owner is an available robot.
     */
    @Override
    public SunApiResponse kickMembers(List<String> usernameList, String chatroom) {
        if (CollectionUtils.isEmpty(usernameList)) {
            log.warn("{} usernameList is empty.", "PARAM_ERROR");
            return SunApiResponse.paramErrorResponse("Username list is empty.");
        }

        WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroom);
        if (weChatroom == null) {
            log.warn("{} can't find chatroom [{}].", "PARAM_ERROR", chatroom);
            return SunApiResponse.paramErrorResponse("Can't find chatroom.");
        }

        // The owner is looked up as a device. An owner who is not a robot, or whose robot is not
        // available, stops the call with a param error.
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByUsername(weChatroom.getRoomowner());
        if (!StormSunDeviceConstant.isRobotAvailable(devicePo)) {
            return SunApiResponse.paramErrorResponse("Roomowner isn't an available robot.");
        }

        SunTask sunTask = sunTaskFactory.genInstance4KickSomeBody(usernameList, chatroom);
        sunTaskService.pushTask2ChatroomQueue(sunTask, true);
        return SunApiResponse.successResponse();
    }

    /**
     * Only null is rejected, so blank strings reach the factory. The transfer task goes to the
     * master chatroom queue.
     */
    @Override
    public SunApiResponse transferOwner(String username, String chatroom) {

        if (username == null || chatroom == null) {
            log.error("{} username[{}] chatroom[{}]"
                , "PARAM_ERROR", username, chatroom);
            return SunApiResponse.paramErrorResponse();
        }

        SunTask sunTask = sunTaskFactory.genInstance4TransferOwner(username, chatroom);
        sunTaskService.pushTask2ChatroomQueue(sunTask, true);
        return SunApiResponse.successResponse();
    }

    /**
     * Binds a chatroom to a unit and makes sure it has robots. If there is no master, one is
     * allocated and the X robot is told to invite it. A slave is allocated when needed unless the
     * unit's manage blacklist rules it out. Chatroom self-repair calls this too, for rooms that
     * have neither a master nor a slave.
     */
    @Override
    public SunApiResponse manage(String chatroom, Integer xLogicId, Integer unit) {
        if (!validate(chatroom, xLogicId, unit)) {
            log.error("{} chatroom[{}] xLogicId[{}] unit[{}]", "PARAM_ERROR", chatroom, xLogicId, unit);
            return SunApiResponse.paramErrorResponse();
        }

        // Per-chatroom frequency gate keyed by genLockKey4OpenApiManage and passed 45. While it
        // reports busy, further manage calls for the same chatroom are refused before anything is
        // written.
        if (freqControl.busy(RedisConstant.genLockKey4OpenApiManage(chatroom), 45)) {
            log.warn("{} chatroom[{}] xLogicId[{}] unit[{}]", "HIGH_FREQUENCY", chatroom, xLogicId, unit);
            return SunApiResponse.bizErrorResponse("Frequent manage request had been ignored.");
        }

        // Written before the X robot check, so the unit binding is kept even when the call then
        // fails with code -1.
        writeChatroomUnitRel(chatroom, unit);

        // Status is read once, before any allocation. The slave decision below therefore uses this
        // snapshot and not the state after a master was allocated.
        ChatroomStatus status = controlService.status(chatroom);
        StormSunDevicePo xDevicePo = stormSunDevicePoMapper.selectByLogicId(xLogicId);
        // The X robot must exist and be flagged as an X robot. Otherwise the call returns code -1
        // and no allocation happens.
        if (xDevicePo == null || !StormSunDeviceConstant.isXRobot(xDevicePo)) {
            return SunApiResponse.createResponse(-1, "x 机器人不存在");
        }

        // The allocated master's username goes into an invite task on the X robot's own queue, so
        // the X robot issues the invite.
        if (status.notExistMaster()) {
            StormSunDevicePo master = controlService.allocateOneMaster(chatroom, unit, xDevicePo.getWechatUsername());
            SunTask sunTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom
                , Collections.singletonList(master.getWechatUsername()));
            sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(xLogicId), sunTask);
        }

        // A slave is considered when the unit is not in the blacklist snapshot, or when the
        // chatroom had no master at the start. Example: with unit 7 blacklisted, a room that
        // already had a master gets no slave, and a room without one does. In both cases one is
        // only allocated if no slave exists yet.
        if (!ChatroomManageBlackList.instance().snapshot().containsKey(unit) || !status.existMaster()) {
            if (status.notExistSlave()) {
                controlService.allocateANewSlave(chatroom);
            }
        }

        return SunApiResponse.successResponse();
    }

    /**
     * Stores the chatroom-to-unit pair through insertOrUpdate. manage and updateChatroomUnitRel
     * both use this path.
     */
    private void writeChatroomUnitRel(String chatroom, Integer unit) {
        StormSunEntityUnitPo unitPo = new StormSunEntityUnitPo(chatroom, unit);
        stormSunEntityUnitPoMapper.insertOrUpdate(unitPo);
    }

    /**
     * Accepts any chatroom name that is non-null and contains "@". The xLogicId argument takes no
     * part in the result.
     */
    private boolean validate(String chatroom, Integer xLogicId) {
        if (chatroom == null || !chatroom.contains("@")) {
            return false;
        }

        return true;
    }

    /**
     * Adds a unit check to the chatroom check: null or negative units fail. Example: unit 0 passes
     * and -1 fails.
     */
    private boolean validate(String chatroom, Integer xLogicId, Integer unit) {
        if (!validate(chatroom, xLogicId)) {
            return false;
        }

        if (unit == null || unit < 0) {
            return false;
        }

        return true;
    }

    /**
     * Posts a text message into a chatroom through a given X robot. Message type 1 and address
     * type 1 are passed, and because there is a single address only the first generated task is
     * pushed.
     */
    @Override
    public SunApiResponse prompt(String chatroom, Integer xLogicId, String content) {
        if (!validate(chatroom, xLogicId, content)) {
            log.error("{} chatroom[{}] xLogicId[{}] content[{}]", "PARAM_ERROR", chatroom, xLogicId,
                content);
            return SunApiResponse.paramErrorResponse();
        }
        SunTask sunTask = sunTaskFactory.genInstances4Chat(1
            , content
            , Collections.singletonList(chatroom)
            , 1)
            .get(0);
        // Pushed to the X robot's queue instead of the chatroom queues, so the X robot itself
        // speaks.
        sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(xLogicId), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * Content that is null or only whitespace fails. Example: "   " trims to empty and is
     * rejected.
     */
    private boolean validate(String chatroom, Integer xLogicId, String content) {
        if (!validate(chatroom, xLogicId)) {
            return false;
        }

        if (content == null || content.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Gives each chatroom's status as the integer from getStatus. chatroomStatus returns the full
     * status objects instead.
     */
    @Override
    public SunApiResponse status(List<String> chatroomList) {
        Map<String, ChatroomStatus> statusTable = controlService.status(chatroomList);
        Map<String, Integer> data = new HashMap<>();
        for (Map.Entry<String, ChatroomStatus> entry : statusTable.entrySet()) {
            data.put(entry.getKey(), entry.getValue().getStatus());
        }

        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    /**
     * Full ChatroomStatus objects are returned as data, keyed as controlService returns them.
     */
    @Override
    public SunApiResponse chatroomStatus(List<String> chatroomList) {
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(controlService.status(chatroomList));
        return response;
    }

    /**
     * Makes every robot leave a chatroom and drops its unit binding. The binding is deleted first,
     * so it stays deleted even when the chatroom lookup fails and a param error is returned.
     */
    @Override
    public SunApiResponse liberate(String chatroom) {
        stormSunEntityUnitPoMapper.deleteByEntity(chatroom);

        WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroom);
        if (weChatroom == null) {
            log.error("PARSE_ERROR chatroom is null");
            return SunApiResponse.paramErrorResponse();
        }

        // Two lookup maps built from the available devices. Collectors.toMap throws
        // IllegalStateException if two devices share a username or a logic id.
        List<StormSunDevicePo> availableDevices = deviceBoost.availableDevices();
        Map<String, Integer> username2LogicId = availableDevices.stream().collect(Collectors.toMap(StormSunDevicePo::getWechatUsername
            , StormSunDevicePo::getLogicId));
        Map<Integer, String> logicId2Username = availableDevices.stream().collect(Collectors.toMap(StormSunDevicePo::getLogicId
            , StormSunDevicePo::getWechatUsername));

        // Every allocation on any of the chatroom's queue keys gets a leave task, whatever its
        // status. That robot is then removed from the username map so it is not told to leave a
        // second time below.
        List<StormSunAllocationPo> allocationPoList = allocationPoMapper.selectByQueueKeyList(QueueKeyGenerator.genChatroomQueueKeyAll(chatroom));
        allocationPoList.forEach(allocationPo -> {
            sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(allocationPo.getLogicId()),
                sunTaskFactory.genInstance4ChatroomLeave(chatroom));
            // An allocated logic id that is not an available device maps to a null username, and
            // remove(null) leaves the map unchanged.
            username2LogicId.remove(logicId2Username.get(allocationPo.getLogicId()));
        });

        // Remaining available robots that still appear as members also leave. Example: allocations
        // for logic ids 3 and 5, and available devices 3, 5 and 8 where 8 is a member, give leave
        // tasks to 3 and 5 first and then to 8.
        List<String> allUsernames = weChatroom.getMemberUsernameList();
        username2LogicId.forEach((k, v) -> {
            if (allUsernames.contains(k)) {
                sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(v),
                    sunTaskFactory.genInstance4ChatroomLeave(chatroom));
            }
        });

        return SunApiResponse.successResponse();
    }

    /**
     * Clears individual robots out of a chatroom. If the owner is a device with status 0, the
     * owner kicks them all in one task. Otherwise each individual robot found among the members is
     * told to leave on its own queue.
     */
    @Override
    public SunApiResponse liberateIndividual(String chatroom) {
        WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroom);
        if (weChatroom == null) {
            log.error("PARSE_ERROR chatroom is null");
            return SunApiResponse.paramErrorResponse();
        }

        String roomOwner = weChatroom.getRoomowner();
        StormSunDevicePo ownerDevice = stormSunDevicePoMapper.selectByUsername(roomOwner);

        Map<String, Integer> individualUsername2LogicId = deviceBoost.availableIndividual()
            .stream()
            .collect(Collectors.toMap(StormSunDevicePo::getWechatUsername, StormSunDevicePo::getLogicId));

        // Status byte 0 on the owner's device decides between the owner kicking everyone and each
        // robot leaving by itself.
        if (ownerDevice != null && ownerDevice.getStatus().byteValue() == 0) {
            List<String> individualUsernames = weChatroom
                .getMemberUsernameList()
                .stream()
                .filter(username -> individualUsername2LogicId.keySet().contains(username))
                .collect(Collectors.toList());
            // The kick is only queued when at least one member is an individual robot.
            if (CollectionUtils.isNotEmpty(individualUsernames)) {
                sunTaskService.pushTask2LogicIdQueue(ownerDevice.getLogicId(), sunTaskFactory.genInstance4KickSomeBody(individualUsernames, chatroom));
            }
        } else {
            weChatroom.getMemberUsernameList().forEach(memberUsername -> {
                Integer logicId = individualUsername2LogicId.get(memberUsername);
                if (logicId != null) {
                    sunTaskService.pushTask2LogicIdQueue(logicId, sunTaskFactory.genInstance4ChatroomLeave(chatroom));
                }
            });
        }

        return SunApiResponse.successResponse();
    }

    /**
     * Builds one ChatroomQuery from the list and condition, and uses it both for the rows and for
     * a separate count. data maps chatroom name to SunWeChatroom, and len is that count, not the
     * size of data.
     */
    @Override
    public SunApiResponse queryChatroomInfo(List<String> chatroomList, QueryCondition condition) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return SunApiResponse.paramErrorResponse("Empty chatroom list.");
        }

        Map<String, Object> result = new HashMap<>();

        ChatroomQuery cq = chatroomBoost.genChatroomQuery(chatroomList, condition);
        List<WeChatroom> candidateList = chatroomBoost.queryChatroom(cq);

        // Keyed by the original chatroom name. Collectors.toMap throws if two returned rooms share
        // a name.
        Map<String, SunWeChatroom> data = chatroomService.getSunWechatroomList(candidateList)
            .stream()
            .collect(Collectors.toMap(sunWechatroom -> sunWechatroom.getOriginal().getChatroomName(),
                Function.identity()));
        result.put("data", data);
        result.put("len", chatroomBoost.queryChatroomCount(cq));

        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    /**
     * Keeps rooms whose owner is a device username when privileged is true, or is not one when it
     * is false. All owners are looked up in one batch query. A null privileged fails on unboxing
     * during the comparison.
     */
    private List<WeChatroom> filterByPrivileged(List<WeChatroom> candidateList, Boolean privileged) {
        if (CollectionUtils.isEmpty(candidateList)) {
            return candidateList;
        }

        Set<String> ownerNames = candidateList.stream()
            .map(WeChatroom::getRoomowner)
            .collect(Collectors.toSet());
        Set<String> deviceUsernameSet = stormSunDevicePoMapper.selectByUsernameList(new ArrayList<>(ownerNames))
            .stream()
            .map(StormSunDevicePo::getWechatUsername)
            .collect(Collectors.toCollection(HashSet::new));

        List<WeChatroom> result = new LinkedList<>();
        for (WeChatroom weChatroom : candidateList) {
            if (privileged == deviceUsernameSet.contains(weChatroom.getRoomowner())) {
                result.add(weChatroom);
            }
        }
        return result;
    }

    /**
     * Case-sensitive substring match on the nickname. Rooms with a null nickname are dropped, and
     * a null term throws once a room has a nickname.
     */
    private List<WeChatroom> filterByTerm(List<WeChatroom> candidateList, String term) {
        if (CollectionUtils.isEmpty(candidateList)) {
            return candidateList;
        }

        List<WeChatroom> result = new LinkedList<>();
        for (WeChatroom weChatroom : candidateList) {
            if (weChatroom.getChatroomNickname() != null && weChatroom.getChatroomNickname().contains(term)) {
                result.add(weChatroom);
            }
        }

        return result;
    }

    @Override
    public SunApiResponse queryChatroomNickname(List<String> chatroomList) {
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(chatroomService.getChatroomname2Nickname(chatroomList));
        return response;
    }

    /**
     * Member counts come straight from chatroomBoost, keyed as it returns them.
     */
    @Override
    public SunApiResponse queryChatrommMemberCount(List<String> chatroomList) {
        Map<String, Integer> data = chatroomBoost.queryChatroomMemberCount(chatroomList);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    /**
     * Returns the WeChat usernames in list order. A null or empty input gives a new empty list,
     * never null.
     */
    private List<String> extractUsername(List<StormSunDevicePo> devicePoList) {
        if (CollectionUtils.isEmpty(devicePoList)) {
            return new LinkedList<>();
        }

        List<String> result = new LinkedList<>();
        for (StormSunDevicePo devicePo : devicePoList) {
            result.add(devicePo.getWechatUsername());
        }
        return result;
    }

    @Override
    public SunApiResponse queryFriendInfo(List<String> usernameList) {
        Map<String, WeChatFriend> data = dataService.queryFriendInfo(usernameList);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    @Override
    public SunApiResponse queryUsernameChatroomInfo(String chatroom, List<String> usernameList) {
        Map<String, UsernameChatroomRel> data = dataService.queryUsernameChatroomInfo(chatroom, usernameList);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    /**
     * Makes one data-service call per pair and nests the results under each chatroom. If a
     * chatroom appears twice, the later pair's result replaces the earlier one.
     */
    @Override
    public SunApiResponse queryUsernameChatroomInfo(List<Pair<String, List<String>>> chatroomUserListPairList) {
        Map<String, Map<String, UsernameChatroomRel>> result = Maps.newHashMap();
        chatroomUserListPairList.forEach(pair -> {
            String chatroom = pair.getLeft();
            List<String> userList = pair.getRight();
            result.put(chatroom, dataService.queryUsernameChatroomInfo(chatroom, userList));
        });
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    /**
     * Allocates n X robots and exposes only each robot's QR code, in the order controlService
     * returned them.
     */
    @Override
    public SunApiResponse applyXRobot(Integer n) {
        List<StormSunDevicePo> devicePoList = controlService.allocateX(n);
        List<SunDevice> data = new LinkedList<>();
        for (StormSunDevicePo devicePo : devicePoList) {
            data.add(new SunDevice(devicePo.getQrCode()));
        }
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    @Override
    public SunApiResponse alterEntityPriority(List<String> entityList, Integer priority) {
        sunTaskService.alterEntityPriority(entityList, priority);
        return SunApiResponse.successResponse();
    }

    /**
     * Sets this robot's allocation on the chatroom's non-master queue key to unmanaged, then asks
     * controlService whether a substitute slave should be allocated. The status update comes
     * first, so the substitution step sees the robot already released.
     */
    @Override
    public SunApiResponse fire(String chatroom, Integer logicId) {
        if (chatroom == null || logicId == null) {
            log.error("{} chatroom[{}] logicId[{}]", "PARAM_ERROR", chatroom, logicId);
            return SunApiResponse.paramErrorResponse();
        }

        // genChatroomQueueKey with false is the same key form replace2NormalCluster uses when
        // releasing a slave.
        allocationPoMapper.updateStatusByLogicIdAndQueueKey(logicId
            , QueueKeyGenerator.genChatroomQueueKey(chatroom, false)
            , StormSunAllocationConstant.STATUS_UNMANAGE);

        controlService.maybeAllocateANewSubstitutedSlave(chatroom, logicId);

        return SunApiResponse.successResponse();
    }

    @Override
    public SunApiResponse launchChatroom(LaunchChatroomStuff stuff) {
        return chatroomService.launchChatroom(stuff);
    }

    /**
     * Lists the IP of every device row, skipping nulls. Duplicates are kept, and the order follows
     * selectAll.
     */
    @Override
    public SunApiResponse queryRobotIpList() {
        List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectAll();
        List<String> ipList = devicePoList.stream().map(StormSunDevicePo::getIp).collect(Collectors.toList());
        List<String> data = new LinkedList<>();
        if (ipList != null) {
            for (String ip : ipList) {
                if (ip == null) {
                    continue;
                }
                data.add(ip);
            }
        }
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(data);
        return response;
    }

    @Override
    public SunApiResponse optimize4Live(List<String> chatroomList, Integer max) {
        liveManagementService.optimize4Live(chatroomList, max);
        return SunApiResponse.successResponse();
    }

    /**
     * Runs the inspector's owner-giveback pass synchronously and always answers success unless it
     * throws.
     */
    @Override
    public SunApiResponse givebackChatroomOwner() {
        weChatroomInspector.givebackChatroomOwner();
        return SunApiResponse.successResponse();
    }

    /**
     * Runs the inspector's retreat pass synchronously and always answers success unless it throws.
     */
    @Override
    public SunApiResponse retreat() {
        weChatroomInspector.retreat();
        return SunApiResponse.successResponse();
    }

    /**
     * Makes each listed robot post "ping" into the chatroom through its own logic-id queue. A new
     * task is built for every robot, so no task object is shared between queues.
     */
    @Override
    public SunApiResponse surface(List<Integer> logicIdList, String chatroom) {
        for (Integer logicId : logicIdList) {
            SunTask sunTask = sunTaskFactory.genInstances4Chat(1
                , "ping"
                , Collections.singletonList(chatroom)
                , 1).get(0);
            sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        }
        return SunApiResponse.successResponse();
    }

    /**
     * Same as surface, but sends arbitrary content to one friend, using address type 2, through a
     * single robot's queue.
     */
    @Override
    public SunApiResponse surface2Friend(Integer logicId, String toUsername, String content) {
        SunTask sunTask = sunTaskFactory.genInstances4Chat(1
            , content
            , Collections.singletonList(toUsername)
            , 2).get(0);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * Unlike most methods here, an invalid list throws ParamException instead of returning an
     * error response. Each pair is stored with insertOrUpdate, one row at a time.
     */
    @Override
    public SunApiResponse updateChatroomUnitRel(List<ChatroomUnitRel> rels) {
        if (!ListUtil.validate(rels)) {
            log.error("{} rels[{}]", "PARAM_ERROR", LogUtil.toString(rels));
            throw new ParamException();
        }

        List<StormSunEntityUnitPo> poList = rels.stream()
            .map(rel -> new StormSunEntityUnitPo(rel.getChatroom(), rel.getUnit()))
            .collect(Collectors.toList());
        for (StormSunEntityUnitPo po : poList) {
            stormSunEntityUnitPoMapper.insertOrUpdate(po);
        }

        return SunApiResponse.successResponse();
    }

    /**
     * Returns the subset of usernames that any available X robot has a friend relation with. An
     * empty or null input gives an empty set without a query, and the Set removes duplicates.
     */
    @Override
    public SunApiResponse contactable(List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            SunApiResponse response = SunApiResponse.successResponse();
            response.setData(new HashSet<>());
            return response;
        }
        Set<String> availableX = deviceBoost.availableX()
            .stream()
            .map(StormSunDevicePo::getWechatUsername)
            .collect(Collectors.toSet());
        List<StormSunFriendRelationPo> friendRelationPos = friendRelationPoMapper.selectByFromUsernamesAndToUsernames(availableX, usernameList);
        Set<String> contactableUsernames = friendRelationPos.stream()
            .map(StormSunFriendRelationPo::getToUsername)
            .collect(Collectors.toSet());
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(contactableUsernames);
        return response;
    }

    /**
     * Removes online robots from the list, turns the rest into friend queue keys, and finds the
     * managed allocations on those keys. Each allocating X robot then gets one delete-friend task
     * per key. Example: for [u1, r1] with r1 online, only u1's key is used; if logic ids 4 and 6
     * manage it, each gets one task.
     */
    @Override
    public SunApiResponse cleanUpXRobotFriend(Collection<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return SunApiResponse.successResponse();
        }
        List<String> robotList = deviceBoost.onlineDevices().stream().map(StormSunDevicePo::getWechatUsername).collect(Collectors.toList());
        // CollectionUtils.removeAll returns a new collection, so the caller's usernameList is left
        // untouched.
        List<String> queueKeyNeedDeleted = CollectionUtils.removeAll(usernameList, robotList)
            .stream()
            .map(QueueKeyGenerator::genFriendQueueKey)
            .collect(Collectors.toList());

        Map<Integer, List<SunTask>> tasksByLogicId = allocationPoMapper.selectByQueueKeyListAndStatus(queueKeyNeedDeleted, StormSunAllocationConstant.STATUS_MANAGED)
            .stream()
            .collect(Collectors.groupingBy(StormSunAllocationPo::getLogicId, Collectors.mapping(this::genDeleteFriendTaskByAllocation, Collectors.toList())));

        // Each X robot gets its whole batch in a single push call.
        tasksByLogicId.forEach((key, value) -> sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(key), value));

        return SunApiResponse.successResponse();
    }

    /**
     * Recovers the friend username by parsing the allocation's queue key with QueueKey and taking
     * its entity part.
     */
    private SunTask genDeleteFriendTaskByAllocation(StormSunAllocationPo allocationPo) {
        return sunTaskFactory.genInstance4DeleteFriend(new QueueKey(allocationPo.getQueueKey()).getEntity());
    }

    @Override
    public SunApiResponseWithPage queryDeviceReport(DeviceQueryRequest request) {
        return deviceService.queryDeviceReport(request);
    }

    @Override
    public SunApiResponseWithPage getChatroomByNameLike(String keyword, PageDto pager) {
        // The caller's pager is wrapped in a new PageDto before the query runs.
        PageDto pageDto = new PageDto(pager);
        return chatroomService.getChatroomByNameLike(keyword, pageDto);
    }

    @Override
    public SunApiResponse getRobotStat() {
        return deviceService.getRobotStat();
    }

    @Override
    public SunApiResponse getChatroomStatusAnalysis(List<String> chatroomList) {
        return chatroomService.getChatroomStatusAnalysis(chatroomList);
    }

    @Override
    public SunApiResponse updateChatroomQrcode(List<String> chatroomList) {
        return chatroomService.updateChatroomQrcode(chatroomList);
    }

    /**
     * Moves a banned robot to status 2 for good. The logic id and username must belong to the same
     * device, the device must be at status 9, and its latest banned record must be at status 1.
     * The device then goes from 9 to 2 and the record from 1 to 3, through updates that name the
     * expected previous status.
     */
    @Override
    public SunApiResponse markRobotBannedForever(int logicId, String username) {
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        // The username must be the device's WeChat username.
        if (devicePo == null || !StringUtils.equals(devicePo.getWechatUsername(), username)) {
            return SunApiResponse.createResponse(-1, "设备id, 微信username验证错误.");
        }

        if (9 != devicePo.getStatus().byteValue()) {
            return SunApiResponse.createResponse(-1, "无法更改设备状态.");
        }

        // Latest means the record with the greatest bannedTime, as chosen by
        // getLatestBannedRecordOfLogicId.
        StormSunBannedRecordPo latestBannedRecord = getLatestBannedRecordOfLogicId(logicId);

        if (latestBannedRecord == null || 1 != latestBannedRecord.getStatus().byteValue()) {
            return SunApiResponse.createResponse(-1, "未找到封禁记录，或封禁状态已被更改");
        }

        stormSunDevicePoMapper.updateStatusByLogicIdAndPrevStatus(logicId
            , (byte) 9
            , (byte) 2);
        bannedRecordPoMapper.updateStatusByIdAndPrevStatus(latestBannedRecord.getId()
            , (byte) 1
            , (byte) 3);

        return SunApiResponse.successResponse();
    }

    /**
     * Sorts this robot's banned records by bannedTime, newest first, and takes the head, or
     * returns null if there are none. Example: records at t1 and t2 with t2 later return the t2
     * record. A null bannedTime makes the comparator throw.
     */
    private StormSunBannedRecordPo getLatestBannedRecordOfLogicId(Integer logicId) {
        List<StormSunBannedRecordPo> bannedRecordPoList = bannedRecordPoMapper.selectByLogicIdList(Collections.singletonList(logicId))
            .stream()
            .sorted(Comparator.comparing(StormSunBannedRecordPo::getBannedTime).reversed())
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(bannedRecordPoList)) {
            return null;
        } else {
            return bannedRecordPoList.get(0);
        }
    }

    /**
     * Unbans a robot that is at status 9 and whose latest banned record is at status 1, then
     * restores its allocations, device status and record. Other states get a param error and
     * nothing changes.
     */
    @Override
    public SunApiResponse markRobotUnlocked(UnlockRobotRequest request) {
        int logicId = request.getLogicId();

        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (devicePo == null || devicePo.getStatus().byteValue() != 9) {
            return SunApiResponse.paramErrorResponse("No such robot or not be banned.");
        }

        StormSunBannedRecordPo latestBannedRecord = getLatestBannedRecordOfLogicId(logicId);
        if (latestBannedRecord == null || 1 != latestBannedRecord.getStatus().byteValue()) {
            return SunApiResponse.paramErrorResponse("No banned record or has been changed.");
        }

        restoreRobotStatus(latestBannedRecord, devicePo, request);

        return SunApiResponse.successResponse("Unblock SUCCESS~");
    }

    /**
     * Undoes a ban in three writes: the allocations listed on the record go back to managed, the
     * device moves from 9 to 0, and the record is set to status 2 with the unlock time and remark.
     */
    private void restoreRobotStatus(StormSunBannedRecordPo bannedRecordPo, StormSunDevicePo devicePo
        , UnlockRobotRequest request) {
        // update allocation po to AVAILABLE
        if (StringUtils.isNotBlank(bannedRecordPo.getAffecttedAllocationIds())) {
            // Splits the comma list, trims entries and drops blanks. Example: " 12, ,15" gives
            // [12, 15]. A non-numeric entry throws NumberFormatException before any write happens.
            List<Integer> affectedAllocationRows = Arrays.stream(StringUtils.split(bannedRecordPo.getAffecttedAllocationIds(), ","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .map(Integer::parseInt)
                .collect(Collectors.toList());
            allocationPoMapper.updateStatusByIdList(affectedAllocationRows, StormSunAllocationConstant.STATUS_MANAGED);
        }

        // update device status to AVAILABLE
        stormSunDevicePoMapper.updateStatusByLogicIdAndPrevStatus(devicePo.getLogicId()
            , (byte) 9
            , (byte) 0);

        // update banned record status and unblock info
        StormSunBannedRecordPo newBannedRecord = new StormSunBannedRecordPo();
        // A fresh record holding only id, status, unlock time and remark is passed to the
        // selective update, so the other columns of the stored record are not rewritten.
        newBannedRecord.setId(bannedRecordPo.getId());
        newBannedRecord.setStatus((byte) 2);
        newBannedRecord.setUnlockTime(request.getUnlockTime());
        newBannedRecord.setRemark(request.getRemark());
        bannedRecordPoMapper.updateByPrimaryKeySelective(newBannedRecord);
    }

    @Override
    public SunApiResponseWithPage getChatroomManagedByRobot(int logicId, PageDto pager) {
        // The same pageDto instance goes to the chatroom service and then onto the response, which
        // is created with code 0.
        PageDto pageDto = new PageDto(pager);

        SunApiResponseWithPage responseWithPage = SunApiResponseWithPage.createResponse(0);
        List<SunWeChatroom> sunWeChatroomList = chatroomService.getChatroomsManagedByRobot(logicId, pageDto);
        responseWithPage.setData(sunWeChatroomList);

        responseWithPage.setPageDto(pageDto);
        return responseWithPage;
    }

    @Override
    public SunApiResponse getLiveDeviceReport(List<String> liveChatrooms) {
        // An empty or null list gives an empty report without touching the database.
        List<DeviceReport> deviceReports = CollectionUtils.isEmpty(liveChatrooms) ?
            Collections.emptyList() : calcLiveDeviceReports(liveChatrooms);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(deviceReports);
        return response;
    }

    /**
     * Counts, for each robot, how many of the given chatrooms it serves as a managed slave.
     * Example: chatrooms A, B and C with robot 5 as slave of A and C give robot 5 an on-duty count
     * of 2. Robots with no such allocation, or without a device row, produce no report.
     */
    private List<DeviceReport> calcLiveDeviceReports(List<String> chatroomList) {
        Map<Integer, List<StormSunAllocationPo>> allocationsByLogicId = allocationPoMapper.selectByQueueKeyListAndStatus(chatroomList
                .stream()
                .map(QueueKeyGenerator::genChatroomSlaveQueueKey)
                .collect(Collectors.toList())
                , StormSunAllocationConstant.STATUS_MANAGED)
                .stream()
                .collect(Collectors.groupingBy(StormSunAllocationPo::getLogicId));
        List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectByLogicIdList(new ArrayList<>(allocationsByLogicId.keySet()));

        return devicePoList.stream()
                .map(devicePo -> {
                    Integer logicId = devicePo.getLogicId();
                    List<StormSunAllocationPo> allocationPoList = allocationsByLogicId.get(logicId);
                    DeviceReport deviceReport = new DeviceReport(devicePo.toBasicDeviceReport());
                    // The null guard covers a device returned for a logic id that has no entry in
                    // the grouped map, giving a count of 0.
                    deviceReport.setOnDutyGroupCount(allocationPoList == null ? 0 : allocationPoList.size());
                    return deviceReport;
                })
                .collect(Collectors.toList());
    }

    @Override
    public SunApiResponseWithPage getBannedRecordByLogicId(List<Integer> logicIdList, PageDto pager) {
        PageDto pageDto = new PageDto(pager);
        // Loads every record for the given ids and pages them in memory with PageUtil, so the
        // query cost does not depend on the page size.
        List<DeviceBannedRecord> bannedRecords = bannedRecordPoMapper.selectByLogicIdList(logicIdList)
            .stream()
            .map(StormSunBannedRecordPo::toDeviceBannedRecord)
            .collect(Collectors.toList());
        SunApiResponseWithPage response = SunApiResponseWithPage.createResponse(0);
        response.setData(PageUtil.getPage(bannedRecords, pageDto));
        response.setPageDto(pageDto);
        return response;
    }

    @Override
    public SunApiResponseWithPage getAllBannedRecord(PageDto pager) {
        PageDto pageDto = new PageDto(pager);
        // Loads every banned record before paging in memory, so the cost grows with the whole
        // table.
        List<DeviceBannedRecord> bannedRecords = bannedRecordPoMapper.selectAll()
            .stream()
            .map(StormSunBannedRecordPo::toDeviceBannedRecord)
            .collect(Collectors.toList());
        SunApiResponseWithPage responseWithPage = SunApiResponseWithPage.createResponse(0);
        responseWithPage.setData(PageUtil.getPage(bannedRecords, pageDto));
        responseWithPage.setPageDto(pageDto);
        return responseWithPage;
    }

    @Override
    public SunApiResponse addLiveTask(LiveTask liveTask) {
        // An invalid task gets code -1. A valid one answers success with the service's boolean as
        // data, so a false result still comes with a success code.
        if (!liveTask.isValid()) {
            return SunApiResponse.createResponse(-1, "liveTask is not valid.");
        }
        boolean result = liveManagementService.addLiveTask(liveTask);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    @Override
    public SunApiResponse alterLiveTask(LiveTask liveTask) {
        // Same contract as addLiveTask: -1 when invalid, otherwise success carrying the service's
        // boolean.
        if (!liveTask.isValid()) {
            return SunApiResponse.createResponse(-1, "liveTask is not valid.");
        }
        boolean result = liveManagementService.alterLiveTask(liveTask);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    @Override
    public SunApiResponse cancelLiveTask(long liveId) {
        // The service's boolean is returned as data under a success code whatever its value.
        boolean result = liveManagementService.cancelLiveTask(liveId);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    /**
     * Has one robot invite users into a chatroom, leaving out anyone already a member. Example:
     * asking for [a, b] where the members are [b, x] invites only [a]. If everyone is already in,
     * success is returned and no task is queued.
     */
    @Override
    public SunApiResponse chatroomInvite(Integer logicId, String chatroom, List<String> usernameList) {
        if (StringUtils.isBlank(chatroom) || CollectionUtils.isEmpty(usernameList)) {
            log.error("{} toUsernames[{}] chatroom[{}]", "PARAM_ERROR", usernameList, chatroom);
            return SunApiResponse.paramErrorResponse();
        }

        // Works on a copy so that removeAll does not change the caller's list.
        List<String> inviteUsernames = new ArrayList<>(usernameList);
        WeChatroom weChatroom = dataService.queryWeChatroomInfo(chatroom);
        // If the chatroom is unknown, no one is filtered out and every requested user is invited.
        if (weChatroom != null) {
            List<String> roomUsernames = weChatroom.getMemberUsernameList();
            inviteUsernames.removeAll(roomUsernames);
        }

        if (CollectionUtils.isEmpty(inviteUsernames)) {
            return SunApiResponse.successResponse();
        }

        SunTask sunTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom, inviteUsernames);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * Accepts a pending friend request on one robot. An existing friendship short-circuits with a
     * success message. Otherwise the most recent request from that username to this logic id must
     * pass isValidFriendRequest, and its details are copied into an accept task on the robot's
     * queue.
     */
    @Override
    public SunApiResponse acceptFriendRequest(Integer logicId, String username) {
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (devicePo == null) {
            return SunApiResponse.paramErrorResponse("No such logic id.");
        }

        List<String> robotFriends = friendService.getFriendListInContacts(devicePo.getWechatUsername());
        if (robotFriends.contains(username)) {
            return SunApiResponse.successResponse("Already have friend relation.");
        }

        StormSunFriendRequestPo req = friendRequestPoMapper.selectLatestByLogicIdAndFromUsername(logicId, username);
        if (!isValidFriendRequest(req)) {
            return SunApiResponse.paramErrorResponse(new StringBuilder()
                .append("No valid friend request from username [")
                .append(username)
                .append("] to logic [")
                .append(logicId)
                .append("].")
                .toString());
        }

        FriendRequestInfo requestInfo = new FriendRequestInfo();
        requestInfo.setUsername(req.getFromUsername());
        requestInfo.setScene(req.getScene());
        requestInfo.setTicket(req.getTicket());
        // Creation time is passed on as epoch milliseconds.
        requestInfo.setCreateTime(req.getRequestCreateTime().getTime());
        SunTask sunTask = sunTaskFactory.genInstance4AcceptFriendRequest(requestInfo);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * A missing request, or one with no update time, is invalid. Otherwise it is valid while its
     * age is below friendRequestOverdueTime. Example with the default: 4 days is 345,600,000 ms,
     * under 432,000,000, so it is valid; at exactly 5 days it is not.
     */
    private boolean isValidFriendRequest(StormSunFriendRequestPo requestPo) {
        if (requestPo == null || requestPo.getUpdateTime() == null) {
            return false;
        }
        if (System.currentTimeMillis() - requestPo.getRequestCreateTime().getTime() < friendRequestOverdueTime) {
            return true;
        }
        return false;
    }

    /**
     * Blank input is a param error. An unknown username is a success with a message and no data,
     * so callers must check data to tell the two cases apart.
     */
    @Override
    public SunApiResponse robotSurvey(String username) {
        if (StringUtils.isBlank(username)) {
            return SunApiResponse.paramErrorResponse();
        }

        StormSunDevicePo po = stormSunDevicePoMapper.selectByUsername(username);
        if (po == null) {
            return SunApiResponse.successResponse("No related robot.");
        }

        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(new SunDevice(po.getLogicId(), po.getWechatUsername(), po.getQrCode()));
        return response;
    }

    /**
     * Verify-invitation toggles always go to the chatroom's master queue.
     */
    @Override
    public SunApiResponse chatroomOpenVerifyInvitation(String chatroom) {
        if (StringUtils.isEmpty(chatroom)) {
            return SunApiResponse.paramErrorResponse("Empty chatroomname.");
        }

        SunTask sunTask = sunTaskFactory.genInstance4OpenVerifyInvitation(chatroom);
        sunTaskService.pushTask(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), sunTask);
        return SunApiResponse.successResponse();
    }

    @Override
    public SunApiResponse chatroomCloseVerifyInvitation(String chatroom) {
        if (StringUtils.isEmpty(chatroom)) {
            return SunApiResponse.paramErrorResponse("Empty chatroomname.");
        }

        SunTask sunTask = sunTaskFactory.genInstance4CloseVerifyInvitation(chatroom);
        sunTaskService.pushTask(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * Labels only those listed users who appear in the device's stored friend relations, in
     * friend-list order. The task is queued even when none match, with an empty list.
     */
    @Override
    public SunApiResponse addContactLabel(Integer logicId, List<String> usernameList, String labelName) {
        StormSunDevicePo po = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (po == null) {
            return SunApiResponse.paramErrorResponse("No valid device.");
        }
        List<String> friendList = friendRelationPoMapper.selectByFromUsername(po.getWechatUsername()).stream()
            .map(StormSunFriendRelationPo::getToUsername)
            .collect(Collectors.toList());

        List<String> resultFriends = friendList.stream().filter(friend -> usernameList.contains(friend)).collect(Collectors.toList());

        SunTask sunTask = sunTaskFactory.genInstance4AddContactLabel(resultFriends, labelName);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        return SunApiResponse.successResponse();
    }

    /**
     * Mirror of addContactLabel with the same friend filtering and the same queuing when nothing
     * matches.
     */
    @Override
    public SunApiResponse removeContactLabel(Integer logicId, List<String> usernameList, String labelName) {
        StormSunDevicePo po = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (po == null) {
            return SunApiResponse.paramErrorResponse("No valid device.");
        }
        List<String> friendList = friendRelationPoMapper.selectByFromUsername(po.getWechatUsername()).stream()
            .map(StormSunFriendRelationPo::getToUsername)
            .collect(Collectors.toList());
        List<String> resultFriends = friendList.stream().filter(friend -> usernameList.contains(friend)).collect(Collectors.toList());

        SunTask sunTask = sunTaskFactory.genInstance4RemoveContactLabel(resultFriends, labelName);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTask);
        return SunApiResponse.successResponse();
    }

    @Override
    public SunApiResponse updateDeviceSpecializedConf(Byte specialized, DeviceConf deviceConf) {
        return deviceService.updateDeviceSpecializedConf(specialized, deviceConf);
    }

    @Override
    public SunApiResponse updateDeviceConf(Integer logicId, DeviceConf deviceConf) {
        return deviceService.updateDeviceConf(logicId, deviceConf);
    }

    @Override
    public SunApiResponse insertDeviceConf(Integer logicId, DeviceConf deviceConf) {
        return deviceService.insertDeviceConf(logicId, deviceConf);
    }

    @Override
    public SunApiResponse queryRobotFriendCount(List<Integer> logicIdList) {
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(friendService.queryFriendCount(logicIdList));
        return response;
    }

    /**
     * Looks up the master's logic id for the chatroom and returns its device summary. A chatroom
     * with no master is a param error.
     */
    @Override
    public SunApiResponse queryChatroomMaster(String chatroom) {
        Integer masterLogicId = allocationBoost.queryMasterLogicId(chatroom);
        if (masterLogicId == null) {
            return SunApiResponse.paramErrorResponse("No robot has relation with this chatroom.");
        }

        StormSunDevicePo po = stormSunDevicePoMapper.selectByLogicId(masterLogicId);
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(new SunDevice(po.getLogicId(), po.getWechatUsername(), po.getQrCode()));
        return response;
    }

    /**
     * Adds blocked users for every cluster that hosts one of the unit's exclusive robots. Only
     * when rows were written is each of those robots told to sync its config. The number of
     * affected rows is returned as data.
     */
    @Override
    public SunApiResponse addBlockUser(Integer unit, List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return SunApiResponse.paramErrorResponse("Empty username list.");
        }
        List<Integer> logicIds = exclusiveBoost.availableLogicIdsByUnit(unit);
        if (CollectionUtils.isEmpty(logicIds)) {
            return SunApiResponse.paramErrorResponse("No exclusive robots, can not add block list.");
        }

        List<StormSunDevicePo> devicePos = stormSunDevicePoMapper.selectByLogicIdList(logicIds);
        // The clusters list is not de-duplicated, so a cluster appears once for each exclusive
        // robot it hosts.
        List<Integer> clusters = devicePos.stream()
            .map(StormSunDevicePo::getCluster)
            .collect(Collectors.toList());

        int effectRowNum = deviceService.insertBlockUsers(clusters, usernameList);
        if (effectRowNum > 0) {
            logicIds.forEach(logicId -> {
                sunTaskService.pushTask2LogicIdQueue(logicId, sunTaskFactory.genInstance4SyncConf());
            });
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectRowNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse addGlobalBlockUser(List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return SunApiResponse.paramErrorResponse("Empty username list.");
        }

        // Global block entries are followed by syncMasterRobotConf only when at least one row
        // changed. The same rule applies to the removal and the nickname and regex variants below.
        int effectRowNum = deviceService.insertGlobalBlockUsers(usernameList);
        if (effectRowNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectRowNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse removeGlobalBlockUser(List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return SunApiResponse.paramErrorResponse("Empty username list.");
        }

        int effectRowNum = deviceService.removeGlobalBlockUsers(usernameList);
        if (effectRowNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectRowNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse addBlockNickname(List<String> nicknameList) {
        if (CollectionUtils.isEmpty(nicknameList)) {
            return SunApiResponse.paramErrorResponse("Empty nickname list.");
        }

        // The second argument is passed as null.
        long effectNum = deviceService.addBlockNickname(nicknameList, null);
        if (effectNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse removeBlockNickname(List<String> nicknameList) {
        if (CollectionUtils.isEmpty(nicknameList)) {
            return SunApiResponse.paramErrorResponse("Empty nickname list.");
        }

        long effectNum = deviceService.removeBlockNickname(nicknameList, null);
        if (effectNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse addBlockMsgRegex(String content) {
        if (StringUtils.isEmpty(content)) {
            return SunApiResponse.paramErrorResponse("Empty block msg regex list.");
        }

        // One regex string per call, even though the error text speaks of a list. The second
        // argument is passed as null.
        long effectNum = deviceService.addBlockMsgRegex(content, null);
        if (effectNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectNum);
        return apiResponse;
    }

    @Override
    public SunApiResponse removeBlockMsgRegex(String content) {
        if (StringUtils.isEmpty(content)) {
            return SunApiResponse.paramErrorResponse("Empty block msg regex list.");
        }

        long effectNum = deviceService.removeBlockMsgRegex(content, null);
        if (effectNum > 0) {
            sunTaskService.syncMasterRobotConf();
        }
        SunApiResponse apiResponse = SunApiResponse.successResponse();
        apiResponse.setData(effectNum);
        return apiResponse;
    }

    /**
     * Works only for chatrooms whose master is a fans-cluster robot. The current slave, if any, is
     * set to unmanaged and told to leave, the chatroom is removed from the Redis set keyed by
     * genSCKeyChatroom4u, and the rest of the move is handed to chatroomServiceAsync.
     */
    @Override
    public SunApiResponse replace2NormalCluster(String chatroom) {
        Integer masterLogicId = allocationBoost.queryMasterLogicId(chatroom);
        if (masterLogicId != null && exclusiveBoost.isFansClusterRobot(masterLogicId)) {
            Integer slaveLogicId = allocationBoost.querySlaveLogicId(chatroom);
            if (slaveLogicId != null) {
                allocationPoMapper.updateStatusByLogicIdAndQueueKey(slaveLogicId, QueueKeyGenerator.genChatroomQueueKey(chatroom, false), StormSunAllocationConstant.STATUS_UNMANAGE);
                sunTaskService.pushTask2LogicIdQueue(slaveLogicId, sunTaskFactory.genInstance4ChatroomLeave(chatroom));
            }
            // srem is given a one-element array because it takes a String array.
            redisClient.srem(RedisConstant.genSCKeyChatroom4u(), new String[]{chatroom});

            chatroomServiceAsync.task4Replace2NormalCluster(chatroom, masterLogicId);

            return SunApiResponse.successResponse();
        }

        return SunApiResponse.paramErrorResponse("Can not replace to normal cluster.");
    }

    /**
     * Counts, per robot, the managed slave allocations among the given chatrooms and returns the
     * robots sorted by count, highest first. Example: robot 3 as slave of A and B and robot 7 of C
     * give [3 → 2, 7 → 1]. An empty input is a success with no data.
     */
    @Override
    public SunApiResponse robotLoad(List<String> chatrooms) {
        if (CollectionUtils.isEmpty(chatrooms)) {
            return SunApiResponse.successResponse();
        }

        List<String> queueKeys = chatrooms.stream().map(QueueKeyGenerator::genChatroomSlaveQueueKey).collect(Collectors.toList());
        List<StormSunAllocationPo> allocationPos = allocationPoMapper.selectByQueueKeyListAndStatus(queueKeys, StormSunAllocationConstant.STATUS_MANAGED);

        Map<Integer, RobotLoad> logicId2Load = new HashMap<>();
        for (StormSunAllocationPo allocationPo : allocationPos) {
            Integer logicId = allocationPo.getLogicId();
            RobotLoad robotLoad = logicId2Load.get(logicId);
            if (robotLoad == null) {
                robotLoad = new RobotLoad(logicId);
            }
            robotLoad.addLoad();
            logicId2Load.put(logicId, robotLoad);
        }

        List<RobotLoad> robotLoads = new ArrayList<>(logicId2Load.values());
        // Descending by load. Robots with equal load keep the HashMap's iteration order, which is
        // arbitrary.
        robotLoads.sort((o1, o2) -> o2.getLoad() - o1.getLoad());
        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(robotLoads);
        return response;
    }

    @Override
    public SunApiResponse liveLoadLimit() {
        // Starts from live.load.limit (default 6). A non-empty int value stored in Redis replaces
        // it; anything else keeps the default.
        Integer result = defaultLiveLoad;
        String liveLoad = redisClient.get(RedisConstant.genKey4LiveLoadLimit());

        // NumberUtils.isNumber also accepts decimals. Example: "7.5" passes the check, toInt
        // cannot parse it, and the result falls back to defaultLiveLoad.
        if (StringUtils.isNotEmpty(liveLoad) && NumberUtils.isNumber(liveLoad)) {
            result = NumberUtils.toInt(liveLoad, defaultLiveLoad);
        }

        SunApiResponse response = SunApiResponse.successResponse();
        response.setData(result);
        return response;
    }

    @Override
    public SunApiResponse chatroomSelfRepair(String chatroom) {
        // Single-chatroom form of the list repair.
        return chatroomSelfRepair(Collections.singletonList(chatroom));
    }

    /**
     * Repairs each listed chatroom that has a unit binding, skipping rooms whose status is ok or
     * whose member list is empty. The other chatrooms are left out without any report, and a list
     * with none bound gets a param error. Units, owner accounts, members, statuses and online
     * devices are all loaded in batches before the loop.
     */
    @Override
    public SunApiResponse chatroomSelfRepair(List<String> chatroomList) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return SunApiResponse.paramErrorResponse("Empty chatroom list.");
        }

        // Collectors.toMap throws if the entity table holds two rows for one chatroom.
        Map<String, Integer> chatroom2Unit = stormSunEntityUnitPoMapper.selectByEntityList(chatroomList)
                .stream()
                .collect(Collectors.toMap(StormSunEntityUnitPo::getEntity, StormSunEntityUnitPo::getUnit));
        if (MapUtils.isEmpty(chatroom2Unit)) {
            return SunApiResponse.paramErrorResponse("No related unit with chatrooms.");
        }
        Set<String> toRepairList = chatroom2Unit.keySet();

        // Owner accounts are looked up by account id, using the unit values as ids, so
        // accountPoMap.get(unit) below finds the owner account for a chatroom.
        Map<Integer, AmAccountPo> accountPoMap = amAccountPoMapper.selectById(chatroom2Unit.values())
                .stream()
                .collect(Collectors.toMap(AmAccountPo::getId, Function.identity()));
        Map<String, List<String>> chatroom2MemberList = chatroomBoost.queryMembersMap(toRepairList);
        Map<String, ChatroomStatus> chatroom2Status = controlService.status(toRepairList);
        // Only online devices count as robots during repair. Duplicate usernames among them make
        // toMap throw.
        Map<String, StormSunDevicePo> username2Device = deviceBoost.onlineDevices()
                .stream()
                .collect(Collectors.toMap(StormSunDevicePo::getWechatUsername, Function.identity()));
        toRepairList.forEach(chatroom -> {
            ChatroomStatus chatroomStatus = chatroom2Status.get(chatroom);
            if (chatroomStatus.isOk()) {
                log.info("chatroom {} has master and slave. IGNORE.", chatroom);
                return;
            }
            Integer unit = chatroom2Unit.get(chatroom);
            List<String> memberList = chatroom2MemberList.get(chatroom);
            if (CollectionUtils.isEmpty(memberList)) {
                log.warn("chatroom {} has no members. PASS.", chatroom);
                return;
            }
            AmAccountPo ownerAccountPo = accountPoMap.get(unit);
            // Only ResourceNotEnoughException is caught per chatroom. Any other exception stops
            // the loop, leaving later chatrooms unrepaired.
            try {
                repairChatroom(chatroom, memberList, username2Device, unit, chatroomStatus, ownerAccountPo);
            } catch (ResourceNotEnoughException rnee) {
                log.warn("chatroom {} can't repair. NO RESOURCE.", chatroom);
            }

        });

        return SunApiResponse.successResponse();
    }

    // status: NOT_EXIST_MASTER_AND_SLAVE, EXIST_MASTER, EXIST_SLAVE
    private void repairChatroom(String chatroom, List<String> memberList, Map<String, StormSunDevicePo> username2Device, Integer unit, ChatroomStatus chatroomStatus, AmAccountPo ownerAccountPo) {
        // Sorts the members that are online robots into one X robot and master and slave maps
        // keyed by logic id; other kinds are ignored. When several X robots are members, the last
        // one seen wins. The status then picks a branch: with neither role, manage runs through
        // that X robot; with one role present, the other role is filled. Members who duplicate a
        // role are told to leave.
        StormSunDevicePo xDevice = null;
        Map<Integer, StormSunDevicePo> masterDeviceMap = new HashMap<>();
        Map<Integer, StormSunDevicePo> slaveDeviceMap = new HashMap<>();
        for (String memberUsername : memberList) {
            StormSunDevicePo devicePo = username2Device.get(memberUsername);
            if (devicePo == null) {
                continue;
            }
            Byte specialized = devicePo.getSpecialized();
            if (StormSunDeviceConstant.isXRobot(specialized)) {
                xDevice = devicePo;
                continue;
            }
            if (StormSunDeviceConstant.isMaster(specialized)) {
                masterDeviceMap.put(devicePo.getLogicId(), devicePo);
                continue;
            }
            if (StormSunDeviceConstant.isSlave(specialized)) {
                slaveDeviceMap.put(devicePo.getLogicId(), devicePo);
                continue;
            }

        }

        // Goes through the public manage path, including its validation and frequency gate, and
        // its response is discarded.
        if (chatroomStatus.notExistMasterAndSlave()) {
            if (xDevice == null) {
                log.warn("chatroom {} has no robot. PASS.", chatroom);
                return;
            }
            manage(chatroom, xDevice.getLogicId(), unit);

        } else if (chatroomStatus.existMaster()) {

            // The recorded master must be an online master robot among the members. Otherwise an
            // alert is sent and the method returns early, also skipping the display-name update.
            Integer masterLogicId = chatroomStatus.getMasterLogicId();
            if (MapUtils.isEmpty(masterDeviceMap) || !masterDeviceMap.containsKey(masterLogicId)) {
                log.error("chatroom {} has wrong MASTER allocation. FIX IT.", chatroom);
                weChatNotifyService.send(new StringBuilder().append("chatroom ").append(chatroom).append(" has wrong MASTER allocation. FIX IT.").toString());
                return;
            }

            StormSunDevicePo masterDevice = masterDeviceMap.get(masterLogicId);
            masterDeviceMap.remove(masterLogicId);
            // Every other master robot in the room is told to leave, so one master remains.
            masterDeviceMap.forEach((k ,v) -> sunTaskService.pushTask2LogicIdQueue(k, sunTaskFactory.genInstance4ChatroomLeave(chatroom)));

            // pick the first non-virtual slave already in the chatroom
            StormSunDevicePo luckSlaveDevice = null;
            // Slaves are scanned in HashMap order, so "first" is not ordered by logic id.
            if (MapUtils.isNotEmpty(slaveDeviceMap)) {
                for (StormSunDevicePo tmpSlave : slaveDeviceMap.values()) {
                    // A machine-virtual byte of 0 is required.
                    if (tmpSlave.getMachineIsVirtual().byteValue() == 0) {
                        luckSlaveDevice = tmpSlave;
                        break;
                    }
                }
            }
            if (luckSlaveDevice != null) {
                String queueKey = QueueKeyGenerator.genChatroomSlaveQueueKey(chatroom);
                StormSunAllocationPo allocationPo = new StormSunAllocationPo(luckSlaveDevice.getLogicId(), queueKey, StormSunAllocationConstant.STATUS_MANAGED);
                // Recording a managed slave allocation for a robot already in the room fills the
                // role without an invite. The other slaves, virtual ones included, are told to
                // leave.
                allocationPoMapper.insertOrUpdate(allocationPo);
                slaveDeviceMap.remove(luckSlaveDevice.getLogicId());
                slaveDeviceMap.forEach((k ,v) -> sunTaskService.pushTask2LogicIdQueue(k, sunTaskFactory.genInstance4ChatroomLeave(chatroom)));
            } else {
                // With no usable slave in the room, a new one is requested for the master's
                // cluster, and the master sends the invite.
                AllocateRequest request = AllocateRequest.genSlaveAR(null, masterDevice.getWechatUsername(), masterDevice.getCluster());
                inviteOtherDevice(chatroom, masterDevice.getLogicId(), request);
            }
        } else if (chatroomStatus.existSlave()) {
            Integer slaveLogicId = chatroomStatus.getSlaveLogicId();
            if (MapUtils.isEmpty(slaveDeviceMap) || !slaveDeviceMap.containsKey(slaveLogicId)) {
                log.error("chatroom {} has wrong SLAVE allocation. FIX IT.", chatroom);
                weChatNotifyService.send(new StringBuilder().append("chatroom ").append(chatroom).append(" has wrong SLAVE allocation. FIX IT.").toString());
                return;
            }

            StormSunDevicePo slaveDevice = slaveDeviceMap.get(slaveLogicId);
            slaveDeviceMap.remove(slaveLogicId);
            slaveDeviceMap.forEach((k, v) -> sunTaskService.pushTask2LogicIdQueue(k, sunTaskFactory.genInstance4ChatroomLeave(chatroom)));

            if (MapUtils.isNotEmpty(masterDeviceMap)) {
                // Takes whichever master the HashMap yields first. No virtual-machine check is
                // made for masters.
                StormSunDevicePo luckMasterDevice = new ArrayList<>(masterDeviceMap.values()).get(0);
                String queueKey = QueueKeyGenerator.genChatroomMasterQueueKey(chatroom);
                StormSunAllocationPo allocationPo = new StormSunAllocationPo(luckMasterDevice.getLogicId(), queueKey, StormSunAllocationConstant.STATUS_MANAGED);
                allocationPoMapper.insertOrUpdate(allocationPo);
                masterDeviceMap.remove(luckMasterDevice.getLogicId());
                masterDeviceMap.forEach((k, v) -> sunTaskService.pushTask2LogicIdQueue(k, sunTaskFactory.genInstance4ChatroomLeave(chatroom)));

            } else {
                // The new master is requested for the chatroom's unit, and the slave sends the
                // invite.
                AllocateRequest request = AllocateRequest.genMasterAR(null, unit, slaveDevice.getWechatUsername());
                inviteOtherDevice(chatroom, slaveDevice.getLogicId(), request);
            }
        }

        // 修改机器人的群内昵称
        if (ownerAccountPo != null) {
            // Reapplies the owner account's master and slave nicknames. alterSelfDisplayName skips
            // blank names and queues asynchronously, so this returns before those tasks exist.
            alterSelfDisplayName(new String[]{ownerAccountPo.getMasterRobotNickName(), ownerAccountPo.getSlaveRobotNickName()}, Collections.singletonList(chatroom));
        }
    }

    /**
     * Asks AllocateNucleus for a device matching the request and has the inviter robot invite it
     * through its own logic-id queue. A null allocation is only logged, so the chatroom stays
     * short of that role until the next repair.
     */
    private void inviteOtherDevice(String chatroom, Integer inviterLogicId, AllocateRequest request) {
        StormSunDevicePo targetDevice = allocateNucleus.allocate(request);
        if (targetDevice != null) {
            log.info("robot [{}] will be invited to join chatroom {}.", targetDevice.getLogicId(), chatroom);
            SunTask sunTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(targetDevice.getWechatUsername()));
            sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(inviterLogicId), sunTask);
        } else {
            log.warn("can not allocate device for chatroom {}", chatroom);
        }

    }

}
