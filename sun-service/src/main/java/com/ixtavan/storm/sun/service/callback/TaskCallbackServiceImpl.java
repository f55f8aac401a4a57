/*
 * Stores callbacks as rows in waiting status and runs them when their event fires.
 * registerFutureTask inserts one row per call and nothing here deduplicates, so registering the
 * same callback twice makes it run twice. fire loads the waiting rows for the key and type and
 * claims each one with a conditional status update. It then looks up a Spring bean by the stored
 * class name and invokes its named public method that takes one String, passing the stored param.
 */
package com.ixtavan.storm.sun.service.callback;

import com.ixtavan.storm.sun.api.common.model.CallbackInfo;
import com.ixtavan.storm.sun.dal.po.StormSunTaskCallbackPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunTaskCallbackPoMapper;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class TaskCallbackServiceImpl implements TaskCallbackService {
    private static final Logger log = LoggerFactory.getLogger(TaskCallbackServiceImpl.class);

    /**
     * Status 1 is the only status fire selects; status 3 marks a row as claimed.
     */
    private static final byte STATUS_WAITING = 1;
    private static final byte STATUS_DONE = 3;

    @Resource
    private StormSunTaskCallbackPoMapper taskCallbackPoMapper;
    @Resource
    private ApplicationContext applicationContext;

    @Override
    public void registerFutureTask(int eventType, String eventKey, CallbackInfo callbackInfo) {
        StormSunTaskCallbackPo po = new StormSunTaskCallbackPo();
        po.setKey(eventKey);
        po.setType(eventType);
        po.setStatus(STATUS_WAITING);
        po.setClassName(callbackInfo.getClassName());
        po.setMethodName(callbackInfo.getMethodName());
        po.setParam(callbackInfo.getParams());
        taskCallbackPoMapper.insert(po);
    }

    @Override
    public int fire(int eventType, String eventKey) {
        int fired = 0;
        for (StormSunTaskCallbackPo po : taskCallbackPoMapper.selectByKeyAndTypeAndStatus(eventKey, eventType, STATUS_WAITING)) {
            // Marked done before it runs: only the caller that moves the row runs it, and only once.
            if (taskCallbackPoMapper.updateStatus(po.getId(), STATUS_WAITING, STATUS_DONE) <= 0) {
                continue;
            }
            try {
                // getBean by type fails when no bean, or more than one bean, of that class exists;
                // that error is caught and logged below like any other.
                Object bean = applicationContext.getBean(Class.forName(po.getClassName()));
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is a String.
                bean.getClass().getMethod(po.getMethodName(), String.class).invoke(bean, po.getParam());
                fired++;
            } catch (Exception e) {
                // Reflection wraps an exception thrown by the callback itself in
                // InvocationTargetException, so its cause is logged; lookup errors are logged as
                // they are. In both cases the row is already done and is not run again.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("callback " + po.getId() + " " + po.getClassName() + "." + po.getMethodName() + " failed", cause);
            }
        }
        return fired;
    }
}
