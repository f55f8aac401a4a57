package com.ixtavan.storm.sun.boot;

import static org.junit.Assert.assertEquals;

import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.sal.redis.RedisClient;

import java.util.Properties;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import java.util.concurrent.Future;

/**
 * Runs a test in the program's own context (applicationContext.xml) against the test database and
 * Redis database the surefire settings name; test-context.xml only swaps the Kafka producer for one
 * that records what is sent.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration({"classpath:applicationContext.xml", "classpath:test-context.xml"})
public abstract class ProgramTest {

    @Resource
    protected DataSource dataSource;

    @Resource
    protected RedisClient redisClient;

    @Resource(name = "logCollectorProducer")
    protected RecordingProducer producer;

    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    /** Empties the given tables. */
    protected void clean(String... tables) {
        for (String table : tables) {
            jdbc().execute("DELETE FROM " + table);
        }
    }

    protected void allocation(int logicId, String queueKey, int status) {
        jdbc().update("INSERT INTO storm_sun_allocation (logic_id, queue_key, status) VALUES (?, ?, ?)", logicId, queueKey, status);
    }

    protected int intOf(String sql, Object... args) {
        return jdbc().queryForObject(sql, Integer.class, args);
    }

    /** Waits up to 5 s for the rows that another thread writes, as after a push, so none leak into the next test. */
    protected void awaitRows(int n, String sql) throws InterruptedException {
        for (int i = 0; i < 50 && intOf(sql) < n; i++) {
            Thread.sleep(100);
        }
    }

    protected static void assertParamError(String msg, SunApiResponse response) {
        assertEquals(SunApiResponse.CODE_PARAM_ERROR, response.getCode());
        assertEquals(msg, response.getMsg());
    }

    /** A KafkaProducer that never connects: what it is sent lands in a MockProducer. */
    public static class RecordingProducer extends KafkaProducer<byte[], byte[]> {
        public final MockProducer<byte[], byte[]> mock = new MockProducer<>(true, new ByteArraySerializer(), new ByteArraySerializer());

        public RecordingProducer() {
            super(props());
        }

        private static Properties props() {
            Properties props = new Properties();
            props.put("bootstrap.servers", "127.0.0.1:1");
            props.put("key.serializer", ByteArraySerializer.class.getName());
            props.put("value.serializer", ByteArraySerializer.class.getName());
            return props;
        }

        @Override
        public Future<RecordMetadata> send(ProducerRecord<byte[], byte[]> record) {
            return mock.send(record);
        }
    }
}
