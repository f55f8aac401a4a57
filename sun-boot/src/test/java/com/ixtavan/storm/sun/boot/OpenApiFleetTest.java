/*
 * Exercises the fleet side of OpenApi, plus RobotApi.bannedByWeChat, on the five robots seeded by
 * fleet. It covers X robot hand-out, entity priority, live tasks and load optimization, chatroom
 * status and info queries, member lookups, device reports, the ban and unlock cycle, device
 * configs, block lists, robot friends and contact labels. Each test seeds rows, makes the calls,
 * and checks both the returned data, unwrapped with data, and what robots pick from their queues
 * or what tables now hold. Work that finishes after a call returns is waited for with awaitRows.
 * The final test covers refused and thrown parameter errors.
 */
package com.ixtavan.storm.sun.boot;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.dto.SortDto;
import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.api.common.dto.request.UnlockRobotRequest;
import com.ixtavan.storm.sun.api.common.dto.response.ChatroomStatusAnalysis;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceReport;
import com.ixtavan.storm.sun.api.common.dto.response.LaidOffResult;
import com.ixtavan.storm.sun.api.common.dto.response.RobotStat;
import com.ixtavan.storm.sun.api.common.enumeration.Order;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.api.common.model.LiveTask;
import com.ixtavan.storm.sun.api.common.model.SunDevice;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.RobotLoad;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;
import com.ixtavan.storm.sun.api.robot.RobotApi;
import com.ixtavan.storm.sun.biz.service.device.DeviceService;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/** The open API's fleet calls through the OpenApi bean (and RobotApi.bannedByWeChat). */
public class OpenApiFleetTest extends OpenApiFleetBaseTest {

    @Resource
    private RobotApi robotApi;
    @Resource
    private DeviceService deviceService;
    @Resource
    private SunTaskFactory sunTaskFactory;

    @Test
    public void applyXRobot() {
        fleet();
        // Asking with 2 returns two devices, and the one at index 1 carries robot 1's code "qr-1".
        List<SunDevice> robots = data(openApi.applyXRobot(2));
        assertEquals(2, robots.size());
        assertEquals("qr-1", robots.get(1).getQrCode());
    }

    /** The high-priority room's task is picked first. */
    @Test
    public void alterEntityPriority() {
        fleet();
        // Both rooms' master queues belong to robot 2 and each gets one notice task, with ROOM's
        // pushed first in list order.
        alloc(2, mk(ROOM), 1);
        alloc(2, mk(ROOM2), 1);
        sunTaskService.pushTasks2ChatroomQueue(sunTaskFactory.genInstances4AlterChatroomNotice("n", rooms()), true);
        // After ROOM2 is given priority 2, a pick of two returns ROOM2's task ahead of ROOM's,
        // reversing the push order.
        assertTrue(openApi.alterEntityPriority(singletonList(ROOM2), 2).isCodeSuccess());
        List<SunTask> tasks = sunTaskService.pickTask(2, 2);
        assertEquals(ROOM2, tasks.get(0).getChatroom());
        assertEquals(ROOM, tasks.get(1).getChatroom());
    }

    /** Capacity comes from the available slaves; add, alter, cancel. */
    @Test
    public void liveTasks() {
        // Beginning two days ahead keeps these lives off the same-day optimization that
        // liveStartingTodayIsOptimized covers.
        Date begin = DateUtils.addDays(new Date(), 2);
        // There are no devices before fleet, so there is no slave capacity and the add returns
        // false. Repeating the same live id after fleet throws ParamException.
        assertEquals(false, openApi.addLiveTask(live(9001L, begin, 1, ROOM)).getData());
        fleet();
        assertEquals(true, openApi.addLiveTask(live(9001L, begin, 1, ROOM)).getData());
        expect(ParamException.class, () -> openApi.addLiveTask(live(9001L, begin, 1, ROOM)));
        // alterLiveTask replaces the room list, which is stored comma-joined in the row with
        // status 1. Cancelling then moves the row to status 2.
        assertEquals(true, openApi.alterLiveTask(live(9001L, begin, 1, ROOM, ROOM2)).getData());
        assertEquals(ROOM + "," + ROOM2, strOf("SELECT chatrooms FROM storm_sun_live_history WHERE status = 1"));
        assertEquals(true, openApi.cancelLiveTask(9001L).getData());
        assertEquals(2, intOf("SELECT status FROM storm_sun_live_history WHERE live_id = 9001"));
        // Two free slaves carry 8 live rooms a day; pending lives count, cancelled ones don't.
        assertEquals(true, openApi.addLiveTask(live(9002L, begin, 1, "1@c", "2@c", "3@c", "4@c", "5@c", "6@c", "7@c", "8@c")).getData());
        // Live 9002's eight rooms use up the capacity, so a new live is refused. Altering the
        // cancelled 9001 is refused too.
        assertEquals(false, openApi.addLiveTask(live(9003L, begin, 1, ROOM)).getData());
        assertEquals(false, openApi.alterLiveTask(live(9001L, begin, 1, ROOM)).getData());
        openApi.cancelLiveTask(9002L);
        // Once 9002 is cancelled, its rooms no longer count and 9003 fits.
        assertEquals(true, openApi.addLiveTask(live(9003L, begin, 1, ROOM)).getData());
    }

