/*
 * Declares MyBatis persistence calls for friend-request records: one stores a record, and one
 * fetches a single record by logic id and sender username.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunFriendRequestPo;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunFriendRequestPoMapper {

	/**
	 * MyBatis returns the affected row count here.
	 */
	int insert(StormSunFriendRequestPo po);

	/**
	 * Single-row result: null when no request matches.
	 */
	StormSunFriendRequestPo selectLatestByLogicIdAndFromUsername(@Param("logicId") Integer logicId, @Param("fromUsername") String fromUsername);
}
