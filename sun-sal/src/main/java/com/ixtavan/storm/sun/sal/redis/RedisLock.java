/*
 * Implements java.util.concurrent.locks.Lock over a single Redis key. A lock is taken by setting
 * the key only if it is absent, with a JSON value that carries the owner and a nanoTime stamp.
 * tryLock retries every 100 ms until it succeeds or the timeout passes, and lock waits with no
 * limit. unlock deletes the key only while it still holds this instance's value. Conditions and
 * interruptible locking are not supported.
 */
package com.ixtavan.storm.sun.sal.redis;

import com.ixtavan.storm.sun.api.common.conf.BizConf;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLock implements Lock {
    public static final long DEF_WAIT_TIME_IN_MILLISECONDS = 100L; //默认锁等待时间为100ms.
    private static Logger logger = LoggerFactory.getLogger(RedisLock.class);
    private RedisClient redisClient;
    private String key;
    private String owner;
    private long expireTime;
    /**
     * The value this instance stored when it took the lock; unlock deletes the key only while it
     * still holds this value.
     */
    private String value;


    /**
     * Leaves owner null and expireTime 0, so every lock taken through this instance uses the setnx
     * call without an expiry.
     */
    public RedisLock(RedisClient redisClient, String redisKey) {
        Objects.requireNonNull(redisClient);
        this.redisClient = redisClient;
        this.key = redisKey;
    }

    public RedisLock(RedisClient redisClient, String key, String owner, long expireTime){
        Objects.requireNonNull(redisClient);
        this.redisClient = redisClient;
        this.key = key;
        this.owner = owner;
        this.expireTime = expireTime;
    }

    /**
     * Throws when waiting ends without the lock, on an interrupt or a Redis error.
     */
    @Override
    public void lock() {
        if (!tryLock(-1, TimeUnit.SECONDS)) {
            throw new IllegalStateException("lock key[" + key + "] not acquired.");
        }
    }

    /**
     * Serializes a fresh owner/time object and tries a set-if-absent. Only a reply of 1L counts as
     * acquired, and only then is the value remembered for unlock.
     */
    private boolean lock(String key) {
        String value = BizConf.gson.toJson(genLockObj());
        // A positive expireTime is passed through to setnx, while zero or a negative value sets
        // the key with no expiry.
        if(expireTime>0){
            if(redisClient.setnx(key, value,expireTime) == 1L) {
                this.value = value;
                return true;
            }
        }else{
            if (redisClient.setnx(key, value) == 1L) {
                this.value = value;
                return true;
            }
        }
        return false;
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        throw new UnsupportedOperationException("not implemented yet.");
    }

    @Override
    public boolean tryLock() {
        // A time of 0 returns after one attempt, before unit is ever read, so the null unit is
        // never used.
        return tryLock(0, null);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        // A negative time loops until the lock is acquired. For example, 250 ms tries at about 0,
        // 100 and 200 ms, and the check after the third sleep, at about 300 ms, ends the loop and
        // returns false.
        long start = System.nanoTime();
        try {
            do {
                if (lock(key)) {
                    logger.debug("get lock, key[{}], expire[{}]", key,expireTime);
                    return true;
                } else {
                    // This extra get runs on every failed attempt and logs the current holder's
                    // JSON value.
                    logger.debug("key[{}] is locked by owner[{}]", key, redisClient.get(key));
                }
                if (time == 0) {
                    return false;
                }
                Thread.sleep(DEF_WAIT_TIME_IN_MILLISECONDS);//block 此线程直到能够获取到锁
            } while (time < 0 || (System.nanoTime() - start) < unit.toNanos(time));  //timeout大于0时判断等待时间是否大于timeout
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Keeps the interrupt for the caller.
                Thread.currentThread().interrupt();
            }
            logger.error("lock key[" + key + "] error!", e); //不抛异常，失败后返回false.
        }
        return false;
    }

    /**
     * Deletes the key only while it holds this instance's value, so a lock that expired and was
     * taken by another holder is left alone.
     */
    @Override
    public void unlock() {
        redisClient.delIfEquals(key, value);
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("not implemented yet.");
    }

    /**
     * Payload stored as the key's value. lockTime comes from System.nanoTime, so it can only be
     * compared within the same JVM.
     */
    @Data
	private class LockObj implements Serializable {
        private static final long serialVersionUID = -8704182857764886165L;
        private String owner;
        private long lockTime; //nanoseconds

    }
    private LockObj genLockObj() {
        LockObj lockObj = new LockObj();
        lockObj.setOwner(owner);
        lockObj.setLockTime(System.nanoTime());
        return lockObj;
    }
}
