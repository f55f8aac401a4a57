package com.ixtavan.storm.sun.boot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.storm.sun.common.util.ThreadLocalHelper;
import com.ixtavan.storm.sun.prism.service.PrismService;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;

import sms.gateway.SmsGatewayStub;

public class PrismTest extends ProgramTest {

    private static final String ROOM = "100@chatroom";
    private static final String MASTER_KEY = "c_" + ROOM + "_m";
    private static final String SLAVE_KEY = "c_" + ROOM + "_s";

    @Resource
    private PrismService prismService;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private OpenApi openApi;
    @Value("${sms.gateway.url}")
    private String smsGatewayUrl;

    /** Robots 1 (X, wxid_x1), 2 (master, wxid_m2) and 3 (slave, wxid_s3), all on duty (status 0). */
    @Before
    public void reset() {
        clean("storm_sun_device", "storm_sun_allocation", "prism_record", "storm_sun_chatroom", "storm_sun_chatroom_ext",
                "storm_sun_chatroom_modification", "storm_sun_chatroom_pool", "storm_sun_friend_relation", "storm_sun_anti",
                "storm_sun_banned_record", "storm_sun_task_callback", "storm_sun_exclusive", "storm_sun_robot_task",
                "storm_sun_we_chat_qr_code_chatroom_rel", "storm_sun_entity_unit", "am_account");
        for (String key : Arrays.asList("l_1", "l_2", "l_3", "x_1", MASTER_KEY, SLAVE_KEY, "f_wxid_v9")) {
            redisClient.del(RedisConstant.toRedisKey(key));
        }
        device(1, "wxid_x1", 1, 0);
        device(2, "wxid_m2", 2, 0);
        device(3, "wxid_s3", 3, 0);
        producer.mock.clear();
    }

    /** An idle reporter's chat is filtered out, the rest is filled and inserted; Kafka gets the whole batch. */
    @Test
    public void storePrismRecordFiltersFillsInsertsAndShips() {
        allocation(2, MASTER_KEY, 1);
        jdbc().update("INSERT INTO storm_sun_chatroom_modification (chatroom, old_nickname) VALUES (?, 'Old')", ROOM);
        PrismRecord rename = record(14, 10, 99, ROOM, "wxid_u1");
        rename.setContent("New");
        prismService.storePrismRecord(Arrays.asList(
                chat(11, 2, "wxid_u1"),                        // master on duty: kept, reporter 1, not from a robot
                chat(12, 3, "wxid_u1"),                        // slave without allocation in the room: filtered
                record(13, 2, 3, ROOM, null, "wxid_s3"),      // slave's own join: kept, mentions itself
                rename));                                      // unknown reporter renames a room with no current name: kept
        assertEquals(4, producer.mock.history().size());
        assertEquals("umeng_storm_prism_record", producer.mock.history().get(0).topic());
        assertEquals("New", jdbc().queryForObject("SELECT now_nickname FROM storm_sun_chatroom_modification", String.class));
        assertEquals(Arrays.asList("11,1,0,-,-,0", "13,2,-,1,1,1", "14,2,0,-,-,0"), jdbc().queryForList("SELECT CONCAT_WS(',', id, reporter,"
                + " IFNULL(is_from_robot, '-'), IFNULL(to_user_type, '-'), IFNULL(is_reporter_mentioned, '-'), is_robot_mentioned)"
                + " FROM prism_record ORDER BY id", String.class));
    }

