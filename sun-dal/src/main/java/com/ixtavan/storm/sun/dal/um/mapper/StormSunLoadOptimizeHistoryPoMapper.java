/*
 * Primary-key CRUD over load optimize history rows with Integer ids, plus lookups by one chatroom
 * string or by a list of them.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunLoadOptimizeHistoryPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunLoadOptimizeHistoryPoMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(StormSunLoadOptimizeHistoryPo po);

    int insertSelective(StormSunLoadOptimizeHistoryPo po);

    StormSunLoadOptimizeHistoryPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunLoadOptimizeHistoryPo po);

    int updateByPrimaryKey(StormSunLoadOptimizeHistoryPo po);

    /**
     * Returns one row or null. MyBatis throws if the chatroom matches more than one row.
     */
    StormSunLoadOptimizeHistoryPo selectByChatroom(@Param("chatroom") String chatroom);

    /**
     * The list of chatroom strings is bound as itemList.
     */
    List<StormSunLoadOptimizeHistoryPo> selectByChatroomList(@Param("itemList") List<String> itemList);
}
