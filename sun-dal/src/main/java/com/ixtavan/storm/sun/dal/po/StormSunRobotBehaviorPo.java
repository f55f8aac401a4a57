/*
 * Lombok data row of a typed content string recorded for a logicId, under a Long id with
 * timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunRobotBehaviorPo {
    private Long id;
    private Integer logicId;
    private Integer type;
    private String content;
    private Date createTime;
    private Date updateTime;
}
