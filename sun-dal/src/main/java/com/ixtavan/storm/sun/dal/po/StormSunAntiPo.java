/*
 * Bean for one anti record of a chatroom message, built from a task feedback and a touch type.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunAntiPo {
    private Long id;
    private Integer logicId;
    private String chatroom;
    private String md5;
    private Integer touchType;
    private Date createTime;
    private Date updateTime;

    /**
     * Takes the logic id, chatroom and md5 from the feedback; the id and both timestamps stay
     * null.
     */
    public StormSunAntiPo(SunTaskFeedback feedback, int touchType) {
        this.logicId = feedback.getLogicId();
        this.chatroom = feedback.getChatroom();
        this.md5 = feedback.getMd5();
        this.touchType = touchType;
    }
}
