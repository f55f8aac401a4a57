/*
 * Upserts sync rows keyed by entity and reads them back by a sync byte. updateSyncByEntityList
 * writes one sync value to every entity in the list.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunManageSyncPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunManageSyncPoMapper{

	int insertOrUpdate(StormSunManageSyncPo po);

	int updateSyncByEntityList(@Param("entityList") List<String> entityList, @Param("sync") Byte sync);

	List<StormSunManageSyncPo> selectBySync(@Param("sync") Byte sync);
}
