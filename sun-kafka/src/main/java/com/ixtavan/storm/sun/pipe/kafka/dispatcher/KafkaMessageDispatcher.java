/*
 * Connects one KafkaConsumer to registered processors and holds back each topic until its
 * processors catch up. register and unregister keep the consumer subscribed to the topics that
 * have processors. start launches a polling thread that groups each poll's values by topic and
 * passes them to dispatch, which submits one pool task per processor and records its future. After
 * every loop pass, checkProcessorProgress drops finished futures, pausing a topic's assigned
 * partitions while any futures remain and resuming them once none do. Registration state, pending
 * futures and the consumer are shared between the polling thread and callers, and are touched
 * inside synchronized blocks or methods.
 */
package com.ixtavan.storm.sun.pipe.kafka.dispatcher;

import com.ixtavan.storm.sun.common.runner.AbstractRunnerLifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Polls one consumer on its own thread, groups records by topic and runs each registered processor
 * on a pool thread. While a topic's processors still have unfinished work, the partitions of that
 * topic assigned to this consumer stay paused. The consumer is only used under this dispatcher's
 * monitor, since KafkaConsumer refuses calls from two threads at once.
 */
public class KafkaMessageDispatcher extends AbstractRunnerLifeCycle implements MessageDispatcher<String , byte[]> {

    private static final Logger log = LoggerFactory.getLogger(KafkaMessageDispatcher.class);
    /**
     * Maps each topic to its processors. A key is removed when its last processor is unregistered,
     * so every key has at least one processor and the key set is the subscription list.
     */
    private Map<String, List<MessageProcessor<String, byte[]>>> registerMap = new ConcurrentHashMap<>();
    /**
     * Topics whose assigned partitions were paused by checkProcessorProgress and not resumed
     * since; used only under the monitor.
     */
    private Set<String> pauseTopics = new HashSet<>();
    /**
     * Holds the futures of unfinished processor runs per topic. Like pauseTopics it is only used
     * under this dispatcher's monitor.
     */
    private Map<String, List<Future<Boolean>>> processResultsByTopic = new HashMap<>();

    /**
     * Cached pool running one task per processor per batch; start replaces it once stop has shut
     * it down.
     */
    private ExecutorService executorService = null;
    private Thread thread = null;
    private KafkaConsumer<byte[], byte[]> consumer = null;

    public KafkaMessageDispatcher(KafkaConsumer<byte[], byte[]> consumer) {
        this.consumer = consumer;
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Logs a thread that died from an uncaught Throwable and calls the base class stop directly,
     * not this class's stop, so here the thread is not joined and the pool is not shut down.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = (t, e) -> {
        log.error("Thread {} is stopped due to uncaught exception {}" , t.getName(), ExceptionUtils.getStackTrace(e));
        super.stop();
    };

    @Override
    public void start( ) {
        // Throws before the base lifecycle start runs.
        if (consumer == null) {
            throw new IllegalStateException("kafka consumer is initialized yet.");
        }
        super.start();
        // A shut-down executor rejects new tasks, so a restart after stop needs a fresh pool.
        if (executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }
        // Each start creates a new Thread because a Thread can run only once.
        Thread t = new Thread(this::process, "kafka-message-dispatcher");
        t.setUncaughtExceptionHandler(exceptionHandler);
        thread = t;
        t.start();
        log.info("Kafka message dispatcher thread started.");
    }

