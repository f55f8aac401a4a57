// Stand-in for the snowflake id service client (not on Maven Central): only the members the project calls.
// Ids are made in this process instead of by a remote service.
package com.ixtavan.snowflake.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out unique, increasing ids: the current time in milliseconds shifted left by 12 bits, so up to
 * 4096 ids per millisecond, and always above the last id given out.
 */
public class SClient {

    private long lastId;

    public synchronized List<Long> get(int count) {
        List<Long> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lastId = Math.max(lastId + 1, System.currentTimeMillis() << 12);
            ids.add(lastId);
        }
        return ids;
    }

    public Long getOne() {
        return get(1).get(0);
    }
}
