package com.ixtavan.storm.sun.service.frequency;

import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.sal.redis.RedisClient;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Window lock kept in Redis. The first caller for a key takes it, and later callers see busy until
 * the key expires.
 */
@Component
public class RedisFreqControl implements FreqControl {
    private static final Logger log = LoggerFactory.getLogger(RedisFreqControl.class);

    @Resource
    private RedisClient redisClient;

    /**
     * @return false if the lock was acquired now, true if it is already held
     */
    @Override
    public boolean busy(String lock, int seconds) throws ParamException {
        // Empty keys and non-positive windows are refused, so every lock that is taken gets an
        // expiry.
        if (lock == null || lock.isEmpty() || seconds <= 0) {
            log.error("{} lock[{}] seconds[{}]", "PARAM_ERROR", lock, seconds);
            throw new ParamException();
        }

        // setnx returns 1 only to the caller that created the key, which is created with its expiry
        // in one command, so repeat callers never extend the window. The stored value is the epoch
        // second at which it was taken.
        Long result = redisClient.setnx(lock, String.valueOf(System.currentTimeMillis() / 1000), seconds);
        if (result == 1) {
            return false;
        } else {
            return true;
        }
    }
}
