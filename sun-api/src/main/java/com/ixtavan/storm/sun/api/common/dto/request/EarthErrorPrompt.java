package com.ixtavan.storm.sun.api.common.dto.request;

import java.io.Serializable;

import lombok.Data;

/**
 * An error a robot reports; it sends createTime in seconds.
 */
@Data
public class EarthErrorPrompt implements Serializable {
    private static final long serialVersionUID = -1279400744213620977L;

    private Integer logicId;
    private String content;
    private long createTime;
}
