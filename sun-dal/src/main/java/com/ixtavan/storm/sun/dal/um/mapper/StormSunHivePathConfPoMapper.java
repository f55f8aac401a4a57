/*
 * Primary-key CRUD over path configuration rows with Integer ids. getAllConf takes no arguments.
 * No @Param is needed anywhere, because each method has at most one argument.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunHivePathConfPo;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface StormSunHivePathConfPoMapper {

    int deleteByPrimaryKey(Integer id);

    int insert(StormSunHivePathConfPo po);

    int insertSelective(StormSunHivePathConfPo po);

    StormSunHivePathConfPo selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(StormSunHivePathConfPo po);

    int updateByPrimaryKey(StormSunHivePathConfPo po);

    List<StormSunHivePathConfPo> getAllConf();
}
