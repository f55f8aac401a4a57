/*
 * Holds the Kafka topic names and the charset that the log store uses to route and encode its JSON
 * messages.
 */
package com.ixtavan.storm.sun.service.log;

public class LogStashConstant {
    // kafka topic name
    public static final String KAFKA_CLIENT_ERROR_TOPIC_NAME = "umeng_storm_earth_alarm";
    public static final String KAFKA_BUSINESS_LOG_TOPIC_NAME = "umeng_qun_center_log";
    public static final String KAFKA_TOPIC_PRISM_RECORD_NAME = "umeng_storm_prism_record";
    
    // kafka content charset
    public static final String KAFKA_CONTENT_CHARSET_NAME = "UTF-8";
}
