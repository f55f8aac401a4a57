/*
 * Asks to unlock the robot logicId at unlockTime with a remark; a logicId left unset reads as 0,
 * not null.
 */
package com.ixtavan.storm.sun.api.common.dto.request;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class UnlockRobotRequest implements Serializable {
    private static final long serialVersionUID = 5164906322040829406L;

    private int logicId;
    private Date unlockTime;
    private String remark;
}
