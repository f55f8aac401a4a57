/*
 * Registers robot WeChat accounts as devices, reports device state and liveness, and manages
 * per-role and per-device configuration and block lists. Registration holds a Redis lock per
 * username, returns the stored row when the username is known, and otherwise allocates a logic id
 * from a fixed slot range. The new id is guarded by a second Redis lock while the device and a
 * join record are inserted. Config changes are stored as JSON and then pushed to affected devices
 * as sync-conf tasks. Block nicknames and message regexes live in Redis sets, one global and one
 * per cluster.
 */
package com.ixtavan.storm.sun.biz.service.device;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.dto.SortDto;
import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.api.common.dto.request.RegisterRequest;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceAliveStatus;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceReport;
import com.ixtavan.storm.sun.api.common.dto.response.RegisterResult;
import com.ixtavan.storm.sun.api.common.dto.response.RobotStat;
import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.api.common.enumeration.Order;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.api.common.model.DeviceWeChatInfo;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.common.util.PageUtil;
import com.ixtavan.storm.sun.common.util.RetryUtil;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.StormSunBannedRecordPo;
import com.ixtavan.storm.sun.dal.po.StormSunBlockUserPo;
import com.ixtavan.storm.sun.dal.po.StormSunDeviceConfPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunDeviceSpecializedConfPo;
import com.ixtavan.storm.sun.dal.po.StormSunDeviceWeChatInfoPo;
import com.ixtavan.storm.sun.dal.po.StormSunHeartbeatPo;
import com.ixtavan.storm.sun.dal.po.StormSunJoinRecordPo;
import com.ixtavan.storm.sun.dal.um.boost.DeviceBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBannedRecordPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunBlockUserPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDeviceConfPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDeviceSpecializedConfPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDeviceWeChatInfoPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunHeartbeatPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunJoinRecordPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.sal.redis.RedisLock;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 设备接口实现类
 */

@Service
public class DeviceServiceImpl implements DeviceService {
    /**
     * Modulus that maps a logic id to its slot: id % 10000, so ids 5, 10005 and 20005 all sit in
     * slot 5.
     */
    private int roundSize = 10000;

    /**
     * First slot number getFirstIdleSlot tries; defaults to 1.
     */
    @Value("${robot.device.slots.start.num:1}")
    private int slotsStart;

    /**
     * Added to slotsStart to give the last slot tried; with both defaults the search covers slots
     * 1 through 201.
     */
    @Value("${robot.device.slots.count:200}")
    private int slotCount;

    /**
     * Maximum age of a heartbeat, in milliseconds, for queryAliveStatus to report the device
     * alive; the default is two minutes.
     */
    @Value("${heartbeat.timeout.ms:120000}")
    private int heartbeatTimeoutMs;

    @Resource
    private RedisClient redisClient;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunJoinRecordPoMapper stormSunJoinRecordPoMapper;
    @Resource
    private DeviceBoost deviceBoost;
    @Resource
    private StormSunDeviceConfPoMapper deviceConfPoMapper;
    @Resource
    private StormSunDeviceSpecializedConfPoMapper specializedConfPoMapper;
    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunBannedRecordPoMapper bannedRecordPoMapper;
    @Resource
    private StormSunHeartbeatPoMapper heartbeatPoMapper;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private StormSunDeviceWeChatInfoPoMapper deviceWeChatInfoPoMapper;
    @Resource
    private StormSunBlockUserPoMapper blockUserPoMapper;

    /**
     * One instance serves every call, converting DeviceConf to and from the JSON kept in the
     * config tables.
     */
    private final Gson gson = new Gson();

