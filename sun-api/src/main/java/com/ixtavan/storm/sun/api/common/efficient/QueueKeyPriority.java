package com.ixtavan.storm.sun.api.common.efficient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Priority levels of task queues, in pick order. Each level but the last is asked for n * ratio
 * tasks; the last (NORMAL, the default of every queue) gets what is left.
 */
public enum QueueKeyPriority {
    HIGH(2, 0.7),
    NORMAL(1, 1.0);

    public static final List<QueueKeyPriority> QUEUE_KEY_PRIORITY_LIST = Collections.unmodifiableList(Arrays.asList(values()));

    public static final Set<Integer> SET_ALL_LEVEL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(HIGH.level, NORMAL.level)));

    private final Integer level;
    private final double ratio;

    QueueKeyPriority(Integer level, double ratio) {
        this.level = level;
        this.ratio = ratio;
    }

    public Integer getLevel() {
        return level;
    }

    public double getRatio() {
        return ratio;
    }
}
