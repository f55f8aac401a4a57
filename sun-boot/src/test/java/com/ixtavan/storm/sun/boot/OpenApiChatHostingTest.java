package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.ChatroomUnitRel;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Open API: putting robots into rooms, taking them out and repairing their roles. */
public class OpenApiChatHostingTest extends OpenApiChatFixtureTest {

    private static ChatroomUnitRel rel(String chatroom, int unit) {
        ChatroomUnitRel rel = new ChatroomUnitRel();
        rel.setChatroom(chatroom);
        rel.setUnit(unit);
        return rel;
    }

    private static LaunchChatroomStuff stuff(boolean useFansCluster) {
        LaunchChatroomStuff stuff = new LaunchChatroomStuff();
        stuff.setName("New class");
        stuff.setUnit(7);
        stuff.setUseFansCluster(useFansCluster);
        return stuff;
    }

    /** The fixture's robots x1 (X), m2 (master), s3 (slave) with x1-m2 and m2-s3 friendships. */
    private void robots() {
        device(1, "wxid_x1", 1);
        device(2, "wxid_m2", 2);
        device(3, "wxid_s3", 3);
        friends("wxid_x1", "wxid_m2");
        friends("wxid_m2", "wxid_s3");
    }

    /** The X robot invites a master from its friends; the master queue gets the slave callback invite. */
    @Test
    public void manageFreshRoom() {
        robots();
        assertOk(openApi.manage(ROOM, 1, 7));
        assertEquals(Collections.singletonList(7), unitOf(ROOM));
        assertEquals("[2 [wxid_m2]]", describe(sunTaskService.pickTask(1, 10)));
        assertEquals("[11]", describe(drain(MASTER_KEY)));
    }

    /** Chatroom to unit rows are inserted or updated. */
    @Test
    public void updateChatroomUnitRel() {
        assertOk(openApi.updateChatroomUnitRel(Arrays.asList(rel(ROOM, 7), rel("200@chatroom", 8))));
        assertOk(openApi.updateChatroomUnitRel(Collections.singletonList(rel(ROOM, 9))));
        assertEquals(Collections.singletonList(9), unitOf(ROOM));
        assertEquals(Collections.singletonList(8), unitOf("200@chatroom"));
    }

    /** Allocated and member robots leave; individuals are kicked by a robot owner, else leave. */
    @Test
    public void liberate() {
        robots();
        device(4, "wxid_i4", 4);
        room(ROOM, "wxid_x1", "wxid_x1", "wxid_m2", "wxid_u1", "wxid_i4");
        allocation(3, SLAVE_KEY, 0);
        unit(ROOM, 7);
        assertOk(openApi.liberate(ROOM));
        assertEquals(Collections.emptyList(), unitOf(ROOM));
        for (int logicId = 1; logicId <= 4; logicId++) {
            assertEquals("robot " + logicId, "[7]", describe(drain(logicIdQueue(logicId))));
        }

        assertOk(openApi.liberateIndividual(ROOM));
        assertEquals("[3 [wxid_i4]]", describe(drain(logicIdQueue(1))));
        jdbc().update("UPDATE storm_sun_device SET status = 1 WHERE logic_id = 1");
        assertOk(openApi.liberateIndividual(ROOM));
        assertEquals("[7]", describe(drain(logicIdQueue(4))));
    }

    /** The fired slave's allocation goes off duty, its nickname is kept and a new slave is invited. */
    @Test
    public void fireSlave() {
        robots();
        device(5, "wxid_s5", 3);
        friends("wxid_m2", "wxid_s5");
        allocation(2, MASTER_KEY, 1);
        allocation(3, SLAVE_KEY, 1);
        jdbc().update("INSERT INTO storm_sun_we_chat_friend_chatroom_rel (chatroom, wechat_username, raw_content) VALUES (?, ?, ?)",
            ROOM, "wxid_s3", "{\"nicknameInChatroom\":\"Old name\"}");
        assertOk(openApi.fire(ROOM, 3));
        assertEquals(Integer.valueOf(0), allocStatus(3, SLAVE_KEY));
        assertEquals("[8 Old name]", describe(drain(SLAVE_KEY)));
        assertEquals("[2 [wxid_s5]]", describe(drain(MASTER_KEY)));
    }

    /** A master-only room promotes the slave in it and renames both robots after the account. */
    @Test
    public void selfRepair() throws InterruptedException {
        robots();
        room(ROOM, "wxid_x1", "wxid_x1", "wxid_m2", "wxid_u1", "wxid_s3");
        allocation(2, MASTER_KEY, 1);
        unit(ROOM, 7);
        jdbc().update("INSERT INTO am_account (id, account, master_robot_nick_name, slave_robot_nick_name) VALUES (7, 'acme', 'Helper', 'Assistant')");
        assertOk(openApi.chatroomSelfRepair(ROOM));
        assertEquals(Integer.valueOf(1), allocStatus(3, SLAVE_KEY));
        assertEquals("[8 Helper]", describe(await(MASTER_KEY)));
        assertEquals("[8 Assistant]", describe(await(SLAVE_KEY)));
        awaitRows(2, "SELECT COUNT(*) FROM storm_sun_robot_task WHERE type = 8");
    }

