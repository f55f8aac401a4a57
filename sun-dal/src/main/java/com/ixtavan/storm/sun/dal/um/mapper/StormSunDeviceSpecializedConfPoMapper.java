/*
 * Reads, upserts and updates the configuration row for one specialized byte value. Both writes
 * return void, so callers get no row count back and cannot tell from the result whether a row
 * changed.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunDeviceSpecializedConfPo;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunDeviceSpecializedConfPoMapper {
    StormSunDeviceSpecializedConfPo selectBySpecialized(@Param("specialized") Byte specialized);

    void insertOrUpdate(StormSunDeviceSpecializedConfPo po);

    void update(StormSunDeviceSpecializedConfPo po);
}
