/*
 * Checks that QueueKeyGenerator and QueueKey agree: generated keys parse back into the same type,
 * entity and role, and only the master and slave chatroom roles pass isValid. It also pins
 * QueueKey's default priority against QueueKeyPriority's level list, and checks that a SunTask
 * survives a round trip through BizConf.gson unchanged.
 */
package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.efficient.QueueKeyPriority;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QueueKeyTest {

    @Test
    public void chatroomKeysParseBackToChatroomAndRole() {
        String master = QueueKeyGenerator.genChatroomQueueKey("100@chatroom", true);
        assertEquals(QueueKeyGenerator.genChatroomMasterQueueKey("100@chatroom"), master);
        assertEquals(Arrays.asList(master, QueueKeyGenerator.genChatroomSlaveQueueKey("100@chatroom")),
                QueueKeyGenerator.genChatroomQueueKeyAll("100@chatroom"));

        // Parsing "c_100@chatroom_m" splits at the first "_" to get type "c", then at the last "_"
        // of the rest to get role "m", which leaves "100@chatroom" as the entity.
        QueueKey key = new QueueKey(master);
        assertTrue(key.isValid() && key.isTypeChatroom());
        assertEquals("c", key.getType());
        assertEquals("100@chatroom", key.getEntity());
        assertEquals("m", key.getRole());
        assertEquals("s", new QueueKey(QueueKeyGenerator.genChatroomSlaveQueueKey("100@chatroom")).getRole());
        // The expiry monitor matches "c_%" and takes the chatroom as the second "_" token.
        assertTrue(master.startsWith("c_"));
        assertEquals("100@chatroom", master.split("_")[1]);
    }

    @Test
    public void otherKeysAreValidAndKeepTheirEntity() {
        // A friend key is split only at its first "_", so "f_wxid_a_b" keeps "wxid_a_b" whole as
        // the entity.
        QueueKey friend = new QueueKey(QueueKeyGenerator.genFriendQueueKey("wxid_a_b"));
        assertEquals("f", friend.getType());
        assertEquals("wxid_a_b", friend.getEntity());
        assertEquals("wxid_a_b", QueueKey.extractEntity(QueueKeyGenerator.genFriendQueueKey("wxid_a_b")));
        for (String k : Arrays.asList(friend.getOrigin(), QueueKeyGenerator.genLogicIdQueueKey(7),
                QueueKeyGenerator.genXRobotQueueKey(7))) {
            assertTrue(k, new QueueKey(k).isValid());
            assertFalse(k, new QueueKey(k).isTypeChatroom());
        }
        // The key "c_100@chatroom_i" parses with role "i", which SET_QUEUE_KEY_ROLE lacks, so the
        // key is invalid.
        assertFalse(new QueueKey(QueueKeyGenerator.genChatroomIndividualQueueKey("100@chatroom")).isValid());
        // "garbage" has no "_", so typeEnd is -1 and type stays null; a null key takes the same
        // early return.
        assertFalse(new QueueKey("garbage").isValid());
        assertFalse(new QueueKey(null).isValid());
    }

    @Test
    public void defaultPriorityIsTheLastLevelSoItIsAlwaysServed() {
        List<QueueKeyPriority> levels = QueueKeyPriority.QUEUE_KEY_PRIORITY_LIST;
        Integer defaultLevel = new QueueKey(QueueKeyGenerator.genLogicIdQueueKey(1)).getPriority();
        // A new QueueKey starts at NORMAL's level, and this expects that level to be the last
        // entry of QUEUE_KEY_PRIORITY_LIST.
        assertEquals(levels.get(levels.size() - 1).getLevel(), defaultLevel);
        assertTrue(QueueKeyPriority.SET_ALL_LEVEL.contains(defaultLevel));
        // Sums the ratios of every level except the last; keeping the sum below 1 leaves a share
        // for the last level.
        double ratios = levels.subList(0, levels.size() - 1).stream().mapToDouble(QueueKeyPriority::getRatio).sum();
        assertTrue(ratios < 1);
    }

    @Test
    public void taskGetsCreateTimeInSecondsAndSurvivesGson() {
        long now = System.currentTimeMillis() / 1000;
        SunTask task = new SunTask(7, "100@chatroom");
        task.setId(5L);
        // createTime is set when the field initializer runs, which can fall on the far side of a
        // second boundary, hence the tolerance of 1.
        assertTrue(Math.abs(task.getCreateTime() - now) <= 1);
        SunTask back = BizConf.gson.fromJson(BizConf.gson.toJson(task), SunTask.class);
        // Lombok's equals compares every field, so id, type, chatroom and createTime all have to
        // come back from JSON unchanged.
        assertEquals(task, back);
    }
}
