/*
 * Exercises the allocation mapper and AllocationBoost against a real database, one
 * robot-to-queue-key row at a time. The first test writes rows through the mapper's upsert and
 * insert-ignore calls and reads them back through the boost's chatroom-level queries. The second
 * test seeds rows with plain SQL and then drives the id-list, queue-key-list and delete calls,
 * including their empty-list cases. Both tests empty the allocation and device tables first, so
 * every count below depends only on the rows a test writes itself.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class DalAllocationTest extends ProgramTest {

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private AllocationBoost allocationBoost;

    /**
     * Clearing storm_sun_device as well keeps device rows from other tests out of the
     * machineIsVirtual join.
     */
    @Before
    public void setUp() {
        clean("storm_sun_allocation", "storm_sun_device");
    }

    /** One row per robot and queue key; managed rows carry machineIsVirtual of the device (0 without one); the newest master wins. */
    @Test
    public void upsertsAndManagedRowsJoinDevice() {
        // Only robot 1 has a device row, and it is virtual, so robot 2's managed row has nothing
        // to join.
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, machine_is_virtual, status) VALUES (1, 'wx1', 1, 0)");
        allocationPoMapper.insertOrUpdate(new StormSunAllocationPo(1, "c_r1_m", (byte) 0));
        // The second upsert on the same (1, c_r1_m) key overwrites status 0 with 1 rather than
        // adding a row.
        allocationPoMapper.insertOrUpdate(new StormSunAllocationPo(1, "c_r1_m", (byte) 1));
        // insertIgnore on an existing key leaves status 1 in place, which the assertion below
        // checks.
        allocationPoMapper.insertIgnore(new StormSunAllocationPo(1, "c_r1_m", (byte) 0));
        allocationPoMapper.insertIgnore(new StormSunAllocationPo(2, "c_r1_m", (byte) 1));
        // Robot 3 holds the slave key c_r1_s with status 0, so it is not among the managed rows
        // returned below.
        allocationPoMapper.insertIgnore(new StormSunAllocationPo(3, "c_r1_s", (byte) 0));
        assertEquals(Byte.valueOf((byte) 1), allocationPoMapper.selectByLogicIdAndQueueKey(1, "c_r1_m").getStatus());

        List<StormSunAllocationPo> managed = allocationBoost.queryManagedAllocationByChatroomList(Arrays.asList("r1", "r2"));
        assertEquals(Arrays.asList(1, 2), managed.stream().map(StormSunAllocationPo::getLogicId).collect(Collectors.toList()));
        assertEquals(Byte.valueOf((byte) 1), managed.get(0).getMachineIsVirtual());
        assertEquals(Byte.valueOf((byte) 0), managed.get(1).getMachineIsVirtual());
        assertEquals(Integer.valueOf(2), allocationBoost.queryMasterLogicId("r1"));
        // querySlaveLogicId finds no slave for r1 even though robot 3's c_r1_s row exists with
        // status 0, while isSlaveInChatroom below still reports robot 3.
        assertNull(allocationBoost.querySlaveLogicId("r1"));
        assertTrue(allocationBoost.isSlaveInChatroom(3, "r1"));
        assertTrue(allocationBoost.queryManagedAllocationByChatroomList(Collections.emptyList()).isEmpty());
    }

    /** Rows restored by id list and released by queue keys; empty lists change nothing. */
    @Test
    public void idListUpdatesAndEmptyLists() {
        // Four rows for three robots: two of them belong to robot 1, and only c_b_s starts at
        // status 1.
        jdbc().update("INSERT INTO storm_sun_allocation (logic_id, queue_key, status) VALUES (1, 'c_a_m', 0), (1, 'l_1', 0), (2, 'c_b_s', 1), (3, 'c_c_m', 0)");
        List<Integer> ids = Collections.singletonList(allocationPoMapper.selectByLogicIdAndQueueKey(1, "c_a_m").getId());
        assertEquals(1, allocationPoMapper.updateStatusByIdList(ids, (byte) 1));
        // The rows at status 1 are c_a_m, just restored, and c_b_s, seeded at 1. c_c_m is still 0,
        // so the count is 2.
        assertEquals(2, allocationPoMapper.selectByQueueKeyListAndStatus(Arrays.asList("c_a_m", "c_b_s", "c_c_m"), (byte) 1).size());
        assertEquals(0, allocationPoMapper.updateStatusByIdList(Collections.emptyList(), (byte) 1));
        assertEquals(0, allocationPoMapper.updateCreateTimeByIdList(Collections.emptyList(), new Date()));
        assertEquals(0, allocationPoMapper.deleteByLogicAndQueueKeyList(1, Collections.emptyList()));
        // Only l_1 belongs to robot 1. c_b_s belongs to robot 2 and stays, so one row is deleted
        // and 4 − 1 = 3 remain.
        assertEquals(1, allocationPoMapper.deleteByLogicAndQueueKeyList(1, Arrays.asList("l_1", "c_b_s")));
        assertEquals(3, jdbc().queryForObject("SELECT COUNT(*) FROM storm_sun_allocation", Integer.class).intValue());
    }
}
