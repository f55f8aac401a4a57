/*
 * Round-trips friends, chatrooms, QR-code relations and member relations through DataService. It
 * then checks batch validation, and the rule that a chatroom update without a name does not
 * overwrite a known chatroom. Each test starts from emptied tables. Helpers build model objects
 * through Gson or constructors, and QR URLs are file URIs of temp files whose content the test
 * chooses, empty or not.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.lib.model.QrCodeChatroomRel;
import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.service.data.DataService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class ServiceDataTest extends ProgramTest {

    private static final String ROOM = "800@chatroom";

    @Resource
    private DataService dataService;

    @Before
    public void setUp() {
        // All six tables the service writes are emptied, so reads see only this test's rows.
        clean("storm_sun_we_chat_friend", "storm_sun_chatroom", "storm_sun_chatroom_ext", "storm_sun_chatroom_modification",
                "storm_sun_we_chat_qr_code_chatroom_rel", "storm_sun_we_chat_friend_chatroom_rel");
    }

    /** Friends, chatrooms, QR codes and member relations read back as stored. */
    @Test
    public void storeThenRead() throws Exception {
        dataService.updateWeChatFriend(Collections.singletonList(friend("wxid_f1")));
        // Querying an unknown username together with a known one still returns the known entry.
        assertEquals("nick wxid_f1", dataService.queryFriendInfo(Arrays.asList("wxid_f1", "wxid_none")).get("wxid_f1").getNickname());

        dataService.updateChatroom(Collections.singletonList(room("Room")));
        WeChatroom room = dataService.queryWeChatroomInfo(ROOM);
        assertEquals("wxid_x1", room.getRoomowner());
        assertEquals("notice", room.getChatroomNotice());
        // Members come back in the order they were written.
        assertEquals(Arrays.asList("wxid_x1", "wxid_f1"), room.getMemberUsernameList());
        assertEquals(1, dataService.queryWeChatroomInfo(Collections.singletonList(ROOM)).size());

        // The file URI of a non-empty temp file is accepted and read back exactly as given.
        String url = qrFile("png-bytes").toURI().toString();
        dataService.updateQrCodeChatroomRel(Collections.singletonList(qr(url)));
        assertEquals(url, dataService.queryQrCodeChatroomRel(Collections.singletonList(ROOM)).get(ROOM).get(0).getQrcodeUrl());

        dataService.updateUsernameChatroomRel(Collections.singletonList(new UsernameChatroomRel(ROOM, "wxid_f1", "Fan")));
        assertEquals("Fan", dataService.queryUsernameChatroomInfo(ROOM, Collections.singletonList("wxid_f1")).get("wxid_f1").getNicknameInChatroom());
    }

    /** One bad entry refuses the whole batch: blank usernames, bad chatroom names, empty QR files, null members. */
    @Test
    public void badBatchesAreRefusedWhole() throws Exception {
        String emptyQr = qrFile("").toURI().toString();
        // The valid first friend is not stored either, as the query at the end of the test shows.
        assertThrows(ParamException.class, () -> dataService.updateWeChatFriend(Arrays.asList(friend("wxid_f1"), friend(" "))));
        // An empty batch is refused as well.
        assertThrows(ParamException.class, () -> dataService.updateChatroom(Collections.emptyList()));
        // The name 800 lacks the @chatroom form that ROOM has.
        assertThrows(ParamException.class, () -> dataService.updateChatroom(Collections.singletonList(new WeChatroom("800", "Room", null))));
        // A zero-byte QR file is refused.
        assertThrows(ParamException.class, () -> dataService.updateQrCodeChatroomRel(Collections.singletonList(qr(emptyQr))));
        assertThrows(ParamException.class, () -> dataService.updateUsernameChatroomRel(Collections.singletonList(new UsernameChatroomRel(ROOM, null, "x"))));
        // Nothing from the refused batches was written.
        assertTrue(dataService.queryFriendInfo(Collections.singletonList("wxid_f1")).isEmpty());
        assertTrue(dataService.queryQrCodeChatroomRel(Collections.singletonList(ROOM)).isEmpty());
    }

    /** A chatroom update without a name leaves a named chatroom as it was. */
    @Test
    public void namelessUpdateKeepsKnownChatroom() {
        dataService.updateChatroom(Collections.singletonList(room("Room")));
        // This update has an empty name and only one member. Afterwards both the name and the two
        // members remain, so the whole entry is left as it was, not just its name.
        dataService.updateChatroom(Collections.singletonList(new WeChatroom(ROOM, "", Collections.singletonList("wxid_x1"))));
        WeChatroom room = dataService.queryWeChatroomInfo(ROOM);
        assertEquals("Room", room.getChatroomNickname());
        assertEquals(2, room.getMemberUsernameList().size());
    }

    private static WeChatFriend friend(String username) {
        // Built from JSON, so only username and nickname are set.
        return BizConf.gson.fromJson("{\"username\":\"" + username + "\",\"nickname\":\"nick " + username + "\"}", WeChatFriend.class);
    }

    private static WeChatroom room(String nickname) {
        // Owner wxid_x1, members wxid_x1 and wxid_f1, and a notice; the last argument is left
        // null.
        return new WeChatroom(ROOM, "wxid_x1", nickname, Arrays.asList("wxid_x1", "wxid_f1"), "notice", null);
    }

    private static QrCodeChatroomRel qr(String url) {
        return BizConf.gson.fromJson("{\"chatroomName\":\"" + ROOM + "\",\"username\":\"wxid_x1\",\"qrcodeUrl\":\"" + url + "\"}", QrCodeChatroomRel.class);
    }

    /**
     * Writes the content as UTF-8, so an empty string gives a zero-byte file; deleteOnExit removes
     * the file when the JVM ends.
     */
    private static File qrFile(String content) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
