/*
 * Queues robot tasks in Redis lists keyed by queue key, records them as database rows, and hands
 * them out to devices identified by logicId when a device pulls. pickTask records a throttled
 * heartbeat and gathers the device's queue keys from its active allocations, its specialized queue
 * and its own logicId queue. It then gives each key its entity priority, splits the requested
 * count across priority levels and then between chat-like and other queues, and pops tasks at
 * random across those queues. Task rows move from status 1 to 2 when picked, from 2 to 3 on
 * feedback, and from 1 to 5 when a popped task is expired or barred on a protected device. The
 * push methods put high-priority task types at the head of a list and others at the tail, then
 * insert the rows.
 */
package com.ixtavan.storm.sun.service.task;

import com.ixtavan.storm.sun.api.common.constant.SunTaskType;
import com.ixtavan.storm.sun.api.common.efficient.QueueKeyPriority;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunAntiPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunEntityPriorityPo;
import com.ixtavan.storm.sun.dal.po.StormSunHeartbeatPo;
import com.ixtavan.storm.sun.dal.po.StormSunRobotTaskPo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.boost.DeviceBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAntiPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityPriorityPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunHeartbeatPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunRobotTaskPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import sword.lib.Defaultor;

@Component
public class SunTaskServiceImpl implements SunTaskService {

    private static final Logger log = LoggerFactory.getLogger(SunTaskServiceImpl.class);
    /**
     * Minimum gap between heartbeat writes for one logicId in this process: 30 * 1000 ms is 30
     * seconds.
     */
    private static final long maxHeartbeatIntervalMs = 30 * 1000;

    @Resource
    private RedisClient redisClient;
    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private AllocationBoost allocationBoost;
    @Resource
    private DeviceBoost deviceBoost;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private StormSunEntityPriorityPoMapper stormSunEntityPriorityPoMapper;
    @Resource
    private StormSunHeartbeatPoMapper stormSunHeartbeatPoMapper;
    @Resource
    private StormSunAntiPoMapper stormSunAntiPoMapper;
    @Resource
    private StormSunRobotTaskPoMapper robotTaskPoMapper;
    @Resource
    private SunTaskFactory sunTaskFactory;

    /**
     * Compared with a task's createTime, in seconds, by pickOneTask.
     */
    @Value("${sun_task.timeout.seconds:10800}")
    private long taskTimeoutSeconds;

    //logicId -> timestamp
    private ConcurrentHashMap<Integer,Long> heartbeatTimestampByLogicId = new ConcurrentHashMap<>();

    /**
     * One Gson instance serves both serializing in pushTask and parsing in pickOneTask; Gson is
     * thread-safe, so concurrent calls can share it.
     */
    private Gson gson = new Gson();

    /**
     * Moves the rows of the given task ids from status 2 to 3 and returns how many rows changed;
     * ids not in status 2, such as unknown or already fed-back ones, are not counted.
     */
    @Override
    public Long feedbackTask(List<Long> taskIdList) {
        // Null or empty input returns 0 without touching the database.
        if (CollectionUtils.isEmpty(taskIdList)) {
            return 0L;
        }
        // 乐观更新，更新的记录数可能小于taskIdList.size()
        return (long) robotTaskPoMapper.updateStatusByTaskIdsAndStatus(taskIdList, (byte) 2, (byte) 3);
    }

    /**
     * Validates the list with ListUtil, applies the status update by task id, then records
     * positive anti entries; the returned count comes only from the status update.
     */
    @Override
    public Long feedbackTaskV2(List<SunTaskFeedback> sunTaskFeedbackList) {
        ListUtil.validate(sunTaskFeedbackList, new ParamException(), getClass().getSimpleName(), "feedbackTaskV2", "sunTaskFeedbackList");
        Long result = feedbackTask(sunTaskFeedbackList.stream().map(SunTaskFeedback::getId).collect(Collectors.toList()));
        // Runs whatever the update count was, so repeated feedback for the same task still upserts
        // its anti record.
        positiveAntiRecord(sunTaskFeedbackList);
        return result;
    }

