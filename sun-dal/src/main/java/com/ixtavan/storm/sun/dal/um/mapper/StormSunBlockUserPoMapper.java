/*
 * MyBatis mapper for the blocked-user table: a read by cluster that returns strings, single and
 * batch ignore-inserts, and a delete by usernames.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunBlockUserPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunBlockUserPoMapper {
    /**
     * Returns plain strings, not StormSunBlockUserPo objects.
     */
    List<String> selectByCluster(@Param("cluster") Integer cluster);

    /**
     * The list is bound as blockList and the single record as blockPo; these are the names the
     * statements use.
     */
    int insertBatchIgnore(@Param("blockList") List<StormSunBlockUserPo> blockList);

    int insertIgnore(@Param("blockPo") StormSunBlockUserPo blockPo);

    int deleteByUsernames(@Param("usernameList") List<String> usernameList);
}
