/*
 * Answers status questions about chatrooms and hands out devices to them. Status queries read
 * managed allocation rows, group them by the entity part of each row's queue key, and fold each
 * group's roles into a ChatroomStatus. Allocation methods build an AllocateRequest, usually with a
 * black list of every logicId already allocated to the chatroom, and pass it to AllocateNucleus.
 * Replacing a slave first checks for another active slave, then queues a rename task carrying the
 * old machine's chatroom nickname, and then queues an invite task.
 */
package com.ixtavan.storm.sun.service.control;

import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.api.common.exception.CustomException;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.boost.DataBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateNucleus;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateRequest;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import sword.lib.Defaultor;
import sword.lib.Mapper;

@Component
public class ControlServiceImpl implements ControlService {
    private static final Logger log = LoggerFactory.getLogger(ControlServiceImpl.class);

    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private DataBoost dataBoost;
    @Resource
    private AllocationBoost allocationBoost;
    @Resource
    private AllocateNucleus allocateNucleus;

    /**
     * Returns one entry per input chatroom, including chatrooms with no managed rows, which get a
     * default ChatroomStatus; a null or empty input gives an empty map without a query.
     */
    @Override
    public Map<String, ChatroomStatus> status(Collection<String> chatroomList) throws CustomException {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return new HashMap<>();
        }

        List<StormSunAllocationPo> managedAllocationPoList = allocationBoost.queryManagedAllocationByChatroomList(chatroomList);
        // The map keys are the entity parsed from each row's queue key, and the lookup below uses
        // the caller's chatroom string, so the two must match for a chatroom to be found.
        Map<String, List<StormSunAllocationPo>> groupByChatroom
                = Mapper.group(managedAllocationPoList, allocationPo -> new QueueKey(allocationPo.getQueueKey()).getEntity());
        Map<String, ChatroomStatus> result = new HashMap<>();

