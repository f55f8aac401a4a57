/*
 * Resolves a user's display name for a chatroom from raw JSON stored in the user's chatroom
 * relation row and, failing that, in the user's friend row. It parses both with its own Gson
 * instance rather than the shared one.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendChatroomRelPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendChatroomRelPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendPoMapper;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class DataBoost {
    @Resource
    private StormSunWeChatFriendChatroomRelPoMapper stormSunWeChatFriendChatroomRelPoMapper;
    @Resource
    private StormSunWeChatFriendPoMapper stormSunWeChatFriendPoMapper;

    private Gson gson = new Gson();

    /**
     * Tries the nickname in the chatroom first, then the friend nickname, and returns null when
     * neither is found. Only the first row of each query is read, even if more come back.
     */
    public String queryNicknameInChatroom(String chatroom, String username) {
        List<StormSunWeChatFriendChatroomRelPo> relPoList = stormSunWeChatFriendChatroomRelPoMapper
                .selectByChatroomAndUsernameList(chatroom, Collections.singletonList(username));
        if (CollectionUtils.isNotEmpty(relPoList)) {
            // Raw content that parses to null, or lacks a chatroom nickname, falls through to the
            // friend lookup instead of returning null early.
            UsernameChatroomRel originRel = gson.fromJson(relPoList.get(0).getRawContent(), UsernameChatroomRel.class);
            if (originRel != null && originRel.getNicknameInChatroom() != null) {
                return originRel.getNicknameInChatroom();
            }
        }
        List<StormSunWeChatFriendPo> friendPoList = stormSunWeChatFriendPoMapper
                .selectByUsernameList(Collections.singletonList(username));
        if (CollectionUtils.isNotEmpty(friendPoList)) {
            // The friend row is matched by username alone, so this fallback is the same for every
            // chatroom.
            WeChatFriend originFriend = gson.fromJson(friendPoList.get(0).getRawContent(), WeChatFriend.class);
            if (originFriend != null && originFriend.getNickname() != null) {
                return originFriend.getNickname();
            }
        }
        return null;
    }
}
