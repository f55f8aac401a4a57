/*
 * Resolves a chatroom to its unit through StormSunEntityUnitPoMapper.selectByEntity. If no mapping
 * exists, it logs an error and returns 0 rather than throwing.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UnitBoost {

    private static final Logger log = LoggerFactory.getLogger(UnitBoost.class);
    @Resource
    private StormSunEntityUnitPoMapper stormSunEntityUnitPoMapper;

    /**
     * 获取Chatroom对应的unit
     */
    public int queryUnit(String chatroom) {
        StormSunEntityUnitPo unitPo = stormSunEntityUnitPoMapper.selectByEntity(chatroom);
        // 0 is what callers get for a missing row and for a row with a null unit, so it cannot be
        // told apart from a stored unit of 0.
        int result = 0;
        if (unitPo == null || unitPo.getUnit() == null) {
            // The first placeholder is filled with the literal CONSISTENT_ERROR, so these lines
            // can be searched by that word.
            log.error("{} chatroom[{}]", "CONSISTENT_ERROR", chatroom);
        } else {
            result = unitPo.getUnit();
        }
        return result;
    }
}
