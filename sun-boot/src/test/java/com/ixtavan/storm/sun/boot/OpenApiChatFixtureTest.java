/*
 * Test base for OpenApi chatroom tests. Before each test it empties the chatroom, device,
 * allocation and task tables and deletes the Redis queues and lock keys of three rooms and of
 * robots 1 to 5. Helpers insert available devices, two-way friendships, rooms with members and
 * entity units. Other helpers read allocation status and units back from the database. drain and
 * await pop a queue's JSON tasks in order, and describe turns them into comparable strings.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;

/** Seeds the chatroom fixture (devices, rooms, allocations) and reads what lands in the robots' queues. */
public abstract class OpenApiChatFixtureTest extends ProgramTest {
    protected static final String ROOM = "100@chatroom";
    /**
     * The master and slave queue keys of ROOM, which tests read with drain or allocStatus.
     */
    protected static final String MASTER_KEY = QueueKeyGenerator.genChatroomMasterQueueKey(ROOM);
    protected static final String SLAVE_KEY = QueueKeyGenerator.genChatroomSlaveQueueKey(ROOM);

    @Resource
    protected OpenApi openApi;
    @Resource
    protected SunTaskService sunTaskService;
    /**
     * Used both to write member lists as JSON and to parse tasks popped from Redis.
     */
    protected final Gson gson = new Gson();

    @Before
    public void reset() {
        clean("storm_sun_device", "storm_sun_allocation", "storm_sun_friend_relation", "storm_sun_chatroom",
            "storm_sun_chatroom_ext", "storm_sun_entity_unit", "am_account", "storm_sun_robot_task", "storm_sun_exclusive",
            "storm_sun_chatroom_pool", "storm_sun_we_chat_chatroom", "storm_sun_we_chat_friend_chatroom_rel",
            "storm_sun_task_callback", "storm_sun_entity_priority");
        List<String> keys = new ArrayList<>();
        // Deletes every queue key generated for each of the three rooms, plus each room's manage
        // lock.
        for (String room : Arrays.asList(ROOM, "200@chatroom", "300@chatroom")) {
            keys.addAll(QueueKeyGenerator.genChatroomQueueKeyAll(room));
            redisClient.del(RedisConstant.genLockKey4OpenApiManage(room));
        }
        // Queues of robots 1 to 5, both the logic-id queue and the X robot queue.
        for (int i = 1; i <= 5; i++) {
            keys.add(QueueKeyGenerator.genLogicIdQueueKey(i));
            keys.add(QueueKeyGenerator.genXRobotQueueKey(i));
        }
        keys.add(QueueKeyGenerator.genFriendQueueKey("wxid_u1"));
        // Queue keys are stored under their converted Redis names, so each key is converted before
        // deletion, as drain does when reading.
        keys.forEach(key -> redisClient.del(RedisConstant.toRedisKey(key)));
        redisClient.del(RedisConstant.genSCKeyChatroom4u());
        redisClient.del(RedisConstant.genKey4ProtectedDevice());
    }

    /** An available robot in cluster 1 (specialized 1 X, 2 master, 3 slave, 4 individual). */
    protected void device(int logicId, String username, int specialized) {
        // device_id is 1000 plus the logic id, for example 1003 for robot 3. Status 0 with
        // machine_is_virtual 0 gives an available physical robot.
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status, cluster, device_id, machine_is_virtual)"
            + " VALUES (?, ?, ?, 0, 1, ?, 0)", logicId, username, specialized, 1000 + logicId);
    }

    protected void friends(String a, String b) {
        // Two rows are written, a→b and b→a, so the friendship holds in both directions.
        jdbc().update("INSERT INTO storm_sun_friend_relation (from_username, to_username) VALUES (?, ?), (?, ?)", a, b, b, a);
    }

    protected void room(String chatroom, String owner, String... members) {
        jdbc().update("INSERT INTO storm_sun_chatroom (chatroom, nickname, room_owner, member_count) VALUES (?, 'Test room', ?, ?)",
            chatroom, owner, members.length);
        // The member array becomes a JSON list, for example ["a","b"]. member_count above equals
        // its length.
        jdbc().update("INSERT INTO storm_sun_chatroom_ext (chatroom, member_list, notice) VALUES (?, ?, '')", chatroom,
            gson.toJson(members));
    }

    protected Integer allocStatus(int logicId, String queueKey) {
        return jdbc().queryForObject("SELECT status FROM storm_sun_allocation WHERE logic_id = ? AND queue_key = ?",
            Integer.class, logicId, queueKey);
    }

    protected void unit(String chatroom, int unit) {
        jdbc().update("INSERT INTO storm_sun_entity_unit (entity, unit) VALUES (?, ?)", chatroom, unit);
    }

    protected List<Integer> unitOf(String chatroom) {
        return jdbc().queryForList("SELECT unit FROM storm_sun_entity_unit WHERE entity = ?", Integer.class, chatroom);
    }

    /** Pops every task of a queue, as a robot holding that queue would. */
    protected List<SunTask> drain(String queueKey) {
        List<SunTask> tasks = new ArrayList<>();
        // Pops from the head until the list is empty, so tasks come back in queue order.
        for (String json; (json = redisClient.lpop(RedisConstant.toRedisKey(queueKey))) != null; ) {
            tasks.add(gson.fromJson(json, SunTask.class));
        }
        return tasks;
    }

    /** drain, waiting up to 5 s for tasks that are queued on another thread. */
    protected List<SunTask> await(String queueKey) throws InterruptedException {
        // Polls 50 times, 100 ms apart. It returns the first non-empty drain, so tasks queued
        // after that are not included.
        for (int i = 0; i < 50; i++) {
            List<SunTask> tasks = drain(queueKey);
            if (!tasks.isEmpty()) {
                return tasks;
            }
            Thread.sleep(100);
        }
        return new ArrayList<>();
    }

    /** "type [toUsernames] content" of each task. */
    protected static String describe(List<SunTask> tasks) {
        // Null parts are left out. A task of type 3 with no recipients and content "hi" becomes "3
        // hi".
        return tasks.stream().map(t -> t.getType() + (t.getToUsernames() == null ? "" : " " + t.getToUsernames())
            + (t.getContent() == null ? "" : " " + t.getContent())).collect(Collectors.toList()).toString();
    }

    protected static String logicIdQueue(int logicId) {
        return QueueKeyGenerator.genLogicIdQueueKey(logicId);
    }

    protected static void assertOk(SunApiResponse response) {
        // The response's message is shown as the failure text when the code is not 0.
        assertEquals(response.getMsg(), 0, response.getCode());
    }
}
