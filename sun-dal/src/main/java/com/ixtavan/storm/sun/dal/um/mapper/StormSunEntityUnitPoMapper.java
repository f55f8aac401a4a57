/*
 * Maintains unit rows keyed by an entity string through upsert, full read, single or bulk lookup,
 * and delete.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunEntityUnitPoMapper {

	int insertOrUpdate(StormSunEntityUnitPo po);

	List<StormSunEntityUnitPo> selectAll();

	StormSunEntityUnitPo selectByEntity(String entity);

	List<StormSunEntityUnitPo> selectByEntityList(@Param("entityList") List<String> entityList);

	int deleteByEntity(@Param("entity") String entity);
}
