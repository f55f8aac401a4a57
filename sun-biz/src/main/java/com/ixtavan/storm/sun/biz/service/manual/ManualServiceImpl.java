/*
 * Carries out manual chatroom maintenance against the allocation, device, account and chatroom
 * tables. replaceMaster and repairChatrooms first fetch all managed allocations for the given
 * chatrooms in one query and group them. Then, for each chatroom, they register a join-chatroom
 * callback handled by TaskCallbacks before pushing invite tasks onto the existing robots' logic-id
 * queues. repairByAccount hands an account's chatrooms to the open API. fillChatroomAndExt pages
 * through stored raw chatroom JSON and bulk-inserts parsed chatroom rows.
 */
package com.ixtavan.storm.sun.biz.service.manual;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.CallbackInfo;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.api.common.util.WeChatUtils;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatChatroomPo;
import com.ixtavan.storm.sun.dal.um.mapper.AccountMapper;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatChatroomPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackService;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class ManualServiceImpl implements ManualService {

    private static final Logger log = LoggerFactory.getLogger(ManualServiceImpl.class);

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private TaskCallbackService taskCallbackService;
    @Resource
    private AccountMapper accountMapper;
    @Resource
    private OpenApi openApi;
    @Resource
    private AmAccountPoMapper amAccountPoMapper;
    @Resource
    private StormSunWeChatChatroomPoMapper weChatChatroomPoMapper;
    @Resource
    private StormSunChatroomPoMapper chatroomPoMapper;

    /**
     * For each chatroom with managed master allocations, picks a random robot with status 0 and
     * specialized 1, sets the current masters unmanaged, registers replaceMasterCallback for that
     * robot joining, and has every old master invite it. A null or empty list returns at once; one
     * invalid name rejects the whole batch before anything changes.
     */
    @Override
    public void replaceMaster(List<String> chatroomList) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return;
        }

        if (!validate(chatroomList)) {
            log.error("{} chatroomList[{}]", "PARAM_ERROR", LogUtil.toString(chatroomList));
            throw new ParamException("chatroomList is not valid, please check it.");
        }

        // pre-fetch
        final List<String> masterQueueKeyList = chatroomList.stream()
                .map(QueueKeyGenerator::genChatroomMasterQueueKey)
                .collect(Collectors.toList());
        // One query covers all chatrooms, and grouping by the same generated master key lets the
        // loop look each chatroom up; chatrooms with no managed master are absent from the map.
        Map<String, List<StormSunAllocationPo>> masterAllocationsByQueueKey = allocationPoMapper
                .selectByQueueKeyListAndStatus(masterQueueKeyList, StormSunAllocationConstant.STATUS_MANAGED)
                .stream().collect(Collectors.groupingBy(StormSunAllocationPo::getQueueKey));
        // Fetched once and shared by every chatroom in the batch, so the same robot may be picked
        // for several chatrooms.
        List<StormSunDevicePo> xRobotList = stormSunDevicePoMapper.selectByStatusAndSpecialized((byte) 0,
                (byte) 1);

        // task
        chatroomList.forEach(chatroom -> {
            String masterQueueKey = QueueKeyGenerator.genChatroomMasterQueueKey(chatroom);
            if (!masterAllocationsByQueueKey.containsKey(masterQueueKey)) {
                log.warn("chatroom {} does not contains any efficient master", chatroom);
                return;
            }
            List<StormSunAllocationPo> masterAllocationList = masterAllocationsByQueueKey.get(masterQueueKey);
            StormSunDevicePo xDevice = ListUtil.getRandom(xRobotList);
            // Without an idle X robot the masters stay, since nobody could be invited to replace them.
            if (xDevice == null) {
                log.warn("no idle X robot to replace the masters of chatroom {}", chatroom);
                return;
            }
            // make allocations invalid
            allocationPoMapper.updateStatusByIdList(masterAllocationList.stream()
                    .map(StormSunAllocationPo::getId).collect(Collectors.toList()), StormSunAllocationConstant.STATUS_UNMANAGE);

            // make callback for join chatroom
            // The callback is registered before the invite tasks are pushed, so it exists before
            // any join those invites can cause.
            taskCallbackService.registerFutureTask(2,
                    TaskCallbackFactory.genJoinChatroomEventKey(xDevice.getWechatUsername(), chatroom),
                    new CallbackInfo(TaskCallbacks.class.getName(), "replaceMasterCallback",
                            new TaskCallbacks.ReplaceMasterCallbackParam(chatroom, xDevice.getLogicId())));

            // push task
            masterAllocationList.forEach(allocationPo ->
                    sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(allocationPo.getLogicId()),
                            sunTaskFactory.genInstance4ChatroomInvite(chatroom,
                                    Collections.singletonList(xDevice.getWechatUsername())))
            );

            // change group self-name
            AmAccountPo ownerAccountPo = amAccountPoMapper.getByChatroom(chatroom);
            if (ownerAccountPo != null) {
                openApi.alterSelfDisplayName(
                        new String[]{ownerAccountPo.getMasterRobotNickName(), ownerAccountPo.getSlaveRobotNickName()},
                        Collections.singletonList(chatroom)
                );
            }
        });
    }

    /**
     * Returns false at the first name WeChatUtils rejects; a null or empty list counts as valid.
     */
    private boolean validate(List<String> chatroomList) {
        if (CollectionUtils.isNotEmpty(chatroomList)) {
            for (String chatroom : chatroomList) {
                if (!WeChatUtils.isValidChatroomname(chatroom)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Invites the named broker robot into each listed chatroom that has managed allocations but
     * lacks a master or a slave, registering repairChatroomCallback for the broker's join. An
     * unknown broker throws ParamException before any change; chatrooms with no allocations, or
     * with both roles, are only logged.
     */
    @Override
    public void repairChatrooms(List<String> chatroomList, String brokerUsername) {
        if (!validate(chatroomList)) {
            log.error("{} chatroomList[{}]", "PARAM_ERROR", LogUtil.toString(chatroomList));
            throw new ParamException("chatroomList is not valid, please check it.");
        }

        StormSunDevicePo broker = stormSunDevicePoMapper.selectByUsername(brokerUsername);
        if (broker == null) {
            throw new ParamException("can not find robot named " + brokerUsername);
        }

        // pre-fetch
        List<String> chatroomQueueKeyList = chatroomList.stream()
                .map(QueueKeyGenerator::genChatroomQueueKeyAll)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Grouped by the chatroom entity parsed from each queue key rather than by the key itself,
        // so all roles of one chatroom land in one list.
        Map<String, List<StormSunAllocationPo>> allocationsByChatroom = allocationPoMapper
                .selectByQueueKeyListAndStatus(chatroomQueueKeyList, StormSunAllocationConstant.STATUS_MANAGED)
                .stream().collect(Collectors.groupingBy(allocationPo -> new QueueKey(allocationPo.getQueueKey()).getEntity()));

        // detect: find groups lacking a master or a slave & repair
        chatroomList.forEach(chatroom -> {
            List<StormSunAllocationPo> allocationPoList = allocationsByChatroom.get(chatroom);
            if (CollectionUtils.isEmpty(allocationPoList)) {
                log.warn("chatroom {} has no robot, can not repair it automatically.", chatroom);
                return;
            }
            // Role "m" feeds the master list and "s" the slave list; allocations with any other
            // role fall into neither. For example, two "m" allocations and no "s" make the slave
            // list empty, so the broker is invited.
            List<StormSunAllocationPo> masterAllocations = allocationPoList.stream().filter(allocationPo ->
                    Objects.equals(new QueueKey(allocationPo.getQueueKey()).getRole(), "m")).collect(Collectors.toList());
            List<StormSunAllocationPo> slaveAllocations = allocationPoList.stream().filter(allocationPo ->
                    Objects.equals(new QueueKey(allocationPo.getQueueKey()).getRole(), "s")).collect(Collectors.toList());
            if (masterAllocations.isEmpty() || slaveAllocations.isEmpty()) {
                taskCallbackService.registerFutureTask(2,
                        TaskCallbackFactory.genJoinChatroomEventKey(broker.getWechatUsername(), chatroom),
                        new CallbackInfo(TaskCallbacks.class.getName(), "repairChatroomCallback",
                                new TaskCallbacks.RepairChatroomCallbackParam(chatroom, broker.getLogicId())));
                log.info("robot [{}] will be invited to join chatroom {}.", broker.getLogicId(), chatroom);
                // push task
                allocationPoList.forEach(allocationPo ->
                        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(allocationPo.getLogicId()),
                                sunTaskFactory.genInstance4ChatroomInvite(chatroom,
                                        Collections.singletonList(broker.getWechatUsername()))));
            } else {
                log.info("chatroom {} has master and slave, will ignore it.", chatroom);
            }
        });

    }

    /**
     * Delegates to the open API's self-repair for all chatrooms of the account; nothing is called
     * when the account has none.
     */
    @Override
    public void repairByAccount(int accountId) {
        List<String> chatroomList = accountMapper.selectChatroomByAccountId(accountId);
        if (CollectionUtils.isNotEmpty(chatroomList)) {
            openApi.chatroomSelfRepair(chatroomList);
        }
    }

    @Override
    @Async
    public void fillChatroomAndExt() {
        // Offset paging in pages of 1000; the loop ends only when a page comes back empty.
        int start = 0, limit = 1000;
        while (true) {
            List<StormSunWeChatChatroomPo> weChatChatroomPos = weChatChatroomPoMapper.selectByPaging(start, limit);
            if (CollectionUtils.isEmpty(weChatChatroomPos)) {
                return;
            }
            List<StormSunChatroomPo> chatroomPos = weChatChatroomPos.stream().map(weChatChatroomPo -> {
                StormSunChatroomPo po = new StormSunChatroomPo();
                po.setChatroom(weChatChatroomPo.getWechatChatroom());
                po.setNickname(weChatChatroomPo.getNickname());
                // Owner, member list, member count and notice come from the parsed raw JSON, while
                // chatroom and nickname come from the stored columns.
                WeChatroom chatroom = BizConf.gson.fromJson(weChatChatroomPo.getRawContent(), WeChatroom.class);
                po.setRoomOwner(chatroom.getRoomowner());
                // Members are stored as a JSON array string, and the count is that list's size.
                po.setMemberList(BizConf.gson.toJson(chatroom.getMemberUsernameList()));
                po.setMemberCount(chatroom.getMemberUsernameList().size());
                po.setNotice(chatroom.getChatroomNotice());
                return po;
            }).collect(Collectors.toList());
            // The basic batch and then the ext batch are written from the same page of objects.
            chatroomPoMapper.insertIgnoreBasicBatch(chatroomPos);
            chatroomPoMapper.insertIgnoreExtBatch(chatroomPos);
            log.info("insert record size: {}", chatroomPos.size());
            // Advances by the page's actual size rather than the limit. Pages of 1000, 1000 and
            // 350 move start to 1000, 2000 and 2350, and the next query is empty, ending the loop.
            start += weChatChatroomPos.size();
        }
    }
}
