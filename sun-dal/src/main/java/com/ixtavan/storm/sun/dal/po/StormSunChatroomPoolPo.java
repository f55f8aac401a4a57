/*
 * Lombok data row assigning a chatroom to a logicId with a Byte status. The two-argument
 * constructor sets status from StormSunChatroomPoolConstant.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.dal.constant.StormSunChatroomPoolConstant;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunChatroomPoolPo {
    private Integer id;
    private Integer logicId;
    private String chatroom;
    private Byte status;
    private Date createTime;
    private Date updateTime;

    public StormSunChatroomPoolPo(Integer logicId, String chatroom) {
        this.logicId = logicId;
        this.chatroom = chatroom;
        // Every entry built with this constructor starts as STATUS_FREE, so the caller need not
        // set status; the no-argument constructor leaves status null.
        this.status = StormSunChatroomPoolConstant.STATUS_FREE;
    }
}
