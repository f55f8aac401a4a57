/*
 * Adds a default callback type of 0 to the inherited task constants.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.api.common.enumeration.TaskConstant;

public class StormSunTaskCallbackConstant extends TaskConstant {

    public static final int TYPE_DEFAULT = 0;
}
