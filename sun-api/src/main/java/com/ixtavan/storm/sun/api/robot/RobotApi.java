package com.ixtavan.storm.sun.api.robot;

import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;

/**
 * The API robots call, exported over Dubbo (version 1.0.0).
 */
public interface RobotApi {

    /**
     * Marks the robot banned (status 9) and turns off its allocations; on success the data is a
     * LaidOffResult.
     */
    SunApiResponse bannedByWeChat(Integer logicId);
}
