package com.ixtavan.storm.sun.api.common.enumeration;

/**
 * Base of the dal-side banned-record constants. Record status: 1 banned, 2 unlocked, 3 banned
 * forever.
 */
public class DeviceBannedRecordConstant {
}
