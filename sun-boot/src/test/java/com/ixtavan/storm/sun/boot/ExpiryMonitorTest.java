/*
 * Checks that one run of UnManagedChatroomExpiryMonitor queues a single leave task on robot 5's
 * queue. The task is for the one allocation row that qualifies, and a second run queues nothing
 * more. Rows are seeded with create times set hours into the past, and the Redis queues the test
 * reads are deleted first.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.runner.Task.UnManagedChatroomExpiryMonitor;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;

public class ExpiryMonitorTest extends ProgramTest {

    @Resource
    private UnManagedChatroomExpiryMonitor monitor;
    @Resource
    private SunTaskService sunTaskService;

    /** Only an unmanaged chatroom allocation older than 72 hours gets a leave task, and only once. */
    @Test
    public void oldUnmanagedAllocationGetsOneLeaveTask() {
        clean("storm_sun_allocation", "storm_sun_device");
        for (String key : Arrays.asList("l_5", "c_202@chatroom_m")) {
            redisClient.del(RedisConstant.toRedisKey(key));
        }
        // Status 0 and 100 hours old: this row is the only one that gets a task.
        allocation("c_200@chatroom_m", 0, 100);
        // A slave key only 24 hours old gets no task.
        allocation("c_201@chatroom_s", 0, 24);
        // Same age as c_200, but with status 1 it gets no task.
        allocation("c_202@chatroom_m", 1, 100);

        monitor.run();
        List<SunTask> picked = sunTaskService.pickTask(5, 10);
        assertEquals(1, picked.size());
        assertEquals(7, picked.get(0).getType().intValue());
        // The chatroom is the queue key without its c_ prefix and _m suffix.
        assertEquals("200@chatroom", picked.get(0).getChatroom());

        monitor.run();
        assertTrue(sunTaskService.pickTask(5, 10).isEmpty());
    }

    private void allocation(String queueKey, int status, int hoursOld) {
        // The long literal keeps the product from overflowing int. For example, 600 hours is
        // 2,160,000,000 ms, which is above the int maximum.
        jdbc().update("INSERT INTO storm_sun_allocation (logic_id, queue_key, status, create_time) VALUES (5, ?, ?, ?)",
                queueKey, status, new Timestamp(System.currentTimeMillis() - hoursOld * 3600_000L));
    }
}
