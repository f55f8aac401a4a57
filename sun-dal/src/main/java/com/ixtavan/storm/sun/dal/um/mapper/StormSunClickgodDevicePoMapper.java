/*
 * MyBatis mapper for StormSunClickgodDevicePo with primary-key CRUD, a read of the highest click
 * id and a lookup by click id.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunClickgodDevicePo;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunClickgodDevicePoMapper {
    int deleteByPrimaryKey(Integer clickId);

    int insert(StormSunClickgodDevicePo record);

    int insertSelective(StormSunClickgodDevicePo record);

    StormSunClickgodDevicePo selectByPrimaryKey(Integer clickId);

    int updateByPrimaryKeySelective(StormSunClickgodDevicePo record);

    int updateByPrimaryKey(StormSunClickgodDevicePo record);

    /**
     * Returns a boxed Integer, so callers must be ready to handle null.
     */
    Integer getMaxClickIdPo();

    StormSunClickgodDevicePo getDeviceByClickId(@Param("clickId") Integer clickId);

}
