/*
 * Tests device-related mappers, the exclusive-unit boost and DeviceService.queryDeviceConf against
 * a real database. The first test moves statuses on device, banned-record and task-callback rows
 * only when their previous status matches. The second reloads the role configuration seeded by
 * schema.sql and checks which block users a master's configuration collects. The third sets up
 * robots with different roles, statuses and exclusive units and checks the availability and
 * username queries.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.biz.service.device.DeviceService;
import com.ixtavan.storm.sun.dal.po.StormSunBlockUserPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunTaskCallbackPo;
import com.ixtavan.storm.sun.dal.um.boost.ExclusiveBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBannedRecordPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBlockUserPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunTaskCallbackPoMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

public class DalDeviceTest extends ProgramTest {

    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunBannedRecordPoMapper bannedRecordPoMapper;
    @Resource
    private StormSunTaskCallbackPoMapper taskCallbackPoMapper;
    @Resource
    private StormSunBlockUserPoMapper blockUserPoMapper;
    @Resource
    private ExclusiveBoost exclusiveBoost;
    @Resource
    private DeviceService deviceService;

    @Before
    public void setUp() {
        clean("storm_sun_device", "storm_sun_banned_record", "storm_sun_task_callback",
                "storm_sun_block_user", "storm_sun_exclusive", "storm_sun_device_conf");
    }

    /**
     * The username is always "wx" plus the logic id, for example wx3 for robot 3. cluster may be
     * null for tests that do not use it.
     */
    private void device(int logicId, int specialized, int status, Integer cluster) {
        jdbc().update("INSERT INTO storm_sun_device (logic_id, wechat_username, specialized, status, cluster) VALUES (?, ?, ?, ?, ?)",
                logicId, "wx" + logicId, specialized, status, cluster);
    }

    /** Conditional status moves change a row once and return 0 once the status moved on. */
    @Test
    public void statusMovesCheckPreviousStatus() {
        device(1, 2, 9, null);
        // 9 matches the stored status, so the row moves to 2. The next call still expects 9 and
        // changes nothing.
        assertEquals(1, devicePoMapper.updateStatusByLogicIdAndPrevStatus(1, (byte) 9, (byte) 2));
        assertEquals(0, devicePoMapper.updateStatusByLogicIdAndPrevStatus(1, (byte) 9, (byte) 0));

        jdbc().update("INSERT INTO storm_sun_banned_record (logic_id, status, banned_time) VALUES (1, 1, NOW())");
        int recordId = bannedRecordPoMapper.selectByLogicIdList(Collections.singletonList(1)).get(0).getId();
        assertEquals(1, bannedRecordPoMapper.updateStatusByIdAndPrevStatus(recordId, (byte) 1, (byte) 3));
        // The record already moved to 3, so the repeat finds no row still at status 1.
        assertEquals(0, bannedRecordPoMapper.updateStatusByIdAndPrevStatus(recordId, (byte) 1, (byte) 3));

        StormSunTaskCallbackPo callback = new StormSunTaskCallbackPo();
        callback.setKey("room1");
        callback.setType(2);
        callback.setStatus((byte) 1);
        taskCallbackPoMapper.insert(callback);
        // The callback is looked up again by key, type and status to learn the id the insert
        // assigned.
        long callbackId = taskCallbackPoMapper.selectByKeyAndTypeAndStatus("room1", 2, (byte) 1).get(0).getId();
        assertEquals(1, taskCallbackPoMapper.updateStatus(callbackId, (byte) 1, (byte) 3));
        assertEquals(0, taskCallbackPoMapper.updateStatus(callbackId, (byte) 1, (byte) 3));
        // After the move to 3, no callback for room1 of type 2 is left at status 1.
        assertTrue(taskCallbackPoMapper.selectByKeyAndTypeAndStatus("room1", 2, (byte) 1).isEmpty());
    }

    /** On a fresh schema: the role conf row exists; a master gets its cluster's and the global (-1) block users. */
    @Test
    public void masterConfHasClusterAndGlobalBlockUsers() {
        // other tests empty the table: put back the rows schema.sql seeds
        clean("storm_sun_device_specialized_conf");
        // Each seed statement is run as one line, so every INSERT IGNORE for that table in
        // schema.sql must fit on a single line.
        new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)).lines()
                .filter(line -> line.startsWith("INSERT IGNORE INTO storm_sun_device_specialized_conf")).forEach(jdbc()::execute);
        // A master in cluster 5, so its configuration should take block users of cluster 5 and of
        // the global cluster −1.
        device(1, 2, 0, 5);
        // Four entries contain one repeat of (5, u5), so 3 rows are stored.
        assertEquals(3, blockUserPoMapper.insertBatchIgnore(Arrays.asList(new StormSunBlockUserPo(5, "u5"),
                new StormSunBlockUserPo(-1, "g"), new StormSunBlockUserPo(6, "u6"), new StormSunBlockUserPo(5, "u5"))));
        assertEquals(0, blockUserPoMapper.insertBatchIgnore(Collections.emptyList()));
        DeviceConf conf = deviceService.queryDeviceConf(1);
        // u6 belongs to cluster 6 and is left out, leaving u5 from the device's cluster plus the
        // global g.
        assertEquals(new HashSet<>(Arrays.asList("u5", "g")), conf.getBlockUsernames());
    }

    /** Available masters outside the exclusive units (no exclusion when the list is empty); unit 1000000 is the fans cluster. */
    @Test
    public void availableDevicesAndExclusiveUnits() {
        device(1, 2, 0, null);
        device(2, 2, 0, null);
        // Robot 3 is a master but has status 1, and robot 4 has role 1, so neither counts as an
        // available master below.
        device(3, 2, 1, null);
        device(4, 1, 2, null);
        // Robots 1, 2 and 3 are spread over the fans unit 1000000 and unit 7.
        jdbc().update("INSERT INTO storm_sun_exclusive (logic_id, unit) VALUES (1, 1000000), (2, 7), (3, 7)");
        assertEquals(Arrays.asList(1, 2), logicIds(devicePoMapper.selectAvailableNotIn((byte) 2, Collections.emptyList())));
        // A list holding 1 removes robot 1, leaving robot 2.
        assertEquals(Collections.singletonList(2), logicIds(devicePoMapper.selectAvailableNotIn((byte) 2, Collections.singletonList(1))));
        // Robot 3 is also in unit 7 but is unavailable with status 1, so only robot 2 is returned.
        assertEquals(Collections.singletonList(2), exclusiveBoost.availableLogicIdsByUnit(7));
        assertTrue(exclusiveBoost.isFansClusterRobot(1));
        assertFalse(exclusiveBoost.isFansClusterRobot(2));
        // wx4, the role-1 robot with status 2, is left out of the list.
        assertEquals(Arrays.asList("wx1", "wx2", "wx3"), devicePoMapper.getUsernameListExceptFB());
        // wx3 has status 1, which is not among the requested 0 and 3, so only robot 1 matches.
        assertEquals(Collections.singletonList(1), logicIds(devicePoMapper.selectByUsernameListAndStatusList(
                Arrays.asList("wx1", "wx3"), Arrays.asList((byte) 0, (byte) 3))));
        assertTrue(devicePoMapper.selectByLogicIdList(Collections.emptyList()).isEmpty());
        assertEquals(0, devicePoMapper.updateStatusAndNoteByLogicId(Collections.emptyList(), (byte) 1, "off"));
    }

    private static List<Integer> logicIds(List<StormSunDevicePo> devices) {
        return devices.stream().map(StormSunDevicePo::getLogicId).collect(Collectors.toList());
    }
}
