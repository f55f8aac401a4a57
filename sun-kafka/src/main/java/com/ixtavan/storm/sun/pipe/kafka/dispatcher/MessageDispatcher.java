/*
 * Contract for routing one topic's batch of payloads to the processors registered for that topic.
 */
package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import java.util.List;

public interface MessageDispatcher<T, V> {

    int dispatch(T topic, List<V> payload);

    boolean register(T topic, MessageProcessor<T, V> processor);

    boolean unregister(T topic, MessageProcessor<T, V> processor);
}
