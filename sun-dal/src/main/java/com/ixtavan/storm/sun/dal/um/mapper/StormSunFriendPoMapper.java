/*
 * Reads, updates and inserts friend rows keyed by username, one at a time or for a list of
 * usernames.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunFriendPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunFriendPoMapper {
    /**
     * The Java parameter is named usernameList, but the statement sees it as itemList.
     */
    List<StormSunFriendPo> selectByUsernames(@Param("itemList") List<String> usernameList);

    StormSunFriendPo selectByUsername(@Param("username") String username);

    int updateByUsername(StormSunFriendPo po);

    int insertIgnoreBatch(List<StormSunFriendPo> resultList);

    int insert(StormSunFriendPo po);
}
