/*
 * Wraps every scheduled run of a subclass's doRun between BEGIN and END log lines and logs any
 * Exception it throws.
 */
package com.ixtavan.storm.sun.runner.Task;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象定时任务类
 */
public abstract class AbstractTask extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractTask.class);

    @Override
    public final void run() {

        log.info("{} BEGIN", getClass().getSimpleName());
        // Catching here stops an Exception from ending the java.util.Timer thread that runs this
        // task, while Errors still propagate.
        try {
            doRun();
        } catch (Exception e) {
            log.error("SYS_ERROR TaskRun " + getClass().getSimpleName(), e);
        }
        log.info("{} END", getClass().getSimpleName());
    }


    protected abstract void doRun() throws Exception;

}
