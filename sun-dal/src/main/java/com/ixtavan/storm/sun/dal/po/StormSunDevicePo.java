/*
 * Serializable Lombok data row describing one device under a logicId: its account names, machine
 * details, cluster, network addresses, version, status and note. toBasicDeviceReport copies those
 * columns, timestamps included, into a new DeviceReport one field at a time. No value is converted
 * on the way, so a null column stays null in the report.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.api.common.dto.response.DeviceReport;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunDevicePo implements Serializable {
    /**
     * A fixed serial version stops deserialization from failing just because a change to the class
     * would alter the id Java otherwise computes.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer logicId;
    private String wechatUsername;
    private String wechatAlias;
    private String nickname;
    private Byte machineIsVirtual;
    private String machineInfo;
    private Byte specialized;
    private Integer cluster;
    private Integer deviceId;
    private String qrCode;
    private String ip;
    private String publicIpv4;
    private String version;
    private Byte status;
    private String note;
    private Date createTime;
    private Date updateTime;

    /**
     * The device columns only; the caller adds duty count and unlock info.
     */
    public DeviceReport toBasicDeviceReport() {
        // Each call builds a new report, so whatever the caller adds afterwards never touches this
        // row; a column added to this class must also be copied here by hand.
        DeviceReport report = new DeviceReport();
        // id is not copied; the report identifies the device by logicId.
        report.setLogicId(logicId);
        report.setWechatUsername(wechatUsername);
        report.setWechatAlias(wechatAlias);
        report.setNickname(nickname);
        report.setMachineIsVirtual(machineIsVirtual);
        report.setMachineInfo(machineInfo);
        report.setSpecialized(specialized);
        report.setCluster(cluster);
        report.setDeviceId(deviceId);
        report.setQrCode(qrCode);
        report.setIp(ip);
        report.setPublicIpv4(publicIpv4);
        report.setVersion(version);
        report.setStatus(status);
        report.setNote(note);
        report.setCreateTime(createTime);
        report.setUpdateTime(updateTime);
        return report;
    }
}