    /**
     * Registers a device from the cluster and role fields carried in the request itself, answering
     * code 0 with the logic id. A username already present returns its existing logic id instead
     * of inserting, so repeated calls give the same id. -11 means another registration for the
     * same username holds the lock; -3 covers a failed save or any thrown error.
     */
    @Override
    public SunApiResponse registerDeviceInfo(RegisterRequest registerRequest) {
        if (!registerRequest.isValid()) {
            return SunApiResponse.paramErrorResponse();
        }
        SunApiResponse response = SunApiResponse.createResponse(0);
        String wechatUsername = registerRequest.getWechatUsername();
        // The lock key is per username and tryLock returns at once, so a concurrent registration
        // of the same account gets -11 instead of waiting and racing the lookup below.
        Lock nameLock = new RedisLock(redisClient, RedisConstant.genLockKey4RobotRegisterUsername(wechatUsername));
        if (!nameLock.tryLock()) {
            return SunApiResponse.createResponse(-11);
        }
        try {
            StormSunDevicePo devicePo = devicePoMapper.selectByUsername(wechatUsername);
            if (devicePo == null) {
                // saveDeviceInfo returns null when its retry loop ends without success; that null
                // is turned into -3 just below.
                devicePo = saveDeviceInfo(genDevicePo(registerRequest));
            }
            if (devicePo == null) {
                return SunApiResponse.createResponse(-3, "error while save device info");
            }
            RegisterResult result = new RegisterResult();
            result.setLogicId(devicePo.getLogicId());
            response.setData(result);
        } catch (Throwable throwable) {
            // Errors escaping the lookup or saveDeviceInfo are reported only as a bare -3; the
            // finally block still releases the name lock.
            return SunApiResponse.createResponse(-3);
        } finally {
            nameLock.unlock();
        }
        return response;
    }

    /**
     * 注册微信与执行任务的设备关系
     */
    @Override
    public SunApiResponse registerDevice(RegisterRequest registerRequest) {
        // Cluster, role and device number come from registParam here, not from the request's own
        // fields. Each rejection below is reported through msg on this success response, so
        // callers must read msg to know whether registration happened; only a failed save or an
        // exception returns -3.
        SunApiResponse response = SunApiResponse.successResponse();

        if (!registerRequest.isValid()) {
            response.setMsg("命令中缺少参数。");
            return response;
        }
        String wechatUsername = registerRequest.getWechatUsername();
        Lock nameLock = new RedisLock(redisClient, RedisConstant.genLockKey4RobotRegisterUsername(wechatUsername));
        if (!nameLock.tryLock()) {
            response.setMsg("该微信号正在注册中，请稍后.");
            return response;
        }
        // The checks from here to the try run outside its finally, so each early return must
        // release the name lock itself, as the following branches do.
        String registParam = registerRequest.getRegistParam(); //格式为 簇#角色#设备号
        if (StringUtils.isEmpty(registParam)) {
            nameLock.unlock();
            response.setMsg("注册参数没有输入。簇#角色#设备号。");
            return response;
        }
        // Only the first three fields are read: "3#2#17#x" is accepted as cluster 3, role 2,
        // device 17, while "3#2" is rejected.
        String[] params = registParam.split("#");
        if (params.length < 3) {
            nameLock.unlock();
            response.setMsg("注册参数不够啊。簇#角色#设备号。");
            return response;
        }

        // A field that is empty or not a decimal int, such as "a" or "99999999999", becomes null
        // and fails the check below.
        Integer cluster = toInteger(params[0]);
        Integer specialized = toInteger(params[1]);
        Integer deviceId = toInteger(params[2]);
        if (cluster == null || specialized == null || deviceId == null) {
            nameLock.unlock();
            response.setMsg("注册参数错误。簇#角色#设备号。");
            return response;
        }
        // A role past the byte range is refused rather than wrapped onto another role.
        if (specialized != specialized.byteValue() || !DeviceConstant.ALL_SPECIALIZED.contains(specialized.byteValue())) {
            nameLock.unlock();
            response.setMsg("机器人角色参数出错啦，没有这种类型的。");
            return response;
        }

        try {
            // An already registered username is answered with its stored cluster, role, device
            // number and online state, not the values just sent; nothing is updated.
            StormSunDevicePo devicePo = devicePoMapper.selectByUsername(wechatUsername);
            if (devicePo != null) {
                RegisterResult result = new RegisterResult();
                result.setLogicId(devicePo.getLogicId());
                response.setData(result);

                response.setMsg(genExistHint(devicePo.getCluster(), devicePo.getSpecialized(), devicePo.getDeviceId(), devicePo.getStatus()));
                return response;

            }

            // The requested device number is refused if any device returned by
            // deviceBoost.onlineDevices() already uses it; this early return sits inside the try,
            // so finally unlocks.
            List<Integer> allDeviceId = deviceBoost.onlineDevices().stream().map(StormSunDevicePo::getDeviceId).collect(Collectors.toList());

            if (allDeviceId.contains(deviceId)) {
                response.setMsg("设备号码已存在，重新分配下再尝试。");
                return response;
            }
            // The role is stored as the byte checked above, and the new row starts with status 10,
            // as in genDevicePo.
            devicePo = genDevicePoNew(registerRequest, cluster, specialized.byteValue(), deviceId);
            devicePo = saveDeviceInfo(devicePo);
            if (devicePo != null) {
                RegisterResult result = new RegisterResult();
                result.setLogicId(devicePo.getLogicId());
                response.setData(result);

                response.setMsg(genHint(cluster, specialized.byteValue(), deviceId));

                return response;

            }
            // Reached when saveDeviceInfo gave up; unlike the checks above this returns error code
            // -3.
            return SunApiResponse.createResponse(-3, "error while save device info");


        } catch (Throwable throwable) {
            return SunApiResponse.createResponse(-3);
        } finally {
            nameLock.unlock();
        }

    }

