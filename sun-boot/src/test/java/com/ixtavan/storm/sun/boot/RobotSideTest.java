/*
 * Drives the started program's device, friend, manual-repair, management and export beans directly
 * and checks their effects on the database and on the tasks robots would pick. Each test first
 * calls fleet() and then adds only the rows it needs with sql, status, rel, alloc and room.
 * Results are read back through intOf and strOf for stored rows and through picked and pickedOne
 * for queued robot tasks. The register and upload helpers at the end build the requests, so each
 * test only states the username and the regist param or friend list.
 */
package com.ixtavan.storm.sun.boot;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.dto.request.RegisterRequest;
import com.ixtavan.storm.sun.api.common.dto.request.UploadFriendListRequest;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceAliveStatus;
import com.ixtavan.storm.sun.api.common.dto.response.RegisterResult;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.DeviceWeChatInfo;
import com.ixtavan.storm.sun.api.common.proto.FriendRequestInfo;
import com.ixtavan.storm.sun.biz.exporter.ChatroomRobotExporter;
import com.ixtavan.storm.sun.biz.exporter.RobotExporter;
import com.ixtavan.storm.sun.biz.service.ManageService;
import com.ixtavan.storm.sun.biz.service.device.DeviceService;
import com.ixtavan.storm.sun.biz.service.friend.FriendService;
import com.ixtavan.storm.sun.biz.service.manual.ManualService;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Resource;

import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

/** Robot-side and internal beans of the started program. */
public class RobotSideTest extends OpenApiFleetBaseTest {

    @Resource
    private DeviceService deviceService;
    @Resource
    private FriendService friendService;
    @Resource
    private ManualService manualService;
    @Resource
    private ManageService manageService;
    @Resource
    private RobotExporter robotExporter;
    @Resource
    private ChatroomRobotExporter chatroomRobotExporter;

    /** The first free slot, once per username; registerDevice answers in msg. */
    @Test
    public void registerDevice() {
        fleet();
        RegisterRequest request = register("wxid_new", null);
        // Both calls send the same request and get slot 6, so a repeated username reuses its slot
        // instead of taking a new one.
        assertEquals(6, this.<RegisterResult>data(deviceService.registerDeviceInfo(request)).getLogicId().intValue());
        assertEquals(6, this.<RegisterResult>data(deviceService.registerDeviceInfo(request)).getLogicId().intValue());
        // Status 10 and a single join record for slot 6 show that the second registration wrote no
        // extra rows.
        assertEquals(10, deviceStatus(6));
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_join_record WHERE logic_id = 6"));
        // The reply means the device number already exists; the device id 1003 in the
        // '#'-separated param is already in use, so nothing is registered.
        assertEquals("设备号码已存在，重新分配下再尝试。", deviceService.registerDevice(register("wxid_n2", "1#3#1003")).getMsg());
        // With the role 2 in the middle field and the device id 2001 last, this registers a
        // cluster master; the reply begins with "2簇 Master 注册成功".
        assertTrue(deviceService.registerDevice(register("wxid_n2", "2#2#2001")).getMsg().startsWith("2簇 Master 注册成功"));
        // The master lands in slot 7 because slot 6 was taken by the registration above.
        assertEquals(2001, intOf("SELECT device_id FROM storm_sun_device WHERE logic_id = 7 AND specialized = 2"));
    }

    /** Liveness, WeChat profile, device report and the cluster's block sets. */
    @Test
    public void robotProfile() {
        fleet();
        managed(ROOM);
        // Robot 2 has a heartbeat row and reports alive; robot 3 has none and does not.
        sql("INSERT INTO storm_sun_heartbeat (logic_id) VALUES (2)");
        assertTrue(this.<DeviceAliveStatus>data(deviceService.queryAliveStatus(2)).isAlive());
        assertFalse(this.<DeviceAliveStatus>data(deviceService.queryAliveStatus(3)).isAlive());
        DeviceWeChatInfo info = new DeviceWeChatInfo();
        info.setNickname("Helper");
        deviceService.updateRobotWeChatInfo(2, info);
        info.setNickname("Helper2");
        // The second update overwrites the first, so strOf still finds a single profile row, now
        // holding "Helper2".
        deviceService.updateRobotWeChatInfo(2, info);
        assertEquals("Helper2", strOf("SELECT nickname FROM storm_sun_device_we_chat_info"));
        assertEquals(1, deviceService.getDeviceReportByLogicId(2).getOnDutyGroupCount());
        // blockNicknames(1) returns the union of the global set and cluster 1's set, so both "g"
        // and "c" appear.
        redisClient.sadd(RedisConstant.genKey4GlobalBlockNickname(), "g");
        redisClient.sadd(RedisConstant.genKey4ClusterBlockNickname(1), "c");
        assertEquals(new HashSet<>(asList("g", "c")), deviceService.blockNicknames(1));
    }

