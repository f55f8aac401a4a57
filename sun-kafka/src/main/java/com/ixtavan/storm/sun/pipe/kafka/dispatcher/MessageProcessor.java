/*
 * Callback given one topic's batch of values; batchSize defaults to Integer.MAX_VALUE.
 */
package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import java.util.List;

@FunctionalInterface
public interface MessageProcessor<T, V> {

    default int batchSize() {
        return Integer.MAX_VALUE;
    };

    void accept(T topic, List<V> data);

}