    /**
     * Returns null for empty or unparsable text, so callers need a single null check per field.
     */
    private Integer toInteger(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the reply shown after a new registration, naming the role through
     * DeviceConstant.SPECIALIZED_NAME.
     */
    private String genHint(Integer cluster, Byte specialized, Integer deviceId) {
        String roleName = DeviceConstant.SPECIALIZED_NAME.get(specialized);
        return cluster + "簇 " + roleName + " 注册成功\n" + "设备号: " + deviceId +
                "\n如有偏差，火速联系开发人员，不要客气~";
    }

    /**
     * Same reply shape for an existing registration, adding 已上线 when the stored status is in
     * ONLINE_DEVICE_STATUS and 已下线 otherwise.
     */
    private String genExistHint(Integer cluster, Byte specialized, Integer deviceId, Byte status) {
        String roleName = DeviceConstant.SPECIALIZED_NAME.get(specialized);
        String onlineHint = DeviceConstant.ONLINE_DEVICE_STATUS.contains(status)?"已上线":"已下线";
        return "该微信已存在注册表内：\n" + cluster + "簇 " + roleName + " \n" + "设备号: " + deviceId + "\n" + onlineHint +
                "\n如有偏差，火速联系开发人员，不要客气~";
    }

    /**
     * Copies cluster and role straight from the request and sets no device number, unlike
     * genDevicePoNew; new rows start with status 10.
     */
    private StormSunDevicePo genDevicePo(RegisterRequest registerRequest) {
        StormSunDevicePo devicePo = new StormSunDevicePo();
        devicePo.setWechatUsername(registerRequest.getWechatUsername());
        devicePo.setWechatAlias(registerRequest.getWechatAlias());
        devicePo.setMachineIsVirtual(registerRequest.getMachineIsVirtual());
        devicePo.setMachineInfo(registerRequest.getMachineInfo());
        devicePo.setSpecialized(registerRequest.getSpecialized());
        devicePo.setCluster(registerRequest.getCluster());
        devicePo.setQrCode(registerRequest.getQrCode());
        devicePo.setIp(registerRequest.getIp());
        devicePo.setStatus((byte) 10);
        return devicePo;
    }

    /**
     * Copies the account and machine fields from the request but takes cluster, role and device
     * number from the parsed registParam.
     */
    private StormSunDevicePo genDevicePoNew(RegisterRequest registerRequest,
                                            Integer cluster, Byte specialized, Integer deviceId) {
        StormSunDevicePo devicePo = new StormSunDevicePo();
        devicePo.setWechatUsername(registerRequest.getWechatUsername());
        devicePo.setWechatAlias(registerRequest.getWechatAlias());
        devicePo.setMachineIsVirtual(registerRequest.getMachineIsVirtual());
        devicePo.setMachineInfo(registerRequest.getMachineInfo());
        devicePo.setSpecialized(specialized);
        devicePo.setCluster(cluster);
        devicePo.setDeviceId(deviceId);
        devicePo.setQrCode(registerRequest.getQrCode());
        devicePo.setIp(registerRequest.getIp());
        devicePo.setStatus((byte) 10);
        return devicePo;
    }

    /**
     * Each attempt allocates an id from the current rows, then takes a Redis lock on that id so
     * two registrations that computed the same id cannot both insert it. An attempt that misses
     * the lock throws, and RetryUtil runs further attempts under its RetryForever(10) policy. On
     * success devicePo carries the logic id; a false result becomes null.
     */
    private StormSunDevicePo saveDeviceInfo(StormSunDevicePo devicePo) throws Throwable {
        boolean success = RetryUtil.retryOnThrowable(Throwable.class, new RetryUtil.RetryForever(10), () -> {
            int logicId = allocateOneLogicId();
            Lock logicIdLock = new RedisLock(redisClient, RedisConstant.genLockKey4RobotRegisterLogicId(logicId));
            if (logicIdLock.tryLock()) {
                devicePo.setLogicId(logicId);
                try {
                    devicePoMapper.insert(devicePo);
                    // The join record for the new logic id is written in the same attempt, while
                    // the id lock is still held.
                    stormSunJoinRecordPoMapper.insert(new StormSunJoinRecordPo(devicePo.getLogicId(), 0, new Date()));
                    return true;
                } finally {
                    logicIdLock.unlock();
                }
            }
            // Signals a lost lock race to RetryUtil; the next attempt recomputes the id from a
            // fresh read of all devices.
            throw new Exception();
        });
        return success ? devicePo : null;
    }

    /**
     * Reads every device row on each call, so the cost of one attempt grows with the table.
     */
    private int allocateOneLogicId() {
        // 逻辑id对roundSize取余即为位置；位置已被用过时，在该位置最大逻辑id上再加roundSize
        List<StormSunDevicePo> devicePoList = devicePoMapper.selectAll();
        Set<Integer> logicIdTakenUp = devicePoList.stream().map(StormSunDevicePo::getLogicId).collect(Collectors.toSet());// 已经占据的逻辑id
        // A slot is the remainder mod roundSize: logic ids 10003 and 3 both occupy slot 3.
        Set<Integer> locationTakenUp = logicIdTakenUp.stream().map(id -> id % roundSize).collect(Collectors.toSet());// 已经占据的位置
        // With ids {1, 10002} taken, slots {1, 2} are busy and, with slotsStart 1, slot 3 is
        // returned.
        Integer slotIdle = getFirstIdleSlot(locationTakenUp);
        if (slotIdle == null) {
            // Raised when every slot in the configured range is occupied.
            throw new ResourceNotEnoughException("no idle slot that device can be put in.");
        }
        Optional<Integer> maxLogicIdTakenThisSlot = devicePoList.stream().map(StormSunDevicePo::getLogicId)
                .filter(id -> id % roundSize == slotIdle).max(Integer::compareTo);
        return maxLogicIdTakenThisSlot.map(history -> history + roundSize).orElse(slotIdle);
    }

    /**
     * Scans upward from slotsStart and returns the lowest free slot, or null when all slotCount +
     * 1 candidates are taken.
     */
    private Integer getFirstIdleSlot(Set<Integer> slotsTaken) {
        for (int i = 0; i <= slotCount; i++) {
            int physicalLocation = slotsStart + i;
            if (!slotsTaken.contains(physicalLocation)) {
                return physicalLocation;
            }
        }
        return null;
    }

    /**
     * Filters devices in the database, optionally sorts them in memory, then cuts one page and
     * turns each row on it into a DeviceReport. A request failing its own validation gets -1.
     */
    @Override
    public SunApiResponseWithPage queryDeviceReport(DeviceQueryRequest request) {
        if (!request.isValid()) {
            return SunApiResponseWithPage.createResponse(-1);
        }
        List<StormSunDevicePo> originDevicePoList = devicePoMapper.selectByQueryCondition(request);  // 从数据库查询出原始数据
        // 先进行排序
        if (request.getSortDto() != null) {
            SortDto sortDto = request.getSortDto();
            // Only "logicId" and "status" are recognized; any other field leaves rows in the order
            // the query returned them.
            if (sortDto.getField().equals("logicId")) {
                originDevicePoList = sortByLogicId(originDevicePoList, sortDto.getOrder());
            }
            if (sortDto.getField().equals("status")) {
                originDevicePoList = sortByStatus(originDevicePoList, sortDto.getOrder());
            }
        }
        // Paging happens after the whole result is loaded and sorted; the PageDto handed to
        // PageUtil.getPage is the same object placed on the response.
        PageDto pageDto = new PageDto(request.getPageDto());
        List<StormSunDevicePo> devicePoList = PageUtil.getPage(originDevicePoList, pageDto);
        SunApiResponseWithPage responseWithPage = SunApiResponseWithPage.createResponse(0);
        responseWithPage.setPageDto(pageDto);
        // Conversion runs only for rows on the page, since each report costs extra allocation and
        // banned-record queries.
        responseWithPage.setData(devicePoList.stream().map(this::getDeviceReportByDevicePo).collect(Collectors.toList()));
        return responseWithPage;
    }

    /**
     * Ascending by logic id unless order is Order.desc; a null order also sorts ascending.
     */
    private List<StormSunDevicePo> sortByLogicId(List<StormSunDevicePo> devicePos, Order order) {
        Comparator<StormSunDevicePo> comparator = Comparator.comparing(StormSunDevicePo::getLogicId);
        if (Order.desc.equals(order)) {
            comparator = comparator.reversed();
        }
        return devicePos.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Keyed on status; rows with equal status keep their previous relative order, because sorting
     * an ordered stream is stable.
     */
    private List<StormSunDevicePo> sortByStatus(List<StormSunDevicePo> devicePos, Order order) {
        Comparator<StormSunDevicePo> comparator = Comparator.comparing(StormSunDevicePo::getStatus);
        if (Order.desc.equals(order)) {
            comparator = comparator.reversed();
        }
        return devicePos.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Returns null for an unknown logic id rather than throwing.
     */
    @Override
    public DeviceReport getDeviceReportByLogicId(Integer logicId) {
        StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);
        return devicePo == null ? null : getDeviceReportByDevicePo(devicePo);
    }

    /**
     * Starts from the row's basic report, counts this logic id's allocations in STATUS_MANAGED,
     * and from its banned records with status 2 takes the unlock time and remark of the one
     * unlocked most recently.
     */
    private DeviceReport getDeviceReportByDevicePo(StormSunDevicePo devicePo) {
        if (devicePo == null) {
            return null;
        }
        DeviceReport deviceReport = new DeviceReport(devicePo.toBasicDeviceReport());
        deviceReport.setOnDutyGroupCount(allocationPoMapper.selectByLogicIdAndStatus(devicePo.getLogicId(), StormSunAllocationConstant.STATUS_MANAGED).size());
        List<StormSunBannedRecordPo> unlockRecordList = bannedRecordPoMapper.selectByLogicIdListAndStatus(Collections.singletonList(devicePo.getLogicId()), (byte) 2).stream().sorted(Comparator.comparing(StormSunBannedRecordPo::getUnlockTime).reversed()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(unlockRecordList)) {
            StormSunBannedRecordPo latestUnlockRecord = unlockRecordList.get(0);
            deviceReport.setLastUnlockTime(latestUnlockRecord.getUnlockTime());
            deviceReport.setLastUnlockRemark(latestUnlockRecord.getRemark());
        }
        return deviceReport;
    }

    /**
     * Available counts come from deviceBoost.onlineDevices(), offline counts from rows with status
     * 1. Role 1 fills the X counts, 2 Master and 3 Slave; other roles are not reported, and a role
     * with no devices leaves its count as RobotStat set it.
     */
    @Override
    public SunApiResponse getRobotStat() {
        RobotStat robotStat = new RobotStat();
        // 查询所有可用的(available)设备的数量
        Map<Byte, List<StormSunDevicePo>> availableDeviceBySpecialized = deviceBoost.onlineDevices().stream().collect(Collectors.groupingBy(StormSunDevicePo::getSpecialized));
        // 查询下线设备
        Map<Byte, List<StormSunDevicePo>> offlineDeviceBySpecialized = devicePoMapper.selectByStatusList(Collections.singletonList((byte) 1)).stream().collect(Collectors.groupingBy(StormSunDevicePo::getSpecialized));

        if (availableDeviceBySpecialized.containsKey((byte) 1)) {
            robotStat.setAvailableXCount(availableDeviceBySpecialized.get((byte) 1).size());
        }
        if (availableDeviceBySpecialized.containsKey((byte) 2)) {
            robotStat.setAvailableMasterCount(availableDeviceBySpecialized.get((byte) 2).size());
        }
        if (availableDeviceBySpecialized.containsKey((byte) 3)) {
            robotStat.setAvailableSlaveCount(availableDeviceBySpecialized.get((byte) 3).size());
        }

        if (offlineDeviceBySpecialized.containsKey((byte) 1)) {
            robotStat.setOfflineXCount(offlineDeviceBySpecialized.get((byte) 1).size());
        }
        if (offlineDeviceBySpecialized.containsKey((byte) 2)) {
            robotStat.setOfflineMasterCount(offlineDeviceBySpecialized.get((byte) 2).size());
        }
        if (offlineDeviceBySpecialized.containsKey((byte) 3)) {
            robotStat.setOfflineSlaveCount(offlineDeviceBySpecialized.get((byte) 3).size());
        }

        SunApiResponse response = SunApiResponse.createResponse(0);
        response.setData(robotStat);
        return response;
    }

    /**
     * Unknown logic ids and devices whose status is not 0 get -1 with a message instead of an
     * alive flag.
     */
    @Override
    public SunApiResponse queryAliveStatus(int logicId) {
        StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);
        if (devicePo == null) {
            return SunApiResponse.createResponse(-1, new StringBuilder("Can not find device with logicId").append(logicId).append(", please register it first.").toString());
        }
        if (devicePo.getStatus().byteValue() != 0) {
            return SunApiResponse.createResponse(-1, new StringBuilder("device status(").append(devicePo.getStatus()).append(") is not available").toString());
        }
        // One heartbeat row is picked at random from those stored for the logic id.
        StormSunHeartbeatPo heartbeatPo = ListUtil.getRandom(heartbeatPoMapper.selectByLogicIds(Collections.singletonList(logicId)));
        SunApiResponse response = SunApiResponse.createResponse(0);
        DeviceAliveStatus aliveStatus = new DeviceAliveStatus();
        // With no heartbeat row the device is reported not alive and no last heartbeat time is
        // set.
        if (heartbeatPo == null) {
            aliveStatus.setAlive(false);
        } else {
            // With the default 120000 ms, a heartbeat updated 90 s ago means alive and one updated
            // 150 s ago means not alive; exactly at the limit still counts as alive.
            aliveStatus.setAlive(System.currentTimeMillis() - heartbeatPo.getUpdateTime().getTime() <= heartbeatTimeoutMs);
            aliveStatus.setLastHeartbeatTime(heartbeatPo.getUpdateTime());
        }
        response.setData(aliveStatus);
        return response;
    }


    /**
     * Upserts the account profile for a logic id: an update that touches no row falls back to an
     * insert. A null info writes nothing.
     */
    @Override
    public void updateRobotWeChatInfo(Integer logicId, DeviceWeChatInfo deviceWeChatInfo) {
        if (deviceWeChatInfo == null) return;
        StormSunDeviceWeChatInfoPo po = new StormSunDeviceWeChatInfoPo();
        po.setLogicId(logicId);
        po.setNickname(deviceWeChatInfo.getNickname());
        po.setPhone(deviceWeChatInfo.getPhone());
        po.setEmail(deviceWeChatInfo.getEmail());
        po.setWhatsUp(deviceWeChatInfo.getWhatsUp());
        po.setRegion(deviceWeChatInfo.getRegion());
        if (deviceWeChatInfoPoMapper.updateByLogicId(po) <= 0) {
            deviceWeChatInfoPoMapper.insert(po);
        }
    }

    /**
     * Starts from the role's JSON config and merges in the device's own config, if one exists,
     * through DeviceConf.appendConf. An unknown logic id throws ParamException.
     */
    @Override
    public DeviceConf queryDeviceConf(Integer logicId) {
        StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);
        if (devicePo == null) {
            throw new ParamException("No robot exist");
        }
        StormSunDeviceSpecializedConfPo specializedConfPo = specializedConfPoMapper.selectBySpecialized(devicePo.getSpecialized());
        DeviceConf confResult = gson.fromJson(specializedConfPo.getConfJson(), DeviceConf.class);
        StormSunDeviceConfPo deviceConfPo = deviceConfPoMapper.selectByLogicId(logicId);
        if (deviceConfPo != null) {
            DeviceConf robotConf = gson.fromJson(deviceConfPo.getConfJson(), DeviceConf.class);
            confResult.appendConf(robotConf);
        }
        // Role 2 devices also receive the usernames selectByCluster returns for their cluster,
        // plus nickname and regex sets combining the global Redis set with the cluster one.
        if (devicePo.getSpecialized().byteValue() == 2) {
            List<String> blockUsernames = blockUserPoMapper.selectByCluster(devicePo.getCluster());
            confResult.setBlockUsernames(new HashSet<>(blockUsernames));
            confResult.setBlockNicknames(blockNicknames(devicePo.getCluster()));
            confResult.setBlockMsgRegex(blockMsgRegexs(devicePo.getCluster()));
        }
        return confResult;
    }

