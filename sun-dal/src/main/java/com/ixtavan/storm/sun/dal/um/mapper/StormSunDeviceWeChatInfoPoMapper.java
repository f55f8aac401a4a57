/*
 * Reads and writes per-device WeChat info rows identified by logicId, either in bulk or one at a
 * time. updateByLogicId has a single po parameter, so both the key and the new values come from
 * that object's properties.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunDeviceWeChatInfoPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunDeviceWeChatInfoPoMapper {
    List<StormSunDeviceWeChatInfoPo> selectByLogicIdList(@Param("logicIds") List<Integer> logicIds);

    StormSunDeviceWeChatInfoPo selectByLogicId(@Param("logicId")Integer logicId);

    int insert(StormSunDeviceWeChatInfoPo po);

    int updateByLogicId(StormSunDeviceWeChatInfoPo po);
}
