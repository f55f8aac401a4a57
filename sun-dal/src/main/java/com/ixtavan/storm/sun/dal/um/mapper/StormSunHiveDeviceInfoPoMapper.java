/*
 * Primary-key CRUD over device info rows with Integer ids. It adds a selective update keyed by
 * clickId, a single-row read by clickId, and a read by a list of statuses.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunHiveDeviceInfoPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunHiveDeviceInfoPoMapper {

    int deleteByPrimaryKey(Integer id);

    int insert(StormSunHiveDeviceInfoPo po);

    int insertSelective(StormSunHiveDeviceInfoPo po);

    StormSunHiveDeviceInfoPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunHiveDeviceInfoPo po);

    int updateByPrimaryKey(StormSunHiveDeviceInfoPo po);

    /**
     * The clickId that picks the row comes from the po itself, together with the values to write.
     */
    int updateByClickIdSelective(StormSunHiveDeviceInfoPo po);

    /**
     * Returns one row, or null when no row has the given clickId. MyBatis throws if more than one
     * row comes back.
     */
    StormSunHiveDeviceInfoPo getByClickIdForUpdate(@Param("clickId") Integer clickId);

    /**
     * Statuses here are Integer values bound as statusList, unlike the Byte statuses the other
     * mappers use.
     */
    List<StormSunHiveDeviceInfoPo> getDeviceListByStatus(@Param("statusList") List<Integer> statusList);
}