    /**
     * Roles outside ALL_SPECIALIZED are refused before anything is written. After the role config
     * is replaced, every device with status 0 and that role is queued a sync-conf task.
     */
    @Override
    public SunApiResponse updateDeviceSpecializedConf(Byte specialized, DeviceConf deviceConf) {
        if (!DeviceConstant.ALL_SPECIALIZED.contains(specialized)) {
            return SunApiResponse.paramErrorResponse("Invalid specialized.");
        }
        StormSunDeviceSpecializedConfPo confPo = new StormSunDeviceSpecializedConfPo(specialized, gson.toJson(deviceConf));
        specializedConfPoMapper.update(confPo);
        devicePoMapper.selectByStatusAndSpecialized((byte) 0, specialized)
                .forEach(device -> sunTaskService.pushTask2LogicIdQueue(device.getLogicId(), sunTaskFactory.genInstance4SyncConf()));
        return SunApiResponse.successResponse();
    }

    /**
     * Stores through deviceConfPoMapper.update, where insertDeviceConf below uses insertOrUpdate;
     * both then queue a sync-conf task for that one device.
     */
    @Override
    public SunApiResponse updateDeviceConf(Integer logicId, DeviceConf deviceConf) {
        if (logicId == null) {
            return SunApiResponse.paramErrorResponse("Invalid logicId.");
        }
        StormSunDeviceConfPo confPo = new StormSunDeviceConfPo(logicId, gson.toJson(deviceConf));
        deviceConfPoMapper.update(confPo);
        sunTaskService.pushTask2LogicIdQueue(logicId, sunTaskFactory.genInstance4SyncConf());
        return SunApiResponse.successResponse();
    }

