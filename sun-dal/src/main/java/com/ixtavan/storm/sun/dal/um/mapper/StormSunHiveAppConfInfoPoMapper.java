/*
 * Primary-key CRUD over app configuration rows with Integer ids. It adds a bulk read by clickId
 * list and a write keyed on clickId and app type.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunHiveAppConfInfoPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunHiveAppConfInfoPoMapper {

    int deleteByPrimaryKey(Integer id);

    int insert(StormSunHiveAppConfInfoPo po);

    int insertSelective(StormSunHiveAppConfInfoPo po);

    StormSunHiveAppConfInfoPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunHiveAppConfInfoPo po);

    int updateByPrimaryKey(StormSunHiveAppConfInfoPo po);

    List<StormSunHiveAppConfInfoPo> getListByClickIdList(@Param("clickIdList") List<Integer> clickIdList);

    int insertDuplicateUpdateByClickIdAndAppType(StormSunHiveAppConfInfoPo appConfInfoPo);
}
