/*
 * Read-only access to exclusive rows: the full rows, or only their logicIds. The logicIds can be
 * all of them, those for one unit, or those the statement selects using a limitUnit value.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunExclusivePo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunExclusivePoMapper {

	List<StormSunExclusivePo> selectAll();

	List<Integer> selectLogicIdsByUnit(@Param("unit") Integer unit);

	List<Integer> selectAllLogicIds();

	List<Integer> selectLogicIdsGTLimit(@Param("limitUnit") Integer limitUnit);
}
