/*
 * Tests the friend-relation, WeChat friend, QR-code relation and entity-unit mappers against a
 * real database. The first test builds directed relations and reads them as two-way friend lists,
 * per-robot counts and robot-to-user matches before deleting them one by one. The second test
 * upserts friend, QR-code and unit rows and pages through friends by id. All four tables are
 * emptied before each test, so the counts hold.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatQrCodeChatroomRelPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatQrCodeChatroomRelPoMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class DalFriendTest extends ProgramTest {

    @Resource
    private StormSunFriendRelationPoMapper friendRelationPoMapper;
    @Resource
    private StormSunWeChatFriendPoMapper weChatFriendPoMapper;
    @Resource
    private StormSunWeChatQrCodeChatroomRelPoMapper qrCodeChatroomRelPoMapper;
    @Resource
    private StormSunEntityUnitPoMapper entityUnitPoMapper;

    @Before
    public void setUp() {
        clean("storm_sun_friend_relation", "storm_sun_we_chat_friend", "storm_sun_we_chat_qr_code_chatroom_rel", "storm_sun_entity_unit");
    }

    /**
     * Builds a directed relation from one username to another.
     */
    private static StormSunFriendRelationPo rel(String from, String to) {
        return new StormSunFriendRelationPo(from, to);
    }

    /** Relations ignore repeats, friends count in both directions, counts per robot, robot-user matches, deletes. */
    @Test
    public void friendRelations() {
        // Four relations are given and the repeat of r1→a is ignored, leaving 3.
        assertEquals(3, friendRelationPoMapper.insertBatchIgnore(Arrays.asList(rel("r1", "a"), rel("r1", "b"), rel("c", "r1"), rel("r1", "a"))));
        assertEquals(0, friendRelationPoMapper.insertBatchIgnore(Collections.emptyList()));
        // a and b come from r1's outgoing rows, and c comes from the c→r1 row.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(friendRelationPoMapper.getBiDirectionFriendList("r1")));

        // x has no rows, so it is absent from the result rather than counted as 0. r1 has the two
        // outgoing rows a and b.
        Map<String, Integer> counts = friendRelationPoMapper.selectFriendsCount(Arrays.asList("r1", "c", "x")).stream()
                .collect(Collectors.toMap(StormSunFriendRelationPo::getFromUsername, StormSunFriendRelationPo::getCount));
        assertEquals(2, counts.size());
        assertEquals(Integer.valueOf(2), counts.get("r1"));
        assertTrue(friendRelationPoMapper.selectFriendsCount(Collections.emptyList()).isEmpty());

        // Only r1→b exists. c is related to r1 only in the c→r1 direction, so it does not match.
        List<StormSunFriendRelationPo> matched = friendRelationPoMapper.selectByFromUsernamesAndToUsernames(
                Collections.singletonList("r1"), Arrays.asList("b", "c"));
        assertEquals(1, matched.size());
        assertEquals("b", matched.get(0).getToUsername());
        // An empty list of from-usernames yields no rows even though the to-usernames are given.
        assertTrue(friendRelationPoMapper.selectByFromUsernamesAndToUsernames(Collections.emptyList(), Arrays.asList("b")).isEmpty());

        assertEquals(1, friendRelationPoMapper.deleteByFromUsernameAndToUsername("r1", "a"));
        assertEquals(0, friendRelationPoMapper.deleteByPrimaryKey(Collections.emptyList()));
        assertEquals(1, friendRelationPoMapper.deleteByPrimaryKey(Collections.singletonList(matched.get(0).getId())));
        // Both outgoing rows of r1 are gone. The c→r1 row remains, but it is not selected by
        // from-username r1.
        assertTrue(friendRelationPoMapper.selectByFromUsername("r1").isEmpty());
    }

    /** Friend, QR code and unit rows are upserted in place; friends page by id; a QR relation is deleted by (username, chatroom). */
    @Test
    public void upsertsAndPaging() {
        weChatFriendPoMapper.insertOrUpdate(new StormSunWeChatFriendPo("u1", "a1", "n1", "s1", "{}"));
        weChatFriendPoMapper.insertOrUpdate(new StormSunWeChatFriendPo("u2", "a2", "n2", "s2", "{}"));
        // Same username u1 again, so the row is updated in place and keeps its id.
        weChatFriendPoMapper.insertOrUpdate(new StormSunWeChatFriendPo("u1", "a1", "n1b", "s1", "{}"));
        assertEquals("n1b", weChatFriendPoMapper.selectByUsername("u1").getNickname());
        // Returns the rows with an id greater than the one given, one at a time. Starting at 0
        // gives u1 first, u1's id gives u2, and u2's id gives nothing.
        List<StormSunWeChatFriendPo> page = weChatFriendPoMapper.selectByIdAndLimit(0, 1);
        assertEquals("u1", page.get(0).getWechatUsername());
        page = weChatFriendPoMapper.selectByIdAndLimit(page.get(0).getId().intValue(), 1);
        assertEquals("u2", page.get(0).getWechatUsername());
        assertTrue(weChatFriendPoMapper.selectByIdAndLimit(page.get(0).getId().intValue(), 1).isEmpty());

        qrCodeChatroomRelPoMapper.insertOrUpdate(new StormSunWeChatQrCodeChatroomRelPo("room1", "u1", "qr1"));
        // Same room and user, so qr2 replaces qr1 instead of adding a second row.
        qrCodeChatroomRelPoMapper.insertOrUpdate(new StormSunWeChatQrCodeChatroomRelPo("room1", "u1", "qr2"));
        List<StormSunWeChatQrCodeChatroomRelPo> qrs = qrCodeChatroomRelPoMapper.selectByChatroom("room1");
        assertEquals(1, qrs.size());
        assertEquals("qr2", qrs.get(0).getRawContent());
        // The username is passed before the chatroom, despite the method's name.
        assertEquals(1, qrCodeChatroomRelPoMapper.deleteByChatroomAndUsername("u1", "room1"));

        entityUnitPoMapper.insertOrUpdate(new StormSunEntityUnitPo("room1", 5));
        // A second unit for room1 overwrites the first, so 6 is read back.
        entityUnitPoMapper.insertOrUpdate(new StormSunEntityUnitPo("room1", 6));
        assertEquals(Integer.valueOf(6), entityUnitPoMapper.selectByEntity("room1").getUnit());
        assertTrue(entityUnitPoMapper.selectByEntityList(Collections.emptyList()).isEmpty());
        assertEquals(1, entityUnitPoMapper.deleteByEntity("room1"));
    }
}