    /** Load reports; the overloaded slave hands a room to a free slave, invited by the master. */
    @Test
    public void optimize4Live() {
        fleet();
        // wxid_m2 is a friend of both slaves, so master 2 can invite wxid_s5 when a room moves off
        // slave 3.
        rel("wxid_m2", "wxid_s3", "wxid_m2", "wxid_s5");
        for (String room : rooms()) {
            room(room, "r", "wxid_m2", "wxid_m2,wxid_s3");
            managed(room);
        }
        // Both rooms sit on the same robots, so the first report and the first load entry each
        // read 2.
        assertEquals(2, this.<List<DeviceReport>>data(openApi.getLiveDeviceReport(rooms())).get(0).getOnDutyGroupCount());
        assertEquals(2, this.<List<RobotLoad>>data(openApi.robotLoad(rooms())).get(0).getLoad());
        // The limit reads 6 while no key is set. Because reset deleted the key, setnx stores 8,
        // and the next read returns it.
        assertEquals(6, openApi.liveLoadLimit().getData());
        redisClient.setnx(RedisConstant.genKey4LiveLoadLimit(), "8");
        assertEquals(8, openApi.liveLoadLimit().getData());
        assertTrue(openApi.optimize4Live(rooms(), 1).isCodeSuccess());
        // strOf needs exactly one row, so exactly one of robot 3's two allocations went off duty.
        // The master's single picked task invites wxid_s5 to that same room.
        String moved = strOf("SELECT queue_key FROM storm_sun_allocation WHERE logic_id = 3 AND status = 0");
        SunTask invite = pickedOne(2, 2);
        assertEquals(moved, sk(invite.getChatroom()));
        assertEquals(singletonList("wxid_s5"), invite.getToUsernames());
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_load_optimize_history WHERE chatroom = ?", invite.getChatroom()));
    }

    /** A live starting today has its own rooms optimized at once; six rooms on one slave are one over the max of 5. */
    @Test
    public void liveStartingTodayIsOptimized() throws InterruptedException {
        fleet();
        rel("wxid_m2", "wxid_s3", "wxid_m2", "wxid_s5");
        List<String> rooms = asList("1@c", "2@c", "3@c", "4@c", "5@c", "6@c");
        for (String room : rooms) {
            room(room, "r", "wxid_m2", "wxid_m2,wxid_s3");
            managed(room);
        }
        // Six rooms on slave 3 exceed the maximum of 5 by one. The test waits for the single
        // history row before checking that exactly one allocation went off duty and that the
        // master invited wxid_s5.
        assertEquals(true, openApi.addLiveTask(live(9004L, new Date(), 1, rooms.toArray(new String[0]))).getData());
        awaitRows(1, "SELECT COUNT(*) FROM storm_sun_load_optimize_history");
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_allocation WHERE logic_id = 3 AND status = 0"));
        assertEquals(singletonList("wxid_s5"), pickedOne(2, 2).getToUsernames());
    }

