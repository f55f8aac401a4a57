/*
 * MyBatis mapper for StormSunChatroomModificationPo with inserts, one read and one update, all
 * keyed by chatroom.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunChatroomModificationPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Name: 群名动作表
 */
public interface StormSunChatroomModificationPoMapper {
    int insert(StormSunChatroomModificationPo record);

    int batchInsert(List<StormSunChatroomModificationPo> records);

    int insertIgnore(StormSunChatroomModificationPo record);

    StormSunChatroomModificationPo selectByChatroom(@Param("chatroom") String chatroom);

    /**
     * Takes the whole record, which must carry the chatroom and the nickname the statement uses.
     */
    int updateNicknameByChatroom(StormSunChatroomModificationPo record);

}
