/*
 * Links QR codes to chatrooms: rows are inserted or updated, listed per chatroom or chatroom list,
 * and removed by username and chatroom.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunWeChatQrCodeChatroomRelPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunWeChatQrCodeChatroomRelPoMapper {
	
	int insertOrUpdate(StormSunWeChatQrCodeChatroomRelPo record);
	
	List<StormSunWeChatQrCodeChatroomRelPo> selectByChatroomList(@Param(value = "itemList") List<String> itemList);
	
	List<StormSunWeChatQrCodeChatroomRelPo> selectByChatroom(@Param(value = "chatroom") String chatroom);
	
	/**
	 * Username comes before chatroom here, the reverse of the friend-chatroom lookup, so callers
	 * must keep this order.
	 */
	int deleteByChatroomAndUsername(@Param(value = "username") String username,@Param(value = "chatroom") String chatroom);
}