    /**
     * Upserts one anti row, with value 1, per filtered feedback; each row is a separate database
     * call.
     */
    private void positiveAntiRecord(List<SunTaskFeedback> sunTaskFeedbackList) {
        if (CollectionUtils.isEmpty(sunTaskFeedbackList)) {
            return;
        }
        List<SunTaskFeedback> antiRecordList = filter4AntiRecordList(sunTaskFeedbackList);
        for (SunTaskFeedback sunTaskFeedback : antiRecordList) {
            // 这里还是需要汇总之后批量更新，先这样做吧
            stormSunAntiPoMapper.insertOrUpdate(new StormSunAntiPo(sunTaskFeedback, 1));
        }
    }

    /**
     * Keeps only CHATROOM_CHAT feedback whose logicId allocationBoost reports as a slave in that
     * chatroom, in input order.
     */
    private List<SunTaskFeedback> filter4AntiRecordList(List<SunTaskFeedback> sunTaskFeedbackList) {
        List<SunTaskFeedback> result = new LinkedList<>();
        for (SunTaskFeedback sunTaskFeedback : sunTaskFeedbackList) {
            // 只处理机器发出去成功的
            if (sunTaskFeedback.getType() == SunTaskType.CHATROOM_CHAT && allocationBoost.isSlaveInChatroom(sunTaskFeedback.getLogicId(), sunTaskFeedback.getChatroom())) {
                result.add(sunTaskFeedback);
            }
        }
        return result;
    }