    @Test
    public void chatroomStatus() {
        fleet();
        // Only ROOM is managed. The status map therefore gives it 3 and gives unmanaged ROOM2 0,
        // and the detailed status and analysis name slave 3 and master wxid_m2.
        managed(ROOM);
        Map<String, Integer> codes = data(openApi.status(asList(ROOM, ROOM2)));
        assertEquals(3, codes.get(ROOM).intValue());
        assertEquals(0, codes.get(ROOM2).intValue());
        ChatroomStatus full = this.<Map<String, ChatroomStatus>>data(openApi.chatroomStatus(singletonList(ROOM))).get(ROOM);
        assertEquals(3, full.getSlaveLogicId().intValue());
        Map<String, ChatroomStatusAnalysis> analysis = data(openApi.getChatroomStatusAnalysis(singletonList(ROOM)));
        assertEquals("wxid_m2", analysis.get(ROOM).getMaster().getWechatUsername());
        assertEquals("qr-2", this.<SunDevice>data(openApi.queryChatroomMaster(ROOM)).getQrCode());
    }

    @Test
    public void chatroomInfo() {
        fleet();
        // Of the four members, three are devices. wxid_u1 is not, so the robot list holds wxid_x1,
        // wxid_m2 and wxid_i4.
        room(ROOM, "Test room", "wxid_x1", "wxid_x1,wxid_m2,wxid_u1,wxid_i4");
        room(ROOM2, "Other", "wxid_u1", "wxid_u1");
        alloc(2, mk(ROOM), 1);
        Map<String, Map<String, SunWeChatroom>> info = data(openApi.queryChatroomInfo(singletonList(ROOM), null));
        assertEquals(new HashSet<>(asList("wxid_x1", "wxid_m2", "wxid_i4")), new HashSet<>(info.get("data").get(ROOM).getRobotUsernameList()));
        assertEquals("Test room", this.<Map<?, ?>>data(openApi.queryChatroomNickname(rooms())).get(ROOM));
        // The member count is the stored member_count, 4 for ROOM's four names.
        assertEquals(4, this.<Map<?, ?>>data(openApi.queryChatrommMemberCount(rooms())).get(ROOM));
        // "Test" matches only ROOM's nickname, so the page count is 1. Robot 2's managed rooms
        // come from its master allocation on ROOM.
        SunApiResponseWithPage found = openApi.getChatroomByNameLike("Test", page(1));
        assertEquals(1, found.getPageDto().getCount());
        assertEquals(ROOM, this.<List<SunWeChatroom>>data(found).get(0).getOriginal().getChatroomName());
        List<SunWeChatroom> managed = data(openApi.getChatroomManagedByRobot(2, page(1)));
        assertEquals(ROOM, managed.get(0).getOriginal().getChatroomName());
    }

    /** Both overloads of queryUsernameChatroomInfo. */
    @Test
    public void memberLookups() {
        // Friend and room-member details are stored as JSON in raw_content. wxid_u2 has no row, so
        // the lookup returns nothing for it while the asserts read wxid_u1's names.
        sql("INSERT INTO storm_sun_we_chat_friend (wechat_username, raw_content) VALUES ('wxid_u1', ?)",
            "{\"username\":\"wxid_u1\",\"nickname\":\"Alice\"}");
        sql("INSERT INTO storm_sun_we_chat_friend_chatroom_rel (chatroom, wechat_username, raw_content) VALUES (?, 'wxid_u1', ?)",
            ROOM, "{\"username\":\"wxid_u1\",\"nicknameInChatroom\":\"Al\"}");
        Map<String, WeChatFriend> friends = data(openApi.queryFriendInfo(asList("wxid_u1", "wxid_u2")));
        assertEquals("Alice", friends.get("wxid_u1").getNickname());
        Map<String, UsernameChatroomRel> rels = data(openApi.queryUsernameChatroomInfo(ROOM, singletonList("wxid_u1")));
        assertEquals("Al", rels.get("wxid_u1").getNicknameInChatroom());
        Map<String, Map<String, UsernameChatroomRel>> paired = data(openApi.queryUsernameChatroomInfo(
            singletonList(Pair.of(ROOM, singletonList("wxid_u1")))));
        assertEquals("Al", paired.get(ROOM).get("wxid_u1").getNicknameInChatroom());
    }

