package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * Robot configuration, stored as Gson JSON per role and per device.
 */
@Data
public class DeviceConf implements Serializable {
    private static final long serialVersionUID = 7712418447470452436L;

    private Set<String> blockUsernames;
    private Set<String> blockNicknames;
    private Set<String> blockMsgRegex;

    /**
     * Overlays the non-null fields of other onto this conf; a null other changes nothing.
     */
    public void appendConf(DeviceConf other) {
        if (other == null) {
            return;
        }
        if (other.blockUsernames != null) {
            blockUsernames = other.blockUsernames;
        }
        if (other.blockNicknames != null) {
            blockNicknames = other.blockNicknames;
        }
        if (other.blockMsgRegex != null) {
            blockMsgRegex = other.blockMsgRegex;
        }
    }
}
