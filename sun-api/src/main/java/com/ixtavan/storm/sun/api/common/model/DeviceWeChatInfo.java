/*
 * Serializable profile fields a robot sends, all optional strings with Lombok accessors; nothing
 * here checks their format.
 */
package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The WeChat profile a robot reports.
 */
@Data
public class DeviceWeChatInfo implements Serializable {
    private static final long serialVersionUID = -4818419924318950652L;

    private String nickname;
    private String phone;
    private String email;
    private String whatsUp;
    private String region;
}
