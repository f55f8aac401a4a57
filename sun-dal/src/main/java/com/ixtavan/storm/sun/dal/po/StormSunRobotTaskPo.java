package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.api.common.model.SunTask;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Db copy of a task pushed to a queue; id is the task's own id.
 */
@Data
@NoArgsConstructor
public class StormSunRobotTaskPo {
    private Long id;
    private String queueKey;
    private Integer logicId;
    private Integer type;
    private String chatroom;
    private Byte status;
    private Long packageId;
    private String content;
    private Date createTime;
    private Date updateTime;

    public static StormSunRobotTaskPo fromQueueKeyAndTask(String queueKey, SunTask task) {
        StormSunRobotTaskPo po = new StormSunRobotTaskPo();
        po.setId(task.getId());
        po.setQueueKey(queueKey);
        po.setType(task.getType());
        po.setChatroom(task.getChatroom());
        // 1: queued, not yet picked by a robot
        po.setStatus((byte) 1);
        po.setPackageId(task.getPackageId());
        po.setContent(task.getContent());
        po.setCreateTime(new Date(task.getCreateTime() * 1000L));
        return po;
    }
}
