/*
 * The response envelope returned by the OpenApi and RobotApi methods: an int code, an optional
 * message and an untyped data payload filled in afterwards through setData. The static factories
 * fix the code and, in the no-argument forms, a default message. Callers test the outcome with
 * isCodeSuccess rather than comparing codes themselves.
 */
package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Code 0 is success. Failures are negative: -1 generic, -2 bad parameter, -3 save failed, -4
 * business rule, -11 registration lock busy.
 */
@Data
@NoArgsConstructor
public class SunApiResponse implements Serializable {
    private static final long serialVersionUID = -3151427036539734627L;

    /**
     * Only three of the listed codes have constants here; the others go through
     * createResponse(int, String) as plain ints.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_PARAM_ERROR = -2;
    public static final int CODE_BIZ_ERROR = -4;

    private int code;
    private String msg;
    private Object data;

    public SunApiResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Leaves msg null, unlike successResponse() and paramErrorResponse(), which fill in a default
     * text.
     */
    public static SunApiResponse createResponse(int code) {
        return new SunApiResponse(code, null);
    }

    public static SunApiResponse createResponse(int code, String msg) {
        return new SunApiResponse(code, msg);
    }

    public static SunApiResponse successResponse() {
        return createResponse(CODE_SUCCESS, "success");
    }

    public static SunApiResponse successResponse(String msg) {
        return createResponse(CODE_SUCCESS, msg);
    }

    public static SunApiResponse paramErrorResponse() {
        return createResponse(CODE_PARAM_ERROR, "param error");
    }

    public static SunApiResponse paramErrorResponse(String msg) {
        return createResponse(CODE_PARAM_ERROR, msg);
    }

    public static SunApiResponse bizErrorResponse(String msg) {
        return createResponse(CODE_BIZ_ERROR, msg);
    }

    /**
     * Only code 0 counts as success; any other value, positive or negative, is a failure.
     */
    public boolean isCodeSuccess() {
        return code == CODE_SUCCESS;
    }
}