    /**
     * Returns up to n tasks for the device, fewer when its queues run dry, and an empty list when
     * none are found.
     */
    @Override
    public List<SunTask> pickTask(Integer logicId, Integer n) {
        // logicId 0 is accepted; a null or negative logicId, or an n below 1, throws
        // ParamException.
        if (logicId == null || logicId < 0 || n == null || n <= 0) {
            log.error("{} logicId[{}] n[{}]", "PARAM_ERROR", logicId, n);
            throw new ParamException();
        }
        // The heartbeat is recorded on each pull attempt, even when no task is returned.
        heartbeatIfNeeded(logicId);
        List<String> queueKeyList = queryQueueKeyList(logicId);
        if (CollectionUtils.isEmpty(queueKeyList)) {
            return Collections.emptyList();
        }
        List<QueueKey> queueKeyModelList = createQueueKeyModelList(queueKeyList);
        if (CollectionUtils.isEmpty(queueKeyModelList)) {
            return Collections.emptyList();
        }
        // Priorities must be filled before grouping, because grouping keys on getPriority.
        fillPriority(queueKeyModelList);
        Map<Integer,List<QueueKey>> group = groupByPriority(queueKeyModelList);
        // On a device listed in the protected Redis set, task types in SET_PROTECTED_TYPE are
        // popped and discarded instead of returned.
        Set<Integer> ignoreTypes = Collections.emptySet();
        if(isProtectedDevice(logicId)){
            ignoreTypes = SunTaskType.SET_PROTECTED_TYPE;
        }
        List<SunTask> result = new LinkedList<>();
        int surplus = n;
        // Each level except the last gets a quota of n times its ratio, truncated; a level with no
        // keys yields 0 because group.get returns null. For example, n 10 and ratio 0.3 give a
        // quota of 3; if only 1 task is found, surplus drops by 1.
        for (int i = 0; i < QueueKeyPriority.QUEUE_KEY_PRIORITY_LIST.size() - 1; i++) {
            QueueKeyPriority queueKeyPriority = QueueKeyPriority.QUEUE_KEY_PRIORITY_LIST.get(i);
            int actual = pickTask0(result, group.get(queueKeyPriority.getLevel()), (int) (n * queueKeyPriority.getRatio()), ignoreTypes);
            surplus -= actual;
        }
        // The last level gets whatever earlier levels left unused, so shortfalls flow down: if n
        // is 10 and earlier levels picked 4, the last level may take 6.
        QueueKeyPriority last = QueueKeyPriority.QUEUE_KEY_PRIORITY_LIST.get(QueueKeyPriority.QUEUE_KEY_PRIORITY_LIST.size() -1);
        pickTask0(result, group.get(last.getLevel()), surplus, ignoreTypes);
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }
        // 这里拿到结果之后更新任务的状态为已下发，乐观锁
        List<Long> taskIdList = result.stream().map(SunTask::getId).collect(Collectors.toList());
        // The tasks have already been popped from Redis, so the list is returned as is, whatever
        // number of rows this update changes.
        robotTaskPoMapper.updateLogicIdAndStatusByTaskIdsAndStatus(taskIdList, (byte) 1, (byte) 2, logicId);
        return result;
    }

    /**
     * Reads the whole protected-device set from Redis on every call and matches the logicId as its
     * decimal string.
     */
    private boolean isProtectedDevice(Integer logicId) {
        Set<String> protectLogicIds = redisClient.smembers(RedisConstant.genKey4ProtectedDevice());
        if (CollectionUtils.isNotEmpty(protectLogicIds)) {
            if (protectLogicIds.contains(String.valueOf(logicId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the heartbeat row first and inserts only when no row changed. The time is cached
     * only after the database calls, so if one throws, the next pull tries again.
     */
    private void heartbeatIfNeeded(Integer logicId) {
        if(needSendHeartbeat(logicId)){
            if(stormSunHeartbeatPoMapper.updateByLogicId(logicId) <= 0){
                stormSunHeartbeatPoMapper.insertIgnore(new StormSunHeartbeatPo(logicId));
            }
            heartbeatTimestampByLogicId.put(logicId, System.currentTimeMillis());
        }
    }

    /**
     * True when this process has no cached time for the logicId or at least 30000 ms have passed:
     * a write at t gives false up to t + 29999 ms and true from t + 30000 ms. The cache lives in
     * this instance only.
     */
    private boolean needSendHeartbeat(Integer logicId) {
        long currentTimeStamp = System.currentTimeMillis();
        Long lastHeartbeatTime = heartbeatTimestampByLogicId.get(logicId);
        if(lastHeartbeatTime != null && currentTimeStamp - lastHeartbeatTime < maxHeartbeatIntervalMs){
            return false;
        }
        return true;
    }

    /**
     * Buckets queue keys by priority value, keeping input order within each bucket.
     */
    private Map<Integer, List<QueueKey>> groupByPriority(List<QueueKey> queueKeyModelList) {
        Map<Integer, List<QueueKey>> result = new HashMap<>();
        for (QueueKey queueKeyModel : queueKeyModelList) {
            List<QueueKey> list = Defaultor.get(result.get(queueKeyModel.getPriority()), new LinkedList<>());
            list.add(queueKeyModel);
            result.put(queueKeyModel.getPriority(), list);
        }
        return result;
    }

    /**
     * Parses each raw key into a QueueKey and drops those that isValid rejects.
     */
    private List<QueueKey> createQueueKeyModelList(List<String> queueKeyList) {
        List<QueueKey> result = new LinkedList<>();
        for (String queueKey : queueKeyList) {
            QueueKey queueKeyModel = new QueueKey(queueKey);
            if (queueKeyModel.isValid()) {
                result.add(queueKeyModel);
            }
        }
        return result;
    }

    /**
     * Splits a level's quota between chat-like queues and the rest. The chat side is offered 30
     * percent, truncated, and the rest are offered whatever the chat side did not fill: with n 10,
     * chat gets 3, and if it finds 1 the others are offered 9. With n 3, chat gets 0. Returns the
     * total added to result.
     */
    private int pickTask0(List<SunTask> result, List<QueueKey> queueKeyList, int n, Set<Integer> ignoreTypes) {
        // A null or empty key list, or a quota of 0 or less, adds nothing and returns 0.
        if (!CollectionUtils.isEmpty(queueKeyList) && n > 0) {
            List<QueueKey> chatList = new LinkedList<>();
            List<QueueKey> manageList = new LinkedList<>();
            for (QueueKey queueKey : queueKeyList) {
                if (maybeChat(queueKey)) {
                    chatList.add(queueKey);
                } else {
                    manageList.add(queueKey);
                }
            }
            double chatRatio = 0.3;
            int actual = pickTask1(result, chatList, (int) (n * chatRatio), ignoreTypes);
            return actual + pickTask1(result, manageList, n - actual, ignoreTypes);
        }
        return 0;
    }

    /**
     * A queue is chat-like when its type is f, or when its type is c with role s; every other key
     * goes to the non-chat side.
     */
    private boolean maybeChat(QueueKey queueKey) {
        if ("f".equals(queueKey.getType())) { // 消息本身就是发出去的 default 队列
            return true;
        }
        if ("c".equals(queueKey.getType()) && "s".equals(queueKey.getRole())) { // 从机器的聊天室队列
            return true;
        }
        return false;
    }

    /**
     * Draws up to n tasks in passes over the shuffled queues, taking at most one task per queue
     * per pass. A queue that yields nothing is skipped for the rest of the call. For example,
     * queues holding 1, 0 and 5 tasks in that order with n 4: the first pass takes from the first
     * and third queues, and the third alone supplies the next two.
     */
    private int pickTask1(List<SunTask> result, List<QueueKey> queueKeyList, int n, Set<Integer> ignoreTypes) {
        if (!CollectionUtils.isEmpty(queueKeyList) && n > 0) {
            Set<QueueKey> emptyQueue = new HashSet<>();
            // Shuffles the caller's list in place, so the queue tried first varies between pulls.
            Collections.shuffle(queueKeyList);
            int m = 0;
            boolean exist = true;
            // 本质就是个随机拿策略
            while (m < n && exist) {
                // Reset each pass and set only when some queue returns a task, which ends the loop
                // once every queue is exhausted.
                exist = false;
                for (QueueKey queueKey : queueKeyList) {
                    if (emptyQueue.contains(queueKey)) {
                        continue;
                    }
                    SunTask sunTask = pickOneTask(queueKey.getOrigin(), ignoreTypes);
                    if (sunTask != null) {
                        result.add(sunTask);
                        exist = true;
                        // Stops mid-pass as soon as the quota is met, so later queues in the
                        // shuffled order are not touched.
                        if (++m >= n) {
                            break;
                        }
                    } else {
                        emptyQueue.add(queueKey);
                    }
                }
            }
            return m;
        }
        return 0;
    }

    /**
     * Looks up all entities in one query and sets each key's priority where a row exists; keys
     * without a row keep the priority QueueKey already holds.
     */
    private void fillPriority(List<QueueKey> queueKeyModelList) {
        List<String> entityList = queueKeyModelList.stream().map(QueueKey::getEntity).collect(Collectors.toList());
        List<StormSunEntityPriorityPo> entityPriorityPoList = stormSunEntityPriorityPoMapper.selectByEntityList(entityList);
        // Collectors.toMap throws IllegalStateException if two returned rows share an entity, so
        // the table is expected to hold one row per entity.
        Map<String, StormSunEntityPriorityPo> entity2Po = entityPriorityPoList.stream().collect(Collectors.toMap(StormSunEntityPriorityPo::getEntity, Function.identity()));
        for (QueueKey queueKey : queueKeyModelList) {
            StormSunEntityPriorityPo entityPriorityPo = entity2Po.get(queueKey.getEntity());
            if (entityPriorityPo != null) {
                queueKey.setPriority(entityPriorityPo.getPriority());
            }
        }
    }

    /**
     * Builds the keys in a fixed order: allocations with status 1, then the specialized queue when
     * the device's specialized value is 1, then the device's own logicId queue, which is always
     * appended.
     */
    private List<String> queryQueueKeyList(Integer logicId) {
        List<String> result = new LinkedList<>();
        List<StormSunAllocationPo> allocationPoList = stormSunAllocationPoMapper.selectByLogicIdAndStatus(logicId, (byte) 1);
        List<String> queueKeyList = allocationPoList.stream().map(StormSunAllocationPo::getQueueKey).collect(Collectors.toList());
        if (queueKeyList != null) {
            result.addAll(queueKeyList);
        }
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(logicId);
        // A missing device row or a null specialized value skips the specialized queue.
        if (devicePo != null && devicePo.getSpecialized() != null && devicePo.getSpecialized() == 1) {
            result.add(QueueKeyGenerator.genXRobotQueueKey(logicId));
        }
        result.add(QueueKeyGenerator.genLogicIdQueueKey(logicId));
        return result;
    }

    /**
     * Pops from the head of the Redis list until it finds a task to return. It returns null when
     * the list is empty, when the pop throws, or when the popped string does not parse; in the
     * last case the entry has already left the list.
     */
    private SunTask pickOneTask(String queueKey, Set<Integer> ignoreTypes) {
        while (true) {
            String res;
            try {
                res = redisClient.lpop(RedisConstant.toRedisKey(queueKey));
            } catch (Exception e) {
                // Redis errors are logged and treated as an empty queue, so one failing key does
                // not abort the whole pick.
                log.error("SAL_ERROR queueKey[" + LogUtil.toString(queueKey) + "]", e);
                res = null;
            }
            if (res == null) {
                return null;
            }
            SunTask sunTask;
            try {
                sunTask = gson.fromJson(res, SunTask.class);
            } catch (Exception e) {
                log.error("PARSE_ERROR res[" + LogUtil.toString(res) + "]", e);
                sunTask = null;
            }
            // Gson returns null for empty or JSON-null input, and that is handled like a parse
            // failure.
            if (sunTask == null) {
                return null;
            }
            // createTime is compared in seconds. With the default of 10800 s, a task older than 3
            // hours is dropped. Dropped tasks, and protected types on a protected device, are already
            // popped from Redis. They are marked status 1 to 5 in the db, and the next element of the
            // same queue is tried in the next pass of the loop.
            if (System.currentTimeMillis() / 1000 > sunTask.getCreateTime() + taskTimeoutSeconds || ignoreTypes.contains(sunTask.getType())) {
                robotTaskPoMapper.updateStatusByTaskIdsAndStatus(Collections.singletonList(sunTask.getId()), (byte) 1, (byte) 5);
                log.warn("Task {} is timeout or invalid, will ignore it.",sunTask);
                continue;
            }
            return sunTask;
        }
    }

    /**
     * Wraps the task in a one-element list and uses the batch logic.
     */
    @Override
    public void pushTask(String queueKey, SunTask sunTask) {
        pushTask(queueKey, Collections.singletonList(sunTask));
    }

    /**
     * Types in SET_HIGH_PRIORITY go to the head of the Redis list, so pickOneTask pops them first;
     * the rest go to the tail in batch order. Redis is written before the database, and a failing
     * insert is logged but not rethrown, so the tasks stay queued and the caller sees no error.
     */
    @Override
    public void pushTask(String queueKey, List<SunTask> sunTask) {
        // A null or empty list logs a warning and writes nothing.
        if (CollectionUtils.isEmpty(sunTask)) {
            log.warn("sunTaskList is empty.");
            return;
        }
        List<String> highPriorityTasks = new ArrayList<>();
        List<String> lowPriorityTasks = new ArrayList<>();
        sunTask.forEach(t -> {
            Integer taskType = t.getType();
            if (SunTaskType.SET_HIGH_PRIORITY.contains(taskType)) {
                highPriorityTasks.add(gson.toJson(t));
            } else {
                lowPriorityTasks.add(gson.toJson(t));
            }
        });
        String redisKey = RedisConstant.toRedisKey(queueKey);
        // 高优先级放队列前
        if (CollectionUtils.isNotEmpty(highPriorityTasks)) {
            redisClient.lpush(redisKey, highPriorityTasks.toArray(new String[0]));
        }
        // 同级的顺序放置，低优先级放队列尾部
        if (CollectionUtils.isNotEmpty(lowPriorityTasks)) {
            redisClient.rpush(redisKey, lowPriorityTasks.toArray(new String[0]));
        }
        // 写入 db
        try {
            robotTaskPoMapper.insertBatch(sunTask.stream().map(task -> StormSunRobotTaskPo.fromQueueKeyAndTask(queueKey, task)).collect(Collectors.toList()));
        } catch (Exception e) {
            log.error("PushTask catched exception", e);
        }
    }

    /**
     * Unlike pushTask with a list, this pushes each task in its own call, so every task costs one
     * Redis write and one insert.
     */
    @Override
    public void pushTasks(String queueKey, List<SunTask> sunTaskList) {
        sunTaskList.forEach(task->pushTask(queueKey, task));
    }

    /**
     * The chatroom queue key comes from the task's chatroom and the master flag.
     */
    @Override
    public void pushTask2ChatroomQueue(SunTask sunTask, boolean isMaster) {
        pushTask(QueueKeyGenerator.genChatroomQueueKey(sunTask.getChatroom(), isMaster), sunTask);
    }

    @Override
    public void pushTasks2ChatroomQueue(List<SunTask> sunTaskList, boolean isMaster) {
        for (SunTask sunTask : sunTaskList) {
            pushTask2ChatroomQueue(sunTask, isMaster);
        }
    }

    /**
     * Each task goes to the friend queue of its own first recipient, so one list may reach many
     * queues.
     */
    @Override
    public void pushTasks2FriendQueue(List<SunTask> sunTaskList) {
        for (SunTask sunTask : sunTaskList) {
            pushTask2FriendQueue(sunTask);
        }
    }

    @Override
    public void pushTasks2LogicIdQueue(Integer logicId, List<SunTask> sunTaskList) {
        for (SunTask sunTask : sunTaskList) {
            pushTask2LogicIdQueue(logicId, sunTask);
        }
    }

    /**
     * Targets the queue that queryQueueKeyList always adds for this logicId, so the device sees
     * the task on its next pull.
     */
    @Override
    public void pushTask2LogicIdQueue(Integer logicId, SunTask sunTask) {
        pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId),sunTask);
    }

    /**
     * Upserts the priority of each entity, one database call per entity; fillPriority reads these
     * rows on later pulls.
     */
    @Override
    public void alterEntityPriority(List<String> entityList, Integer priority) {
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        // An empty entity list has already returned, so an invalid priority is rejected only when
        // there are entities to update.
        if (!QueueKeyPriority.SET_ALL_LEVEL.contains(priority)) {
            log.error("{} entityList[{}] priority[{}]", "PARAM_ERROR", entityList, priority);
            throw new ParamException();
        }
        for (String entity : entityList) {
            StormSunEntityPriorityPo entityPriorityPo = new StormSunEntityPriorityPo(entity, priority);
            stormSunEntityPriorityPoMapper.insertOrUpdate(entityPriorityPo);
        }
    }

    /**
     * Keys the queue on the first entry of getToUsernames; an empty recipient list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private void pushTask2FriendQueue(SunTask sunTask) {
        pushTask(QueueKeyGenerator.genFriendQueueKey(sunTask.getToUsernames().get(0)), sunTask);
    }

    /**
     * Sends a newly built sync-basic-info task to the logicId queue of every device that
     * deviceBoost reports as online.
     */
    @Override
    public void syncRobotBasicInfo() {
        deviceBoost.onlineDevices().forEach(
                devicePo -> pushTask2LogicIdQueue(devicePo.getLogicId(), sunTaskFactory.genInstance4SyncBasicInfo()));
    }

    /**
     * Sends a sync-conf task to each device row with status 0 and specialized 2; queryQueueKeyList
     * adds the specialized queue only for specialized 1.
     */
    @Override
    public void syncMasterRobotConf() {
        stormSunDevicePoMapper.selectByStatusAndSpecialized((byte) 0, (byte) 2).forEach(device ->
                pushTask2LogicIdQueue(device.getLogicId(), sunTaskFactory.genInstance4SyncConf()));
    }

}
