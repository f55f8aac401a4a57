/*
 * Primary-key CRUD over live history rows with Integer ids. Rows can also be read or have their
 * status changed by a long liveId, and read by a begin-time window between two Dates.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunLiveHistoryPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunLiveHistoryPoMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(StormSunLiveHistoryPo po);

    int insertSelective(StormSunLiveHistoryPo po);

    StormSunLiveHistoryPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunLiveHistoryPo po);

    int updateByPrimaryKeyWithBLOBs(StormSunLiveHistoryPo po);

    int updateByPrimaryKey(StormSunLiveHistoryPo po);

    /**
     * The liveId is a primitive long, so a caller cannot pass null. A missing row comes back as
     * null.
     */
    StormSunLiveHistoryPo selectByLiveId(@Param("liveId") long liveId);

    List<StormSunLiveHistoryPo> selectByBeginTimeBetween(@Param("start") Date start, @Param("end") Date end);

    /**
     * Both arguments are primitives, so the id and the new status must always be given. The
     * returned count is 0 when no row has that liveId.
     */
    int updateStatusByLiveId(@Param("liveId") long liveId, @Param("status") byte status);
}
