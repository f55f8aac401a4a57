/*
 * Stores BindRecord entries: return all of them, add one, or reload.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import java.util.List;

public interface BindRecordCache {

    List<BindRecord> getAll();

    void add(BindRecord bindRecord);

    void reload();
}
