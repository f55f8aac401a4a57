/*
 * Exercises robot allocation and chatroom control against database rows and Redis queues built in
 * setUp. Devices carry logic id, role, cluster, status and virtual flag; friend relations link
 * their usernames, and allocations bind master 2 and slave 3 to ROOM. The tests then call
 * AllocateNucleus for candidate selection and ControlService for X allocation, room status,
 * new-slave invites and nickname sync. Results are read from return values, from BindRecordCache
 * and from the room queues.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.api.common.constant.SunTaskType;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateNucleus;
import com.ixtavan.storm.sun.service.control.nucleus.AllocateRequest;
import com.ixtavan.storm.sun.service.control.nucleus.BindRecord;
import com.ixtavan.storm.sun.service.control.nucleus.BindRecordCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class ServiceControlTest extends ProgramTest {

    private static final String ROOM = "700@chatroom";
    private static final String ROOM2 = "701@chatroom";

    @Resource
    private AllocateNucleus allocateNucleus;
    @Resource
    private ControlService controlService;
    @Resource
    private BindRecordCache bindRecordCache;

    /** X robot 1; masters 2 (virtual) and 8 (exclusive to unit 7); slaves 3, 5 (cluster 12), 6 (cluster 25), 7 (offline); room 2 m + 3 s. */
    @Before
    public void setUp() {
        // Tables and the queues of both chatrooms are cleared so each test sees only the rows
        // written below.
        clean("storm_sun_device", "storm_sun_allocation", "storm_sun_friend_relation", "storm_sun_exclusive", "storm_sun_entity_unit",
                "storm_sun_we_chat_friend_chatroom_rel", "storm_sun_we_chat_friend", "storm_sun_robot_task");
        for (String room : Arrays.asList(ROOM, ROOM2)) {
            QueueKeyGenerator.genChatroomQueueKeyAll(room).forEach(key -> redisClient.del(RedisConstant.toRedisKey(key)));
        }
        // Each row is logic_id, specialized, cluster, status, machine_is_virtual, in the order of
        // the INSERT. The tests bear out specialized 1 for X robots, 2 for masters and 3 for
        // slaves, and device 7, with status 1, is never picked.
        int[][] devices = {{1, 1, 1, 0, 0}, {2, 2, 1, 0, 1}, {8, 2, 1, 0, 0}, {3, 3, 1, 0, 0}, {5, 3, 12, 0, 0}, {6, 3, 25, 0, 0}, {7, 3, 1, 1, 0}};
        for (int[] d : devices) {
            jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, cluster, status, machine_is_virtual) VALUES (?, ?, ?, ?, ?, ?)",
                    d[0], "wxid_" + d[0], d[1], d[2], d[3], d[4]);
        }
        // Pairs are from and to usernames: wxid_5 -> wxid_2 still counts as a friend of wxid_2,
        // and u1 is linked to both masters 2 and 8.
        String[][] friends = {{"wxid_2", "wxid_3"}, {"wxid_5", "wxid_2"}, {"wxid_2", "wxid_6"}, {"wxid_2", "wxid_7"}, {"u1", "wxid_2"}, {"wxid_8", "u1"}};
        for (String[] f : friends) {
            jdbc().update("INSERT INTO storm_sun_friend_relation (from_username, to_username) VALUES (?, ?)", f[0], f[1]);
        }
        // Ties master 8 to unit 7, so it is returned only for requests from unit 7.
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (8, 7)");
        allocation(2, QueueKeyGenerator.genChatroomMasterQueueKey(ROOM), 1);
        allocation(3, QueueKeyGenerator.genChatroomSlaveQueueKey(ROOM), 1);
    }

    /** X robots are allocated; status and the bind records follow the managed allocations. */
    @Test
    public void allocateThenReadStatusAndBindRecords() {
        // ROOM2's slave allocation carries 0 as its last argument, and the ROOM2 status below then
        // reports neither master nor slave.
        allocation(5, QueueKeyGenerator.genChatroomSlaveQueueKey(ROOM2), 0);
        jdbc().update("INSERT INTO storm_sun_entity_unit (entity, unit) VALUES (?, 7)", ROOM);

        // Asking for two X robots gives logic id 1 twice, since it is the only X device.
        assertEquals(Arrays.asList(1, 1), logicIds(controlService.allocateX(2)));
        ChatroomStatus status = controlService.status(ROOM);
        assertTrue(status.isOk());
        assertEquals(Integer.valueOf(2), status.getMasterLogicId());
        assertEquals(Integer.valueOf(3), status.getSlaveLogicId());
        assertTrue(status.isMasterNotReport() && !status.isSlaveNotReport());
        assertTrue(controlService.status(ROOM2).notExistMasterAndSlave());

        // reload rebuilds the cache from the tables; each record pairs X robot 1 with a ROOM
        // allocation and ROOM's unit 7.
        bindRecordCache.reload();
        assertEquals(new HashSet<>(Arrays.asList(new BindRecord(1, 2, ROOM, "m", 7), new BindRecord(1, 3, ROOM, "s", 7))),
                new HashSet<>(bindRecordCache.getAll()));
    }

    /** Candidates: friends either way, same cluster group, not offline or blacklisted; exclusive masters stay with their unit. */
    @Test
    public void candidatesFollowFriendsClusterBlacklistAndExclusivity() {
        // Slave candidates for wxid_2 in cluster 1 are 3, a friend from wxid_2, and 5, a friend
        // toward wxid_2 whose cluster 12 counts with 1. Device 6 is in cluster 25 and device 7 has
        // status 1, so both are left out.
        Set<Integer> slaves = new HashSet<>(logicIds(allocateNucleus.allocate(30, AllocateRequest.genSlaveAR(null, "wxid_2", 1))));
        assertEquals(new HashSet<>(Arrays.asList(3, 5)), slaves);
        assertEquals(Integer.valueOf(6), allocateNucleus.allocate(AllocateRequest.genSlaveAR(null, "wxid_2", 25)).getLogicId());
        // u1 from unit 7 gets exclusive master 8; from unit 9 it gets 2, because 8 is kept for
        // unit 7.
        assertEquals(Integer.valueOf(8), allocateNucleus.allocate(AllocateRequest.genMasterAR(null, 7, "u1")).getLogicId());
        assertEquals(Integer.valueOf(2), allocateNucleus.allocate(AllocateRequest.genMasterAR(null, 9, "u1")).getLogicId());

        // With 3 and 5 given as the first argument, no candidate is returned and
        // ResourceNotEnoughException is thrown instead.
        assertThrows(ResourceNotEnoughException.class, () -> allocateNucleus.allocate(AllocateRequest.genSlaveAR(Arrays.asList(3, 5), "wxid_2", 1)));
        // A blank username and a count of 0 are refused with different exceptions.
        assertThrows(IllegalArgumentException.class, () -> allocateNucleus.allocate(AllocateRequest.genSlaveAR(null, " ", 1)));
        assertThrows(ParamException.class, () -> allocateNucleus.allocate(0, AllocateRequest.genXAR()));
    }

    /** A new slave is invited through the single master (or by callback without one); a replaced slave's room nickname is passed on. */
    @Test
    public void newSlaveInviteAndNicknameSync() {
        jdbc().update("INSERT INTO storm_sun_we_chat_friend_chatroom_rel (chatroom, wechat_username, raw_content) VALUES (?, 'wxid_3', ?)",
                ROOM, "{\"chatroomName\":\"" + ROOM + "\",\"username\":\"wxid_3\",\"nicknameInChatroom\":\"Old\"}");

        // ROOM has master 2, so the invite goes to its master queue and names wxid_5, the friend
        // of wxid_2 that is a usable slave and not yet allocated to the room.
        controlService.allocateANewSlave(ROOM);
        SunTask invite = pop(QueueKeyGenerator.genChatroomMasterQueueKey(ROOM));
        assertEquals(Integer.valueOf(SunTaskType.CHATROOM_INVITE), invite.getType());
        assertEquals(Collections.singletonList("wxid_5"), invite.getToUsernames());
        // ROOM2 has no master allocation, so a CALLBACK_CHATROOM_INVITE task is queued instead.
        controlService.allocateANewSlave(ROOM2);
        assertEquals(Integer.valueOf(SunTaskType.CALLBACK_CHATROOM_INVITE), pop(QueueKeyGenerator.genChatroomMasterQueueKey(ROOM2)).getType());

        // The stored member row gives wxid_3 the nickname Old in ROOM; syncing for logic id 3 puts
        // a SELF_DISPLAY_NAME task carrying that nickname on the slave queue.
        controlService.syncSlaveNickNameInChatroomWhenDispatch(ROOM, 3);
        SunTask rename = pop(QueueKeyGenerator.genChatroomSlaveQueueKey(ROOM));
        assertEquals(Integer.valueOf(SunTaskType.SELF_DISPLAY_NAME), rename.getType());
        assertEquals("Old", rename.getContent());
    }


    /**
     * Pops the head of the queue and parses it as a task.
     */
    private SunTask pop(String queueKey) {
        return BizConf.gson.fromJson(redisClient.lpop(RedisConstant.toRedisKey(queueKey)), SunTask.class);
    }

    /**
     * Keeps the devices' order so that lists can be compared element by element.
     */
    private static List<Integer> logicIds(List<StormSunDevicePo> devices) {
        return Arrays.asList(devices.stream().map(StormSunDevicePo::getLogicId).toArray(Integer[]::new));
    }
}
