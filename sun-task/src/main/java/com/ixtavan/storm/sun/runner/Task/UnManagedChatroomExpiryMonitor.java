/*
 * Every run fetches allocation records by status 0, key pattern c_% and a cutoff 72 hours back.
 * For each one it pushes a chatroom-leave task onto the Redis queue of that record's logicId. It
 * then sets the createTime of all fetched records to 2030-01-01.
 */
package com.ixtavan.storm.sun.runner.Task;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import sword.lib.FieldExtractor;

/**
 * 定时任务, 把超过一定时间没有离开的群的任务, 推送到流水队列中, 让机器人去离开, 并把记录的createTime设为2030
 */
@Component
public class UnManagedChatroomExpiryMonitor extends AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(UnManagedChatroomExpiryMonitor.class);
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final int INTERVAL = 30 * 60 * 1000;//每30分钟执行一次
    /**
     * 72 * 3600 * 1000 = 259,200,000, computed as an int (it fits) and then widened to long.
     */
    private static final long TIME_OUT = 72 * 3600 * 1000;//72小时
    private static Date flag;
    static {
        try {
            // Parsed in the JVM's default time zone.
            flag = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-01 00:00:00");
        } catch (Exception e) {
            log.error("flag date", e);
            flag = null;//不可能发生
        }
    }

    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;

    @Resource
    private SunTaskFactory sunTaskFactory;

    @Resource
    private RedisClient redisClient;

    @Override
    protected void doRun() throws Exception {
        List<StormSunAllocationPo> allocationPoList = stormSunAllocationPoMapper.
                selectByStatusAndQueueKeyLikeAndBefore((byte) 0, "c_%",
                        new Date(System.currentTimeMillis() - TIME_OUT));
        // A null or empty result returns early, with nothing logged, pushed or updated.
        if (CollectionUtils.isEmpty(allocationPoList)) {
            return;
        }
        log.info("{} {}", "UN_MANAGED_CHATROOM_EXPIRY", LogUtil.toString(allocationPoList));
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            // Takes the part between the first and second underscore, so c_room1 gives room1.
            String chatroom = allocationPo.getQueueKey().split("_")[1];
            SunTask sunTask = sunTaskFactory.genInstances4ChatroomLeave(chatroom, 1).get(0);
            // Serialises the task to JSON and appends it to the tail of the list at the logicId
            // queue key.
            redisClient.rpush(RedisConstant.toRedisKey(QueueKeyGenerator.genLogicIdQueueKey(allocationPo.getLogicId())), new Gson().toJson(sunTask));
        }

        List<Integer> idList = FieldExtractor.extract(allocationPoList, "id", new Integer[0]);
        // This runs only after every push succeeds. If a push throws, no record is updated, so
        // records already pushed are fetched and pushed again on the next run.
        stormSunAllocationPoMapper.updateCreateTimeByIdList(idList, flag);
    }
}
