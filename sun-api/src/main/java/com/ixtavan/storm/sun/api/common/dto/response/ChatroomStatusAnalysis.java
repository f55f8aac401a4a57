package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * status is a ChatroomStatus code; master and slave are null when the role is not held.
 */
@Data
public class ChatroomStatusAnalysis implements Serializable {
    private static final long serialVersionUID = 8066735011466651790L;

    private DeviceReport master;
    private DeviceReport slave;
    private int status;
}
