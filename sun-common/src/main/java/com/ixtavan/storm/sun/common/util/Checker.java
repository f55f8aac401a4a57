/*
 * Once the Spring context has finished refreshing, logs the injected heartbeat switch between
 * begin and end banner lines, as a startup check of the loaded configuration.
 */
package com.ixtavan.storm.sun.common.util;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class Checker implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(Checker.class);
    
    @Resource
    private Switch sw;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from a child context also reach listeners in the parent. Only the root
        // context, which has no parent, gets through here, so the check prints once for each root
        // refresh.
        if (event.getApplicationContext().getParent() != null) {
            return;
        }
        
        log.info("----------------Checker Begin----------------");
        log.info("SWITCH heartbeat {}", sw.heartbeat);
        log.info("----------------Checker End----------------");
        
    }

}
