/*
 * Keeps an in-memory list of bind records, rebuilt from the database by a timer and handed out as
 * copies. reload() joins status-1 allocations with devices by logic id and with entity units by
 * the entity parsed from each queue key. It keeps only valid records and swaps in the whole new
 * list. getAll() and add() share the object lock but reload() does not, so a record added with
 * add() lasts only until the next reload replaces the list.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BindRecordCacheImpl implements BindRecordCache {

    /**
     * 5 × 60 × 1000 = 300000 ms, so the reload repeats every five minutes.
     */
    private static final long PERIOD = 5 * 60 * 1000L;

    private volatile List<BindRecord> origin;

    private Timer timer = null;

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunEntityUnitPoMapper entityUnitPoMapper;

    public BindRecordCacheImpl() {
        this.origin = new LinkedList<>();
    }

    @Override
    public synchronized List<BindRecord> getAll() {
        // Returns a copy, so callers can iterate or change the result without touching the cached
        // list. It is taken under the lock add() holds.
        return new ArrayList<>(origin);
    }

    @Override
    public synchronized void add(BindRecord bindRecord) {
        if (bindRecord != null) {
            origin.add(bindRecord);
        }
    }

    @Override
    public void reload() {
        try {
            log.debug("---------------- RELOAD BEGIN ----------------");
            List<StormSunAllocationPo> allChatroomManagedAllocationList =
                    allocationPoMapper.selectByStatusAndQueueKeyLike((byte) 1, "c_%");
            // toMap throws IllegalStateException if two devices share a logic id, or two units
            // share an entity; the catch below logs it and the previous list stays in place.
            Map<Integer, StormSunDevicePo> deviceTable =
                    devicePoMapper.selectAll().stream()
                            .collect(Collectors.toMap(StormSunDevicePo::getLogicId, Function.identity()));
            Map<String, StormSunEntityUnitPo> unitTable =
                    entityUnitPoMapper.selectAll().stream()
                            .collect(Collectors.toMap(StormSunEntityUnitPo::getEntity, Function.identity()));
            List<BindRecord> result = new LinkedList<>();
            for (StormSunAllocationPo allocationPo : allChatroomManagedAllocationList) {
                // Entity and role come from parsing the allocation's queue key string, not from
                // separate columns.
                QueueKey queueKey = new QueueKey(allocationPo.getQueueKey());
                StormSunDevicePo device = deviceTable.get(allocationPo.getLogicId());
                StormSunEntityUnitPo entityUnit = unitTable.get(queueKey.getEntity());
                // A missing device or unit gives a null cluster or unit instead of skipping the
                // row; isValid() then decides whether the record is kept or only logged.
                BindRecord bindRecord = new BindRecord(device == null ? null : device.getCluster(),
                        allocationPo.getLogicId(), queueKey.getEntity(), queueKey.getRole(),
                        entityUnit == null ? null : entityUnit.getUnit());
                if (bindRecord.isValid()) {
                    result.add(bindRecord);
                } else {
                    log.warn("{} bindRecord[{}]", "PARAM_ERROR", LogUtil.toString(bindRecord));
                }
            }
            // Assigned only after the whole list is built, so readers never see a half-finished
            // reload.
            this.origin = result;
            if (log.isDebugEnabled()) {
                log.debug(LogUtil.toString(origin));
            }
            log.debug("---------------- RELOAD  END  ----------------");
        } catch (Exception e) {
            log.error("SYS_ERROR", e);
        }
    }

    @PostConstruct
    private void post() {
        // A daemon timer does not keep the JVM alive; delay 0 runs the first load as soon as the
        // bean is initialised.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reload();
            }
        }, 0, PERIOD);
    }

    @PreDestroy
    private void destroy() {
        // Stops further runs; a reload already in progress still finishes.
        timer.cancel();
    }
}
