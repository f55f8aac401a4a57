package com.ixtavan.storm.sun.biz.service.device;

import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.api.common.dto.request.RegisterRequest;
import com.ixtavan.storm.sun.api.common.dto.response.DeviceReport;
import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.api.common.model.DeviceWeChatInfo;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;

import java.util.List;
import java.util.Set;

/**
 * Device registration, status queries, per-device configuration and block lists. Most methods
 * address a device by its logic id.
 */
public interface DeviceService {

    /**
     * 注册设备信息
     *
     * @param requestInfo 注册设备信息
     * @return 是否注册成功
     */
    SunApiResponse registerDeviceInfo(RegisterRequest requestInfo);

    /**
     * 注册服务，主要是初始化 任务队列相关信息
     *
     * @param requestInfo 注册信息
     */
    SunApiResponse registerDevice(RegisterRequest requestInfo);

    /**
     * 实时报告机器人状态
     *
     * @param inParam 设备信息
     * @return 设备信息
     */
    SunApiResponseWithPage queryDeviceReport(DeviceQueryRequest inParam);

    DeviceReport getDeviceReportByLogicId(Integer logicId);

    /**
     * 获取全局机器人状态
     */
    SunApiResponse getRobotStat();

    /**
     * 检测mq中是否有设备状态信息
     *
     * @param logicId 设备id
     * @return 返回设备状态信息
     */
    SunApiResponse queryAliveStatus(int logicId);

    void updateRobotWeChatInfo(Integer logicId, DeviceWeChatInfo deviceWeChatInfo);

    /**
     * 查询设备相关配置
     *
     * @param logicId 设备逻辑id
     */
    DeviceConf queryDeviceConf(Integer logicId);

    /**
     * Takes the specialized (robot role) as a Byte, while the logic ids here are Integer or int.
     */
    SunApiResponse updateDeviceSpecializedConf(Byte specialized, DeviceConf deviceConf);

    SunApiResponse updateDeviceConf(Integer logicId, DeviceConf deviceConf);

    SunApiResponse insertDeviceConf(Integer logicId, DeviceConf deviceConf);

    /**
     * Applies the user names to every listed cluster at once; the global variants below take no
     * cluster.
     */
    int insertBlockUsers(List<Integer> clusterList, List<String> userNameList);

    int insertGlobalBlockUsers(List<String> userNameList);

    int removeGlobalBlockUsers(List<String> userNameList);

    /**
     * Nickname and message-regex blocks are kept per cluster; add and remove return long counts,
     * queries return the current set.
     */
    long addBlockNickname(List<String> nicknameList, Integer cluster);

    long removeBlockNickname(List<String> nicknameList, Integer cluster);

    Set<String> blockNicknames(Integer cluster);

    long addBlockMsgRegex(String regex, Integer cluster);

    long removeBlockMsgRegex(String regex, Integer cluster);

    Set<String> blockMsgRegexs(Integer cluster);
}