    @Override
    public SunApiResponse insertDeviceConf(Integer logicId, DeviceConf deviceConf) {
        if (logicId == null) {
            return SunApiResponse.paramErrorResponse("Invalid logicId.");
        }
        StormSunDeviceConfPo confPo = new StormSunDeviceConfPo(logicId, gson.toJson(deviceConf));
        deviceConfPoMapper.insertOrUpdate(confPo);
        sunTaskService.pushTask2LogicIdQueue(logicId, sunTaskFactory.genInstance4SyncConf());
        return SunApiResponse.successResponse();
    }


    /**
     * Builds one row per cluster and username, skipping usernames that belong to registered
     * devices. For clusters [1, 2] and usernames [a, b] where b is a robot account, rows (1, a)
     * and (2, a) are built; the result is whatever insertBatchIgnore reports.
     */
    @Override
    public int insertBlockUsers(final List<Integer> clusterList, final List<String> usernames) {
        List<StormSunBlockUserPo> blockUserPos = new ArrayList<>();
        List<String> robotUsernames = devicePoMapper.getUsernameList();
        clusterList.forEach(c -> usernames.stream().filter(username -> !robotUsernames.contains(username)).forEach(u -> blockUserPos.add(new StormSunBlockUserPo(c, u))));
        return blockUserPoMapper.insertBatchIgnore(blockUserPos);
    }

