/*
 * Drives the chat-side OpenApi calls against the shared fixture: sending chats, making robots
 * speak, room edits, verification and QR refresh, kicks, invites, owner transfer, and the
 * owner-giveback and retreat sweeps. Each test first seeds its own devices, allocations,
 * friendships and room rows, because those rows decide which queue a task lands on. It then reads
 * the queues back through describe, drain, await or a robot's pickTask, and counts rows in
 * storm_sun_robot_task to check each task's type, content and package id. The last test checks
 * that every refused call leaves the task table empty.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Open API: chats, room edits, membership and the sweeps. */
public class OpenApiChatMessageTest extends OpenApiChatFixtureTest {

    /**
     * Builds a text chat with the content "hello". The address type and addresses go in unchanged,
     * so a call can be fed a username with no friendship, such as "nobody" in sendChats, to show
     * that the service drops it.
     */
    private static SunChat chat(int addressType, String... addresses) {
        SunChat chat = new SunChat();
        chat.setWeChatMsgType(1);
        chat.setContent("hello");
        chat.setAddressType(addressType);
        chat.setAddressList(Arrays.asList(addresses));
        return chat;
    }

    /** Chats reach the slave, master, friend and robot queues; batches carry their packageId. */
    @Test
    public void sendChats() throws InterruptedException {
        // Robot 2 holds the room's master allocation and robot 3 its slave allocation, both with
        // status 1. Only wxid_m2 is a friend of wxid_u1, and these rows decide who receives each
        // send below.
        device(2, "wxid_m2", 2);
        device(3, "wxid_s3", 3);
        allocation(2, MASTER_KEY, 1);
        allocation(3, SLAVE_KEY, 1);
        friends("wxid_m2", "wxid_u1");
        // send goes to slave robot 3 and sendViaMaster to master robot 2, so each robot's poll of
        // 10 returns exactly its own single chat.
        assertOk(openApi.send(chat(1, ROOM)));
        assertOk(openApi.sendViaMaster(chat(1, ROOM)));
        assertEquals("[1 hello]", describe(sunTaskService.pickTask(3, 10)));
        assertEquals("[1 hello]", describe(sunTaskService.pickTask(2, 10)));
        // Of the two usernames, only wxid_u1, robot 2's friend, survives into the task, as the
        // assert below shows. No task is made for "nobody".
        assertOk(openApi.sendByIndividual(2, chat(1, "wxid_u1", "nobody")));
        assertEquals("[100 [wxid_u1] hello]", describe(sunTaskService.pickTask(2, 10)));

        // The batch call returns the package id it was handed (777), and the task in wxid_u1's
        // friend queue carries that same id.
        assertEquals(777L, openApi.batchSend(Collections.singletonList(chat(2, "wxid_u1")), 777L).getData());
        List<SunTask> friendTasks = await(QueueKeyGenerator.genFriendQueueKey("wxid_u1"));
        assertEquals("[100 [wxid_u1] hello]", describe(friendTasks));
        assertEquals(Long.valueOf(777), friendTasks.get(0).getPackageId());
        // Same round trip for the master batch: 778 comes back and sits on the master queue's
        // task.
        assertEquals(778L, openApi.batchSendViaMaster(Collections.singletonList(chat(1, ROOM)), 778L).getData());
        assertEquals(Long.valueOf(778), await(MASTER_KEY).get(0).getPackageId());
        // The two batches give two stored rows with a package id above zero. The next line pins
        // the 778 row to the master queue key.
        awaitRows(2, "SELECT COUNT(*) FROM storm_sun_robot_task WHERE package_id > 0");
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_robot_task WHERE package_id = 778 AND queue_key = ?", MASTER_KEY));
    }

    /** prompt goes to the X robot's queue, surface and surface2Friend to each robot's own queue. */
    @Test
    public void makeRobotSpeak() {
        device(1, "wxid_x1", 1);
        // prompt puts the text on the queue of X robot 1, which is the robot passed in. The room
        // is not used as the queue.
        assertOk(openApi.prompt(ROOM, 1, "Welcome"));
        assertEquals("[1 Welcome]", describe(sunTaskService.pickTask(1, 10)));
        // surface queues a ping for each listed robot. Robot 2 therefore holds its ping ahead of
        // the surface2Friend message, in call order.
        assertOk(openApi.surface(Arrays.asList(2, 3), ROOM));
        assertOk(openApi.surface2Friend(2, "wxid_u1", "hi"));
        assertEquals("[1 ping, 100 [wxid_u1] hi]", describe(drain(logicIdQueue(2))));
        assertEquals("[1 ping]", describe(drain(logicIdQueue(3))));
    }

