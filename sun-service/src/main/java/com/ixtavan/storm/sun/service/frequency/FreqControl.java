/*
 * Declares a busy check on a named key over a number of seconds.
 */
package com.ixtavan.storm.sun.service.frequency;

import com.ixtavan.storm.sun.api.common.exception.ParamException;

public interface FreqControl {
    boolean busy(String lock, int seconds) throws ParamException;
}
