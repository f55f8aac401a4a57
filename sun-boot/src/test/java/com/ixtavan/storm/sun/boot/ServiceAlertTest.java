/*
 * Checks both alert channels against the running program. SMS alerts go over HTTP to a gateway
 * started in this JVM, which appends one line per message to a temp file that the test reads back.
 * WeChat alerts are checked by popping each receiver's friend queue in Redis. The bean fields that
 * choose the gateway URL and the WeChat receiver are swapped on the unproxied targets only around
 * the calls and restored in finally blocks, so later tests in the same context see the configured
 * values.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.common.util.GenshuixueRestUtils;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.sms.SmsSendService;
import com.ixtavan.storm.sun.service.wechat.WeChatNotifyService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import sms.gateway.SmsGatewayStub;

public class ServiceAlertTest extends ProgramTest {

    /**
     * Receivers set on the WeChat service for the second half of the test; each one's friend queue
     * is cleared before the send and popped after it.
     */
    private static final String[] OPERATORS = {"wxid_op1", "wxid_op2"};
    private static File smsRecord;
    private static int smsPort;

    @Resource
    private SmsSendService smsSendService;
    @Resource
    private WeChatNotifyService weChatNotifyService;
    @Resource
    private GenshuixueRestUtils restUtils;

    /** The SMS gateway stand-in runs in this JVM on a free port: 8090 may be taken by a running program. */
    @BeforeClass
    public static void startSmsGateway() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again before the
        // gateway binds that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            smsPort = socket.getLocalPort();
        }
        // The gateway writes each message it receives here as one line, and the test asserts on
        // those lines in order.
        smsRecord = File.createTempFile("sms-gateway", ".log");
        smsRecord.deleteOnExit();
        SmsGatewayStub.main(new String[] {String.valueOf(smsPort), smsRecord.getPath()});
    }

    /** An SMS alert reaches the gateway for each receiver; a WeChat alert queues a friend chat per receiver. */
    @Test
    public void alertsReachGatewayAndFriendQueues() throws Exception {
        // Fields are set on the bean behind any Spring proxy, because setting them on the proxy
        // would not change what the service reads.
        Object rest = AopTestUtils.getTargetObject(restUtils);
        Object configuredUrl = ReflectionTestUtils.getField(rest, "baseUrl");
        ReflectionTestUtils.setField(rest, "baseUrl", "http://127.0.0.1:" + smsPort);
        try {
            // The one-argument send goes to the configured receivers and returns a count; it is 1
            // here, and the record shows the message went to 13800000000.
            assertEquals(1, smsSendService.send("disk full"));
            assertTrue(smsSendService.send("13900000001", "ping"));
        } finally {
            ReflectionTestUtils.setField(rest, "baseUrl", configuredUrl);
        }
        // Two lines are expected: the broadcast first, then the direct send to 13900000001.
        List<String> sent = Files.readAllLines(smsRecord.toPath());
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("\tmobile=13800000000") && sent.get(0).contains("\tcontent=disk full"));
        assertTrue(sent.get(1).contains("\tmobile=13900000001"));

        // Old task rows and queued chats are removed so the count and the pops below see only this
        // test's output.
        clean("storm_sun_robot_task");
        for (String operator : OPERATORS) {
            redisClient.del(RedisConstant.toRedisKey(QueueKeyGenerator.genFriendQueueKey(operator)));
        }
        // With the receiver as configured, no task row is written, which the count of 0 confirms.
        weChatNotifyService.send("unheard");
        assertEquals(Integer.valueOf(0), jdbc().queryForObject("SELECT COUNT(*) FROM storm_sun_robot_task", Integer.class));
        Object notify = AopTestUtils.getTargetObject(weChatNotifyService);
        Object configuredReceiver = ReflectionTestUtils.getField(notify, "receiver");
        ReflectionTestUtils.setField(notify, "receiver", String.join(",", OPERATORS));
        try {
            weChatNotifyService.send("room broken");
        } finally {
            ReflectionTestUtils.setField(notify, "receiver", configuredReceiver);
        }
        for (String operator : OPERATORS) {
            // lpop takes the head of each operator's queue; each queue holds a task of type 100
            // with the alert text, addressed to that operator alone.
            SunTask chat = BizConf.gson.fromJson(redisClient.lpop(RedisConstant.toRedisKey(QueueKeyGenerator.genFriendQueueKey(operator))), SunTask.class);
            assertEquals(Integer.valueOf(100), chat.getType());
            assertEquals("room broken", chat.getContent());
            assertEquals(Collections.singletonList(operator), chat.getToUsernames());
        }
    }
}
