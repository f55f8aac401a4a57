/*
 * Stores directed friend relations between a fromUsername and a toUsername. It inserts them singly
 * or in a batch, looks them up from either side or across two username collections, and deletes
 * them by pair or by id.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunFriendRelationPoMapper {
    int insert(StormSunFriendRelationPo po);

    /**
     * Takes the batch bound as itemList. The returned count covers only the rows the database
     * actually inserted.
     */
    int insertBatchIgnore(@Param("itemList") List<StormSunFriendRelationPo> poList);

    List<StormSunFriendRelationPo> selectByFromUsername(@Param("fromUsername") String fromUsername);

    /**
     * Binds two separate collections, fromUsernames and toUsernames, which the statement combines.
     */
    List<StormSunFriendRelationPo> selectByFromUsernamesAndToUsernames(@Param("fromUsernames") Collection<String> fromUsernames, @Param("toUsernames") Collection<String> toUsernames);

    List<StormSunFriendRelationPo> selectByToUsername(@Param("toUsername") String toUsername);

    /**
     * Takes the two usernames as usernameA and usernameB, with neither one named as the from side.
     * deleteByFromUsernameAndToUsername, below it, keeps the from/to order.
     */
    int deleteByTwoSides(@Param("usernameA") String usernameA, @Param("usernameB") String usernameB);

    int deleteByFromUsernameAndToUsername(@Param("fromUsername") String fromUsername, @Param("toUsername") String toUsername);

    /**
     * Takes a list of Long ids bound as itemList, so a single call can remove several rows.
     */
    int deleteByPrimaryKey(@Param("itemList") List<Long> idList);

    /**
     * Returns only usernames, not relation rows.
     */
    List<String> getBiDirectionFriendList(@Param("username") String username);
    
    List<StormSunFriendRelationPo> selectFriendsCount(@Param("fromUsernames") Collection<String> fromUsernames);
}
