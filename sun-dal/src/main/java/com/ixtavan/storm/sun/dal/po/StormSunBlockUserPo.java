/*
 * Lombok data row pairing a cluster number with a username. The two-argument constructor leaves id
 * and both timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunBlockUserPo {
    private Integer id;
    private Integer cluster;
    private String username;
    private Date createTime;
    private Date updateTime;

    public StormSunBlockUserPo(Integer cluster, String username) {
        this.cluster = cluster;
        this.username = username;
    }
}
