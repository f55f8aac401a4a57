/*
 * Reads and writes friend, chatroom, QR-code relation and username-chatroom relation records.
 * Query methods return lists or maps keyed by username or chatroom name, and update methods take
 * lists to store. DataServiceImpl returns empty results for empty input and throws ParamException
 * when update input fails validation.
 */
package com.ixtavan.storm.sun.service.data;

import com.ixtavan.storm.lib.model.QrCodeChatroomRel;
import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;

import java.util.List;
import java.util.Map;

public interface DataService {

    public Map<String, WeChatFriend> queryFriendInfo(List<String> usernameList);

    void updateWeChatFriend(List<WeChatFriend> weChatFriendList);

    List<WeChatroom> queryWeChatroomInfo(List<String> chatroomNameList);

    List<WeChatroom> queryChatroomInfo(ChatroomQuery chatroomQuery);

    /**
     * Single-chatroom overload; the implementation returns null for a blank name.
     */
    WeChatroom queryWeChatroomInfo(String chatroomName);
    void updateChatroom(List<WeChatroom> weChatroomList);

    public Map<String, List<QrCodeChatroomRel>> queryQrCodeChatroomRel(List<String> chatroomNameList);

    void updateQrCodeChatroomRel(List<QrCodeChatroomRel> qrCodeChatroomRelList);

    public Map<String, UsernameChatroomRel> queryUsernameChatroomInfo(String chatroomName, List<String> usernameList);

    void updateUsernameChatroomRel(List<UsernameChatroomRel> usernameChatroomRelList);


}