    /** Notice and name go to the master queue; display names to the master and slave queues. */
    @Test
    public void editRoom() throws InterruptedException {
        // All three calls land on the master queue in call order. Only the batch notice carries a
        // package id (42); the plain notice has none.
        assertOk(openApi.alterChatroomNotice("Exam on Friday", Collections.singletonList(ROOM)));
        assertOk(openApi.batchAlterChatroomNotice("Exam moved", Collections.singletonList(ROOM), 42L));
        assertOk(openApi.alterChatroomName("Math class", Collections.singletonList(ROOM)));
        List<SunTask> tasks = drain(MASTER_KEY);
        assertEquals("[5 Exam on Friday, 5 Exam moved, 6 Math class]", describe(tasks));
        assertNull(tasks.get(0).getPackageId());
        assertEquals(Long.valueOf(42), tasks.get(1).getPackageId());

        // The names are spread one per role: the first goes to the master queue and the second to
        // the slave queue. The test then waits for the two stored rows of that task type.
        assertOk(openApi.alterSelfDisplayName(new String[]{"Helper", "Assistant"}, Collections.singletonList(ROOM)));
        assertEquals("[8 Helper]", describe(await(MASTER_KEY)));
        assertEquals("[8 Assistant]", describe(await(SLAVE_KEY)));
        awaitRows(2, "SELECT COUNT(*) FROM storm_sun_robot_task WHERE type = 8");
    }

    /** Verification toggles go to the master queue; QR refresh to the master or the pool robot. */
    @Test
    public void verifyInvitationAndQrcode() {
        // Opening and then closing verification each queue one master task, in that order, with
        // different types.
        assertOk(openApi.chatroomOpenVerifyInvitation(ROOM));
        assertOk(openApi.chatroomCloseVerifyInvitation(ROOM));
        assertEquals("[12, 13]", describe(drain(MASTER_KEY)));

        // ROOM has master robot 2 and 300@chatroom sits in robot 5's pool. The refresh below
        // queues one task on the master queue and one on robot 5's queue naming the pool room,
        // while 400@chatroom, which has neither, gets nothing. That gives a total of exactly two
        // rows.
        allocation(2, MASTER_KEY, 1);
        jdbc().update("INSERT INTO storm_sun_chatroom_pool (logic_id, chatroom, status) VALUES (5, '300@chatroom', 0)");
        assertOk(openApi.updateChatroomQrcode(Arrays.asList(ROOM, "300@chatroom", "400@chatroom")));
        assertEquals("[10]", describe(drain(MASTER_KEY)));
        List<SunTask> poolTasks = drain(logicIdQueue(5));
        assertEquals("[10]", describe(poolTasks));
        assertEquals("300@chatroom", poolTasks.get(0).getChatroom());
        assertEquals(2, intOf("SELECT COUNT(*) FROM storm_sun_robot_task WHERE type = 10"));
    }

    /** Kicks (never of an available robot) and owner transfer via the master queue, invites of non-members. */
    @Test
    public void kickInviteTransfer() {
        device(1, "wxid_x1", 1);
        device(2, "wxid_m2", 2);
        // wxid_x1 owns the room and is an available robot, which lets the kicks and the transfer
        // go through the master queue.
        room(ROOM, "wxid_x1", "wxid_x1", "wxid_m2", "wxid_u1");
        // kickSomeBody returns 1 and queues a kick for the plain member. For wxid_m2, a robot
        // device, it returns 0 and queues nothing, which is why the master queue holds only one
        // single-name kick.
        assertEquals(1, openApi.kickSomeBody("wxid_u1", ROOM).getData());
        assertEquals(0, openApi.kickSomeBody("wxid_m2", ROOM).getData());
        // kickMembers keeps both names, even wxid_u2, who is missing from the member list.
        assertOk(openApi.kickMembers(Arrays.asList("wxid_u1", "wxid_u2"), ROOM));
        assertOk(openApi.transferOwner("wxid_m2", ROOM));
        assertEquals("[3 [wxid_u1], 3 [wxid_u1, wxid_u2], 4 [wxid_m2]]", describe(drain(MASTER_KEY)));

        // Only wxid_u3, who is not yet a member, is invited. The second call, whose sole name is
        // already a member, queues nothing.
        assertOk(openApi.chatroomInvite(2, ROOM, Arrays.asList("wxid_u1", "wxid_u3")));
        assertOk(openApi.chatroomInvite(2, ROOM, Collections.singletonList("wxid_u1")));
        assertEquals("[2 [wxid_u3]]", describe(drain(logicIdQueue(2))));
    }