    /** An upload replaces the robot's relations and friend queues; requests stored; profiles backfilled. */
    @Test
    public void friendListSync() {
        fleet();
        status(5, 1);
        // Pairs are from, to: x1 to m2, x1 to u1 and s3 to x1, plus a friend queue for u1 below.
        rel("wxid_x1", "wxid_m2", "wxid_x1", "wxid_u1", "wxid_s3", "wxid_x1");
        alloc(1, "f_wxid_u1", 1);
        // The upload replaces only x1's outgoing relations, so u1 is dropped and u9 added while
        // s3's relation to x1 stays and still shows in the two-way list.
        friendService.saveFriendList(upload("wxid_x1", asList("wxid_m2", "wxid_u9")));
        assertEquals(new HashSet<>(asList("wxid_m2", "wxid_u9", "wxid_s3")), new HashSet<>(friendService.getBiDirectionFriendList("wxid_x1")));
        // Dropping u1 also removes its friend queue, leaving no allocations at all.
        assertEquals(0, intOf("SELECT COUNT(*) FROM storm_sun_allocation"));
        // An empty upload leaves the relations as they were, so deleting x1 to u9 afterwards still
        // removes one row and leaves only x1 to m2.
        friendService.saveFriendList(upload("wxid_x1", emptyList()));
        assertEquals(1, friendService.deleteFriendRelation("wxid_x1", "wxid_u9"));
        assertEquals(1, intOf("SELECT COUNT(*) FROM storm_sun_friend_relation WHERE from_username = 'wxid_x1'"));
        // Robot 4 gets one task of type 105; robot 5, set to status 1 above, gets none.
        friendService.updateFriendList();
        pickedOne(4, 105);
        assertEquals(0, picked(5).size());
        FriendRequestInfo request = new FriendRequestInfo();
        request.setUsername("wxid_u2");
        // The create time is in milliseconds and comes back unchanged from the stored timestamp.
        request.setCreateTime(1700000000000L);
        assertEquals(1, friendService.insertFriendRequest(1, request));
        assertEquals(1700000000000L, jdbc().queryForObject("SELECT request_create_time FROM storm_sun_friend_request", Timestamp.class).getTime());
        sql("INSERT INTO storm_sun_we_chat_friend (wechat_username, raw_content) VALUES ('wxid_u1', '{\"nickname\":\"Alice\"}')");
        friendService.syncWechatFriend();
        // The nickname is taken from the raw JSON; with no alias in it the alias column reads as
        // an empty string, giving "Alice|".
        assertEquals("Alice|", strOf("SELECT CONCAT(nickname, '|', alias) FROM storm_sun_we_chat_friend"));
    }

