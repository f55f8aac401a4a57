package com.ixtavan.storm.sun.api.common.enumeration;

/**
 * Base of the dal-side task constant classes.
 */
public class TaskConstant {
}