    /** The device report is sorted and paged before it is counted. */
    @Test
    public void fleetReports() {
        fleet();
        // Robot 5 gets status 1 and only robot 1 gets an IP, so the IP list holds that single
        // address.
        status(5, 1);
        sql("UPDATE storm_sun_device SET ip = '10.0.0.1' WHERE logic_id = 1");
        managed(ROOM);
        rel("wxid_m2", "wxid_x1", "wxid_m2", "wxid_s3");
        assertEquals("qr-2", this.<SunDevice>data(openApi.robotSurvey("wxid_m2")).getQrCode());
        assertEquals(singletonList("10.0.0.1"), openApi.queryRobotIpList().getData());
        DeviceQueryRequest request = new DeviceQueryRequest();
        // Sorting by status descending puts robot 5 first. Page 2 of size 4 then starts at the
        // fifth row, which the assert expects to be robot 4, while the count stays at all five
        // devices.
        request.setSortDto(new SortDto());
        request.getSortDto().setField("status");
        request.getSortDto().setOrder(Order.desc);
        request.setPageDto(page(2));
        request.getPageDto().setPageSize(4);
        SunApiResponseWithPage report = openApi.queryDeviceReport(request);
        assertEquals(5, report.getPageDto().getCount());
        assertEquals(4, this.<List<DeviceReport>>data(report).get(0).getLogicId().intValue());
        // Slaves 3 and 5 give one available and one offline, from robot 5's status 1. Robot 2 has
        // two friend relations, to wxid_x1 and wxid_s3.
        RobotStat stat = data(openApi.getRobotStat());
        assertEquals(1, stat.getAvailableSlaveCount());
        assertEquals(1, stat.getOfflineSlaveCount());
        assertEquals(2, this.<Map<?, ?>>data(openApi.queryRobotFriendCount(asList(2, 3))).get(2));
    }

    /** A WeChat ban lays the robot off; unlock restores it, a second ban is made final. */
    @Test
    public void banCycle() {
        fleet();
        // The returned id of this single slave allocation is what the banned record must list as
        // affected.
        int allocation = alloc(3, sk(ROOM), 1);
        assertEquals(1, this.<LaidOffResult>data(robotApi.bannedByWeChat(3)).getAllocationRowsAffected());
        assertEquals(9, deviceStatus(3));
        assertEquals(String.valueOf(allocation), strOf("SELECT affectted_allocation_ids FROM storm_sun_banned_record WHERE status = 1"));
        // "s-03" is robot 3's machine_info, not its username, so the call is refused and the robot
        // stays on status 9.
        assertEquals("设备id, 微信username验证错误.", openApi.markRobotBannedForever(3, "s-03").getMsg());
        // Unlocking restores device status 0 and the allocation's status 1, and moves the record
        // to status 2 with the request's remark.
        assertEquals("Unblock SUCCESS~", openApi.markRobotUnlocked(unlock(3)).getMsg());
        assertEquals(0, deviceStatus(3));
        assertEquals(1, intOf("SELECT status FROM storm_sun_allocation"));
        assertEquals("appeal ok", strOf("SELECT remark FROM storm_sun_banned_record WHERE status = 2"));
        // A second ban followed by markRobotBannedForever gives status 2. Repeating the call is
        // refused, and the robot now has two banned records.
        robotApi.bannedByWeChat(3);
        assertTrue(openApi.markRobotBannedForever(3, "wxid_s3").isCodeSuccess());
        assertEquals(2, deviceStatus(3));
        assertEquals("无法更改设备状态.", openApi.markRobotBannedForever(3, "wxid_s3").getMsg());
        assertEquals(2, this.<List<?>>data(openApi.getBannedRecordByLogicId(singletonList(3), page(1))).size());
        assertEquals(2, openApi.getAllBannedRecord(page(1)).getPageDto().getCount());
    }

