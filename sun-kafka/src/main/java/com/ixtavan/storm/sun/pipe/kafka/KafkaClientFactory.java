package com.ixtavan.storm.sun.pipe.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaClientFactory {

    /**
     * A producer of raw byte-array keys and values for the given brokers, otherwise with the client's
     * default settings.
     */
    public static KafkaProducer<byte[], byte[]> genLogCollectorProducer(String bootstrapServers) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
    }
}
