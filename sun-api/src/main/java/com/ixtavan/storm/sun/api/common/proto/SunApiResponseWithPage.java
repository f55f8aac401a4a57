/*
 * A SunApiResponse that also carries a PageDto for paged results; equals, hashCode and toString
 * include the parent's code, msg and data.
 */
package com.ixtavan.storm.sun.api.common.proto;

import com.ixtavan.storm.sun.api.common.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SunApiResponseWithPage extends SunApiResponse {
    private static final long serialVersionUID = 2722569958786350431L;

    private PageDto pageDto;

    public SunApiResponseWithPage(int code, String msg) {
        super(code, msg);
    }

    /**
     * Hides the parent's static factory of the same signature so that it returns the subclass; the
     * parent's success and error helpers still build a plain SunApiResponse.
     */
    public static SunApiResponseWithPage createResponse(int code) {
        return new SunApiResponseWithPage(code, null);
    }

    public static SunApiResponseWithPage createResponse(int code, String msg) {
        return new SunApiResponseWithPage(code, msg);
    }
}
