/*
 * Primary-key CRUD over lock rows with Integer ids. The selective and full updates each return the
 * number of rows changed.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunOptimisticLockPo;

import org.springframework.stereotype.Repository;

@Repository
public interface StormSunOptimisticLockPoMapper {

    int deleteByPrimaryKey(Integer id);

    int insert(StormSunOptimisticLockPo po);

    int insertSelective(StormSunOptimisticLockPo po);

    StormSunOptimisticLockPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunOptimisticLockPo po);

    int updateByPrimaryKey(StormSunOptimisticLockPo po);
}
