/*
 * Primary-key CRUD over operation rows with Integer ids, plus status changes by operation id, by a
 * list of ids, or by clickId with an isReboot flag. It also reads operations by status and
 * isReboot, optionally limited by an expireTime, and reads the largest operation id.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunHiveOperationInfoPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunHiveOperationInfoPoMapper {

    int deleteByPrimaryKey(Integer id);

    int insert(StormSunHiveOperationInfoPo po);

    int insertSelective(StormSunHiveOperationInfoPo po);

    StormSunHiveOperationInfoPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunHiveOperationInfoPo po);

    int updateByPrimaryKey(StormSunHiveOperationInfoPo po);

    /**
     * The operation id is a Long here, while updateStatusByOperIdList takes Integer ids. A caller
     * passing ids from one method to the other must convert them.
     */
    int updateStatusByOperId(@Param("operationId") Long operationId, @Param("status") Byte status);

    List<StormSunHiveOperationInfoPo> getOperationListByStatus(@Param("status") Byte status, @Param("isReboot") Byte isReboot);

    /**
     * The return type is boxed Integer, so a null result, for example from an empty table, can be
     * returned instead of making MyBatis fail on a primitive int.
     */
    Integer getMaxOperationIdForUpdate();

    int updateStatusByClickIdAndIsReboot(@Param("clickId") Integer clickId, @Param("isReboot") Byte isReboot, @Param("status") Byte status);

    /**
     * The statement receives an expireTime Date next to the status and isReboot filters, all bound
     * by name.
     */
    List<StormSunHiveOperationInfoPo> getExpireOperationListByStatus(@Param("status") Byte status, @Param("isReboot") Byte isReboot, @Param("expireTime") Date expireTime);

    int updateStatusByOperIdList(@Param("operationIdList") List<Integer> operationIdList, @Param("status") Byte status);
}
