/*
 * Serializable friend-list upload with Lombok accessors, checked through Validatable's isValid.
 */
package com.ixtavan.storm.sun.api.common.dto.request;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class UploadFriendListRequest implements Serializable, Validatable {
    private static final long serialVersionUID = -3808503238182964190L;
    private String username;
    private List<String> friendList;
    private Long snapshotTime;

    /**
     * Needs a non-null snapshotTime and a non-blank username; friendList is not checked, so a null
     * or empty list still passes.
     */
    public boolean isValid() {
        return snapshotTime != null && StringUtils.isNotBlank(username);
    }
}
