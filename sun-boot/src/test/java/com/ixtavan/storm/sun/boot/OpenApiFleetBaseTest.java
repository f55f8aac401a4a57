/*
 * Gives the fleet tests a common base. Before each test it cleans the listed tables, resets the
 * config row for specialized 2 to an empty JSON object, and removes the Redis keys the tests
 * touch: the two rooms' queue keys, a friend key, the "l_" and "x_" keys and per-robot
 * clear-message keys for 1 to 9, and the global and cluster 1 block and limit keys. Helpers then
 * seed rows with plain SQL: fleet adds the five devices, alloc and managed add allocations, rel
 * adds friend relations and room adds the chatroom and ext rows. picked, pickedOne, data and
 * expect read the results back. Tests call fleet first whenever they need devices, since
 * storm_sun_device starts empty.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Before;

/**
 * Seeding shared by the fleet tests: robots D1 (X), D2 (master), D3 and D5 (slaves), D4 (individual),
 * all cluster 1 and status 0, machineInfo "x-01", "m-02"..., QR code "qr-<logicId>".
 */
public abstract class OpenApiFleetBaseTest extends ProgramTest {
    protected static final String ROOM = "100@chatroom";
    protected static final String ROOM2 = "101@chatroom";
    /**
     * Table names are separated by single spaces and split on " " in reset. Each continuation
     * therefore starts with a space; a name appended without one would fuse with its neighbour.
     */
    private static final String TABLES = "storm_sun_device storm_sun_allocation storm_sun_friend_relation storm_sun_chatroom"
        + " storm_sun_chatroom_ext storm_sun_robot_task storm_sun_heartbeat storm_sun_entity_priority storm_sun_live_history"
        + " storm_sun_load_optimize_history storm_sun_banned_record storm_sun_device_conf"
        + " storm_sun_block_user storm_sun_exclusive storm_sun_friend_request storm_sun_we_chat_friend"
        + " storm_sun_we_chat_friend_chatroom_rel storm_sun_join_record storm_sun_device_we_chat_info storm_sun_entity_unit"
        + " am_account storm_sun_task_callback storm_sun_we_chat_chatroom";

    @Resource
    protected OpenApi openApi;
    @Resource
    protected SunTaskService sunTaskService;

    @Before
    public void reset() {
        clean(TABLES.split(" "));
        // The upsert leaves exactly one row for specialized 2 with '{}', whether or not the row
        // existed, so deviceConf starts from an empty config.
        sql("INSERT INTO storm_sun_device_specialized_conf (specialized, conf_json) VALUES (2, '{}')"
            + " ON DUPLICATE KEY UPDATE conf_json = '{}'");
        // The keys are written raw and pass through toRedisKey before deletion. The loop covers
        // logic ids 1 to 9, which includes the five seeded devices and the id 9 used elsewhere.
        List<String> keys = new ArrayList<>(Arrays.asList(mk(ROOM), sk(ROOM), mk(ROOM2), sk(ROOM2), "f_wxid_u1"));
        for (int i = 1; i <= 9; i++) {
            keys.addAll(Arrays.asList("l_" + i, "x_" + i));
            redisClient.del(RedisConstant.genKey4ClearMsg4Bj((byte) i));
            redisClient.del(RedisConstant.genKey4ClearMsg4Wh((byte) i));
        }
        keys.forEach(k -> redisClient.del(RedisConstant.toRedisKey(k)));
        for (String k : new String[]{RedisConstant.genKey4GlobalBlockNickname(), RedisConstant.genKey4GlobalBlockMsgRegex(),
            RedisConstant.genKey4LiveLoadLimit(), RedisConstant.genKey4ProtectedDevice(),
            RedisConstant.genKey4ClusterBlockNickname(1), RedisConstant.genKey4ClusterBlockMsgRegex(1)}) {
            redisClient.del(k);
        }
    }

