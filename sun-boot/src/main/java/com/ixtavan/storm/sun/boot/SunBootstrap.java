package com.ixtavan.storm.sun.boot;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program: builds the Spring context from applicationContext.xml and keeps running until
 * the process is stopped; SIGTERM closes the context through its shutdown hook.
 */
public class SunBootstrap {
    private static final Logger log = LoggerFactory.getLogger(SunBootstrap.class);

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:applicationContext.xml");
        context.registerShutdownHook();
        log.info("storm-sun started");
        new CountDownLatch(1).await();
    }
}
