package com.ixtavan.storm.sun.common.util;

import lombok.Data;

/**
 * Result of a REST call: code 0 is success, msg explains any other code.
 */
@Data
public class RestfulResult<T> {

    public static final int CODE_SUCCESS = 0;

    private int code;
    private String msg;
    private T data;

    public boolean isCodeSuccess() {
        return code == CODE_SUCCESS;
    }
}
