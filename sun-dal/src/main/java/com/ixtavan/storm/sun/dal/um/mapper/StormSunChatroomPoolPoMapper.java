/*
 * MyBatis mapper for StormSunChatroomPoolPo entries, each with an id and a status: inserts, a
 * status update by id, and selects by status, logic ids, time limit and chatroom list.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunChatroomPoolPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunChatroomPoolPoMapper {
    int insert(StormSunChatroomPoolPo record);

    int insertIgnore(StormSunChatroomPoolPo record);

    /**
     * Binds one status, a logic-id list and a Date named limitTime. The name ends in ForUpdate, so
     * callers should check the mapped SQL before using it outside a transaction.
     */
    List<StormSunChatroomPoolPo> selectByStatusAndLogicIdsAndTimeForUpdate(@Param("status") Byte status,
        @Param("logicIdList") List<Integer> logicIdList, @Param("limitTime") Date limitTime);

    int updateStatusById(@Param("id") Integer id, @Param("status") Byte status);

    List<StormSunChatroomPoolPo> selectByStatus(@Param("status") Byte status);

    /**
     * The chatroom list is bound as itemList.
     */
    List<StormSunChatroomPoolPo> selectByChatroomListAndStatus(@Param("itemList") List<String> itemList,
            @Param("status") Byte status);
}