    /** Each robot concerned is told to sync. */
    @Test
    public void deviceConf() {
        fleet();
        DeviceConf conf = new DeviceConf();
        conf.setBlockNicknames(singleton("bad"));
        // The config for specialized 2 is stored as JSON, and robot 2, the only device with that
        // specialized value, picks one sync task.
        assertTrue(openApi.updateDeviceSpecializedConf((byte) 2, conf).isCodeSuccess());
        assertEquals("{\"blockNicknames\":[\"bad\"]}", strOf("SELECT conf_json FROM storm_sun_device_specialized_conf WHERE specialized = 2"));
        pickedOne(2, 200);
        // The insert and the update for robot 3 each queue a sync, so robot 3 picks two tasks. The
        // update overwrites the row with "{}".
        assertTrue(openApi.insertDeviceConf(3, conf).isCodeSuccess());
        assertTrue(openApi.updateDeviceConf(3, new DeviceConf()).isCodeSuccess());
        assertEquals("{}", strOf("SELECT conf_json FROM storm_sun_device_conf WHERE logic_id = 3"));
        assertEquals(2, picked(3).size());
    }

    /** Block lists, read back through queryDeviceConf: only real changes sync the masters. */
    @Test
    public void blockLists() {
        fleet();
        // The exclusive row ties robot 2 to unit 7, which lets unit 7's block list reach it.
        sql("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (2, 7)");
        // Two names give a count of 1. wxid_s3 is absent from the list read back, and repeating
        // wxid_spam returns 0.
        assertEquals(1, openApi.addBlockUser(7, asList("wxid_spam", "wxid_s3")).getData());
        assertEquals(0, openApi.addBlockUser(7, singletonList("wxid_spam")).getData());
        assertEquals(1, openApi.addGlobalBlockUser(singletonList("wxid_g")).getData());
        assertEquals(1L, openApi.addBlockNickname(singletonList("spammer")).getData());
        assertEquals(0L, openApi.addBlockNickname(singletonList("spammer")).getData());
        assertEquals(1L, openApi.addBlockMsgRegex("a.*b").getData());
        // Robot 2 picks four tasks, one per call that returned a non-zero count. The repeated adds
        // queued nothing.
        assertEquals(4, picked(2).size());
        DeviceConf conf = deviceService.queryDeviceConf(2);
        assertEquals(new HashSet<>(asList("wxid_spam", "wxid_g")), conf.getBlockUsernames());
        assertEquals(singleton("spammer"), conf.getBlockNicknames());
        assertEquals(singleton("a.*b"), conf.getBlockMsgRegex());
        assertEquals(1, openApi.removeGlobalBlockUser(singletonList("wxid_g")).getData());
        assertEquals(1L, openApi.removeBlockNickname(singletonList("spammer")).getData());
        assertEquals(1L, openApi.removeBlockMsgRegex("a.*b").getData());
        // Each of the three removals changed the lists, so three more tasks are picked.
        assertEquals(3, picked(2).size());
    }

    /** Friend requests, reach and unfriending through X robots, contact labels. */
    @Test
    public void friendsOfRobots() {
        fleet();
        rel("wxid_x1", "wxid_u1", "wxid_m2", "wxid_u1");
        // Robot 1 has two friend requests. wxid_u2's is fresh, while wxid_u3's is six days old and
        // is refused below as not valid.
        sql("INSERT INTO storm_sun_friend_request (logic_id, from_username, ticket, scene, request_create_time)"
            + " VALUES (1, 'wxid_u2', 't', 3, NOW()), (1, 'wxid_u3', 't', 3, NOW() - INTERVAL 6 DAY)");
        // Accepting queues a task whose JSON content holds the request's ticket. wxid_u1, already
        // a friend, is turned away.
        assertTrue(openApi.acceptFriendRequest(1, "wxid_u2").isCodeSuccess());
        assertTrue(pickedOne(1, 102).getContent().contains("\"ticket\":\"t\""));
        assertEquals("Already have friend relation.", openApi.acceptFriendRequest(1, "wxid_u1").getMsg());
        assertParamError("No valid friend request from username [wxid_u3] to logic [1].", openApi.acceptFriendRequest(1, "wxid_u3"));
        // Only wxid_u1 has friend relations, so it is the only contactable name.
        assertEquals(singleton("wxid_u1"), openApi.contactable(asList("wxid_u1", "wxid_u2")).getData());
        // Robot 1 gets wxid_u1's friend queue allocation. The cleanup then queues for robot 1 one
        // task naming only wxid_u1, and wxid_m2 gets none.
        alloc(1, "f_wxid_u1", 1);
        assertTrue(openApi.cleanUpXRobotFriend(asList("wxid_u1", "wxid_m2")).isCodeSuccess());
        assertEquals(singletonList("wxid_u1"), pickedOne(1, 101).getToUsernames());

        // Only wxid_u1, robot 2's friend, is labelled. Removing the label queues a task whose
        // content is the label name.
        assertTrue(openApi.addContactLabel(2, asList("wxid_u1", "wxid_u2"), "VIP").isCodeSuccess());
        assertEquals(singletonList("wxid_u1"), pickedOne(2, 103).getToUsernames());
        assertTrue(openApi.removeContactLabel(2, singletonList("wxid_u1"), "VIP").isCodeSuccess());
        assertEquals("VIP", pickedOne(2, 104).getContent());
    }

