/*
 * Reads the exclusive table that links units to logic ids, and combines it with device rows from
 * StormSunDevicePoMapper. The two mappers are the only shared state. Each method runs its own
 * query and shapes the result in memory: a membership test, an intersection with available
 * devices, or a grouping by unit.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.sun.dal.po.StormSunExclusivePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunExclusivePoMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExclusiveBoost {

    private static final Logger log = LoggerFactory.getLogger(ExclusiveBoost.class);
    /**
     * Serves both as the value returned by toFansClusterUnit and as the limit passed to
     * selectLogicIdsGTLimit.
     */
    private static final Integer BASE_UNIT_NUM = 1_000_000;
    @Resource
    private StormSunExclusivePoMapper stormSunExclusivePoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;

    public Integer toFansClusterUnit() {
        return BASE_UNIT_NUM;
    }

    /**
     * logicId是否在粉赛云中
     */
    public boolean isFansClusterRobot(Integer logicId) {
        // 查询全部粉赛云logicId
        List<Integer> fansClusterLogicIds = stormSunExclusivePoMapper.selectLogicIdsGTLimit(BASE_UNIT_NUM);
        // A null or empty result yields false. The full id list is queried again on every call.
        if (CollectionUtils.isNotEmpty(fansClusterLogicIds) && fansClusterLogicIds.contains(logicId)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same codes as DeviceBoost.availableMaster (status 0, specialized 2). The result
     * keeps the order of selectLogicIdsByUnit and contains only ids that are also in
     * availableMasters.
     */
    public List<Integer> availableLogicIdsByUnit(Integer unit) {
        List<Integer> availableMasters = devicePoMapper.selectLogicIdByStatusAndSpecialized((byte) 0, (byte) 2);
        return stormSunExclusivePoMapper.selectLogicIdsByUnit(unit).stream().filter(logicId -> availableMasters.contains(logicId)).collect(Collectors.toList());
    }

    public List<Integer> allLogicIds() {
        return stormSunExclusivePoMapper.selectAllLogicIds();
    }

    /**
     * Example: rows (unit 5, logic 10), (unit 5, logic 11) and (unit 7, logic 12) give {5=[10,
     * 11], 7=[12]}. A null unit becomes the HashMap's null key.
     */
    public Map<Integer, List<Integer>> getUnit2LogicId() {
        List<StormSunExclusivePo> allExclusivePo = stormSunExclusivePoMapper.selectAll();
        Map<Integer, List<Integer>> unit2LogicId = new HashMap<>();
        allExclusivePo.forEach(po -> {
            Integer logicId = po.getLogicId();
            Integer unit = po.getUnit();
            group(unit2LogicId, unit, logicId);
        });
        return unit2LogicId;
    }

    /** 按key分组，将value追加到对应列表中 */
    private void group(Map<Integer, List<Integer>> map, Integer key, Integer value) {
        // A new list has to be put into the map. Putting a list that is already there just
        // replaces it with itself.
        List<Integer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(value);
        map.put(key, list);
    }

}