    /**
     * Global block rows use cluster -1; robot usernames are skipped as in insertBlockUsers.
     */
    @Override
    public int insertGlobalBlockUsers(List<String> usernames) {
        List<StormSunBlockUserPo> blockUserPos = new ArrayList<>();
        List<String> robotUsernames = devicePoMapper.getUsernameList();
        usernames.stream().filter(username -> !robotUsernames.contains(username)).forEach(u -> blockUserPos.add(new StormSunBlockUserPo(-1, u)));
        return blockUserPoMapper.insertBatchIgnore(blockUserPos);
    }

    @Override
    public int removeGlobalBlockUsers(List<String> usernames) {
        return blockUserPoMapper.deleteByUsernames(usernames);
    }

    /**
     * A null cluster targets the global nickname set, otherwise that cluster's set; returns the
     * Redis SADD count, which leaves out nicknames already present.
     */
    @Override
    public long addBlockNickname(List<String> nicknames, Integer cluster) {
        String redisKey = cluster == null ? RedisConstant.genKey4GlobalBlockNickname() : RedisConstant.genKey4ClusterBlockNickname(cluster);
        return redisClient.sadd(redisKey, nicknames.toArray(new String[]{}));
    }

    /**
     * Uses the same key choice with SREM, returning how many nicknames were actually removed.
     */
    @Override
    public long removeBlockNickname(List<String> nicknames, Integer cluster) {
        String redisKey = cluster == null ? RedisConstant.genKey4GlobalBlockNickname() : RedisConstant.genKey4ClusterBlockNickname(cluster);
        return redisClient.srem(redisKey, nicknames.toArray(new String[]{}));
    }

