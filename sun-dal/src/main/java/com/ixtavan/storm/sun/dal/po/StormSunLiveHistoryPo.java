/*
 * Lombok data row for a liveId, with its chatrooms held in one String, begin and end times, and a
 * Byte status.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunLiveHistoryPo {
    private Integer id;
    private Long liveId;
    private String chatrooms;
    private Date beginTime;
    private Date endTime;
    private Byte status;
    private Date createTime;
    private Date updateTime;
}
