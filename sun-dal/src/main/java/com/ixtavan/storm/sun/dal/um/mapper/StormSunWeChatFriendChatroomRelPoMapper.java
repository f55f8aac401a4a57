/*
 * Stores rows linking a friend's username to a chatroom, written by insert-or-update and read back
 * by the pair or by one chatroom with a username list.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendChatroomRelPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunWeChatFriendChatroomRelPoMapper {
    
    int insertOrUpdate(StormSunWeChatFriendChatroomRelPo record);

    List<StormSunWeChatFriendChatroomRelPo> selectByChatroomAndUsernameList(@Param(value = "chatroom") String chatroom, @Param(value = "itemList") List<String> itemList);
    
    /**
     * MyBatis fails if the pair matches more than one row.
     */
    StormSunWeChatFriendChatroomRelPo selectByChatroomAndUsername(@Param(value = "chatroom") String chatroom, @Param(value = "username") String username);
}
