/*
 * MyBatis mapper for chatroom rows, whose data is split into basic and ext parts. Most operations
 * come in pairs, one for each part. Reads cover a single chatroom, a collection of chatrooms,
 * paging by offset, paging by update time and paging by a ChatroomQuery.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunChatroomPoMapper {
    /**
     * Writes basic and ext data through separate statements, so a caller that wants both parts
     * stored makes both calls.
     */
    int insertIgnoreBasicBatch(List<StormSunChatroomPo> records);

    int insertIgnoreExtBatch(List<StormSunChatroomPo> records);

    int insertBasic(StormSunChatroomPo record);

    int insertExt(StormSunChatroomPo record);

    int updateBasicByChatroomname(StormSunChatroomPo record);

    int updateExtByChatroomname(StormSunChatroomPo record);

    /**
     * selectBasicByChatroom and selectByChatroom both take one chatroom and return one object;
     * their mapped statements decide which columns they fill.
     */
    StormSunChatroomPo selectBasicByChatroom(@Param("chatroom") String chatroom);

    StormSunChatroomPo selectByChatroom(@Param("chatroom") String chatroom);

    List<StormSunChatroomPo> selectByChatroomList(@Param("chatroomList") Collection<String> chatroomList);

    /**
     * start is a long offset and limit an int row count, both bound by name.
     */
    List<StormSunChatroomPo> selectBasicPaging(@Param("start") long start, @Param("limit") int limit);

    List<StormSunChatroomPo> selectBasicByChatroomList(@Param("chatroomList") Collection<String> chatroomList);

    List<StormSunChatroomPo> selectExtByChatroomList(@Param("chatroomList") Collection<String> chatroomList);

    List<StormSunChatroomPo> selectMemberCountByChatroomList(@Param("chatroomList") Collection<String> chatroomList);

    /**
     * The ChatroomQuery is bound as condition. The count method below takes the same object, so a
     * page and its total can be built from one filter.
     */
    List<StormSunChatroomPo> selectBasicByFilterPaging(@Param("condition") ChatroomQuery condition);

    /**
     * Returns a boxed Integer instead of an int.
     */
    Integer selectBasicCountByFilter(@Param("condition") ChatroomQuery condition);

    /**
     * Pages with the same start and limit as selectBasicPaging, plus an updateTime bound.
     */
    List<StormSunChatroomPo> selectBasicByUpdateTimePaging(@Param("updateTime") Date updateTime,
            @Param("start") long start, @Param("limit") int limit);

    /**
     * Like the other list reads, takes any Collection of chatroom names bound as chatroomList.
     */
    List<StormSunChatroomPo> selectNicknameByChatroomList(@Param("chatroomList") Collection<String> chatroomList);
}
