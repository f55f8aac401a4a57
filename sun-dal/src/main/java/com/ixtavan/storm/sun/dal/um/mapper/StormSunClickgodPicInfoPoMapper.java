/*
 * MyBatis mapper for StormSunClickgodPicInfoPo with primary-key CRUD and a batch insert.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunClickgodPicInfoPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunClickgodPicInfoPoMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(StormSunClickgodPicInfoPo record);

    int insertSelective(StormSunClickgodPicInfoPo record);

    StormSunClickgodPicInfoPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunClickgodPicInfoPo record);

    int updateByPrimaryKey(StormSunClickgodPicInfoPo record);

    /**
     * The list is bound as picList, and the int result is the insert count MyBatis reports.
     */
    int batchInsert(@Param("picList") List<StormSunClickgodPicInfoPo> picList);

}
