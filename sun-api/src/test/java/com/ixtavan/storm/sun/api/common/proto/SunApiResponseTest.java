/*
 * Pins isCodeSuccess to code 0 across every factory of SunApiResponse and SunApiResponseWithPage,
 * whatever message is given.
 */
package com.ixtavan.storm.sun.api.common.proto;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SunApiResponseTest {

    @Test
    public void onlyCodeZeroIsSuccess() {
        assertTrue(SunApiResponse.successResponse().isCodeSuccess());
        // createResponse(0) leaves msg null and still counts as success, because only the code is
        // checked.
        assertTrue(SunApiResponse.createResponse(0).isCodeSuccess());
        assertEquals("done", SunApiResponse.successResponse("done").getMsg());
        assertFalse(SunApiResponse.paramErrorResponse().isCodeSuccess());
        assertFalse(SunApiResponse.paramErrorResponse("bad").isCodeSuccess());
        assertFalse(SunApiResponse.bizErrorResponse("busy").isCodeSuccess());
        assertFalse(SunApiResponse.createResponse(-3, "save").isCodeSuccess());
        // Goes through the subclass's own static createResponse, which returns a
        // SunApiResponseWithPage.
        assertTrue(SunApiResponseWithPage.createResponse(0).isCodeSuccess());
        assertFalse(SunApiResponseWithPage.createResponse(-1, "分页信息有误").isCodeSuccess());
    }
}
