/*
 * Declares sending an SMS text to one number, a default group, or many numbers.
 */
package com.ixtavan.storm.sun.service.sms;

import java.util.Collection;

public interface SmsSendService {
    boolean send(String mobile, String content) throws Exception;

    int send(String content) throws Exception;

    int send(Collection<String> mobiles, String content) throws Exception;
}
