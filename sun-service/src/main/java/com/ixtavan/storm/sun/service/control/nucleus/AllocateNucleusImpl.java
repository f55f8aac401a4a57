/*
 * Picks a device for a validated request in three stages. getCandidateDevices narrows devices by
 * source, type, blacklist and then cluster or exclusive pool. genDeviceLoads counts each
 * candidate's active type-c allocations as its global load. allocateDevice then picks at random:
 * for type 1 among all candidates, and for types 2 and 3 among the least-loaded ones. The batch
 * allocate repeats this path n times.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.api.common.exception.CustomException;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.common.dict.RiskDeviceDict;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunEntityUnitPo;
import com.ixtavan.storm.sun.dal.um.boost.ExclusiveBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunEntityUnitPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AllocateNucleusImpl implements AllocateNucleus {

    private static final Logger log = LoggerFactory.getLogger(AllocateNucleusImpl.class);
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunFriendRelationPoMapper friendRelationPoMapper;

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunEntityUnitPoMapper entityUnitPoMapper;

    /**
     * Supplies exclusive device logic IDs, per unit and overall; only exclusiveFilter reads it.
     */
    @Resource
    private ExclusiveBoost exclusiveBoost;

    /**
     * Bounds for randomMinIdx: with more than MIN_LIMIT candidates, the load cutoff comes from a
     * sorted index in [MIN_LIMIT, min(size, MAX_LIMIT)).
     */
    private static final int MIN_LIMIT = 3;
    private static final int MAX_LIMIT = 10;

    @Override
    public StormSunDevicePo allocate(AllocateRequest request) throws CustomException {
        // Must run first because getCandidateDevices unboxes specialized. For types 2 and 3,
        // isValid also ensures a non-blank friend username, so those requests always draw
        // candidates from the friend list.
        if (!request.isValid()) {
            throw new IllegalArgumentException("allocation request is invalid: " + request);
        }

        List<StormSunDevicePo> candidateDevices = getCandidateDevices(request);

        // An empty candidate set is reported as a resource shortage here, before allocateX or
        // allocateMasterOrSlave would reject an empty load list with IllegalArgumentException.
        if (CollectionUtils.isEmpty(candidateDevices)) {
            log.error("candidateDevices is empty. request[{}]", LogUtil.toString(request));
            throw new ResourceNotEnoughException();
        }

        log.info("candidateList. unit[{}] cluster[{}] size[{}] list{}",
                request.getUnit(),
                request.getCluster(),
                candidateDevices.size(),
                candidateDevices.stream().map(StormSunDevicePo::getLogicId).collect(Collectors.toList())
        );
        // 全局忙闲生成
        List<DeviceLoad> deviceLoads = genDeviceLoads(candidateDevices);

        StormSunDevicePo deviceSelected = allocateDevice(deviceLoads, request);
        // A null pick becomes the same resource-shortage error as an empty candidate list.
        if (deviceSelected == null) {
            throw new ResourceNotEnoughException();
        }

        log.info("Allocate device: {}", deviceSelected.getLogicId());
        return deviceSelected;
    }

    /**
     * Example: a type 3 request with cluster 5 and blacklist {7} reads the friends' status-0
     * devices, keeps those of type 3, drops logic ID 7, and then keeps only devices that pass
     * validCluster.
     */
    private List<StormSunDevicePo> getCandidateDevices(AllocateRequest request) {
        Byte expectSpecialized = request.getSpecialized();

        // 有好友用户名时从其好友中取，否则按状态和类型取
        List<StormSunDevicePo> candidateList =
                StringUtils.isNotBlank(request.getFriendUsername()) ? getAvailableFriend(request.getFriendUsername())
                        : devicePoMapper.selectByStatusAndSpecialized(Byte.valueOf((byte) 0),
                                expectSpecialized);

        // 类型与黑名单过滤
        Set<Integer> blackLogicIds = request.getBlackLogicIdSet();
        // The type check is still needed on the friend path, which returns devices of every type.
        // A null blacklist excludes nothing.
        candidateList = candidateList.stream()
                .filter(devicePo -> expectSpecialized != null && Objects
                        .equals(expectSpecialized, devicePo.getSpecialized()))
                .filter(devicePo -> blackLogicIds == null || !blackLogicIds.contains(devicePo.getLogicId()))
                .collect(Collectors.toList());

        // 级联判断
        if (expectSpecialized.byteValue() == 3) {
            // Only type 3 requests are matched by cluster.
            candidateList = clusterFilter(candidateList, request);
        }

        // 主手机独占过滤
        if (expectSpecialized.byteValue() == 2) {
            // Only type 2 requests are limited by the exclusive pool of the request's unit.
            candidateList = exclusiveFilter(candidateList, request);
        }

        return candidateList;
    }

    /**
     * Fetches the status-0 devices of the users on the username's bidirectional friend list.
     */
    private List<StormSunDevicePo> getAvailableFriend(String username) {
        return devicePoMapper
                .selectByUsernameListAndStatusList(friendRelationPoMapper.getBiDirectionFriendList(username),
                        Collections.singletonList((byte) 0));
    }

    private List<StormSunDevicePo> riskFilter(List<StormSunDevicePo> candidateList, AllocateRequest request) {
        Map<Integer, Set<Integer>> riskDeviceDict = RiskDeviceDict.instance().snapshot();
        return candidateList.stream()
                .filter(devicePo -> devicePo.getSpecialized().byteValue() != 2
                        || !riskDeviceDict.containsKey(devicePo.getLogicId()) || riskDeviceDict
                        .get(devicePo.getLogicId())
                        .contains(request.getUnit()))
                .collect(Collectors.toList());
    }

    /**
     * If the unit has available exclusive devices, only those are kept. Otherwise every exclusive
     * device is removed. Example: an empty unit pool and all exclusive IDs {4, 9} turn candidates
     * {4, 5, 9} into {5}.
     */
    private List<StormSunDevicePo> exclusiveFilter(List<StormSunDevicePo> candidateList, AllocateRequest request) {
        // 对于独占机器，从独占池子中查找独占机器
        // 该 unit 没有独占机器时，排除所有独占机器
        List<Integer> exclusiveLogicIds = exclusiveBoost.availableLogicIdsByUnit(request.getUnit());
        if (CollectionUtils.isNotEmpty(exclusiveLogicIds)) {
            return candidateList.stream().filter(devicePo -> exclusiveLogicIds.contains(devicePo.getLogicId()))
                    .collect(Collectors.toList());
        } else {
            // Copied into a HashSet so that each membership test in the filter is a hash lookup.
            Set<Integer> allExclusiveLogicIds = new HashSet<>(exclusiveBoost.allLogicIds());
            return candidateList.stream().filter(devicePo -> !allExclusiveLogicIds.contains(devicePo.getLogicId()))
                    .collect(Collectors.toList());
        }
    }

    private List<StormSunDevicePo> clusterFilter(List<StormSunDevicePo> candidateList, AllocateRequest request) {
        return candidateList.stream().filter(devicePo -> validCluster(request.getCluster(), devicePo.getCluster()))
                .collect(Collectors.toList());
    }

    /**
     * A null or negative device cluster never matches. Any two clusters below 20 match each other;
     * otherwise the values must be equal. Examples: expect 5 with device 12 gives true; expect 25
     * with device 12 gives false; expect 5 with device 30 gives false. expectCluster is unboxed,
     * and isValid ensures it is non-null for type 3.
     */
    private boolean validCluster(Integer expectCluster, Integer virtualCluster) {
        // 对于无含义的虚拟组, cluster 都是负数
        if (virtualCluster == null || virtualCluster < 0) {
            return false;
        } else if (virtualCluster < 20 && expectCluster < 20) {
            return true;
        } else {
            return Objects.equals(expectCluster, virtualCluster);
        }
    }

    /**
     * One query fetches the status-1 allocations for all candidates, and only queue keys of type c
     * count. A candidate with no such allocation gets global load 0.
     */
    private List<DeviceLoad> genDeviceLoads(List<StormSunDevicePo> candidateDevices) {
        List<StormSunAllocationPo> allocationPoList = allocationPoMapper
                .selectByLogicIdListAndStatus(
                        candidateDevices.stream().map(StormSunDevicePo::getLogicId).collect(Collectors.toList()),
                        (byte) 1)
                // 只保留 type 为 c 的托管占用
                .stream().filter(allocationPo -> new QueueKey(allocationPo.getQueueKey()).getType()
                        .equals("c")).collect(Collectors.toList());

        return candidateDevices.stream().map(devicePo -> genDeviceLoad(devicePo, allocationPoList))
                .collect(Collectors.toList());
    }

    private Map<String, StormSunEntityUnitPo> getEntityUnitMapByEntity(List<String> entityList) {
        if (CollectionUtils.isEmpty(entityList)) {
            return Collections.emptyMap();
        }

        return entityUnitPoMapper.selectByEntityList(entityList).stream()
                .collect(Collectors.toMap(StormSunEntityUnitPo::getEntity, Function.identity()));
    }

    /**
     * The status check repeats the query's filter. Every matching allocation counts, so two for
     * the same entity add 2; only the count is stored.
     */
    private DeviceLoad genDeviceLoad(StormSunDevicePo devicePo, List<StormSunAllocationPo> allocationPoList) {
        DeviceLoad deviceLoad = new DeviceLoad(devicePo);

        // 获取当前 device 的全局负载
        List<String> managedChatroom =
                allocationPoList.stream()
                        // filter 状态
                        .filter(allocationPo -> 1 == allocationPo.getStatus().byteValue())
                        // filter device
                        .filter(allocationPo -> Objects
                                .equals(allocationPo.getLogicId(), devicePo.getLogicId()))
                        // 转换
                        .map(allocationPo -> new QueueKey(allocationPo.getQueueKey()).getEntity())
                        // 收集
                        .collect(Collectors.toList());
        deviceLoad.setGlobal(managedChatroom.size());

        return deviceLoad;
    }

    private boolean unitMatches(StormSunEntityUnitPo entityUnitPo, Integer unit) {
        if (entityUnitPo != null && Objects.equals(entityUnitPo.getUnit(), unit)) {
            return true;
        }

        return false;
    }

    private List<String> genChatroomQueueKeyList(List<String> chatroomList, Byte specialized) {
        if (CollectionUtils.isEmpty(chatroomList)) {
            return Collections.emptyList();
        }

        if (StormSunDeviceConstant.isMaster(specialized)) {
            return chatroomList.stream().map(QueueKeyGenerator::genChatroomMasterQueueKey)
                    .collect(Collectors.toList());
        } else if (StormSunDeviceConstant.isSlave(specialized)) {
            return chatroomList.stream().map(QueueKeyGenerator::genChatroomSlaveQueueKey).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Type 1 picks uniformly at random and ignores load; types 2 and 3 share the least-loaded
     * selection. Any other value throws UnsupportedOperationException.
     */
    private StormSunDevicePo allocateDevice(List<DeviceLoad> loadList, AllocateRequest request) {
        Byte specialized = request.getSpecialized();
        if (specialized.byteValue() == 1) {
            return allocateX(loadList);
        } else if (specialized.byteValue() == 2) {
            return allocateMasterOrSlave(loadList, request);
        } else if (specialized.byteValue() == 3) {
            return allocateMasterOrSlave(loadList, request);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private StormSunDevicePo allocateX(List<DeviceLoad> loadList) {
        if (CollectionUtils.isEmpty(loadList)) {
            throw new IllegalArgumentException("empty load list");
        }

        return ListUtil.getRandom(loadList).getDevice();
    }

    /**
     * Narrows to the low-load devices, logs them as logic ID to load, then picks one at random.
     */
    private StormSunDevicePo allocateMasterOrSlave(List<DeviceLoad> loadList, AllocateRequest request) {
        if (CollectionUtils.isEmpty(loadList)) {
            throw new IllegalArgumentException("empty load list");
        }

        loadList = getMinGlobalLoadList(loadList);
        log.info("Final loadList to random: {}", loadList.stream()
                .collect(Collectors.toMap(d -> d.getDevice().getLogicId(), DeviceLoad::getGlobal)));

        DeviceLoad finalLoad = ListUtil.getRandom(loadList);
        if (finalLoad == null) {
            throw new IllegalStateException("empty load list");
        }

        return finalLoad.getDevice();
    }

    private List<DeviceLoad> getMinUnitLoadList(List<DeviceLoad> loadList) {
        loadList.sort(Comparator.comparing(DeviceLoad::getUnit));

        int size = loadList.size();
        int minUnitLoad = loadList.get(size > 5 ? 5 : size - 1).getUnit();
        loadList = loadList.stream().filter(load -> load.getUnit() <= minUnitLoad).collect(Collectors.toList());

        return loadList;
    }

    /**
     * Sorts the caller's list in place by ascending global load and takes the load at randomMinIdx
     * as the cutoff. Every device at or below the cutoff is kept, ties included. Example: loads
     * [0,1,1,2,5,7] give an index from 3 to 5; index 3 sets the cutoff to 2, which leaves
     * [0,1,1,2].
     */
    private List<DeviceLoad> getMinGlobalLoadList(List<DeviceLoad> loadList) {
        loadList.sort(Comparator.comparing(DeviceLoad::getGlobal));

        int size = loadList.size();
        int minGlobalLoad = loadList.get(randomMinIdx(size)).getGlobal();
        loadList = loadList.stream().filter(load -> load.getGlobal() <= minGlobalLoad).collect(Collectors.toList());

        return loadList;
    }

    /**
     * With at most MIN_LIMIT candidates, the last index is returned, so all candidates stay
     * eligible. RandomUtils.nextInt excludes its upper bound: size 4 always gives 3, and size 12
     * gives 3 to 9.
     */
    private int randomMinIdx(int size) {
        if (size <= MIN_LIMIT) {
            return size - 1;
        }
        return RandomUtils.nextInt(MIN_LIMIT, size > MAX_LIMIT ? MAX_LIMIT : size);
    }

    @Override
    public List<StormSunDevicePo> allocate(int n, AllocateRequest request) throws CustomException {
        // n must be positive; zero or a negative value is logged and rejected with ParamException.
        if (n <= 0) {
            log.error("{} n[{}] request[{}]", "PARAM_ERROR", n, LogUtil.toString(request));
            throw new ParamException();
        }

        List<StormSunDevicePo> result = new LinkedList<>();
        // Each pick runs the whole single allocation on its own, so a device may appear more than
        // once. An exception on any pick discards the earlier picks.
        for (int i = 0; i < n; i++) {
            result.add(allocate(request));
        }
        return result;
    }
}
