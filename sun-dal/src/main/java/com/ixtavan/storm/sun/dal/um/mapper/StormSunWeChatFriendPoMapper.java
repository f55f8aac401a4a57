/*
 * Stores WeChat friend rows keyed by username, with single and batch lookups, alias/nickname
 * updates and a start/limit scan over the table.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunWeChatFriendPoMapper {
	
	int insertOrUpdate(StormSunWeChatFriendPo po);
	
	int updateAliasNicknameSoftbankName(StormSunWeChatFriendPo record);

    List<StormSunWeChatFriendPo> selectByUsernameList(@Param(value = "itemList") List<String> itemList);
    
    StormSunWeChatFriendPo selectByUsername(@Param(value = "username") String username);
    
	/**
	 * These boxed Integer arguments can be null, unlike the primitive paging parameters in the
	 * chatroom mapper.
	 */
	List<StormSunWeChatFriendPo> selectByIdAndLimit(@Param(value = "start") Integer start,@Param(value = "limit") Integer limit);
}
