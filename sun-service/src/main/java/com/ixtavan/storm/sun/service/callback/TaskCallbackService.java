package com.ixtavan.storm.sun.service.callback;

import com.ixtavan.storm.sun.api.common.model.CallbackInfo;

/**
 * Callbacks kept until an event (type and key) happens, then run once.
 */
public interface TaskCallbackService {

    void registerFutureTask(int eventType, String eventKey, CallbackInfo callbackInfo);

    /**
     * Runs every waiting callback of this event and returns how many ran without error.
     */
    int fire(int eventType, String eventKey);
}
