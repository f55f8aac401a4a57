/*
 * Schedules live sessions over chatrooms and moves chatroom slave allocations off overloaded
 * devices. addLiveTask and alterLiveTask count the chatrooms of the same calendar day's
 * non-canceled lives against a capacity derived from the number of eligible devices and maxLoad.
 * They then persist the live row and, when the live begins before the end of today, submit
 * optimize4Live asynchronously with the day's chatrooms. optimize4Live builds a per-device load
 * map, then for each device above the ceiling walks its filtered, oldest-first allocations and
 * calls optimize. optimize asks AllocateNucleus for a new device, and doOptimize retires the old
 * allocation, queues an invite and stamps the optimize history. The load map is shared through
 * these calls, and its counts are adjusted after each move.
 */
package com.ixtavan.storm.sun.biz.service.live;

import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.LiveTask;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.common.util.executor.LazyExecutorService;
import com.ixtavan.storm.sun.common.util.function.FunctionUtil;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunLiveHistoryConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunLiveHistoryPo;
import com.ixtavan.storm.sun.dal.po.StormSunLoadOptimizeHistoryPo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunLiveHistoryPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunLoadOptimizeHistoryPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateNucleus;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateRequest;
import com.ixtavan.storm.sun.service.control.nucleus.DeviceLoad;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LiveManagementServiceImpl implements LiveManagementService {

    private static final Logger log = LoggerFactory.getLogger(LiveManagementServiceImpl.class);

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private AllocateNucleus allocateNucleus;
    @Resource
    private StormSunEntityUnitPoMapper entityUnitPoMapper;
    @Resource
    private StormSunLoadOptimizeHistoryPoMapper loadOptimizeHistoryPoMapper;
    @Resource
    private ChatroomBoost chatroomBoost;
    @Resource
    private StormSunLiveHistoryPoMapper liveHistoryPoMapper;

    /**
     * Per-device ceiling on live chatroom allocations, 5 when the property is absent; it scales
     * the capacity in getSystemLiveLoad and is the max handed to optimize4Live by the async runs.
     */
    @Value("${wechat_chatroom_live.max_load:5}")
    private int maxLoad;

    @Override
    @Transactional
    public boolean addLiveTask(LiveTask liveTask) {
        // Invalid tasks and reused liveIds are rejected with ParamException before any load query
        // or write.
        if (!liveTask.isValid()) {
            throw new ParamException("liveTask is not valid");
        }
        if (liveHistoryPoMapper.selectByLiveId(liveTask.getLiveId()) != null) {
            throw new ParamException(new StringBuilder("liveId ").append(liveTask.getLiveId()).append(" already exists.").toString());
        }
        // 1. 负载判断
        Date beginDate = DateUtils.truncate(liveTask.getBeginTime(), Calendar.DATE);
        // Fetches the lives whose begin time falls on the same calendar day as the new one, keyed
        // by liveId; Collectors.toMap throws IllegalStateException if two returned rows share a
        // liveId.
        Map<Long, StormSunLiveHistoryPo> liveHistoryPoMap = liveHistoryPoMapper.selectByBeginTimeBetween(beginDate, DateUtils.addDays(beginDate, 1))
                .stream()
                .collect(Collectors.toMap(StormSunLiveHistoryPo::getLiveId, Function.identity()));
        // Cancelled lives don't contribute. A chatroom listed in two lives is counted twice.
        List<String> liveChatrooms = liveHistoryPoMap.values().stream()
                .filter(Objects::nonNull)
                .filter(po -> !StormSunLiveHistoryConstant.isLiveCanceled(po))
                .map(this::extractChatroomList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The check counts only already-stored lives, not the new task's chatrooms, so a day
        // sitting one below capacity still accepts a live of any size; returning false leaves
        // nothing written.
        if (liveChatrooms.size() >= getSystemLiveLoad()) {
            return false;
        }

        // 2. 插入直播数据
        StormSunLiveHistoryPo liveHistoryPo = new StormSunLiveHistoryPo();
        // Chatrooms are stored as one comma-joined string, which extractChatroomList reads back.
        liveHistoryPo.setChatrooms(generateChatroomStr(liveTask.getChatroomList()));
        liveHistoryPo.setBeginTime(liveTask.getBeginTime());
        liveHistoryPo.setEndTime(liveTask.getEndTime());
        liveHistoryPo.setLiveId(liveTask.getLiveId());
        // New lives start pending; cancelLiveTask later sets the canceled status, which the load
        // counts skip.
        liveHistoryPo.setStatus(StormSunLiveHistoryConstant.STATUS_LIVE_PENDING);
        liveHistoryPoMapper.insert(liveHistoryPo);

        // 3. 如果直播在今天结束前开始, 则异步调优一次
        if (liveTask.getBeginTime().before(DateUtils.ceiling(new Date(), Calendar.DATE))) {
            // The new live's chatrooms are optimized together with the day's other lives.
            // optimize4Live throws ParamException when a chatroom id has no '@'.
            liveChatrooms.addAll(liveTask.getChatroomList());
            // DateUtils.ceiling of now to DATE is the next midnight, so any begin time before it,
            // including one already past, triggers the run; the lambda captures liveChatrooms,
            // which nothing changes after submission.
            LazyExecutorService.getInstance().submit(() -> optimize4Live(liveChatrooms, maxLoad));
        }

        // True means the live row was stored; the outcome of the async optimization is not
        // reflected.
        return true;
    }

    private int getSystemLiveLoad() {
        // Capacity is 80% of devices times maxLoad with integer division: 10 devices and maxLoad 5
        // give 10*5*4/5 = 40 chatrooms, 1 device gives 4, and 0 devices give 0, which makes every
        // add or alter return false.
        return getAvailableSlaveCount() * maxLoad * 4 / 5;
    }

    /**
     * Counts devices matching status 0 and specialized 3, the same filter calcLiveLoadMap uses to
     * choose the devices it balances.
     */
    private int getAvailableSlaveCount() {
        return devicePoMapper.selectByStatusAndSpecialized(
                (byte) 0,
                (byte) 3).size();
    }

    @Override
    @Transactional
    public boolean alterLiveTask(LiveTask liveTask) {
        if (!liveTask.isValid()) {
            throw new ParamException("liveTask is not valid");
        }
        StormSunLiveHistoryPo liveHistoryPo = liveHistoryPoMapper.selectByLiveId(liveTask.getLiveId());
        if (liveHistoryPo == null) {
            // An unknown liveId is treated as a new live and goes through addLiveTask's checks and
            // insert.
            return addLiveTask(liveTask);
        }

        // 1. 负载判断
        Date beginDate = DateUtils.truncate(liveTask.getBeginTime(), Calendar.DATE);
        Map<Long, StormSunLiveHistoryPo> liveHistoryPoMap = liveHistoryPoMapper.selectByBeginTimeBetween(beginDate, DateUtils.addDays(beginDate, 1))
                .stream()
                .collect(Collectors.toMap(StormSunLiveHistoryPo::getLiveId, Function.identity()));
        // Drops this live's stored row so its old chatroom list does not count against its own
        // update; the edited list is not counted either.
        liveHistoryPoMap.remove(Long.valueOf(liveTask.getLiveId()));
        List<String> liveChatrooms = liveHistoryPoMap.values().stream()
                .filter(Objects::nonNull)
                .filter(po -> !StormSunLiveHistoryConstant.isLiveCanceled(po))
                .map(this::extractChatroomList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Same capacity rule as addLiveTask; on false the stored row is unchanged.
        if (liveChatrooms.size() >= getSystemLiveLoad()) {
            return false;
        }

        // 2. 更新直播数据
        StormSunLiveHistoryPo liveHistoryUpdated = new StormSunLiveHistoryPo();
        // Only the id, chatrooms and begin/end times are set on the update object; status and
        // liveId are left unset.
        liveHistoryUpdated.setId(liveHistoryPo.getId());
        liveHistoryUpdated.setChatrooms(generateChatroomStr(liveTask.getChatroomList()));
        liveHistoryUpdated.setBeginTime(liveTask.getBeginTime());
        liveHistoryUpdated.setEndTime(liveTask.getEndTime());
        liveHistoryPoMapper.updateByPrimaryKeySelective(liveHistoryUpdated);

        // 3. 如果直播在今天结束前开始, 则异步调优一次
        if (liveTask.getBeginTime().before(DateUtils.ceiling(new Date(), Calendar.DATE))) {
            liveChatrooms.addAll(liveTask.getChatroomList());
            // Same trigger as in addLiveTask; the queued list is the day's other non-canceled
            // lives plus this live's new chatrooms.
            LazyExecutorService.getInstance().submit(() -> optimize4Live(liveChatrooms, maxLoad));
        }

        return true;
    }

    private List<String> extractChatroomList(StormSunLiveHistoryPo liveHistoryPo) {
        String chatrooms = liveHistoryPo.getChatrooms();
        // Blank or null strings yield an empty list; StringUtils.split drops empty tokens, so
        // "a@x,,b@y" gives two entries.
        if (StringUtils.isBlank(chatrooms)) {
            return Collections.emptyList();
        }
        return Arrays.asList(StringUtils.split(chatrooms, ","));
    }

    private String generateChatroomStr(List<String> chatroomList) {
        // Null or empty lists store an empty string, which extractChatroomList reads back as no
        // chatrooms.
        if (CollectionUtils.isEmpty(chatroomList)) {
            return "";
        }
        return StringUtils.join(chatroomList, ",");
    }


    @Override
    @Transactional
    public boolean cancelLiveTask(long liveId) {
        // True when at least one row was updated; a liveId with no stored row returns false.
        if (liveHistoryPoMapper.updateStatusByLiveId(liveId, StormSunLiveHistoryConstant.STATUS_LIVE_CANCELED) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void optimize4Live(List<String> chatroomList, Integer max) {
        // Bad input is logged and rejected with ParamException before any query; validate holds
        // the rules.
        if (!validate(chatroomList, max)) {
            log.error("{} chatroomList[{}]", "PARAM_ERROR", LogUtil.toString(chatroomList));
            throw new ParamException();
        }
        // Entries exist for every eligible device, including idle ones whose count starts at 0.
        Map<Integer, DeviceLoad> loadMap = calcLiveLoadMap(chatroomList);
        // Iterates a copy because optimize may add a device to loadMap via computeIfAbsent, which
        // would break iteration of the map itself; the DeviceLoad objects are shared, so counts
        // changed by optimize are visible through both.
        new HashMap<>(loadMap)
                .forEach((logicId, liveLoad) -> {
                    // Excess is read once per device: global 8 with max 5 asks for 3 moves. Each
                    // successful optimize lowers it by one and failed candidates are skipped, so
                    // fewer moves happen when the filtered list runs out.
                    int allocationNeedOptimized = liveLoad.getGlobal() - max;
                    if (allocationNeedOptimized <= 0) {
                        return;
                    }
                    for (StormSunAllocationPo allocationPo : liveLoad.getAllocationPoList()) {
                        if (allocationNeedOptimized <= 0) {
                            break;
                        }
                        if (optimize(allocationPo, loadMap, chatroomList, max)) {
                            allocationNeedOptimized--;
                        }
                    }

                });
    }

    /**
     * 计算直播压力, 并按照设备逻辑id进行分组
     */
    private Map<Integer, DeviceLoad> calcLiveLoadMap(List<String> chatroomList) {
        // Groups the managed slave allocations of the given chatrooms by device logicId;
        // allocations on devices outside the eligible device list never reach the map below.
        Map<Integer, List<StormSunAllocationPo>> allocationsByLogicId = allocationPoMapper.selectByQueueKeyListAndStatus(chatroomList.stream()
                    .map(QueueKeyGenerator::genChatroomSlaveQueueKey)
                    .collect(Collectors.toList()), StormSunAllocationConstant.STATUS_MANAGED)
                .stream()
                .collect(Collectors.groupingBy(StormSunAllocationPo::getLogicId));

        List<StormSunDevicePo> devicePoList = devicePoMapper.selectByStatusAndSpecialized((byte) 0, (byte) 3);
        return devicePoList.stream()
                .map(devicePo -> {
                    Integer logicId = devicePo.getLogicId();
                    List<StormSunAllocationPo> allocationPoList = FunctionUtil.firstNotNull(allocationsByLogicId.get(logicId),
                            Collections::emptyList);
                    // The load count is taken from all managed allocations before filtering, so a
                    // device still counts as overloaded even when few of its chatrooms are
                    // movable.
                    DeviceLoad liveLoad = new DeviceLoad(devicePo, allocationPoList.size());
                    allocationPoList = filterAndSortAllocationList(allocationPoList);
                    liveLoad.setAllocationPoList(allocationPoList);
                    return liveLoad;
                })
                .collect(Collectors.toMap(load -> load.getDevice().getLogicId(), Function.identity()));
    }

    /**
     * 1. 过滤当天已经重调度过的群
     * 2. 过滤人数未知或达到500人的群
     * 3. 对剩余的群按照上次重调度时间先后顺序排序
     */
    private List<StormSunAllocationPo> filterAndSortAllocationList(List<StormSunAllocationPo> allocationPoList) {
        // Keys allocations by chatroom entity; two allocations for one chatroom on the same device
        // would make toMap throw.
        Map<String, StormSunAllocationPo> allocationPoMap = allocationPoList.stream().collect(Collectors.toMap(allocationPo -> QueueKey.extractEntity(allocationPo.getQueueKey()), Function.identity()));
        List<String> chatroomList = new ArrayList<>(allocationPoMap.keySet());
        Map<String, StormSunLoadOptimizeHistoryPo> loadOptimizeMap = loadOptimizeHistoryPoMapper.selectByChatroomList(chatroomList).stream()
                .collect(Collectors.toMap(StormSunLoadOptimizeHistoryPo::getChatroom, Function.identity()));

        // A chatroom whose last optimize time is after today's midnight is removed, so a chatroom
        // moved today is not moved again by later runs the same day.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        List<String> chatroomsOptimizedToday = loadOptimizeMap.values().stream()
                .filter(history -> history.getOptimizeTime().after(today))
                .map(StormSunLoadOptimizeHistoryPo::getChatroom)
                .collect(Collectors.toList());
        chatroomList.removeAll(chatroomsOptimizedToday);

        // Chatrooms with no count returned or with 500 or more members are dropped.
        Map<String, Integer> chatroom2MemberCount = chatroomBoost.queryChatroomMemberCount(chatroomList);
        chatroomList = chatroomList.stream()
                .filter(chatroom -> {
                    Integer count = chatroom2MemberCount.get(chatroom);
                    if (count != null && count < 500) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toList());

        // Never-optimized chatrooms come first, then the oldest optimize time: A never, B
        // yesterday, C two days ago sorts to A, C, B. List.sort is stable, so ties keep key-set
        // order.
        chatroomList.sort((l, r) -> {
            StormSunLoadOptimizeHistoryPo leftOptimizedPo = loadOptimizeMap.get(l);
            StormSunLoadOptimizeHistoryPo rightOptimizedPo = loadOptimizeMap.get(r);
            if (leftOptimizedPo == null && rightOptimizedPo == null) {
                return 0;
            }
            if (leftOptimizedPo == null) {
                return -1;
            }
            if (rightOptimizedPo == null) {
                return 1;
            }
            return leftOptimizedPo.getOptimizeTime().compareTo(rightOptimizedPo.getOptimizeTime());
        });
        return chatroomList.stream()
                .map(chatroom -> allocationPoMap.get(chatroom))
                .collect(Collectors.toList());
    }

    /*
     * 1. 获取群中的主账号信息
     * 2. 获取群信息
     * 3. 选择新的从账号 (排除当前群的使用过的手机)
     * 4. 将老的allocation记录设置为无效状态
     * 5. 向群主账号队列压入邀请从账号进群任务
     */
    private boolean optimize(StormSunAllocationPo allocationPo, Map<Integer, DeviceLoad> loadMap, List<String> chatroomList, Integer max) {
        // Every step that cannot complete returns false, so optimize4Live does not count it as a
        // move.
        if (allocationPo == null) {
            log.warn("allocationPo is null, ignore it.");
            return false;
        }
        String chatroom = new QueueKey(allocationPo.getQueueKey()).getEntity();
        // Picks one managed master allocation of the chatroom at random; without a master there is
        // no queue to push the invite onto.
        StormSunAllocationPo masterAllocation = ListUtil.getRandom(allocationPoMapper.selectByQueueKeyAndStatus(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), StormSunAllocationConstant.STATUS_MANAGED));
        if (masterAllocation == null) {
            log.warn("chatroom {} has no master, can not be optimized.", chatroom);
            return false;
        }
        StormSunDevicePo masterDevice = devicePoMapper.selectByLogicId(masterAllocation.getLogicId());
        entityUnitPoMapper.selectByEntity(chatroom);

        // The request excludes every device ever allocated to this chatroom and carries the
        // master's wechat username and cluster; the load list gives the allocator the current
        // counts.
        AllocateRequest allocateRequest = AllocateRequest.genSlaveAR(getBlackLogicIdByChatroom(chatroom), masterDevice.getWechatUsername(), masterDevice.getCluster());
        allocateRequest.setLoadList(new ArrayList<>(loadMap.values()));
        StormSunDevicePo chosenDevice = allocateNucleus.allocate(allocateRequest);
        if (chosenDevice == null) {
            return false;
        }
        // 如果该请求调度出的空闲设备在直播列表中, 则需要保证重新调度后这台设备能够符合直播的运算能力, 否则仍不能进行重新调度
        DeviceLoad load = loadMap.computeIfAbsent(chosenDevice.getLogicId(), (k) -> new DeviceLoad(chosenDevice, 0));
        // With max 5, a target already at 5 is refused and the old allocation is left untouched.
        if (load.getGlobal() >= max) {
            return false;
        }
        // Counts change only after the move is written: target +1 and source -1, so a source at 6
        // with max 5 reaches 5, and later candidates see the new numbers.
        doOptimize(allocationPo, chosenDevice);
        load.plusGlobal();
        loadMap.get(allocationPo.getLogicId()).minusGlobal();
        return true;
    }

    private void doOptimize(StormSunAllocationPo allocationPo, StormSunDevicePo newSlave) {
        // 旧的allocation记录设置为无效状态
        allocationPoMapper.updateStatusByIdList(Collections.singletonList(allocationPo.getId()), StormSunAllocationConstant.STATUS_UNMANAGE);

        // 向群主账号队列压入邀请从账号进群任务
        String chatroom = new QueueKey(allocationPo.getQueueKey()).getEntity();
        log.info("{}[{}] will be invited to chatroom {}.", newSlave.getMachineInfo(), newSlave.getLogicId(), chatroom);
        // The invite for the new slave's wechat username is pushed onto the chatroom's master
        // queue.
        sunTaskService.pushTask(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom),
                sunTaskFactory.genInstance4ChatroomInvite(chatroom, Collections.singletonList(newSlave.getWechatUsername())));
        // Stamping now makes filterAndSortAllocationList skip this chatroom for the rest of the
        // day and, on later days, sort it after chatrooms moved earlier.
        insertOrUpdateOptimizeHistory(chatroom, new Date());
    }

    private int insertOrUpdateOptimizeHistory(String chatroom, Date optimizeTime) {
        // Keeps one history row per chatroom: an existing row gets its status and time
        // overwritten, otherwise a row is inserted; the mapper's affected-row count is returned.
        StormSunLoadOptimizeHistoryPo originOptimizeHistoryPo = loadOptimizeHistoryPoMapper.selectByChatroom(chatroom);
        if (originOptimizeHistoryPo != null) {
            StormSunLoadOptimizeHistoryPo optimizeHistoryPo = new StormSunLoadOptimizeHistoryPo();
            optimizeHistoryPo.setId(originOptimizeHistoryPo.getId());
            optimizeHistoryPo.setStatus((byte) 1);
            optimizeHistoryPo.setOptimizeTime(optimizeTime);
            return loadOptimizeHistoryPoMapper.updateByPrimaryKeySelective(optimizeHistoryPo);
        }
        StormSunLoadOptimizeHistoryPo optimizeHistoryPo = new StormSunLoadOptimizeHistoryPo();
        optimizeHistoryPo.setChatroom(chatroom);
        optimizeHistoryPo.setStatus((byte) 1);
        optimizeHistoryPo.setOptimizeTime(optimizeTime);
        return loadOptimizeHistoryPoMapper.insertSelective(optimizeHistoryPo);
    }

    /**
     * 历史上分配过的手机不会再次分配
     */
    private List<Integer> getBlackLogicIdByChatroom(String chatroom) {
        // Selects allocations for all of the chatroom's queue keys with no status filter, so
        // devices that held the chatroom in the past are excluded too; the list may hold repeats.
        return allocationPoMapper.selectByQueueKeyList(QueueKeyGenerator.genChatroomQueueKeyAll(chatroom))
                .stream()
                .map(StormSunAllocationPo::getLogicId)
                .collect(Collectors.toList());
    }

    private boolean validate(List<String> chatroomList, Integer max) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return false;
        }
        for (String chatroom : chatroomList) {
            // The '@' check is the only format rule, and a single null or malformed entry fails
            // the whole call.
            if (chatroom == null || !chatroom.contains("@")) {
                return false;
            }
        }
        // A null or non-positive max is rejected.
        if (max == null || max <= 0) {
            return false;
        }
        return true;
    }
}
