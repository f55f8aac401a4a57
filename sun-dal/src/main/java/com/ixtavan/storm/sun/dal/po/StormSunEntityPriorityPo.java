/*
 * Lombok data row mapping an entity string to an Integer priority. The two-argument constructor
 * sets only those two fields, leaving id and timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunEntityPriorityPo {
    private Integer id;
    private String entity;
    private Integer priority;
    private Date createTime;
    private Date updateTime;

    public StormSunEntityPriorityPo(String entity, Integer priority) {
        this.entity = entity;
        this.priority = priority;
    }
}
