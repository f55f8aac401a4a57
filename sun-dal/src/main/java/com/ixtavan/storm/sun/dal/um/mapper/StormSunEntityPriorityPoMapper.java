/*
 * Upserts priority rows and reads them back in bulk for a list of entity strings. The list is
 * bound as itemList, and insertOrUpdate returns the row count that the driver reports.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunEntityPriorityPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunEntityPriorityPoMapper{

	int insertOrUpdate(StormSunEntityPriorityPo po);

	List<StormSunEntityPriorityPo> selectByEntityList(@Param("itemList") List<String> itemList);
}
