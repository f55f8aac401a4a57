/*
 * Registers a continuation under an event type and key, then fires events that differ only in type
 * or only in key and checks that neither runs it. It then fires the matching event twice and
 * checks that it runs once. The continuation names TaskCallbacks.doLeaveChatroom with two logic
 * ids, so its effect is read from their logic-id queues in Redis.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.constant.SunTaskType;
import com.ixtavan.storm.sun.api.common.model.CallbackInfo;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.biz.service.manual.TaskCallbacks;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.callback.TaskCallbackFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackService;

import java.util.Arrays;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class ServiceCallbackTest extends ProgramTest {

    private static final String ROOM = "600@chatroom";

    @Resource
    private TaskCallbackService taskCallbackService;

    @Before
    public void setUp() {
        // Callback rows and queued tasks from earlier runs are removed so the fire counts and the
        // pops start from empty.
        clean("storm_sun_task_callback", "storm_sun_robot_task");
        for (int logicId : new int[] {61, 62}) {
            redisClient.del(RedisConstant.toRedisKey(QueueKeyGenerator.genLogicIdQueueKey(logicId)));
        }
    }

    /** A registered continuation runs once, on its own event (type and key) only. */
    @Test
    public void registeredCallbackFiresOnce() {
        String key = TaskCallbackFactory.genJoinChatroomEventKey("wxid_61", ROOM);
        // Registered under type 2 with the join key of wxid_61 into ROOM; the parameter carries
        // the room and logic ids 61 and 62.
        taskCallbackService.registerFutureTask(2, key, new CallbackInfo(TaskCallbacks.class.getName(), "doLeaveChatroom",
                new TaskCallbacks.LeaveChatroomParam(ROOM, Arrays.asList(61, 62))));

        // Type 4 with the same key, and type 2 with another room's key, both match nothing and
        // return 0.
        assertEquals(0, taskCallbackService.fire(4, key));
        assertEquals(0, taskCallbackService.fire(2, TaskCallbackFactory.genJoinChatroomEventKey("wxid_61", "601@chatroom")));
        assertEquals(1, taskCallbackService.fire(2, key));
        // The first matching fire uses the registration up, so repeating it returns 0.
        assertEquals(0, taskCallbackService.fire(2, key));
        for (int logicId : new int[] {61, 62}) {
            String redisKey = RedisConstant.toRedisKey(QueueKeyGenerator.genLogicIdQueueKey(logicId));
            SunTask leave = BizConf.gson.fromJson(redisClient.lpop(redisKey), SunTask.class);
            assertEquals(Integer.valueOf(SunTaskType.CHATROOM_LEAVE), leave.getType());
            assertEquals(ROOM, leave.getChatroom());
            // Each queue got exactly one leave task, so a second pop finds null.
            assertNull(redisClient.lpop(redisKey));
        }
    }
}