    /** A free pool room (older than 5 minutes) of a fitting master is taken and its name returned at once. */
    @Test
    public void launchChatroom() throws InterruptedException {
        device(2, "wxid_m2", 2);
        device(5, "wxid_m5", 2);
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (5, 1000000)");
        jdbc().update("INSERT INTO storm_sun_chatroom_pool (logic_id, chatroom, status, create_time) VALUES"
            + " (5, '200@chatroom', 0, NOW() - INTERVAL 10 MINUTE), (2, '300@chatroom', 0, NOW() - INTERVAL 10 MINUTE)");
        assertEquals("300@chatroom", openApi.launchChatroom(stuff(false)).getData());
        SunApiResponse fans = openApi.launchChatroom(stuff(true));
        assertEquals(0, fans.getCode());
        assertEquals("200@chatroom", fans.getData());
        assertTrue(redisClient.smembers(RedisConstant.genSCKeyChatroom4u()).contains("200@chatroom"));
        assertEquals(0, intOf("SELECT COUNT(*) FROM storm_sun_chatroom_pool WHERE status = 0"));
        awaitRows(2, "SELECT COUNT(*) FROM storm_sun_robot_task WHERE type = 10"); // the continuations' last writes before their 30 s sleep
    }

    /** A fans-cluster master's room loses its slave and fans mark; the master invites an X robot. */
    @Test
    public void replace2NormalCluster() throws InterruptedException {
        robots();
        room(ROOM, "wxid_u1", "wxid_u1", "wxid_m2", "wxid_s3");
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (2, 1000001)");
        allocation(2, MASTER_KEY, 1);
        allocation(3, SLAVE_KEY, 1);
        redisClient.sadd(RedisConstant.genSCKeyChatroom4u(), ROOM);
        assertOk(openApi.replace2NormalCluster(ROOM));
        assertEquals(Integer.valueOf(0), allocStatus(3, SLAVE_KEY));
        assertEquals("[7]", describe(drain(logicIdQueue(3))));
        assertFalse(redisClient.smembers(RedisConstant.genSCKeyChatroom4u()).contains(ROOM));
        assertEquals("[2 [wxid_x1]]", describe(await(logicIdQueue(2))));
        assertEquals(Integer.valueOf(0), allocStatus(2, MASTER_KEY));
        awaitRows(1, "SELECT COUNT(*) FROM storm_sun_robot_task WHERE type = 2");
    }

    /** Param errors, the manage lock and the lack of robots or pool rooms. */
    @Test
    public void rejectsBadInputAndLackOfResources() {
        assertParamError("param error", openApi.manage("nochatroom", 1, 7));
        assertParamError("param error", openApi.manage(ROOM, 1, -1));
        assertThrows(ParamException.class, () -> openApi.updateChatroomUnitRel(Collections.emptyList()));
        assertParamError("param error", openApi.liberate(ROOM));
        assertParamError("param error", openApi.fire(ROOM, null));
        assertParamError("Empty chatroom list.", openApi.chatroomSelfRepair(Collections.emptyList()));
        assertParamError("No related unit with chatrooms.", openApi.chatroomSelfRepair(Collections.singletonList(ROOM)));
        assertEquals(-1, openApi.launchChatroom(null).getCode());
        assertParamError("Can not replace to normal cluster.", openApi.replace2NormalCluster(ROOM));

        // manage writes the unit before refusing a non-X robot, and its lock turns the next call away
        robots();
        SunApiResponse notX = openApi.manage(ROOM, 2, 7);
        assertEquals(-1, notX.getCode());
        assertEquals("x 机器人不存在", notX.getMsg());
        assertEquals(Collections.singletonList(7), unitOf(ROOM));
        SunApiResponse busy = openApi.manage(ROOM, 1, 7);
        assertEquals(SunApiResponse.CODE_BIZ_ERROR, busy.getCode());
        assertEquals("Frequent manage request had been ignored.", busy.getMsg());

        // no free robot: manage and launch throw, self-repair passes the room by
        jdbc().update("UPDATE storm_sun_device SET status = 1 WHERE logic_id IN (2, 3)");
        assertThrows(ResourceNotEnoughException.class, () -> openApi.manage("200@chatroom", 1, 7));
        assertThrows(ResourceNotEnoughException.class, () -> openApi.launchChatroom(stuff(true)));
        assertThrows(ResourceNotEnoughException.class, () -> openApi.launchChatroom(stuff(false)));
        jdbc().update("UPDATE storm_sun_device SET status = 0 WHERE logic_id = 2");
        room("300@chatroom", "wxid_m2", "wxid_m2");
        allocation(2, QueueKeyGenerator.genChatroomMasterQueueKey("300@chatroom"), 1);
        unit("300@chatroom", 7);
        assertOk(openApi.chatroomSelfRepair(Collections.singletonList("300@chatroom")));
        assertEquals("[]", describe(drain(logicIdQueue(2))));
        assertTrue(unitOf("200@chatroom").contains(7));
    }
}
