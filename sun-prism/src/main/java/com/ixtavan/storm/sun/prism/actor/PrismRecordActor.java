/*
 * Contract for handlers that each take one prism record through act.
 */
package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;

public interface PrismRecordActor {

    void act(PrismRecord prismRecord);
}
