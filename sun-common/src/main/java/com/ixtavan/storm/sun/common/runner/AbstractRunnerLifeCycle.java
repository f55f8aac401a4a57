package com.ixtavan.storm.sun.common.runner;

/**
 * Start/stop state for a runner; subclasses loop while running is true.
 */
public abstract class AbstractRunnerLifeCycle {

    protected volatile boolean running = false;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
