/*
 * Maps WeChat group rows through MyBatis: writes use selective, nickname, delete-flag or
 * insert-or-update statements, and reads fetch one group by chatroom, a batch by key list, or
 * offset pages. Each @Param name must match the name its mapped statement uses.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatChatroomPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunWeChatChatroomPoMapper {
	
    int updateByPrimaryKeySelective(StormSunWeChatChatroomPo record);
    
    int updateNicknameByPrimaryKey(@Param(value = "id") Long id,@Param(value = "nickname") String nickname);

    /**
     * 将微信群对应的isDel字段置为isdel(标识微信群是否已经删除)
     */
    int updateIsDelByChatroom(@Param(value = "chatroom") String chatroom,@Param(value = "prevIsdel") boolean prevIsdel, @Param(value = "isdel") boolean isdel);
    
    int insertOrUpdate(StormSunWeChatChatroomPo record);
    
    List<StormSunWeChatChatroomPo> selectByChatroomList(@Param(value = "itemList") List<String> itemList);
    
    List<StormSunWeChatChatroomPo> selectAll();
    
    StormSunWeChatChatroomPo selectByChatroom(@Param(value = "chatroom") String chatroom);
    
    List<StormSunWeChatChatroomPo> selectByPaging(@Param(value = "start") long start, @Param(value = "limit") int limit);
    
    List<StormSunWeChatChatroomPo> selectByUpdateTimeAndPaging(@Param(value = "updateTime") Date updateTime, @Param(value = "start") long start, @Param(value = "limit") int limit);
    
    /**
     * The whole PageDto is bound under the name pageDto, so the statement reads its fields through
     * that name rather than as separate arguments.
     */
    List<StormSunWeChatChatroomPo> selectByNameLikeByPage(@Param(value = "keyword") String keyword, @Param(value = "pageDto") PageDto pageDto);
    
    /** 根据chatroomname字段 批量查询微信群名称 */
    List<StormSunWeChatChatroomPo> selectNameByChatroomname(@Param(value = "chatroomList") List<String> chatroomList);
}