    /** Error branches: param errors with their messages, thrown errors, no X robot. */
    @Test
    public void errorBranches() {
        // Before fleet there is no X robot to hand out, so the call throws.
        expect(ResourceNotEnoughException.class, () -> openApi.applyXRobot(1));
        fleet();
        expect(ParamException.class, () -> openApi.applyXRobot(0));
        expect(ParamException.class, () -> openApi.alterEntityPriority(singletonList(ROOM), 99));
        expect(ParamException.class, () -> openApi.optimize4Live(emptyList(), 1));
        // With page 0 the banned-record query throws IllegalArgumentException, while
        // getChatroomByNameLike returns code -1 instead.
        expect(IllegalArgumentException.class, () -> openApi.getAllBannedRecord(page(0)));
        // A live with no rooms and an end one hour before its begin is refused with a message
        // rather than thrown.
        assertEquals("liveTask is not valid.", openApi.addLiveTask(live(9003L, new Date(), -1)).getMsg());
        assertEquals(-1, openApi.queryDeviceReport(new DeviceQueryRequest()).getCode());
        assertEquals(-1, openApi.getChatroomByNameLike("Test", page(0)).getCode());
        assertParamError("No robot has relation with this chatroom.", openApi.queryChatroomMaster(ROOM));
        assertParamError("Empty chatroom list.", openApi.queryChatroomInfo(emptyList(), null));
        assertParamError("param error", openApi.robotSurvey(" "));
        // Robot 3 has never been banned here, so unlocking it is refused.
        assertParamError("No such robot or not be banned.", openApi.markRobotUnlocked(unlock(3)));
        assertParamError("Invalid specialized.", openApi.updateDeviceSpecializedConf((byte) 9, null));
        assertParamError("Invalid logicId.", openApi.insertDeviceConf(null, null));
        // Unit 8 has no exclusive row, unlike unit 7 in blockLists.
        assertParamError("No exclusive robots, can not add block list.", openApi.addBlockUser(8, singletonList("x")));
        assertParamError("Empty username list.", openApi.addGlobalBlockUser(null));
        assertParamError("Empty nickname list.", openApi.addBlockNickname(emptyList()));
        assertParamError("Empty block msg regex list.", openApi.addBlockMsgRegex(""));
        assertParamError("No such logic id.", openApi.acceptFriendRequest(99, "wxid_u2"));
        assertParamError("No valid device.", openApi.addContactLabel(99, singletonList("wxid_u1"), "VIP"));
    }

    private static List<String> rooms() {
        return asList(ROOM, ROOM2);
    }

    /**
     * Only the page number is set and the page size keeps its default; fleetReports sets a size of
     * 4 itself.
     */
    static PageDto page(int pageNum) {
        PageDto page = new PageDto();
        page.setPageNum(pageNum);
        return page;
    }

    /**
     * The end time is the begin time plus the given hours, so a negative count makes it fall
     * before the begin.
     */
    private static LiveTask live(Long id, Date begin, int hours, String... rooms) {
        LiveTask live = new LiveTask();
        live.setLiveId(id);
        live.setBeginTime(begin);
        live.setEndTime(DateUtils.addHours(begin, hours));
        live.setChatroomList(asList(rooms));
        return live;
    }

    /**
     * The remark "appeal ok" is the one banCycle reads back from the record with status 2.
     */
    private static UnlockRobotRequest unlock(int logicId) {
        UnlockRobotRequest request = new UnlockRobotRequest();
        request.setLogicId(logicId);
        request.setUnlockTime(new Date());
        request.setRemark("appeal ok");
        return request;
    }
}
