package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A robot's report that it ran task id (of SunTaskType type); md5 identifies a chat message.
 */
@Data
@NoArgsConstructor
public class SunTaskFeedback implements Serializable, Validatable {
    private static final long serialVersionUID = -5912683398370640528L;

    private Long id;
    private Integer type;
    private Integer logicId;
    private String chatroom;
    private String md5;

    public SunTaskFeedback(Integer logicId, String chatroom, String md5) {
        this.logicId = logicId;
        this.chatroom = chatroom;
        this.md5 = md5;
    }

    @Override
    public boolean isValid() {
        return id != null && type != null && logicId != null;
    }
}
