/*
 * Six counters, one available and one offline count for each of the X, master and slave roles;
 * each starts at 0, and the individual role has no counter.
 */
package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * Robot counts per role: available (online) and offline (status 1).
 */
@Data
public class RobotStat implements Serializable {
    private static final long serialVersionUID = -1581637770452047417L;

    private int availableXCount;
    private int availableMasterCount;
    private int availableSlaveCount;
    private int offlineXCount;
    private int offlineMasterCount;
    private int offlineSlaveCount;
}