    /**
     * Chatroom actors: joins (2) write the allocations and make the robot owner hand over;
     * owner (4) on a non-master hands over to the master; a complete room and verify closed (18)
     * ask the master for a QR code; leave (5) drops the allocation and the member; a master's join
     * of a room not stored yet still writes its allocation.
     */
    @Test
    public void chatroomActorsKeepAllocationsAndQueueTasks() {
        room("wxid_x1", "wxid_x1", "wxid_m2", "wxid_s3");
        act(record(21, 2, 2, ROOM, null, "wxid_m2"), record(22, 4, 1, ROOM, null, "wxid_x1"),
                record(23, 2, 3, ROOM, null, "wxid_s3"), record(24, 18, 2, ROOM, null));
        assertEquals(Integer.valueOf(1), allocationStatus(2, MASTER_KEY));
        assertEquals(Integer.valueOf(1), allocationStatus(3, SLAVE_KEY));
        assertEquals(Arrays.asList(4, 4), pickedTypes(1));
        assertEquals(Arrays.asList(10, 10), pickedTypes(2));

        act(record(25, 5, 3, ROOM, null));
        assertNull(allocationStatus(3, SLAVE_KEY));
        assertEquals("2 [\"wxid_x1\",\"wxid_m2\"]", jdbc().queryForObject("SELECT CONCAT(b.member_count, ' ', e.member_list) FROM"
                + " storm_sun_chatroom b JOIN storm_sun_chatroom_ext e ON e.chatroom = b.chatroom", String.class));

        act(record(26, 2, 2, "700@chatroom", null, "wxid_m2"));
        assertEquals(Integer.valueOf(1), allocationStatus(2, "c_700@chatroom_m"));
    }

    /**
     * Robot actors: friend added (9) by the X robot opens its friend queue and, for a
     * virtual friend, the relation both ways; deleted (40) closes the queue and drops the robot's
     * relation to the friend; prepared (14) fills the pool; said (102) records the caller's IP.
     */
    @Test
    public void friendPoolAndIpActors() {
        device(9, "wxid_v9", 4, 1);
        ThreadLocalHelper.setPublicIpv4("10.9.8.7");
        try {
            act(record(31, 9, 1, null, "wxid_v9"), record(32, 14, 2, "300@chatroom", null), record(33, 102, 2, null, null));
        } finally {
            ThreadLocalHelper.cleanPublicIpv4();
        }
        assertEquals(Integer.valueOf(1), allocationStatus(1, "f_wxid_v9"));
        assertEquals("wxid_v9>wxid_x1,wxid_x1>wxid_v9", relations());
        assertEquals(1, count("storm_sun_chatroom_pool WHERE logic_id = 2 AND chatroom = '300@chatroom'"));
        assertEquals(1, count("storm_sun_device WHERE logic_id = 2 AND public_ipv4 = '10.9.8.7'"));

        act(record(34, 40, 1, null, "wxid_v9"));
        assertEquals(Integer.valueOf(0), allocationStatus(1, "f_wxid_v9"));
        assertEquals("wxid_v9>wxid_x1", relations());
    }

