/*
 * Holds context for each thread. The public IPv4 and the requester logic id are inheritable, so a
 * thread created by one that set them starts with the same values. The two date formats are
 * created lazily, once per thread. A pooled thread keeps its values between tasks until the
 * matching clean method removes them.
 */
package com.ixtavan.storm.sun.common.util;

import java.text.SimpleDateFormat;

public final class ThreadLocalHelper {

    private static final InheritableThreadLocal<String> publicIpv4 = new InheritableThreadLocal<>();
    private static final InheritableThreadLocal<Integer> requesterLogicId = new InheritableThreadLocal<>();
    // SimpleDateFormat is not thread-safe, so each thread keeps its own instance
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<>();
    private static final ThreadLocal<SimpleDateFormat> dateTimeFilenameFormat = new ThreadLocal<>();

    public static void cleanPublicIpv4() {
        publicIpv4.remove();
    }

    public static String getPublicIpv4() {
        return publicIpv4.get();
    }

    public static void setPublicIpv4(String publicIpv4) {
        ThreadLocalHelper.publicIpv4.set(publicIpv4);
    }

    public static Integer getRequesterLogicId() {
        return requesterLogicId.get();
    }

    public static void setRequesterLogicId(Integer logicId) {
        requesterLogicId.set(logicId);
    }

    public static void cleanRequesterLogicId() {
        requesterLogicId.remove();
    }

    public static SimpleDateFormat getDateTimeFormat() {
        // The format is created on the first call in each thread and reused on later calls in that
        // thread.
        if (dateTimeFormat.get() == null) {
            dateTimeFormat.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        }
        return dateTimeFormat.get();
    }

    public static SimpleDateFormat getDateTimeFilenameFormat() {
        if (dateTimeFilenameFormat.get() == null) {
            // Gives digits_digits text with no colons or spaces, which fits in file names.
            dateTimeFilenameFormat.set(new SimpleDateFormat("yyyyMMdd_HHmmss"));
        }
        return dateTimeFilenameFormat.get();
    }

}
