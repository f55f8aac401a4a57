/*
 * Tracks join records keyed by logicId: it inserts a record, reads one record, reads the records
 * selected against a limitDate, and bulk-updates the count and the last join time.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunJoinRecordPo;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;

@Repository
@Component
public interface StormSunJoinRecordPoMapper {
	int insert(StormSunJoinRecordPo po);
	
	/**
	 * Returns the one matching row, or null when there is none.
	 */
	StormSunJoinRecordPo selectByLogicId(@Param("logicId") Integer logicId);

	List<StormSunJoinRecordPo> selectByLTLastJoinTime(@Param("limitDate") Date limitDate);

	/**
	 * One count and one lastJoinTime are applied to every logicId in the collection, so all listed
	 * rows get the same values.
	 */
	int updateCountAndTimeByLogicIdList(@Param("logicIdList") Collection<Integer> logicIdList, @Param("count") Integer count, @Param("lastJoinTime") Date lastJoinTime);
}
