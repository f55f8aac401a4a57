package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.Test;

public class KafkaMessageDispatcherTest {

    /**
     * The dispatcher takes a KafkaConsumer, so this one (never connected) hands the calls the
     * dispatcher makes to a MockConsumer.
     */
    static class MockedKafkaConsumer extends KafkaConsumer<byte[], byte[]> {
        final MockConsumer<byte[], byte[]> mock = new MockConsumer<>(OffsetResetStrategy.EARLIEST);

        MockedKafkaConsumer() {
            super(props(), new ByteArrayDeserializer(), new ByteArrayDeserializer());
        }

        private static Properties props() {
            Properties props = new Properties();
            props.put("bootstrap.servers", "localhost:9092");
            return props;
        }

        @Override
        public synchronized void subscribe(List<String> topics) {
            mock.subscribe(topics);
        }

        @Override
        public synchronized ConsumerRecords<byte[], byte[]> poll(long timeout) {
            return mock.poll(timeout);
        }

        @Override
        public synchronized void pause(TopicPartition... partitions) {
            mock.pause(partitions);
        }

        @Override
        public synchronized void resume(TopicPartition... partitions) {
            mock.resume(partitions);
        }

        synchronized Set<TopicPartition> pausedPartitions() {
            return mock.paused();
        }

        @Override
        public synchronized Set<String> subscription() {
            return mock.subscription();
        }
    }

    @Test(timeout = 20000)
    public void dispatchesToEveryProcessorAndPausesWhileOneIsBusy() throws Exception {
        MockedKafkaConsumer consumer = new MockedKafkaConsumer();
        KafkaMessageDispatcher dispatcher = new KafkaMessageDispatcher(consumer);
        TopicPartition partition = new TopicPartition("t", 0);
        CountDownLatch release = new CountDownLatch(1);
        List<String> slowGot = new CopyOnWriteArrayList<>();
        List<String> fastGot = new CopyOnWriteArrayList<>();
        MessageProcessor<String, byte[]> slow = (topic, data) -> {
            data.forEach(raw -> slowGot.add(topic + ":" + new String(raw)));
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        MessageProcessor<String, byte[]> fast = (topic, data) -> data.forEach(raw -> fastGot.add(topic + ":" + new String(raw)));

        dispatcher.register("t", slow);
        dispatcher.register("t", fast);
        assertEquals(Collections.singleton("t"), consumer.subscription());
        consumer.mock.rebalance(Collections.singletonList(partition));
        consumer.mock.updateBeginningOffsets(Collections.singletonMap(partition, 0L));
        consumer.mock.addRecord(new ConsumerRecord<>("t", 0, 0L, null, "a".getBytes()));
        consumer.mock.addRecord(new ConsumerRecord<>("t", 0, 1L, null, "b".getBytes()));

        dispatcher.start();
        while (!consumer.pausedPartitions().contains(partition)) {
            Thread.sleep(10);
        }
        release.countDown();
        while (!consumer.pausedPartitions().isEmpty()) {
            Thread.sleep(10);
        }
        // both processors got the one batch of the topic
        assertEquals(Arrays.asList("t:a", "t:b"), slowGot);
        assertEquals(Arrays.asList("t:a", "t:b"), fastGot);

        dispatcher.unregister("t", slow);
        assertEquals(Collections.singleton("t"), consumer.subscription());
        dispatcher.unregister("t", fast);
        assertTrue(consumer.subscription().isEmpty());

        // returns only once the polling thread has ended
        dispatcher.stop();
        assertEquals(0, dispatcher.dispatch("other", Collections.singletonList("c".getBytes())));
        consumer.close();
    }
}