    /** Repairs invite a broker or X robot through the old robots, fill a missing slave, copy legacy rooms. */
    @Test
    public void manualRepairs() throws InterruptedException {
        fleet();
        alloc(2, mk(ROOM2), 1);
        // Repairing ROOM2 makes its master, robot 2, pick a type 2 task addressed to the given X
        // robot.
        manualService.repairChatrooms(singletonList(ROOM2), "wxid_x1");
        assertEquals(singletonList("wxid_x1"), pickedOne(2, 2).getToUsernames());
        // replaceMaster sets robot 2's allocation to 0 and queues a second type 2 task for ROOM2;
        // each call also registers one callback, in call order.
        manualService.replaceMaster(singletonList(ROOM2));
        assertEquals(0, intOf("SELECT status FROM storm_sun_allocation WHERE logic_id = 2"));
        assertEquals(ROOM2, pickedOne(2, 2).getChatroom());
        assertEquals(asList("repairChatroomCallback", "replaceMasterCallback"),
            jdbc().queryForList("SELECT method_name FROM storm_sun_task_callback ORDER BY id", String.class));

        room(ROOM, "r", "wxid_m2", "wxid_m2,wxid_s3");
        sql("INSERT INTO storm_sun_entity_unit (entity, unit) VALUES (?, 7)", ROOM);
        alloc(2, mk(ROOM), 1);
        // Unit 7 owns ROOM, which has a master allocation but no slave one; the repair gives robot
        // 3 a slave allocation with status 1.
        manualService.repairByAccount(7);
        assertEquals(1, intOf("SELECT status FROM storm_sun_allocation WHERE logic_id = 3 AND queue_key = ?", sk(ROOM)));

        sql("INSERT INTO storm_sun_we_chat_chatroom (wechat_chatroom, raw_content) VALUES ('200@chatroom', ?)",
            "{\"chatroomName\":\"200@chatroom\",\"usernameList\":[\"wxid_u1\",\"wxid_u2\"]}");
        // fillChatroomAndExt finishes on another thread, so the test waits for the ext row before
        // reading member_count, which is 2 from the two names in usernameList.
        manualService.fillChatroomAndExt();
        awaitRows(1, "SELECT COUNT(*) FROM storm_sun_chatroom_ext WHERE chatroom = '200@chatroom'");
        assertEquals(2, intOf("SELECT member_count FROM storm_sun_chatroom WHERE chatroom = '200@chatroom'"));
    }

    /** Reboot, regional clear-message tasks once an hour per role, devices set offline. */
    @Test
    public void manage() {
        fleet();
        // After this change robot 5 is the one that gets the Wuhan clear task for role 3, while
        // robot 3 gets the Beijing one.
        sql("UPDATE storm_sun_device SET device_id = 90005 WHERE logic_id = 5");
        assertTrue(manageService.reboot(2).isCodeSuccess());
        pickedOne(2, 202);
        // Role 9 appears in neither list of the reply, and only role 3 is reported as added.
        assertEquals("[北京]清理任务添加成功: [3]. 清理任务已添加过：[]", manageService.clearMsg4Bj(asList((byte) 3, (byte) 9)).getMsg());
        pickedOne(3, 203);
        assertEquals("[武汉]清理任务添加成功: [3]. 清理任务已添加过：[]", manageService.clearMsg4Wh(singletonList((byte) 3)).getMsg());
        pickedOne(5, 203);
        // A second Beijing request for role 3 in the same hour is reported as already added and
        // queues nothing, as the empty pick confirms.
        assertEquals("[北京]清理任务添加成功: []. 清理任务已添加过：[3]", manageService.clearMsg4Bj(singletonList((byte) 3)).getMsg());
        assertEquals(0, picked(3).size());
        // Unknown id 99 is skipped, so only robot 3 goes offline; its note starts with the comment
        // followed by " [".
        assertEquals(singletonList(3), manageService.setOffline(asList(3, 99), "screen broken").getData());
        assertTrue(strOf("SELECT CONCAT(status, note) FROM storm_sun_device WHERE logic_id = 3").startsWith("1screen broken ["));
    }

