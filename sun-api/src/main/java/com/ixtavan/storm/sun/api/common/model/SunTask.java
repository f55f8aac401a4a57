package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A task a robot picks from a queue, sent as Gson JSON (the field names are the wire format).
 * type is a SunTaskType code; createTime is in seconds and set when the task is built.
 */
@Data
public class SunTask implements Serializable {
    private static final long serialVersionUID = 2923745036212966125L;

    private Long id;
    private Integer type;
    private String chatroom;
    private List<String> toUsernames;
    private String content;
    private Integer weChatMsgType;
    private String owner;
    private String whatever;
    private Long packageId;
    private long createTime = System.currentTimeMillis() / 1000;

    public SunTask() {
    }

    public SunTask(int type, String chatroom) {
        this.type = type;
        this.chatroom = chatroom;
    }
}
