/*
 * Carries the parameters of one allocation: a specialized type, an optional blacklist of logic
 * IDs, a unit, a cluster and a friend username. The constructors are private, so callers build
 * requests through the three static factories. These set the type to 2, 3 or 1 and copy a given
 * blacklist into a HashSet. isValid checks that each type has the fields it needs before
 * AllocateNucleusImpl.allocate uses the request.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString
@EqualsAndHashCode
public class AllocateRequest implements Validatable, Serializable {

    private static final long serialVersionUID = 2250556322623047541L;
    private Byte specialized;
    private Set<Integer> blackLogicIdSet;
    private List<DeviceLoad> loadList;
    private Integer unit;
    private Integer cluster;

    // 好友用户名，非空时从其好友中分配
    private String friendUsername;

    private AllocateRequest() {
    }

    private AllocateRequest(Byte specialized, Set<Integer> blackLogicIdSet,
            Integer unit, String friendUsername) {
        this(specialized, blackLogicIdSet, unit, friendUsername, null);
    }

    private AllocateRequest(Byte specialized, Set<Integer> blackLogicIdSet,
            Integer unit, String friendUsername, Integer cluster) {
        this.specialized = specialized;
        this.blackLogicIdSet = blackLogicIdSet;
        this.unit = unit;
        this.friendUsername = friendUsername;
        this.cluster = cluster;
    }

    /**
     * Type 2 request; isValid needs unit to be at least 0 and friendUsername to be non-blank.
     */
    public static AllocateRequest genMasterAR(List<Integer> blackLogicIdList, Integer unit, String friendUsername) {
        return new AllocateRequest(Byte.valueOf((byte) 2),
                blackLogicIdList == null ? null : new HashSet<>(blackLogicIdList), unit, friendUsername);
    }

    /**
     * Type 3 request with no unit; isValid needs cluster and a non-blank friendUsername.
     */
    public static AllocateRequest genSlaveAR(List<Integer> blackLogicIdList, String friendUsername, Integer cluster) {
        return new AllocateRequest(Byte.valueOf((byte) 3),
                blackLogicIdList == null ? null : new HashSet<>(blackLogicIdList), null, friendUsername, cluster);
    }

    /**
     * Type 1 request with every other field null. Allocation therefore reads status-0 devices by
     * type instead of a friend list.
     */
    public static AllocateRequest genXAR() {
        return new AllocateRequest(Byte.valueOf((byte) 1), null, null, null);
    }

    /**
     * A null type, or a type outside ALL_SPECIALIZED, fails. Type 1 needs nothing else, and the
     * blacklist is never required.
     */
    public boolean isValid() {
        if (specialized == null || !StormSunDeviceConstant.ALL_SPECIALIZED.contains(specialized)) {
            return false;
        }
        if (specialized.byteValue() == 2 && (unit == null || unit < 0 || StringUtils.isBlank(friendUsername))) {
            return false;
        }
        if (specialized.byteValue() == 3 && (cluster == null || StringUtils.isBlank(friendUsername))) {
            return false;
        }
        return true;
    }

    public Byte getSpecialized() {
        return specialized;
    }

    public Set<Integer> getBlackLogicIdSet() {
        return blackLogicIdSet;
    }

    public List<DeviceLoad> getLoadList() {
        return loadList;
    }

    public Integer getUnit() {
        return unit;
    }

    public Integer getCluster() {
        return cluster;
    }

    public String getFriendUsername() {
        return friendUsername;
    }

    public void setSpecialized(Byte specialized) {
        this.specialized = specialized;
    }

    public void setBlackLogicIdSet(Set<Integer> blackLogicIdSet) {
        this.blackLogicIdSet = blackLogicIdSet;
    }

    public void setLoadList(List<DeviceLoad> loadList) {
        this.loadList = loadList;
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }

    public void setCluster(Integer cluster) {
        this.cluster = cluster;
    }

    public void setFriendUsername(String friendUsername) {
        this.friendUsername = friendUsername;
    }
}
