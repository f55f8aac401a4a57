/*
 * Holds one chatroom row, split into basic fields (name, nickname, owner, member count,
 * timestamps) and extended fields (member list as JSON text, and the notice), and converts it to
 * and from WeChatroom. The four-argument constructor fills only basic fields, and the
 * three-argument one fills only the chatroom plus extended fields. The WeChatroom constructor
 * fills both parts, serializing members with the shared Gson in BizConf. genWeChatroomFromBasic
 * leaves members and notice unset, while genWeChatroom parses the stored JSON back into a list.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class StormSunChatroomPo {
    private Long id;
    private String chatroom;
    private String nickname;
    private String roomOwner;
    private Integer memberCount;
    private Date createTime;
    private Date updateTime;

    private String memberList;
    private String notice;

    public StormSunChatroomPo(String chatroom, String nickname, String roomOwner, Integer memberCount) {
        this.chatroom = chatroom;
        this.nickname = nickname;
        this.roomOwner = roomOwner;
        this.memberCount = memberCount;
    }

    public StormSunChatroomPo(String chatroom, String memberList, String notice) {
        this.chatroom = chatroom;
        this.memberList = memberList;
        this.notice = notice;
    }

    /**
     * A null member list is treated as empty, so memberCount becomes 0 and memberList is stored as
     * the JSON text "[]" rather than null.
     */
    public StormSunChatroomPo(WeChatroom chatroom) {
        this.chatroom = chatroom.getChatroomName();
        this.nickname = chatroom.getChatroomNickname();
        this.roomOwner = chatroom.getRoomowner();
        List<String> memberList = chatroom.getMemberUsernameList();
        if (memberList == null) {
            memberList = Collections.emptyList();
        }
        this.memberCount = memberList.size();
        this.memberList = BizConf.gson.toJson(memberList);
        this.notice = chatroom.getChatroomNotice();
    }

    public WeChatroom genWeChatroomFromBasic() {
        // Only chatroom, owner and nickname are carried over; members, notice and the last
        // argument stay null, so callers such as ChatroomBoost.convertFromBasic must fill them
        // from the extended row.
        return new WeChatroom(chatroom, roomOwner, nickname, null, null, null);
    }

    public WeChatroom genWeChatroom() {
        // Unlike getMemberUsernames, there is no empty check here, so memberList is handed to Gson
        // exactly as stored.
        return new WeChatroom(chatroom, roomOwner, nickname, BizConf.gson.fromJson(memberList, TypeToken.get(List.class).getType()), notice, null);
    }

    /**
     * Null or empty text yields an immutable empty list instead of being parsed; stored JSON such
     * as ["a","b"] yields a two-element list.
     */
    public List<String> getMemberUsernames() {
        if (StringUtils.isNotEmpty(memberList)) {
            return BizConf.gson.fromJson(memberList, TypeToken.get(List.class).getType());
        } else {
            return Collections.emptyList();
        }
    }
}
