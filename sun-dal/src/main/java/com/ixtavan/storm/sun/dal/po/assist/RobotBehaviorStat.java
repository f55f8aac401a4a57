/*
 * Holds one count for a pair of logic id and type, with Lombok-generated accessors.
 */
package com.ixtavan.storm.sun.dal.po.assist;

import lombok.Data;

@Data
public class RobotBehaviorStat {
    private int logicId;
    private int type;
    private int count;
}
