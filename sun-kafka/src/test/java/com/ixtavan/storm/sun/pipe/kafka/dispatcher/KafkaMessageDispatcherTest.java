/*
 * Tests KafkaMessageDispatcher against a MockConsumer wrapped in a KafkaConsumer subclass that
 * throws when two threads call into it at once. The test registers a slow and a fast processor on
 * one topic and starts the dispatcher. It checks that both processors get the same two records,
 * and that every assigned partition of the topic stays paused until the slow processor returns. It
 * then changes registrations while the dispatcher thread polls, checks the subscription after each
 * step, and stops the dispatcher.
 */
package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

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
     * dispatcher makes to a MockConsumer. Like a real one, it refuses a call while another thread
     * is inside one, and an empty poll waits out its timeout.
     */
    static class MockedKafkaConsumer extends KafkaConsumer<byte[], byte[]> {
        /**
         * EARLIEST makes a partition with no committed position start from its beginning offset,
         * which the test supplies through updateBeginningOffsets.
         */
        final MockConsumer<byte[], byte[]> mock = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
        /**
         * Set while a guarded call runs; the compare-and-set makes a second concurrent call fail
         * instead of interleaving with the first.
         */
        private final AtomicBoolean inUse = new AtomicBoolean();
        /**
         * True only while a poll is inside the mock. The test thread reads it to time
         * registrations during a poll, hence volatile.
         */
        volatile boolean polling;

        MockedKafkaConsumer() {
            // KafkaConsumer's constructor requires bootstrap.servers; the calls the dispatcher
            // makes are overridden to reach mock instead of this base consumer.
            super(props(), new ByteArrayDeserializer(), new ByteArrayDeserializer());
        }

        private static Properties props() {
            Properties props = new Properties();
            props.put("bootstrap.servers", "localhost:9092");
            return props;
        }

        private <T> T use(Supplier<T> call) {
            if (!inUse.compareAndSet(false, true)) {
                throw new ConcurrentModificationException("KafkaConsumer is not safe for multi-threaded access");
            }
            try {
                return call.get();
            } finally {
                // Cleared in finally, so a call that throws does not leave the consumer looking
                // busy.
                inUse.set(false);
            }
        }

        @Override
        public void subscribe(List<String> topics) {
            use(() -> {
                mock.subscribe(topics);
                return null;
            });
        }

        @Override
        public ConsumerRecords<byte[], byte[]> poll(long timeout) {
            return use(() -> {
                polling = true;
                try {
                    ConsumerRecords<byte[], byte[]> records = mock.poll(timeout);
                    if (records.isEmpty()) {
                        Thread.sleep(timeout);
                    }
                    return records;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the dispatcher thread still sees it, and
                    // returns no records instead of throwing.
                    Thread.currentThread().interrupt();
                    return ConsumerRecords.empty();
                } finally {
                    polling = false;
                }
            });
        }

        @Override
        public Set<TopicPartition> assignment() {
            return use(mock::assignment);
        }

        @Override
        public void pause(TopicPartition... partitions) {
            use(() -> {
                mock.pause(partitions);
                return null;
            });
        }

        @Override
        public void resume(TopicPartition... partitions) {
            use(() -> {
                mock.resume(partitions);
                return null;
            });
        }

        /**
         * Reads the mock without the guard, so the test thread can check it while the dispatcher
         * thread is inside a call.
         */
        Set<TopicPartition> pausedPartitions() {
            return mock.paused();
        }

        @Override
        public Set<String> subscription() {
            // Also unguarded, for the same reason: the test reads the subscription while the
            // dispatcher thread may be polling.
            return mock.subscription();
        }
    }

    /**
     * One batch reaches every processor; every assigned partition of the topic stays paused
     * while one is busy; processors come and go while the dispatcher polls.
     */
    @Test(timeout = 20000)
    public void dispatchesToEveryProcessorAndPausesWhileOneIsBusy() throws Exception {
        MockedKafkaConsumer consumer = new MockedKafkaConsumer();
        KafkaMessageDispatcher dispatcher = new KafkaMessageDispatcher(consumer);
        TopicPartition partition = new TopicPartition("t", 0);
        TopicPartition partition1 = new TopicPartition("t", 1);
        CountDownLatch release = new CountDownLatch(1);
        List<String> slowGot = new CopyOnWriteArrayList<>();
        List<String> fastGot = new CopyOnWriteArrayList<>();
        // Holds its batch until release opens, keeping the dispatcher busy long enough for the
        // pause to be seen.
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
        // Two processors on one topic still give a single subscription entry.
        assertEquals(Collections.singleton("t"), consumer.subscription());
        consumer.mock.rebalance(Arrays.asList(partition, partition1));
        Map<TopicPartition, Long> offsets = new HashMap<>();
        offsets.put(partition, 0L);
        offsets.put(partition1, 0L);
        // Both assigned partitions need a beginning offset for the earliest reset, including
        // partition 1, which gets no records.
        consumer.mock.updateBeginningOffsets(offsets);
        consumer.mock.addRecord(new ConsumerRecord<>("t", 0, 0L, null, "a".getBytes()));
        consumer.mock.addRecord(new ConsumerRecord<>("t", 0, 1L, null, "b".getBytes()));

        dispatcher.start();
        // Only partition 0 has records, yet the test waits for partition 1 to be paused as well.
        while (!consumer.pausedPartitions().containsAll(Arrays.asList(partition, partition1))) {
            Thread.sleep(10);
        }
        release.countDown();
        while (!consumer.pausedPartitions().isEmpty()) {
            Thread.sleep(10);
        }
        // both processors got the one batch of the topic
        assertEquals(Arrays.asList("t:a", "t:b"), slowGot);
        assertEquals(Arrays.asList("t:a", "t:b"), fastGot);

        // Waits until the dispatcher thread is inside poll, so the register and unregister calls
        // below overlap it and must not trip the guard. Each call must also show in the
        // subscription as soon as it returns.
        while (!consumer.polling) {
            Thread.sleep(1);
        }
        dispatcher.register("u", fast);
        assertEquals(new HashSet<>(Arrays.asList("t", "u")), consumer.subscription());
        dispatcher.unregister("u", fast);
        // t stays subscribed after slow leaves because fast is still registered on it; only the
        // next line, which removes the last processor, drops the topic.
        dispatcher.unregister("t", slow);
        assertEquals(Collections.singleton("t"), consumer.subscription());
        dispatcher.unregister("t", fast);
        assertTrue(consumer.subscription().isEmpty());

        // returns only once the polling thread has ended
        dispatcher.stop();
        // After stop, dispatching to a topic with no processor reports 0.
        assertEquals(0, dispatcher.dispatch("other", Collections.singletonList("c".getBytes())));
        // close is not overridden, so this closes the base consumer built in the constructor.
        consumer.close();
    }
}
