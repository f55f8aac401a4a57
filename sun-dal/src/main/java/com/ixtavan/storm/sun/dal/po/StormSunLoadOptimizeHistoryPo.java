/*
 * Lombok data row recording a chatroom, a Byte status and an optimizeTime stored apart from the
 * row's createTime.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunLoadOptimizeHistoryPo {
    private Integer id;
    private String chatroom;
    private Byte status;
    private Date optimizeTime;
    private Date createTime;
    private Date updateTime;
}
