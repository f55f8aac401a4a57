/*
 * Serializable row for one robot ban: the robot's logicId, its status, when the ban started and
 * was lifted, a remark, and the affected allocation ids held in a single String.
 */
package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Status: 1 banned, 2 unlocked, 3 banned forever.
 */
@Data
public class DeviceBannedRecord implements Serializable {
    private static final long serialVersionUID = 1937160640851458311L;

    private Integer id;
    private Integer logicId;
    private Byte status;
    private Date bannedTime;
    private Date unlockTime;
    private String remark;
    private String affecttedAllocationIds;
}
