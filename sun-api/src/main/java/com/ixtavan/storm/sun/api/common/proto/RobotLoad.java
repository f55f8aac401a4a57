/*
 * A per-robot counter: a new RobotLoad starts at load 0 and each addLoad call adds one.
 */
package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of active slave allocations of one robot.
 */
@Data
@NoArgsConstructor
public class RobotLoad implements Serializable {
    private static final long serialVersionUID = 6208297931093786318L;

    private Integer logicId;
    /**
     * A primitive int, so it defaults to 0 rather than null and is never null.
     */
    private int load;

    public RobotLoad(Integer logicId) {
        this.logicId = logicId;
    }

    public void addLoad() {
        load++;
    }
}
