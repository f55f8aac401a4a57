/*
 * Lombok bean for an account row with its master and slave robot nicknames and its timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AmAccountPo {
    private Integer id;
    private String account;
    private String masterRobotNickName;
    private String slaveRobotNickName;
    private Date createTime;
    private Date updateTime;
}
