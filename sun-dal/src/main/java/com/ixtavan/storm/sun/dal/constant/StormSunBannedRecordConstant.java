/*
 * Exposes the API module's device banned-record constants under a DAL class name.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.api.common.enumeration.DeviceBannedRecordConstant;

public class StormSunBannedRecordConstant extends DeviceBannedRecordConstant {

}