        for (String chatroom : chatroomList) {
            ChatroomStatus status = genChatroomStatus(groupByChatroom.get(chatroom));
            result.put(chatroom, status);
        }
        return result;
    }

    @Override
    public ChatroomStatus status(String chatroom) {
        // Delegates to the batch form; that form puts the chatroom as a key whenever the list is
        // non-empty, so this returns a status object rather than null.
        Map<String, ChatroomStatus> chatroomStatusMap = status(Collections.singletonList(chatroom));
        return chatroomStatusMap.get(chatroom);
    }

    /**
     * Folds each row's queue-key role into one status: "s" marks a slave, "m" a master, and a row
     * whose machine is flagged virtual (value 1) also sets that role's not-report flag. If several
     * rows share a role, the last row's logicId is kept. Any other role throws
     * UnsupportedOperationException.
     */
    private ChatroomStatus genChatroomStatus(List<StormSunAllocationPo> allocationPoList) {
        ChatroomStatus status = new ChatroomStatus();

        if (CollectionUtils.isEmpty(allocationPoList)) {
            return status;
        }

        for (StormSunAllocationPo allocationPo : allocationPoList) {
            String role = new QueueKey(allocationPo.getQueueKey()).getRole();
            Integer logicId = allocationPo.getLogicId();

            switch (role) {
                case "s":
                    status.setExistSlave();
                    status.setSlaveLogicId(logicId);

                    if(allocationPo.getMachineIsVirtual() ==1) status.setSlaveNotReport();

                    break;
                case "m":
                    status.setExistMaster();
                    status.setMasterLogicId(logicId);

                    if(allocationPo.getMachineIsVirtual() ==1) status.setMasterNotReport();

                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        return status;
    }

    /**
     * True only when a device exists for the logicId and its specialized column is exactly 1; a
     * null id, a missing device or a null column all give false.
     */
    @Override
    public boolean isXRobot(Integer logicId) {
        if (logicId == null) {
            return false;
        }

        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        if (devicePo != null && devicePo.getSpecialized() != null && devicePo.getSpecialized() == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one username in the list matches a device row.
     */
    @Override
    public boolean existRobot(List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return false;
        }

        List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectByUsernameList(usernameList);
        return CollectionUtils.isNotEmpty(devicePoList);
    }

    @Override
    public List<StormSunAllocationPo> queryAllocationByChatroom(String chatroom) {
        return stormSunAllocationPoMapper.selectByQueueKeyList(QueueKeyGenerator.genChatroomQueueKeyAll(chatroom));
    }

    /**
     * Does nothing if the slave queue key already has a row with status 1 on a machine other than
     * oldOne. Otherwise it queues a rename task carrying oldOne's chatroom nickname, and only
     * after that queues the new slave's invite.
     */
    @Override
    public void maybeAllocateANewSubstitutedSlave(String chatroom, Integer oldOne) {
        List<StormSunAllocationPo> allocationPoList = queryAllocationByChatroom(chatroom);
        String slaveQueueKey = QueueKeyGenerator.genChatroomQueueKey(chatroom, false);

        boolean exist = false;
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            // Status 1 is treated as active, both here and in isSingleMasterWork.
            if (allocationPo.getQueueKey().equals(slaveQueueKey)
                    && !allocationPo.getLogicId().equals(oldOne)
                    && allocationPo.getStatus() == 1) {
                exist = true;
            }
        }

        if (exist) {
            return;
        }

        syncSlaveNickNameInChatroomWhenDispatch(chatroom, oldOne);
        allocateANewSlave(chatroom);
    }

    @Override
    public void allocateANewSlave(String chatroom) {
        // A master device is used only when exactly one row on the key built with true is active.
        StormSunDevicePo master = isSingleMasterWork(chatroom);
        SunTask inviteTask;

        // Without a single active master, no device is picked here; a callback invite task is
        // queued instead.
        if (master == null) {
            inviteTask = sunTaskFactory.genInstance4CallbackChatroomInvite(chatroom);
        } else {
            // The black list holds every logicId allocated to the chatroom in any role, and the
            // master's username and cluster shape the slave request.
            List<Integer> blackList = queryLogicIdListByChatroom(chatroom);
            StormSunDevicePo newDevice = allocateNucleus.allocate(AllocateRequest.genSlaveAR(blackList,
                    master.getWechatUsername(), master.getCluster()));
            inviteTask = sunTaskFactory.genInstance4ChatroomInvite(chatroom,
                    Collections.singletonList(newDevice.getWechatUsername()));
        }

        sunTaskService.pushTask(QueueKeyGenerator.genChatroomQueueKey(chatroom, true), inviteTask);
    }

    /**
     * Resolves oldOne to its WeChat username and asks DataBoost for that user's display name in
     * the chatroom; a null name makes both sync methods skip the rename.
     */
    private String queryNicknameInChatroom(String chatroom, Integer oldOne) {
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(oldOne);
        return dataBoost.queryNicknameInChatroom(chatroom, devicePo.getWechatUsername());
    }

    @Override
    public StormSunDevicePo allocateANewSlave(String chatroom, Integer masterLogicId) {
        List<Integer> blackList = queryLogicIdListByChatroom(chatroom);
        blackList.add(masterLogicId);

        StormSunDevicePo master = stormSunDevicePoMapper.selectByLogicId(masterLogicId);
        if (master == null) {
            throw new IllegalArgumentException(new StringBuilder("can not find device with logicId ")
            .append(masterLogicId).toString()
            );
        }

        return allocateNucleus.allocate(AllocateRequest.genSlaveAR(blackList, master.getWechatUsername(), master.getCluster()));
    }

    /**
     * Collects the distinct logicIds across all of the chatroom's queue keys into a mutable
     * ArrayList so callers can append to it; the order of the ids is unspecified.
     */
    private List<Integer> queryLogicIdListByChatroom(String chatroom) {
        List<StormSunAllocationPo> allocationPoList = queryAllocationByChatroom(chatroom);
        return new ArrayList<>(allocationPoList.stream().map(StormSunAllocationPo::getLogicId).collect(Collectors.toSet()));
    }

    /**
     * Returns the device only when exactly one row has status 1 and its logicId is positive. For
     * example, statuses [1, 0, 1] give count 2 and null, and [0, 1] gives the device of the second
     * row.
     */
    private StormSunDevicePo isSingleMasterWork(String chatroom) {
        List<StormSunAllocationPo> allocationPoList = stormSunAllocationPoMapper.selectByQueueKey(QueueKeyGenerator.genChatroomQueueKey(chatroom, true));

        if (CollectionUtils.isEmpty(allocationPoList)) {
            return null;
        }

        int count = 0;
        int logicId = -1;
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            if (allocationPo.getStatus() == 1) {
                count++;
                logicId = allocationPo.getLogicId();
            }
        }

        if (count == 1 && logicId > 0) {
            return stormSunDevicePoMapper.selectByLogicId(logicId);
        }

        return null;
    }

    /**
     * Maps each row's queue-key entity to the logicIds allocated under it, then intersects the
     * lists for the usernames in order. For example, a→[3,5,7], b→[5,7], c→[7,9] goes [3,5,7] →
     * [5,7] → [7]. A username with no rows empties the result, and a null or empty argument
     * returns an empty list.
     */
    @Override
    public List<Integer> commonFriend(List<String> usernameList, List<StormSunAllocationPo> allocationPoList) {
        if (CollectionUtils.isEmpty(usernameList) || CollectionUtils.isEmpty(allocationPoList)) {
            return new LinkedList<>();
        }

        Map<String, List<Integer>> username2LogicIdList = new HashMap<>();

        for (StormSunAllocationPo allocationPo : allocationPoList) {
            QueueKey queueKey = new QueueKey(allocationPo.getQueueKey());
            String username = queueKey.getEntity();

            List<Integer> logicIdList = Defaultor.get(username2LogicIdList.get(username), new LinkedList<>());
            logicIdList.add(allocationPo.getLogicId());
            username2LogicIdList.put(username, logicIdList);
        }
        log.debug("username2LogicIdList[{}]", LogUtil.toString(username2LogicIdList));
        // The first username's list seeds the result and is narrowed in place by retainAll, so a
        // duplicate id in that list survives as a duplicate.
        List<Integer> result = Defaultor.get(username2LogicIdList.get(usernameList.get(0)), new LinkedList<>());

        for (int i = 1; i < usernameList.size(); i++) {
            result.retainAll(Defaultor.get(username2LogicIdList.get(usernameList.get(i)), new LinkedList<>()));
        }
        return result;
    }

    /**
     * Queues the rename on the chatroom's slave queue key, so the task runs for whichever machine
     * serves that queue.
     */
    @Override
    public void syncSlaveNickNameInChatroomWhenDispatch(String chatroom, Integer oldOne) {
        String nicknameInChatroom = queryNicknameInChatroom(chatroom, oldOne);
        if (nicknameInChatroom != null) {
            SunTask renameTask = sunTaskFactory.genInstance4AlterSelfDisplayName(nicknameInChatroom, chatroom);
            sunTaskService.pushTask(QueueKeyGenerator.genChatroomSlaveQueueKey(chatroom), renameTask);
        }
    }

    /**
     * Same as the slave form, but the rename goes to the chatroom's master queue key.
     */
    @Override
    public void syncMasterNickNameInChatroomWhenDispatch(String chatroom, Integer oldOne) {
        String nicknameInChatroom = queryNicknameInChatroom(chatroom, oldOne);
        if (nicknameInChatroom != null) {
            SunTask renameTask = sunTaskFactory.genInstance4AlterSelfDisplayName(nicknameInChatroom, chatroom);
            sunTaskService.pushTask(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), renameTask);
        }
    }

    /**
     * Requests n specialized devices; this request carries no cluster, friend username or black
     * list.
     */
    @Override
    public List<StormSunDevicePo> allocateX(int n) throws CustomException {
        return allocateNucleus.allocate(n, AllocateRequest.genXAR());
    }

    /**
     * No chatroom is known here, so the master request is built with a null black list.
     */
    @Override
    public List<StormSunDevicePo> allocateMaster(int n, int unit, String friendUsername) throws CustomException {
        return allocateNucleus.allocate(n, AllocateRequest.genMasterAR(null, unit, friendUsername));
    }

    /**
     * Excludes every machine already allocated to the chatroom from the n masters.
     */
    @Override
    public List<StormSunDevicePo> allocateMaster(String chatroom, int n, int unit, String friendUsername) {
        List<Integer> blackList = queryLogicIdListByChatroom(chatroom);
        return allocateNucleus.allocate(n, AllocateRequest.genMasterAR(blackList, unit, friendUsername));
    }

    /**
     * Single-device form of the method above, using the nucleus overload that returns one device.
     */
    @Override
    public StormSunDevicePo allocateOneMaster(String chatroom, int unit, String friendUsername) {
        List<Integer> blackList = queryLogicIdListByChatroom(chatroom);
        return allocateNucleus.allocate(AllocateRequest.genMasterAR(blackList, unit, friendUsername));
    }
}
