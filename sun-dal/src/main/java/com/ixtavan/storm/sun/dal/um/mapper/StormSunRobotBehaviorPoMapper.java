/*
 * Writes robot behavior rows with Long ids, either singly or as a batch bound under itemList.
 * Besides primary-key CRUD, it produces RobotBehaviorStat results for a time window.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunRobotBehaviorPo;
import com.ixtavan.storm.sun.dal.po.assist.RobotBehaviorStat;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunRobotBehaviorPoMapper {
    int deleteByPrimaryKey(Long id);

    int insert(StormSunRobotBehaviorPo po);

    int insertSelective(StormSunRobotBehaviorPo po);

    StormSunRobotBehaviorPo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(StormSunRobotBehaviorPo po);

    int updateByPrimaryKeyWithBLOBs(StormSunRobotBehaviorPo po);

    int updateByPrimaryKey(StormSunRobotBehaviorPo po);

    int insertBatch(@Param("itemList") List<StormSunRobotBehaviorPo> itemList);

    /**
     * Returns RobotBehaviorStat objects rather than rows. The window is bound as startTime and
     * endTime.
     */
    List<RobotBehaviorStat> statByTime(@Param("startTime") Date startTime, @Param("endTime") Date endTime);
}
