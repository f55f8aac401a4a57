/*
 * Whether a device counts as alive, with the time of its last heartbeat; Lombok supplies the
 * accessors.
 */
package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class DeviceAliveStatus implements Serializable {
    private static final long serialVersionUID = -499935917264011735L;

    private boolean alive;
    private Date lastHeartbeatTime;
}
