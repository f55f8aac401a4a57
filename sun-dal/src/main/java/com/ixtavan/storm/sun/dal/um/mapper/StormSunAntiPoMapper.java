/*
 * MyBatis mapper for StormSunAntiPo with three operations: an upsert, a read of rows before a
 * given time, and a mark call that takes row ids.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunAntiPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunAntiPoMapper {
    int insertOrUpdate(StormSunAntiPo record);

    /**
     * The Date is bound as before.
     */
    List<StormSunAntiPo> delta(@Param("before") Date before);

    /**
     * Takes the ids as a List of Long, bound as ids.
     */
    int mark(@Param("ids") List<Long> ids);
}
