/*
 * Checks the chatroom mappers and boosts against a real database. One test upserts basic and ext
 * rows together, recording renames and rolling back the whole list on a failure. Another writes an
 * emoji name from a session set to 3-byte utf8. A third searches by name, owning robot and page,
 * and shows that batch inserts skip rooms already known. The last hands out chatroom-pool rooms
 * one at a time for a unit. Each test starts from emptied chatroom, pool, device and exclusive
 * tables.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomPoolBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DalChatroomTest extends ProgramTest {

    @Resource
    private StormSunChatroomPoMapper chatroomPoMapper;
    @Resource
    private ChatroomBoost chatroomBoost;
    @Resource
    private ChatroomPoolBoost chatroomPoolBoost;
    /**
     * The emoji test needs this manager to hold one connection across SET NAMES and the update.
     */
    @Resource(name = "umTransactionManager")
    private PlatformTransactionManager transactionManager;

    @Before
    public void setUp() {
        clean("storm_sun_chatroom", "storm_sun_chatroom_ext", "storm_sun_chatroom_modification",
                "storm_sun_chatroom_pool", "storm_sun_device", "storm_sun_exclusive");
    }

    /**
     * The fourth constructor argument is what queryChatroomMemberCount reports, as the search test
     * shows for r2. memberList is a JSON array string that queryChatroom turns into member
     * usernames.
     */
    private static StormSunChatroomPo room(String chatroom, String nickname, String members, String notice) {
        StormSunChatroomPo po = new StormSunChatroomPo(chatroom, nickname, "owner", 2);
        po.setMemberList(members);
        po.setNotice(notice);
        return po;
    }

    /** Basic and ext parts are upserted apart (also when nothing changes); no name is stored as ""; one failing room rolls back the list. */
    @Test
    public void updateChatroomUpsertsBothPartsInOneTransaction() {
        // r1 starts as "old", so the update below renames it and writes a modification row.
        jdbc().update("INSERT INTO storm_sun_chatroom (chatroom, nickname) VALUES ('r1', 'old')");
        // r2 has a null nickname and a null notice, which exercise the "" nickname rule.
        List<StormSunChatroomPo> pos = Arrays.asList(room("r1", "new", "[\"a\",\"b\"]", "n1"), room("r2", null, "[]", null));
        chatroomBoost.updateChatroom(pos);
        // The same list is applied a second time, so an upsert that changes nothing must not fail
        // either.
        chatroomBoost.updateChatroom(pos);
        WeChatroom r1 = chatroomBoost.queryChatroom("r1");
        assertEquals("new", r1.getChatroomNickname());
        assertEquals(Arrays.asList("a", "b"), r1.getMemberUsernameList());
        assertEquals("n1", r1.getChatroomNotice());
        assertEquals("", chatroomBoost.queryChatroomBasicInfo("r2").getNickname());
        // The modification table keeps the name r1 was renamed to, here "new".
        assertEquals("new", jdbc().queryForObject("SELECT now_nickname FROM storm_sun_chatroom_modification WHERE chatroom = 'r1'", String.class));

        try {
            // The second room has a null chatroom, which makes the database reject it. Because the
            // whole list runs in one transaction, r3, written just before it, must vanish too.
            chatroomBoost.updateChatroom(Arrays.asList(room("r3", "x", "[]", null), room(null, "y", "[]", null)));
            fail();
        } catch (DataAccessException expected) {
            assertNull(chatroomBoost.queryChatroomPo("r3"));
        }
    }

    /** CharsetInterceptor sets utf8mb4 before each statement: an emoji name survives a session left on 3-byte utf8. */
    @Test
    public void emojiNameRoundTrips() {
        // The transaction keeps a single connection for both statements, so updateChatroom runs in
        // the session that SET NAMES utf8 has just narrowed.
        new TransactionTemplate(transactionManager).execute(status -> {
            jdbc().execute("SET NAMES utf8");
            chatroomBoost.updateChatroom(Collections.singletonList(room("r9", "room \uD83D\uDE00", "[]", null)));
            return null;
        });
        // This read runs after the transaction, so it only succeeds if all four emoji bytes were
        // stored.
        assertEquals("room \uD83D\uDE00", chatroomBoost.queryChatroomBasicInfo("r9").getNickname());
    }

    /** Search by name part, robot ownership and page, joined to ext rows (none: no members); batch inserts leave known rooms alone. */
    @Test
    public void searchFiltersAndBatchInsertIgnore() {
        // The fourth value is the member count: r2's 3 is read back at the
        // queryChatroomMemberCount assertion below.
        assertEquals(3, chatroomPoMapper.insertIgnoreBasicBatch(Arrays.asList(new StormSunChatroomPo("r1", "math A", "wx1", 2),
                new StormSunChatroomPo("r2", "math B", "u9", 3), new StormSunChatroomPo("r3", "art", "wx1", 1))));
        assertEquals(3, chatroomPoMapper.insertIgnoreExtBatch(Arrays.asList(new StormSunChatroomPo("r1", "[\"a\"]", "n1"),
                new StormSunChatroomPo("r2", "[]", null), new StormSunChatroomPo("r3", "[]", null))));
        // r1 already exists, so nothing is inserted and the name stays "math A".
        assertEquals(0, chatroomPoMapper.insertIgnoreBasicBatch(Collections.singletonList(new StormSunChatroomPo("r1", "other", null, 0))));
        assertEquals(0, chatroomPoMapper.insertIgnoreBasicBatch(Collections.emptyList()));
        assertEquals("math A", chatroomBoost.queryChatroomBasicInfo("r1").getNickname());

        List<String> robots = Collections.singletonList("wx1");
        // Name part "math" and flag true select rooms owned by wx1. r1 matches, while r3 is also
        // wx1's but is named "art".
        List<WeChatroom> owned = chatroomBoost.queryChatroom(new ChatroomQuery("math", null, true, robots, 0L, 10));
        assertEquals(Collections.singletonList("r1"), names(owned));
        assertEquals(Collections.singletonList("a"), owned.get(0).getMemberUsernameList());
        // With flag false the filter inverts to rooms not owned by wx1, so only "math B" (owner
        // u9) remains. The null paging arguments apply no page.
        assertEquals(Collections.singletonList("r2"), names(chatroomBoost.queryChatroom(new ChatroomQuery("math", null, false, robots, null, null))));
        List<String> all = Arrays.asList("r1", "r2", "r3");
        // All three rooms with offset 1 and limit 1 yield only the second, r2.
        assertEquals(Collections.singletonList("r2"), names(chatroomBoost.queryChatroom(new ChatroomQuery(null, all, null, null, 1L, 1))));
        assertEquals(Integer.valueOf(3), chatroomBoost.queryChatroomCount(new ChatroomQuery(all)));
        // An empty chatroom list matches nothing rather than every room.
        assertEquals(Integer.valueOf(0), chatroomBoost.queryChatroomCount(new ChatroomQuery(Collections.emptyList())));
        assertEquals(Integer.valueOf(3), chatroomBoost.queryChatroomMemberCount(all).get("r2"));
        // r4 gets no ext row, and the assertion below requires an empty member list rather than
        // null.
        chatroomPoMapper.insertIgnoreBasicBatch(Collections.singletonList(new StormSunChatroomPo("r4", "math D", "u9", 0)));
        assertEquals(Collections.emptyList(), chatroomBoost.queryChatroom(new ChatroomQuery(Collections.singletonList("r4")))
                .get(0).getMemberUsernameList());
    }

    /** Only free rooms older than 5 minutes of the unit's masters are handed out, each once. */
    @Test
    public void poolHandsOutEachFreeRoomOnce() throws Exception {
        // Specialized 2 marks robot 1 as a master, and status 0 leaves it available.
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status) VALUES (1, 'wx1', 2, 0)");
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (1, 7)");
        // p1 is free and 10 minutes old. p2 is too new, p3 is already taken, and p4 belongs to
        // robot 2, which is in no unit.
        jdbc().update("INSERT INTO storm_sun_chatroom_pool (logic_id, chatroom, status, create_time) VALUES"
                + " (1, 'p1', 0, NOW() - INTERVAL 10 MINUTE), (1, 'p2', 0, NOW()), (1, 'p3', 1, NOW() - INTERVAL 10 MINUTE),"
                + " (2, 'p4', 0, NOW() - INTERVAL 10 MINUTE)");
        assertEquals("p1", chatroomPoolBoost.selectOne(7, false).getChatroom());
        // Handing p1 out sets its status to 1, so it cannot be handed out again.
        assertEquals(Integer.valueOf(1), jdbc().queryForObject("SELECT status FROM storm_sun_chatroom_pool WHERE chatroom = 'p1'", Integer.class));
        try {
            // With p1 taken and the other three excluded, the pool has nothing left for unit 7.
            chatroomPoolBoost.selectOne(7, false);
            fail();
        } catch (ResourceNotEnoughException expected) {
            // p2 too new, p3 taken, p4 another master's
        }
    }

    private static List<String> names(List<WeChatroom> rooms) {
        return rooms.stream().map(WeChatroom::getChatroomName).collect(Collectors.toList());
    }
}
