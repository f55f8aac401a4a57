package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

import lombok.Data;

/**
 * A friend request a robot received; createTime in milliseconds.
 */
@Data
public class FriendRequestInfo implements Serializable {
    private static final long serialVersionUID = -8733413574717713216L;

    private String username;
    private String nickname;
    private String content;
    private String ticket;
    private Integer scene;
    private long createTime;
}
