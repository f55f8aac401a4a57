package com.ixtavan.storm.sun.api.common.util;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListUtil {
    private static final Logger log = LoggerFactory.getLogger(ListUtil.class);

    /**
     * A uniformly random element, or null for a null or empty list.
     */
    public static <T> T getRandom(List<T> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    /**
     * False for a null or empty list, or when any element is null or not valid.
     */
    public static boolean validate(List<? extends Validatable> list) {
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        for (Validatable element : list) {
            if (element == null || !element.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs and throws toThrow when the list fails validate(list).
     */
    public static void validate(List<? extends Validatable> list, RuntimeException toThrow, String className,
                                String methodName, String paramName) {
        if (!validate(list)) {
            log.error("{} {}.{} {}[{}]", "PARAM_ERROR", className, methodName, paramName, LogUtil.toString(list));
            throw toThrow;
        }
    }
}
