/*
 * Checks that LogStashService sends a non-empty payload to the mock Kafka producer under the given
 * topic and drops an empty one.
 */
package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;

import com.ixtavan.storm.sun.service.log.LogStashService;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.junit.Test;

public class LogStashTest extends ProgramTest {

    @Resource
    private LogStashService logStashService;

    /** A payload is shipped to its Kafka topic; an empty one is dropped. */
    @Test
    public void storeShipsToKafka() {
        // Clearing the history means only the two sends below are counted.
        producer.mock.clear();
        logStashService.store("sun_log", "hello".getBytes(StandardCharsets.UTF_8));
        logStashService.store("sun_log", new byte[0]);
        assertEquals(1, producer.mock.history().size());
        assertEquals("sun_log", producer.mock.history().get(0).topic());
        assertEquals("hello", new String(producer.mock.history().get(0).value(), StandardCharsets.UTF_8));
    }
}
