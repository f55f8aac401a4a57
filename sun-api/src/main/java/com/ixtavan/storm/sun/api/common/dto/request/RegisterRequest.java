/*
 * Serializable registration payload whose accessors Lombok generates; isValid, from Validatable,
 * checks that the required fields are present.
 */
package com.ixtavan.storm.sun.api.common.dto.request;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RegisterRequest implements Serializable, Validatable {
    private static final long serialVersionUID = 8470275508716248020L;
    private String     wechatUsername;
    private String     wechatAlias;
    private Byte     machineIsVirtual;
    private String     machineInfo;
    private Byte     specialized;
    private Integer    cluster;
    private String     qrCode;
    private String     ip;
    // 簇#角色#设备号 (cluster#role#device number)
    private String     registParam;

    /**
     * Requires a non-blank wechatUsername and a non-null cluster and specialized; every other
     * field, including ip, qrCode and registParam, may be null or blank.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(wechatUsername) && cluster != null && specialized != null;
    }
}
