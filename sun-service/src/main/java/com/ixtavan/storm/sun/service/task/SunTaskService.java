package com.ixtavan.storm.sun.service.task;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;

import java.util.List;

/**
 * Queue operations for bot tasks: pushing by bot, chatroom, friend queue or logic id, picking by
 * type, priority changes and feedback.
 */
public interface SunTaskService {

    void pushTask(String botId, SunTask sunTask);

    /**
     * Single-bot list variant. pushTasks handles tasks for several bots in one call.
     */
    void pushTask(String botId, List<SunTask> sunTasks);

    /**
     * support multi bot in one request
     */
    void pushTasks(String botAccount, List<SunTask> tasks);

    void pushTask2ChatroomQueue(SunTask task, boolean isMaster);

    void pushTasks2ChatroomQueue(List<SunTask> tasks, boolean isMaster);

    /**
     * used for makeFriend
     */
    void pushTasks2FriendQueue(List<SunTask> tasks);

    /**
     * pick out tasks of given robot
     * 
     * @param logicId
     *            robot logic id
     */
    List<SunTask> pickTask(Integer logicId, Integer n);

    void alterEntityPriority(List<String> entityList, Integer priority);

    /**
     * feed back task keys
     * 
     * @return left task queue lengths before feedback
     */
    @Deprecated
    Long feedbackTask(List<Long> keys);

    void pushTasks2LogicIdQueue(Integer logicId, List<SunTask> tasks);

    void pushTask2LogicIdQueue(Integer logicId, SunTask task);

    void syncRobotBasicInfo();

    void syncMasterRobotConf();

    /**
     * feed back tasks, V2
     */
    Long feedbackTaskV2(List<SunTaskFeedback> taskFeedbacks);
}