    /** The management sheet lists the account's robots; the audit kicks banned robots through the owner, whose nickname may be unknown. */
    @Test
    public void exports() {
        fleet();
        status(2, 2);
        room(ROOM, "Test room", "wxid_x1", "wxid_x1,wxid_m2,wxid_u1");
        alloc(2, mk(ROOM), 1);
        sql("INSERT INTO storm_sun_entity_unit (entity, unit) VALUES (?, 7)", ROOM);
        sql("INSERT INTO am_account (id, account) VALUES (7, 'acme')");
        sql("INSERT INTO storm_sun_we_chat_friend (wechat_username, raw_content) VALUES ('wxid_x1', '{\"nickname\":\"Xavier\"}')");
        // Row 0 holds the headings, so row 1 is the first robot of account "acme".
        Row robotRow = robotExporter.generateWorkbook(robotExporter.getRobotManagementStat()).getSheetAt(0).getRow(1);
        assertEquals("acme", robotRow.getCell(0).getStringCellValue());
        assertEquals("m-02", robotRow.getCell(2).getStringCellValue());
        assertEquals("[100@chatroom]", robotRow.getCell(6).getStringCellValue());
        List<ChatroomRobotExporter.ChatroomInfo> infos = chatroomRobotExporter.getChatroomInfo(singletonList(ROOM), null);
        Row auditRow = chatroomRobotExporter.generateWorkbook(infos).getSheetAt(0).getRow(1);
        // The owner's nickname comes from the stored WeChat friend profile of wxid_x1.
        assertEquals("Xavier(正常机器人)", auditRow.getCell(4).getStringCellValue());
        assertEquals("[m-02]", auditRow.getCell(10).getStringCellValue());
        // Building the audit leaves the owner, robot 1, a type 3 task naming wxid_m2.
        assertEquals(singletonList("wxid_m2"), pickedOne(1, 3).getToUsernames());
        room(ROOM2, "Other", "wxid_u1", "wxid_u1");
        // wxid_u1 has no friend profile, so the current owner comes back as an empty string rather
        // than null.
        assertEquals("", chatroomRobotExporter.getChatroomInfo(singletonList(ROOM2), null).get(0).getCurrentOwner());
    }

    /** Error branches; without an idle X robot the masters stay. */
    @Test
    public void errorBranches() {
        fleet();
        status(4, 1);
        assertParamError("param error", deviceService.registerDeviceInfo(new RegisterRequest()));
        assertEquals("命令中缺少参数。", deviceService.registerDevice(new RegisterRequest()).getMsg());
        assertEquals("机器人角色参数出错啦，没有这种类型的。", deviceService.registerDevice(register("wxid_n3", "1#9#9")).getMsg());
        // Robot 4 was set to status 1, so the alive query is refused with that status in the
        // message; unknown id 99 gets code -1.
        assertEquals("device status(1) is not available", deviceService.queryAliveStatus(4).getMsg());
        assertEquals(-1, deviceService.queryAliveStatus(99).getCode());
        expect(ParamException.class, () -> deviceService.queryDeviceConf(99));
        // A blank username in the upload is rejected with ParamException.
        expect(ParamException.class, () -> friendService.saveFriendList(upload(" ", singletonList("wxid_u1"))));
        expect(ParamException.class, () -> manualService.replaceMaster(singletonList("100")));
        // With robot 1 at status 1 there is no idle X robot, so replaceMaster leaves robot 2's
        // allocation at status 1.
        status(1, 1);
        alloc(2, mk(ROOM2), 1);
        manualService.replaceMaster(singletonList(ROOM2));
        assertEquals(1, intOf("SELECT status FROM storm_sun_allocation WHERE logic_id = 2"));
        expect(ParamException.class, () -> manualService.repairChatrooms(singletonList(ROOM), "wxid_nobody"));
        assertParamError("Input logic id.", manageService.reboot(null));
        assertParamError("Invalid logic id.", manageService.reboot(99));
        assertParamError("Empty specialized list.", manageService.clearMsg4Wh(null));
        assertParamError("Empty logic id or comment.", manageService.setOffline(singletonList(3), ""));
        assertParamError("Invalid logic id.", manageService.setOffline(singletonList(99), "x"));
    }

    /**
     * Every registration here is for cluster 1 with role 3; a null param leaves the role and
     * device id to the request itself.
     */
    private static RegisterRequest register(String username, String param) {
        RegisterRequest request = new RegisterRequest();
        request.setWechatUsername(username);
        request.setCluster(1);
        request.setSpecialized((byte) 3);
        request.setRegistParam(param);
        return request;
    }

    /**
     * The snapshot time is the current time in milliseconds.
     */
    private static UploadFriendListRequest upload(String username, List<String> friends) {
        UploadFriendListRequest request = new UploadFriendListRequest();
        request.setUsername(username);
        request.setFriendList(friends);
        request.setSnapshotTime(System.currentTimeMillis());
        return request;
    }
}
