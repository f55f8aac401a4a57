/*
 * Holds a robot device's logic id, WeChat username and QR code as a serializable value; Lombok
 * supplies the accessors, equals and hashCode.
 */
package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SunDevice implements Serializable {
    private static final long serialVersionUID = -1164129622738651735L;

    private Integer logicId;
    private String wechatUsername;
    private String qrCode;

    /**
     * Sets only the QR code, so logicId and wechatUsername stay null.
     */
    public SunDevice(String qrCode) {
        this.qrCode = qrCode;
    }

    public SunDevice(Integer logicId, String wechatUsername, String qrCode) {
        this.logicId = logicId;
        this.wechatUsername = wechatUsername;
        this.qrCode = qrCode;
    }
}
