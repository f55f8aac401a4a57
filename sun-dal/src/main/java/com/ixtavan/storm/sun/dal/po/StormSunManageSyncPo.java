/*
 * Lombok data row holding a Byte sync value for an entity string, plus id and timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunManageSyncPo {
    private Integer id;
    private String entity;
    private Byte sync;
    private Date createTime;
    private Date updateTime;
}