    /** A robot owner hands the room to the on-duty master; robots without duty leave. */
    @Test
    public void sweeps() {
        device(1, "wxid_x1", 1);
        device(2, "wxid_m2", 2);
        device(4, "wxid_i4", 4);
        allocation(2, MASTER_KEY, 1);
        // The room's stored WeChat copy names wxid_x1 as owner and is dated ten minutes back.
        // givebackChatroomOwner then has robot 1 hand ownership to wxid_m2, the holder of the
        // master allocation.
        WeChatroom legacy = new WeChatroom(ROOM, "wxid_x1", "Test room", Arrays.asList("wxid_x1", "wxid_m2", "wxid_i4"), null, null);
        jdbc().update("INSERT INTO storm_sun_we_chat_chatroom (wechat_chatroom, raw_content, update_time)"
            + " VALUES (?, ?, NOW() - INTERVAL 10 MINUTE)", ROOM, gson.toJson(legacy));
        assertOk(openApi.givebackChatroomOwner());
        assertEquals("[4 [wxid_m2]]", describe(drain(logicIdQueue(1))));

        // retreat queues the same task for robots 1 and 4, which hold no allocation, and nothing
        // for robot 2, which holds the master allocation.
        assertOk(openApi.retreat());
        assertEquals("[7]", describe(drain(logicIdQueue(1))));
        assertEquals("[7]", describe(drain(logicIdQueue(4))));
        assertEquals("[]", describe(drain(logicIdQueue(2))));
    }

    /** Null, empty or unknown input gives the param error with its message and queues nothing. */
    @Test
    public void rejectsBadInput() {
        // Each call below is refused with its own message. The zero row count at the end covers
        // the whole list.
        assertParamError("Invalid sunChat obj.", openApi.send(null));
        assertParamError("Invalid sunChat obj.", openApi.sendViaMaster(new SunChat()));
        assertParamError("Error: sunChat obj.", openApi.batchSend(Collections.emptyList(), 1L));
        assertParamError("Error: sunChat obj.", openApi.sendByIndividual(2, null));
        // The same call fails first on the unknown logic id, then, once robot 2 exists, on the
        // missing friendship with wxid_u1.
        assertParamError("No such logic id.", openApi.sendByIndividual(2, chat(2, "wxid_u1")));
        device(2, "wxid_m2", 2);
        assertParamError("No valid friend's relation.", openApi.sendByIndividual(2, chat(2, "wxid_u1")));
        assertParamError("param error", openApi.prompt("nochatroom", 1, "hi"));
        // A blank prompt text is refused with the same message as an unknown room.
        assertParamError("param error", openApi.prompt(ROOM, 1, " "));
        assertParamError("Empty chatroom list.", openApi.alterChatroomNotice("hi", Collections.emptyList()));
        assertParamError("Error: notice content.", openApi.alterChatroomNotice(" ", Collections.singletonList(ROOM)));
        assertParamError("Error: name.", openApi.alterChatroomName(null, Collections.singletonList(ROOM)));
        assertParamError("Empty param.", openApi.alterSelfDisplayName(new String[0], Collections.singletonList(ROOM)));
        assertParamError("Empty chatroomname.", openApi.chatroomOpenVerifyInvitation(""));
        assertParamError("Empty chatroomname.", openApi.chatroomCloseVerifyInvitation(null));
        assertParamError("param error", openApi.kickSomeBody(" ", ROOM));
        assertParamError("Username list is empty.", openApi.kickMembers(Collections.emptyList(), ROOM));
        // kickMembers first needs the room row. After that it needs an owner that is an available
        // robot, and wxid_u9 has no device.
        assertParamError("Can't find chatroom.", openApi.kickMembers(Collections.singletonList("wxid_u1"), ROOM));
        room(ROOM, "wxid_u9", "wxid_u9", "wxid_u1");
        assertParamError("Roomowner isn't an available robot.", openApi.kickMembers(Collections.singletonList("wxid_u1"), ROOM));
        assertParamError("param error", openApi.chatroomInvite(2, ROOM, Collections.emptyList()));
        assertParamError("param error", openApi.transferOwner(null, ROOM));
        assertEquals(0, intOf("SELECT COUNT(*) FROM storm_sun_robot_task"));
    }
}
