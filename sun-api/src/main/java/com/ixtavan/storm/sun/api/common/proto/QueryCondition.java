package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

import lombok.Data;

/**
 * Chatroom search: nickname term, whether the owner is a robot, and a 1-based page.
 */
@Data
public class QueryCondition implements Serializable {
    private static final long serialVersionUID = 2100716392880421137L;

    private String term;
    private Boolean privileged;
    private Integer pageNo;
    private Integer pageSize;
}
