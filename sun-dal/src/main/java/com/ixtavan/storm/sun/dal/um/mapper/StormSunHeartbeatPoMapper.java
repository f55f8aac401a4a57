/*
 * Records device heartbeats keyed by logicId. Rows are written by upsert or insert-ignore, touched
 * by logicId, and read all at once, for a list of logicIds, or for a start–end Date window.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunHeartbeatPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunHeartbeatPoMapper{

	int insertOrUpdate(StormSunHeartbeatPo po);

	int insertIgnore(StormSunHeartbeatPo po);

	/**
	 * Only the logicId is passed in, so any value this update writes must come from the statement
	 * itself.
	 */
	int updateByLogicId(@Param("logicId") Integer logicId);

	/**
	 * Both Date bounds are bound by name, as start and end.
	 */
	List<StormSunHeartbeatPo> selectByTime(@Param("start") Date start,@Param("end") Date end);

	List<StormSunHeartbeatPo> selectAll();

	List<StormSunHeartbeatPo> selectByLogicIds(@Param("logicIds") List<Integer> logicIds);
}
