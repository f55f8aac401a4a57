/*
 * Base for processors of one topic: turns each raw value into T with the subclass's deserialize
 * and hands the decoded list to process. A value whose decoding throws is logged and left out, so
 * process can get fewer items than arrived, or an empty list.
 */
package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KafkaMessageProcessor<T> implements MessageProcessor<String, byte[]> {

    private static final Logger log = LoggerFactory.getLogger(KafkaMessageProcessor.class);

    protected abstract void process(String topic, List<T> data);

    protected abstract T deserialize(String topic, byte[] raw) throws Exception ;

    protected abstract String topic();

    @Override
    public void accept(String topic, List<byte[]> data) {
        // A null or empty batch returns before process is called.
        if (CollectionUtils.isEmpty(data))  {
            return;
        }
        process(topic, data.stream().map(raw -> {
            try {
                return deserialize(topic, raw);
            } catch (Exception e) {
                log.error("Error while deserialize, {},  raw content is {}." ,  ExceptionUtils.getStackTrace(e), new String(raw));
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList()));

    }
}
