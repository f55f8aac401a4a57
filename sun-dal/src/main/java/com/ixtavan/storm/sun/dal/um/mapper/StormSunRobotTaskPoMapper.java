/*
 * Stores robot tasks with Long ids, singly or as a batch under itemList. Besides primary-key CRUD,
 * it has two bulk status changes over a list of task ids.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunRobotTaskPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunRobotTaskPoMapper {
    int deleteByPrimaryKey(Long id);

    int insert(StormSunRobotTaskPo po);

    int insertBatch(@Param("itemList") List<StormSunRobotTaskPo> itemList);


    int insertSelective(StormSunRobotTaskPo po);

    StormSunRobotTaskPo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(StormSunRobotTaskPo po);

    /**
     * The ids are bound as recordList. prevStatus, afterStatus and logicId are primitives, so none
     * of them can be null. The returned count says how many of the listed tasks changed, and it
     * can be lower than the list size.
     */
    int updateLogicIdAndStatusByTaskIdsAndStatus(@Param("recordList") List<Long> idList, @Param("prevStatus") byte prevStatus, @Param("afterStatus") byte afterStatus, @Param("logicId") int logicId);

    /**
     * Same binding as the method above but without a logicId, so only the status values are
     * passed.
     */
    int updateStatusByTaskIdsAndStatus(@Param("recordList") List<Long> idList, @Param("prevStatus") byte prevStatus, @Param("afterStatus") byte afterStatus);

    int updateByPrimaryKeyWithBLOBs(StormSunRobotTaskPo po);

    int updateByPrimaryKey(StormSunRobotTaskPo po);
}