    /**
     * Union of the global set and, when a cluster is given, that cluster's set; a nickname in both
     * appears once.
     */
    @Override
    public Set<String> blockNicknames(Integer cluster) {
        Set<String> blockNicknames = redisClient.smembers(RedisConstant.genKey4GlobalBlockNickname());
        if (cluster != null) {
            blockNicknames.addAll(redisClient.smembers(RedisConstant.genKey4ClusterBlockNickname(cluster)));
        }
        return blockNicknames;
    }

    /**
     * Same global-or-cluster key choice as the nickname methods, for one message regex at a time.
     */
    @Override
    public long addBlockMsgRegex(String msgRegex, Integer cluster) {
        String redisKey = cluster == null ? RedisConstant.genKey4GlobalBlockMsgRegex() : RedisConstant.genKey4ClusterBlockMsgRegex(cluster);
        return redisClient.sadd(redisKey, msgRegex);
    }

    @Override
    public long removeBlockMsgRegex(String msgRegex, Integer cluster) {
        String redisKey = cluster == null ? RedisConstant.genKey4GlobalBlockMsgRegex() : RedisConstant.genKey4ClusterBlockMsgRegex(cluster);
        return redisClient.srem(redisKey, msgRegex);
    }

    /**
     * Union of the global regex set and the cluster's set, built the same way as blockNicknames.
     */
    @Override
    public Set<String> blockMsgRegexs(Integer cluster) {
        Set<String> blockMsgRegex = redisClient.smembers(RedisConstant.genKey4GlobalBlockMsgRegex());
        if (cluster != null) {
            blockMsgRegex.addAll(redisClient.smembers(RedisConstant.genKey4ClusterBlockMsgRegex(cluster)));
        }
        return blockMsgRegex;
    }


}
