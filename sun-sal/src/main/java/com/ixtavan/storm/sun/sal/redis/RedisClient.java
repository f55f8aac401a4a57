package com.ixtavan.storm.sun.sal.redis;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis commands used by the services, each on a connection borrowed from a Jedis pool.
 */
@Component
public class RedisClient {
    private static final Logger log = LoggerFactory.getLogger(RedisClient.class);

    @Value("${redis.host:127.0.0.1}")
    private String host;
    @Value("${redis.port:6379}")
    private int port;
    @Value("${redis.database:0}")
    private int database;

    private JedisPool pool;

    @PostConstruct
    public void init() {
        pool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, database);
        log.info("redis pool {}:{} db {}", host, port, database);
    }

    @PreDestroy
    public void close() {
        pool.close();
    }

    private <T> T exec(Function<Jedis, T> command) {
        try (Jedis jedis = pool.getResource()) {
            return command.apply(jedis);
        }
    }

    public Long rpush(String key, String... values) {
        return exec(j -> j.rpush(key, values));
    }

    public Long lpush(String key, String... values) {
        return exec(j -> j.lpush(key, values));
    }

    /** null when the list is empty or absent. */
    public String lpop(String key) {
        return exec(j -> j.lpop(key));
    }

    public Long sadd(String key, String... members) {
        return exec(j -> j.sadd(key, members));
    }

    public Long srem(String key, String... members) {
        return exec(j -> j.srem(key, members));
    }

    /** A mutable set, empty when the key is absent. */
    public Set<String> smembers(String key) {
        return exec(j -> j.smembers(key));
    }

    public String get(String key) {
        return exec(j -> j.get(key));
    }

    /** 1 if the key was set, 0 if it already existed. */
    public Long setnx(String key, String value) {
        return exec(j -> j.setnx(key, value));
    }

    /** As setnx, the key expiring after expireSeconds. */
    public Long setnx(String key, String value, long expireSeconds) {
        return exec(j -> j.set(key, value, "NX", "EX", expireSeconds) == null ? 0L : 1L);
    }

    public Long del(String key) {
        return exec(j -> j.del(key));
    }

    /** Deletes the key only while it holds value, in one step; 1 if deleted, else 0. */
    public Long delIfEquals(String key, String value) {
        return exec(j -> (Long) j.eval("if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
                Collections.singletonList(key), Collections.singletonList(value)));
    }
}
