/*
 * Exposes the API module's task constants under a robot-task class name.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.api.common.enumeration.TaskConstant;

public class StormSunRobotTaskConstant extends TaskConstant {

}
