package com.ixtavan.storm.sun.api.common.conf;

import com.google.gson.Gson;

/**
 * The one Gson every module shares (thread-safe, default settings).
 */
public class BizConf {

    public static final Gson gson = new Gson();
}
