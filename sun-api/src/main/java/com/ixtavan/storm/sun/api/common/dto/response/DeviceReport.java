/*
 * Serializable report on one robot: its device columns plus an on-duty chatroom count and the time
 * and remark of its last unlock, with Lombok accessors and an empty constructor.
 */
package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * A robot's device columns, plus its on-duty chatroom count and last unlock.
 */
@Data
@NoArgsConstructor
public class DeviceReport implements Serializable {
    private static final long serialVersionUID = -7739017000618455262L;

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
    private int onDutyGroupCount;
    private Date lastUnlockTime;
    private String lastUnlockRemark;

    /**
     * Copies every matching property of basic through Spring BeanUtils, which throws
     * IllegalArgumentException when basic is null; fields can be overwritten afterwards.
     */
    public DeviceReport(DeviceReport basic) {
        BeanUtils.copyProperties(basic, this);
    }
}