    /**
     * Seeds logic ids 1 to 5 with status 0 and cluster 1. device_id is 1000 plus the id.
     * machine_info is the character after "wxid_" followed by "-0" and the id, so wxid_m2 at id 2
     * gives "m-02", and the QR code is "qr-2".
     */
    protected void fleet() {
        String[] names = {"wxid_x1", "wxid_m2", "wxid_s3", "wxid_i4", "wxid_s5"};
        int[] specialized = {1, 2, 3, 4, 3};
        for (int i = 1; i <= 5; i++) {
            jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status, cluster, device_id,"
                + " machine_is_virtual, machine_info, qr_code) VALUES (?, ?, ?, 0, 1, ?, 0, ?, ?)", i, names[i - 1],
                specialized[i - 1], 1000 + i, names[i - 1].substring(5, 6) + "-0" + i, "qr-" + i);
        }
    }

    protected void sql(String sql, Object... args) {
        jdbc().update(sql, args);
    }

    protected void status(int logicId, int status) {
        sql("UPDATE storm_sun_device SET status = ? WHERE logic_id = ?", status, logicId);
    }

    /**
     * Returns the new allocation's row id, looked up by logic id and queue key. banCycle compares
     * this id with the one stored in the banned record.
     */
    protected int alloc(int logicId, String queueKey, int status) {
        allocation(logicId, queueKey, status);
        return intOf("SELECT id FROM storm_sun_allocation WHERE logic_id = ? AND queue_key = ?", logicId, queueKey);
    }

    /** Master allocation on robot 2 and slave allocation on robot 3 for the room. */
    protected void managed(String room) {
        // Both allocations get status 1, so the room counts as managed by master 2 and slave 3.
        alloc(2, mk(room), 1);
        alloc(3, sk(room), 1);
    }

    protected static String mk(String room) {
        return QueueKeyGenerator.genChatroomMasterQueueKey(room);
    }

    protected static String sk(String room) {
        return QueueKeyGenerator.genChatroomSlaveQueueKey(room);
    }

    /** Friend relations, given as from, to pairs. */
    protected void rel(String... pairs) {
        // The names come in from, to pairs: ("a", "b", "c", "d") inserts a to b and c to d. An odd
        // count would run past the array.
        for (int i = 0; i < pairs.length; i += 2) {
            sql("INSERT INTO storm_sun_friend_relation (from_username, to_username) VALUES (?, ?)", pairs[i], pairs[i + 1]);
        }
    }

    /** A chatroom row (basic and ext) with members given comma-separated. */
    protected void room(String room, String nickname, String owner, String members) {
        // member_count is the number of comma-separated parts, so "wxid_m2,wxid_s3" stores 2.
        sql("INSERT INTO storm_sun_chatroom (chatroom, nickname, room_owner, member_count) VALUES (?, ?, ?, ?)",
            room, nickname, owner, members.split(",").length);
        // The member list is turned into a JSON array by quoting around the commas: "a,b" becomes
        // ["a","b"]. Names must not contain quotes.
        sql("INSERT INTO storm_sun_chatroom_ext (chatroom, member_list, notice) VALUES (?, ?, '')",
            room, "[\"" + members.replace(",", "\",\"") + "\"]");
    }

    protected String strOf(String sql, Object... args) {
        // queryForObject needs exactly one row and throws when there are none or several. Callers
        // such as optimize4Live rely on this to prove that a single row matched.
        return jdbc().queryForObject(sql, String.class, args);
    }

    protected int deviceStatus(int logicId) {
        return intOf("SELECT status FROM storm_sun_device WHERE logic_id = ?", logicId);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T data(SunApiResponse response) {
        // The cast is unchecked. A wrong type argument only surfaces as a ClassCastException where
        // the caller uses the value.
        return (T) response.getData();
    }

    /** The tasks the robot gets when it polls. */
    protected List<SunTask> picked(int logicId) {
        // Polls at most 10 tasks for the robot, the same limit the chat tests use.
        return sunTaskService.pickTask(logicId, 10);
    }

    /** The robot picks exactly one task, of the given type. */
    protected SunTask pickedOne(int logicId, int type) {
        List<SunTask> tasks = picked(logicId);
        // The list itself is the failure message, so a wrong count shows which tasks were picked.
        assertEquals(tasks.toString(), 1, tasks.size());
        assertEquals(type, tasks.get(0).getType().intValue());
        return tasks.get(0);
    }

    /**
     * Only RuntimeExceptions are caught. fail throws an AssertionError, which is an Error, so it
     * passes straight through rather than being checked as the expected type.
     */
    protected static void expect(Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }
}
