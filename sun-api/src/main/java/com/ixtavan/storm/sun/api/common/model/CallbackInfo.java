package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.conf.BizConf;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A continuation to run later: methodName(String params) on the bean of class className, with
 * params the Gson JSON of the param given here.
 */
@Data
@NoArgsConstructor
public class CallbackInfo implements Serializable {
    private static final long serialVersionUID = -6470958244410339170L;

    private String className;
    private String methodName;
    private String params;

    public CallbackInfo(String className, String methodName, Object param) {
        this.className = className;
        this.methodName = methodName;
        this.params = BizConf.gson.toJson(param);
    }
}
