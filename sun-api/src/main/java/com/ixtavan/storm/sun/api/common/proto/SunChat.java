/*
 * A message send request whose isValid decides whether its four fields are complete; Lombok
 * supplies the accessors.
 */
package com.ixtavan.storm.sun.api.common.proto;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A message to send. addressType 1: addresses are chatrooms; 2: addresses are usernames.
 */
@Data
public class SunChat implements Serializable, Validatable {
    private static final long serialVersionUID = -4460211370883542517L;

    private Integer weChatMsgType;
    private String content;
    private List<String> addressList;
    private Integer addressType;

    @Override
    public boolean isValid() {
        // Only null content is rejected, so an empty string passes; any non-null addressType
        // passes, and addressList needs at least one entry.
        return weChatMsgType != null && content != null && addressType != null && CollectionUtils.isNotEmpty(addressList);
    }
}