    /** Ban dialog (51): the robot is banned once, with one mail per recipient and one SMS. */
    @Test
    public void banDialogBansRobotAndAlertsByMailAndSms() throws Exception {
        allocation(2, MASTER_KEY, 1);
        Properties mail = new Properties();
        mail.load(new ClassPathResource("email.properties").getInputStream());
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(mail.getProperty("mail_port")), mail.getProperty("mail_host"), "smtp"));
        smtp.start();
        File smsLog = File.createTempFile("sms", ".log");
        SmsGatewayStub.main(new String[]{String.valueOf(URI.create(smsGatewayUrl).getPort()), smsLog.getPath()});
        try {
            PrismRecord ban = record(41, 51, 2, null, null);
            ban.setContent("登录错误，请重新登录。");
            act(ban, ban);
            assertEquals(Integer.valueOf(0), allocationStatus(2, MASTER_KEY));
            assertEquals(1, count("storm_sun_device WHERE logic_id = 2 AND status = 9"));
            assertEquals(1, count("storm_sun_banned_record WHERE logic_id = 2 AND status = 1"));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length);
            assertTrue(mails[0].getSubject().startsWith("机器人微信封禁 m-2(2) [1002]"));
            List<String> sms = Files.readAllLines(smsLog.toPath(), UTF_8);
            assertEquals(1, sms.size());
            assertTrue(sms.get(0).contains("mobile=13800000000") && sms.get(0).contains("机器人微信封禁 m-2(2) [1002]"));
        } finally {
            smtp.stop();
        }
    }

    /** A robot's message seen by the room's master scores -1; a user's does not. */
    @Test
    public void negativeAntiRecordScoresRobotMessages() {
        allocation(2, MASTER_KEY, 0);
        prismService.negativeAntiRecord(Arrays.asList(chat(51, 2, "wxid_s3"), chat(52, 2, "wxid_u1")));
        assertEquals(Collections.singletonList("3 " + ROOM + " md5-51 -1"),
                jdbc().queryForList("SELECT CONCAT_WS(' ', logic_id, chatroom, md5, touch_type) FROM storm_sun_anti", String.class));
    }

    /**
     * replace2NormalCluster waits for the X robot to join; its join (2) runs the
     * continuation once: the old master, the owner, hands ownership to X and leaves, and a
     * be-owner continuation waits for X. A second join fires nothing.
     */
    @Test
    public void xJoinFiresReplaceClusterContinuationOnce() throws Exception {
        room("wxid_m2", "wxid_m2");
        allocation(2, MASTER_KEY, 1);
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (2, 1000001)");
        assertTrue(openApi.replace2NormalCluster(ROOM).isCodeSuccess());
        for (int i = 0; i < 100 && count("storm_sun_robot_task WHERE queue_key = 'l_2'") == 0; i++) {
            Thread.sleep(100); // the rest runs @Async: it registers the callback, then invites X
        }
        act(record(61, 2, 1, ROOM, null, "wxid_x1"));
        assertEquals(Arrays.asList("join_chatroom#wxid_x1#" + ROOM + " 3 replace2ClusterIsOwnerCallback",
                "be_owner#wxid_x1#" + ROOM + " 1 replaceClusterCallback"), jdbc().queryForList(
                "SELECT CONCAT_WS(' ', `key`, status, method_name) FROM storm_sun_task_callback ORDER BY id", String.class));
        assertEquals(Arrays.asList(2, 4, 7), pickedTypes(2));

        act(record(62, 2, 1, ROOM, null, "wxid_x1"));
        assertEquals(Collections.emptyList(), pickedTypes(2));
        assertEquals(1, count("storm_sun_task_callback WHERE status = 1"));
    }

    private void device(int logicId, String username, int specialized, int virtual) {
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status, cluster, device_id,"
                + " machine_is_virtual, machine_info) VALUES (?, ?, ?, 0, 1, ?, ?, ?)",
                logicId, username, specialized, 1000 + logicId, virtual, "m-" + logicId);
    }


    private void room(String owner, String... members) {
        jdbc().update("INSERT INTO storm_sun_chatroom (chatroom, room_owner, member_count) VALUES (?, ?, ?)", ROOM, owner, members.length);
        jdbc().update("INSERT INTO storm_sun_chatroom_ext (chatroom, member_list) VALUES (?, ?)", ROOM, new Gson().toJson(members));
    }

    private static PrismRecord record(long id, int type, int logicId, String chatroom, String from, String... to) {
        PrismRecord record = new PrismRecord();
        record.setId(id);
        record.setType(type);
        record.setCreateTime(System.currentTimeMillis() / 1000);
        record.setLogicId(logicId);
        record.setChatroom(chatroom);
        record.setFromUsername(from);
        record.setToUsernames(to.length == 0 ? null : Arrays.asList(to));
        return record;
    }

    private static PrismRecord chat(long id, int logicId, String from) {
        PrismRecord record = record(id, 1, logicId, ROOM, from);
        record.setContent("hi");
        record.setMd5("md5-" + id);
        return record;
    }

    private void act(PrismRecord... records) {
        prismService.actPrismRecord(Arrays.asList(records));
    }

    private List<Integer> pickedTypes(int logicId) {
        return sunTaskService.pickTask(logicId, 10).stream().map(SunTask::getType).collect(Collectors.toList());
    }

    private Integer allocationStatus(int logicId, String queueKey) {
        List<Integer> status = jdbc().queryForList("SELECT status FROM storm_sun_allocation WHERE logic_id = ? AND queue_key = ?",
                Integer.class, logicId, queueKey);
        return status.isEmpty() ? null : status.get(0);
    }

    private String relations() {
        return String.join(",", jdbc().queryForList("SELECT CONCAT(from_username, '>', to_username) FROM storm_sun_friend_relation"
                + " ORDER BY from_username", String.class));
    }

    private int count(String tableAndWhere) {
        return jdbc().queryForObject("SELECT COUNT(*) FROM " + tableAndWhere, Integer.class);
    }
}
