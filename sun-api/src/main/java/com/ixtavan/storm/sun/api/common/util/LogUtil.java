package com.ixtavan.storm.sun.api.common.util;

import com.ixtavan.storm.sun.api.common.conf.BizConf;

public class LogUtil {

    /**
     * JSON of the object for log lines ("null" for null); String.valueOf if Gson cannot write it.
     */
    public static String toString(Object o) {
        try {
            return BizConf.gson.toJson(o);
        } catch (RuntimeException e) {
            return String.valueOf(o);
        }
    }
}