    @PreDestroy
    @Override
    public void stop() {
        super.stop();
        if (thread != null) {
            // interrupt cuts short the backoff sleep in process, and join then waits for the
            // polling loop to end. If this caller is interrupted while waiting, its flag is
            // restored and shutdown still proceeds.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Running processors finish their batch; start() makes a new pool.
        executorService.shutdown();
        log.info("Kafka message dispatcher thread stopped.");
    }

    private long maxSleepTime = 3000;

    /**
     * Runs on the dispatcher thread while running is true: polls with a 100 ms timeout, fans out
     * non-empty results per topic, backs off after empty polls, then checks processor progress.
     */
    private void process() {
        long sleepTime = 1L;
        int maxPollTimeout = 100;
        synchronized (this) {
            // subscribe replaces any earlier subscription with the topics registered so far;
            // register and unregister resubscribe later when that set changes.
            consumer.subscribe(new ArrayList<>(registerMap.keySet()));
        }
        while (running) {
            try {
                ConsumerRecords<byte[], byte[]> records;
                synchronized (this) {
                    // Polling under the monitor keeps register, unregister and
                    // checkProcessorProgress off the consumer meanwhile. Paused partitions return
                    // no records here.
                    records = consumer.poll(maxPollTimeout);
                }
                if (!records.isEmpty()) {
                    sleepTime = 1;
                    log.info("Changed partition since last polling: {}," , records.partitions());
                    // Values are grouped by topic in poll order, and keys and partitions are
                    // dropped, so processors see only value bytes.
                    Map<String, List<byte[]>> dataByTopic = new HashMap<>();
                    for (ConsumerRecord<byte[], byte[]> record : records) {
                        String topic = record.topic();
                        List<byte[]> data = dataByTopic.computeIfAbsent(topic, k -> new ArrayList<>());
                        data.add(record.value());
                    }
                    dataByTopic.entrySet().forEach(entry -> {
                        String topic = entry.getKey();
                        List<byte[]> data = entry.getValue();
                        // dispatch only submits tasks and returns, so a slow processor does not
                        // block polling.
                        dispatch(topic, data);
                    });
                } else {
                    log.trace("Empty records, will sleep {} ms and retry." , sleepTime);
                    try {
                        // The backoff doubles after each empty poll: 1, 2, 4, ... 2048 ms. The
                        // next value, 4096, exceeds maxSleepTime 3000 and resets to 1, so no
                        // single sleep passes 2048 ms. A non-empty poll also resets it to 1.
                        TimeUnit.MILLISECONDS.sleep(sleepTime);
                        sleepTime = sleepTime * 2L;
                        if (sleepTime > maxSleepTime) {
                            log.debug("Empty records, will sleep {} ms and retry." , sleepTime);
                            sleepTime =1L;
                        }
                    } catch (InterruptedException e) {
                        // reset interrupted status
                        log.info("process thread was interrupted by other thread while sleeping.");
                        // Restoring the flag keeps the interrupt visible; the loop itself ends
                        // only when running is false.
                        Thread.currentThread().interrupt();
                    }
                }

                // Runs after every pass, empty or not, so pausing and resuming follow task
                // completion even while no records arrive.
                checkProcessorProgress();
            } catch (Exception e) {
                log.error("Error while process, will retry, ", e);
            }
        }
    }

    /**
     * Reads each finished future, so an exception thrown by a processor is logged here as an
     * ExecutionException. Example: a topic has two futures and one is done, so one remains and the
     * topic is paused once; a later pass that finds the other done resumes it.
     */
    private synchronized void checkProcessorProgress() {
        for (String topic : processResultsByTopic.keySet()) {
            if (processResultsByTopic.get(topic).isEmpty()) {
                // do nothing
            } else {
                // The list is a CopyOnWriteArrayList, so the loop walks a snapshot and removing
                // the current future during it is allowed.
                for (Future<Boolean> processResult : processResultsByTopic.get(topic)) {
                    if (processResult.isDone()) {
                        processResultsByTopic.get(topic).remove(processResult);
                        try {
                            // isDone is already true, so get does not block; it only rethrows a
                            // failure from accept.
                            processResult.get();
                        } catch (InterruptedException | ExecutionException e) {
                            log.warn("Error while try to get process result", e);
                        }
                    }
                }
                // The topic's assigned partitions are resumed or paused. pauseTopics keeps pause
                // from being repeated on every pass.
                if(processResultsByTopic.get(topic).isEmpty()) {
                    pauseTopics.remove(topic);
                    log.info("All processors of topic {} have process all messages successfully, will resume if necessary and commit" , topic);
                    // A list that was already empty is skipped above, so this branch runs only in
                    // the pass that drains the list: one resume per drain.
                    consumer.resume(assignedPartitions(topic));
                } else {
                    if (!pauseTopics.contains(topic)) {
                        pauseTopics.add(topic);
                        log.info("Topic {}  has slow processor, will pause", topic);
                        consumer.pause(assignedPartitions(topic));
                    }
                }
            }
        }
    }

    /**
     * Only this consumer's current partitions of the topic count; with none assigned, the array is
     * empty and pause or resume gets no partitions.
     */
    private TopicPartition[] assignedPartitions(String topic) {
        return consumer.assignment().stream().filter(partition -> partition.topic().equals(topic))
                .toArray(TopicPartition[]::new);
    }

    /**
     * Returns the number of tasks submitted, one per processor, or 0 with a warning when the topic
     * has no processors. Every processor receives the same payload list, and each task returns
     * true so its Future carries only success or the exception accept threw.
     */
    @Override
    public synchronized int dispatch(String topic, List<byte[]> payload) {
        if (!registerMap.containsKey(topic)) {
            log.warn("no processor registered for topic {}" , topic);
            return 0;
        } else {
            List<MessageProcessor<String, byte[]>> processors = registerMap.get(topic);
            List<Future<Boolean>> futures = new ArrayList<>(processors.size());
            for (MessageProcessor<String, byte[]> processor : processors) {
                futures.add(executorService.submit(() -> {
                    processor.accept(topic, payload);
                    return true;
                }));
            }
            if (!processResultsByTopic.containsKey(topic)) {
                processResultsByTopic.put(topic, new CopyOnWriteArrayList<>());
            }
            // Futures are appended, so several batches of a topic can be pending until
            // checkProcessorProgress drains them.
            processResultsByTopic.get(topic).addAll(futures);
            return futures.size();
        }
    }

    @Override
    public synchronized boolean register(String topic, MessageProcessor<String, byte[]> processor) {
        Objects.requireNonNull(topic, "topic can't be null!");
        Objects.requireNonNull(processor, "processor can't be null!");
        log.info("processor {} will subscribe topic {}", processor, topic);
        if (!registerMap.containsKey(topic)) {
            registerMap.put(topic, new CopyOnWriteArrayList<>());
        }
        if (registerMap.get(topic).contains(processor)) {
            log.info("Processor {} of topic {} aleady exists." , processor, topic);
        } else {
            registerMap.get(topic).add(processor);
            consumer.subscribe(new ArrayList<>(registerMap.keySet()));
        }
        return true;
    }

    @Override
    public synchronized boolean unregister(String topic, MessageProcessor<String, byte[]> processor) {
        Objects.requireNonNull(topic , "Topic can't be null!");
        Objects.requireNonNull(processor, "Processor can't be null!");
        log.info("Unsubscribe received, topic {}, processor {}", topic, processor);
        registerMap.get(topic).remove(processor);
        // When the last processor is removed, the topic, its pause and pending-future state are
        // dropped, and the consumer no longer subscribes to it.
        if (registerMap.get(topic).isEmpty()) {
            registerMap.remove(topic);
            pauseTopics.remove(topic);
            processResultsByTopic.remove(topic);
            consumer.subscribe(new ArrayList<>(registerMap.keySet()));
        }
        return true;
    }

    /**
     * Registers each MessageProcessor bean that extends KafkaMessageProcessor under the topic it
     * reports, skipping other MessageProcessor beans; register resubscribes the consumer for every
     * newly added processor.
     */
    public void init(ApplicationContext context) {
        if (context == null) {
            throw new IllegalStateException("context should be initialized with spring application context");
        }
        Map<String, MessageProcessor> processors = context.getBeansOfType(MessageProcessor.class);
        for (MessageProcessor processor : processors.values()) {
            if (processor instanceof KafkaMessageProcessor) {
                KafkaMessageProcessor kafkaMessageProcessor = (KafkaMessageProcessor) processor;
                register(kafkaMessageProcessor.topic(), kafkaMessageProcessor);
            }
        }
    }
}
