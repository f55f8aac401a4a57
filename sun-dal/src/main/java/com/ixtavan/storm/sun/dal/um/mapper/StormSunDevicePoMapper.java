/*
 * Declares the MyBatis statements for device rows identified by an Integer logicId: one insert,
 * several updates that change status, addresses or descriptive fields, and lookups by status,
 * specialized value, username, cluster or a DeviceQueryRequest. The int results are affected-row
 * counts, and the list lookups return an empty list when nothing matches. Each @Param string is
 * the key the mapped statement reads, so a Java rename stays harmless only while that string is
 * unchanged.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunDevicePoMapper {
    int insert(StormSunDevicePo po);

    int updateStatusByLogicId(@Param("logicId") Integer logicId, @Param("status") Byte status);

    int updateStatusByLogicIdList(@Param("logicIdList") Collection<Integer> logicIdList, @Param("status") Byte status);

    /**
     * Binds the list under logicIdList, the same key the Collection-based status update uses, and
     * adds a note string that is written with the status.
     */
    int updateStatusAndNoteByLogicId(@Param("logicIdList") List<Integer> logicIdList, @Param("status") Byte status, @Param("note") String note);

    /**
     * This update also takes a prevStatus. The returned row count is what a caller checks to see
     * whether the change took effect: 0 means no row was changed.
     */
    int updateStatusByLogicIdAndPrevStatus(@Param("logicId") Integer logicId, @Param("prevStatus") Byte prevStatus, @Param("afterStatus") Byte afterStatus);

    int updateIpByLogicId(@Param("logicId") Integer logicId, @Param("ip") String ip, @Param("publicIpv4") String publicIpv4);

    int updatePublicIpv4ByLogicId(@Param("logicId") Integer logicId, @Param("ipv4") String ipv4);

    int updateByLogicId(@Param("logicId") Integer logicId, @Param("ip") String ip, @Param("ipv4") String ipv4, @Param("version") String version, @Param("nickname") String nickname);

    List<StormSunDevicePo> selectByStatusList(@Param("statusList") Collection<Byte> statusList);

    List<StormSunDevicePo> selectByStatusAndSpecialized(@Param("status") Byte status, @Param("specialized") Byte specialized);

    List<Integer> selectLogicIdByStatusAndSpecialized(@Param("status") Byte status, @Param("specialized") Byte specialized);

    List<StormSunDevicePo> selectAll();

    List<StormSunDevicePo> selectBySpecialized(@Param("specialized") Byte specialized);

    List<StormSunDevicePo> selectAvailableBySpecialized(@Param("specialized") Byte specialized);

    List<StormSunDevicePo> selectByUsernameList(@Param("itemList") Collection<String> itemList);

    List<StormSunDevicePo> selectByUsernameListAndStatusList(@Param("itemList") List<String> itemList, @Param("statusList") Collection<Byte> statusList);

    List<String> getUsernameList();

    List<String> getUsernameListExceptFB();

    /**
     * Returns the single matching row, or null when there is none. MyBatis throws if the statement
     * yields more than one row. The same holds for selectByUsername.
     */
    StormSunDevicePo selectByLogicId(@Param("logicId") Integer logicId);

    List<StormSunDevicePo> selectByLogicIdList(@Param("itemList") List<Integer> itemList);

    List<StormSunDevicePo> selectAvailableNotIn(@Param("specialized") Byte specialized, @Param("itemList") List<Integer> itemList);

    StormSunDevicePo selectByUsername(@Param("username") String username);

    List<StormSunDevicePo> selectByClusterAndSpecialized(@Param("cluster") Integer cluster, @Param("specialized") Byte specialized);

    /**
     * The whole request is bound under queryCondition, so the statement reaches its fields as
     * queryCondition.<property> and not by bare names.
     */
    List<StormSunDevicePo> selectByQueryCondition(@Param("queryCondition") DeviceQueryRequest queryCondition);

}
