/*
 * MyBatis mapper for per-logic-id device configuration: one read, an upsert and an update.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunDeviceConfPo;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunDeviceConfPoMapper {
    StormSunDeviceConfPo selectByLogicId(@Param("logicId") Integer logicId);

    /**
     * Both writes return void, so callers get no affected-row count from them.
     */
    void insertOrUpdate(StormSunDeviceConfPo record);

    void update(StormSunDeviceConfPo record);
}
