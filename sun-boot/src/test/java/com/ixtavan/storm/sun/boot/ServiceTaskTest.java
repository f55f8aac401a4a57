/*
 * Pushes tasks into Redis queues through SunTaskService and checks what pickTask hands back to
 * each robot. It also checks how task rows in storm_sun_robot_task change status, and which
 * heartbeat and anti rows appear. Devices and allocations decide which queues a logic id serves;
 * entity priority, sync tasks, expiry and the protected-device set decide which tasks come back,
 * and in what share. setUp empties the tables and every queue key the tests use, so picks see only
 * this test's tasks.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixtavan.storm.sun.api.common.constant.SunTaskType;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class ServiceTaskTest extends ProgramTest {

    private static final String ROOM = "900@chatroom";
    /**
     * Raw names of the queues the tests push to, deleted through toRedisKey in setUp; a queue
     * missing from this list would carry tasks into the next test.
     */
    private static final List<String> QUEUES = Arrays.asList("c_900@chatroom_s", "c_901@chatroom_m", "f_wxid_u1",
            "x_11", "x_31", "l_11", "l_31", "l_2", "l_44", "l_5", "l_6", "l_7", "c_A@chatroom_m", "c_B@chatroom_s", "c_C@chatroom_m");
    /**
     * Task ids count up from the start time, so each task in a run gets its own id.
     */
    private static long nextId = System.currentTimeMillis();
    /** Far more stale tasks than a picker thread with a 512 KiB stack has frames for, one per task. */
    private static final int STALE_RUN = 10000;

    @Resource
    private SunTaskService sunTaskService;

    @Before
    public void setUp() {
        clean("storm_sun_device", "storm_sun_allocation", "storm_sun_robot_task", "storm_sun_heartbeat",
                "storm_sun_entity_priority", "storm_sun_anti");
        QUEUES.forEach(key -> redisClient.del(RedisConstant.toRedisKey(key)));
        redisClient.del(RedisConstant.genKey4ProtectedDevice());
    }

    /** Tasks pushed to each kind of queue reach the robot that serves it, rows go 1 -> 2 -> 3. */
    @Test
    public void pushPickAndFeedback() {
        device(11, 1, 0);
        device(31, 3, 0);
        // 31 serves ROOM's slave queue and wxid_u1's friend queue; its allocation on the 901
        // master queue carries 0.
        allocation(31, QueueKeyGenerator.genChatroomSlaveQueueKey(ROOM), 1);
        allocation(31, QueueKeyGenerator.genFriendQueueKey("wxid_u1"), 1);
        allocation(31, QueueKeyGenerator.genChatroomMasterQueueKey("901@chatroom"), 0);
        SunTask slave = task(1, ROOM), friend = task(100, null), own = task(5, ROOM), unmanaged = task(1, "901@chatroom"), x = task(2, ROOM);
        friend.setToUsernames(Collections.singletonList("wxid_u1"));
        sunTaskService.pushTask2ChatroomQueue(slave, false);
        sunTaskService.pushTasks2FriendQueue(Collections.singletonList(friend));
        sunTaskService.pushTask2LogicIdQueue(31, own);
        // Pushed with true onto the 901 queue, whose allocation carries 0; it is not picked, and
        // its row keeps status 1.
        sunTaskService.pushTask2ChatroomQueue(unmanaged, true);
        sunTaskService.pushTasks(QueueKeyGenerator.genXRobotQueueKey(11), Collections.singletonList(x));
        // This task goes to the X queue of 31, and 31's pick does not return it.
        sunTaskService.pushTask(QueueKeyGenerator.genXRobotQueueKey(31), task(2, ROOM));

        // Compared as id sets, since the pick order across queues is not asserted.
        assertEquals(ids(slave, friend, own), ids(sunTaskService.pickTask(31, 10)));
        assertEquals(ids(x), ids(sunTaskService.pickTask(11, 10)));
        // Picking sets the row to status 2 under the picking logic id and writes a heartbeat row
        // for it.
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_robot_task WHERE status = 2 AND logic_id = 31 AND id = " + own.getId()));
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_heartbeat WHERE logic_id = 31"));

        // Of friend and unmanaged, only friend was picked, so one row is updated.
        assertEquals(Long.valueOf(1), sunTaskService.feedbackTask(Arrays.asList(friend.getId(), unmanaged.getId())));
        SunTaskFeedback feedback = new SunTaskFeedback(31, ROOM, "md5-1");
        feedback.setId(slave.getId());
        feedback.setType(1);
        // The V2 feedback also writes an anti row keyed by logic id and md5.
        assertEquals(Long.valueOf(1), sunTaskService.feedbackTaskV2(Collections.singletonList(feedback)));
        // friend and slave reach status 3; unmanaged stays at 1 because it was never picked.
        assertEquals(Arrays.asList(3, 3, 1), Arrays.asList(rowStatus(friend), rowStatus(slave), rowStatus(unmanaged)));
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_anti WHERE logic_id = 31 AND md5 = 'md5-1'"));
    }

    /** Sync tasks go to the head of the robots' own queues, by device status and kind. */
    @Test
    public void syncTasksJumpTheQueue() {
        // 2 is a master with status 0, 6 a master with status 1, and 7 a slave with status 3.
        device(2, 2, 0);
        device(6, 2, 1);
        device(7, 3, 3);
        sunTaskService.pushTask2LogicIdQueue(2, task(5, ROOM));
        // Both sync calls come after the type 5 push. The pick order shows that each sync task
        // goes ahead of what is already queued, with the later call first.
        sunTaskService.syncMasterRobotConf();
        sunTaskService.syncRobotBasicInfo();

        assertEquals(Arrays.asList(SunTaskType.SYNC_BASIC_INFO, SunTaskType.SYNC_CONF, 5), types(sunTaskService.pickTask(2, 10)));
        // 6 receives nothing, and 7 gets only the basic-info sync, not the conf sync.
        assertEquals(Collections.emptyList(), types(sunTaskService.pickTask(6, 10)));
        assertEquals(Collections.singletonList(SunTaskType.SYNC_BASIC_INFO), types(sunTaskService.pickTask(7, 10)));
    }

    /** High-priority entities get 70% of a pick; within a level chat queues get 30%, the rest the others. */
    @Test
    public void pickSharesFollowPriorityRatios() {
        device(5, 3, 0);
        for (String room : Arrays.asList("A@chatroom", "B@chatroom", "C@chatroom")) {
            // B uses its slave queue and A and C use master queues; all three are allocated to 5
            // with 10 tasks each.
            String key = room.startsWith("B") ? QueueKeyGenerator.genChatroomSlaveQueueKey(room) : QueueKeyGenerator.genChatroomMasterQueueKey(room);
            allocation(5, key, 1);
            SunTask[] tasks = new SunTask[10];
            for (int i = 0; i < tasks.length; i++) {
                tasks[i] = task(1, room);
            }
            sunTaskService.pushTask(key, Arrays.asList(tasks));
        }
        sunTaskService.alterEntityPriority(Collections.singletonList("A@chatroom"), 2);

        // Worked shares for a pick of 20: 70% is 14 for A, capped at its 10 tasks; the remaining
        // 10 split 30% to B, giving 3, and the other 7 to C.
        Map<String, Long> byRoom = sunTaskService.pickTask(5, 20).stream()
                .collect(Collectors.groupingBy(SunTask::getChatroom, Collectors.counting()));
        assertEquals(Long.valueOf(10), byRoom.get("A@chatroom"));
        assertEquals(Long.valueOf(3), byRoom.get("B@chatroom"));
        assertEquals(Long.valueOf(7), byRoom.get("C@chatroom"));
    }

    /** Expired tasks, and chat tasks on a protected device, are dropped (row status 5); bad arguments are refused. */
    @Test
    public void pickDropsExpiredAndProtectedTasks() throws InterruptedException {
        device(44, 3, 0);
        SunTask expired = task(5, ROOM), chat = task(1, ROOM), fresh = task(5, ROOM);
        // 10801 s before now, old enough to be dropped when picked.
        expired.setCreateTime(System.currentTimeMillis() / 1000 - 10801);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(44), Arrays.asList(expired, chat, fresh));
        // 44 is protected only for this pick and removed right after, so the chat task is dropped
        // and later picks are not affected.
        redisClient.sadd(RedisConstant.genKey4ProtectedDevice(), "44");
        List<SunTask> picked = sunTaskService.pickTask(44, 10);
        redisClient.srem(RedisConstant.genKey4ProtectedDevice(), "44");

        // Only fresh comes back; the expired and chat rows end at status 5, fresh at 2.
        assertEquals(ids(fresh), ids(picked));
        assertEquals(5, rowStatus(expired));
        assertEquals(5, rowStatus(chat));
        assertEquals(2, rowStatus(fresh));
        // A long run of stale tasks, as after hours offline, is skipped without a stack frame per task.
        SunTask[] stale = new SunTask[STALE_RUN];
        for (int i = 0; i < stale.length; i++) {
            stale[i] = task(5, ROOM);
            stale[i].setCreateTime(expired.getCreateTime());
        }
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(44), Arrays.asList(stale));
        SunTask next = task(5, ROOM);
        sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(44), next);
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The small stack would overflow if the pick used one frame per stale task. Any Throwable
        // is stored, so a failure shows up in the assertion instead of ending the thread unseen.
        Thread picker = new Thread(null, () -> {
            try {
                outcome.set(ids(sunTaskService.pickTask(44, 1)));
            } catch (Throwable e) {
                outcome.set(e);
            }
        }, "picker", 512 * 1024);
        picker.start();
        picker.join();
        // All 10000 stale tasks are passed over and next is returned.
        assertEquals(ids(next), outcome.get());

        // Negative or null logic ids and a count of 0 are refused.
        assertThrows(ParamException.class, () -> sunTaskService.pickTask(-1, 1));
        assertThrows(ParamException.class, () -> sunTaskService.pickTask(null, 1));
        assertThrows(ParamException.class, () -> sunTaskService.pickTask(44, 0));
    }

    private void device(int logicId, int specialized, int status) {
        // Every device is put in cluster 1 and marked not virtual.
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status, cluster, machine_is_virtual) VALUES (?, ?, ?, ?, 1, 0)",
                logicId, "wxid_" + logicId, specialized, status);
    }


    private static SunTask task(int type, String chatroom) {
        SunTask task = new SunTask(type, chatroom);
        // Ids are assigned here, before the push, so the tests can match rows by id.
        task.setId(++nextId);
        return task;
    }

    private int rowStatus(SunTask task) {
        return intOf("SELECT status FROM storm_sun_robot_task WHERE id = " + task.getId());
    }

    /**
     * A HashSet, so comparisons ignore order.
     */
    private static HashSet<Long> ids(SunTask... tasks) {
        return ids(Arrays.asList(tasks));
    }

    private static HashSet<Long> ids(List<SunTask> tasks) {
        return tasks.stream().map(SunTask::getId).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Keeps the pick order, which syncTasksJumpTheQueue asserts.
     */
    private static List<Integer> types(List<SunTask> tasks) {
        return tasks.stream().map(SunTask::getType).collect(Collectors.toList());
    }
}
