package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class LiveTask implements Serializable, Validatable {
    private static final long serialVersionUID = 3305361920424402391L;

    private Long liveId;
    private Date beginTime;
    private Date endTime;
    private List<String> chatroomList;

    /**
     * Needs a live id, and a begin time not after the end time; the chatroom list may be empty.
     */
    @Override
    public boolean isValid() {
        return liveId != null && beginTime != null && endTime != null && !beginTime.after(endTime);
    }
}
