/*
 * Spring configuration that reads bootstrap.servers from kafka.properties on the classpath and
 * exposes one KafkaProducer bean for byte-array keys and values, built by KafkaClientFactory from
 * that address.
 */
package com.ixtavan.storm.sun.pipe.kafka;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:kafka.properties")
public class KafkaClientConfiguration {

    @Value("${bootstrap.servers}")
    private String kafkaBootstrapServers;

    @Bean
    public KafkaProducer<byte[], byte[]> logCollectorProducer() {
        // The field is injected before this bean method runs, so the server address is already set
        // here.
        return KafkaClientFactory.genLogCollectorProducer(kafkaBootstrapServers);
    }



}
