/*
 * MyBatis mapper with primary-key CRUD for StormSunChatroomUserRelationPo, keyed by a Long id.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunChatroomUserRelationPo;

import org.springframework.stereotype.Repository;

@Repository
public interface StormSunChatroomUserRelationPoMapper {
    /**
     * Every primary-key method here takes a Long, unlike the Integer keys in the other mappers.
     */
    int deleteByPrimaryKey(Long id);

    int insert(StormSunChatroomUserRelationPo record);

    int insertSelective(StormSunChatroomUserRelationPo record);

    StormSunChatroomUserRelationPo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(StormSunChatroomUserRelationPo record);

    int updateByPrimaryKey(StormSunChatroomUserRelationPo record);
}
