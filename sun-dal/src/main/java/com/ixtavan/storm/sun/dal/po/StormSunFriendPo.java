/*
 * Lombok data row holding one username under a Long id, with creation and update timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunFriendPo {
    private Long id;
    private String username;
    private Date createTime;
    private Date updateTime;
}
