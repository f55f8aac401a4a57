/*
 * MyBatis mapper for StormSunBannedRecordPo with primary-key CRUD, a status update that takes the
 * previous status, and selects by logic id, by status or across all rows.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunBannedRecordPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunBannedRecordPoMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(StormSunBannedRecordPo record);

    int insertSelective(StormSunBannedRecordPo record);

    StormSunBannedRecordPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunBannedRecordPo record);

    /**
     * Offered alongside updateByPrimaryKey; which columns each one writes is set by its mapped
     * statement.
     */
    int updateByPrimaryKeyWithBLOBs(StormSunBannedRecordPo record);

    int updateByPrimaryKey(StormSunBannedRecordPo record);

    /**
     * Takes primitive bytes, so neither status can be null. The returned count is what a caller
     * can check to see whether any row was updated.
     */
    int updateStatusByIdAndPrevStatus(@Param("id") int id, @Param("prevStatus") byte prevStatus,
            @Param("afterStatus") byte afterStatus);

    /**
     * Returns records for many logic ids at once, bound as logicIdList.
     */
    List<StormSunBannedRecordPo> selectByLogicIdList(@Param("logicIdList") List<Integer> logicIdList);

    /**
     * The same logic-id list, narrowed to one status.
     */
    List<StormSunBannedRecordPo> selectByLogicIdListAndStatus(@Param("logicIdList") List<Integer> logicIdList,
            @Param("status") Byte status);

    List<StormSunBannedRecordPo> selectAll();
}
