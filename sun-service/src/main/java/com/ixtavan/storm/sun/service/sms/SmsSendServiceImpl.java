/*
 * Sends SMS texts through the REST helper's sms/send call with message type 2. After injection,
 * the comma-separated sms.receivers property is parsed once into the default group used by the
 * content-only send. The batch forms call the single send for each number in order and return how
 * many numbers were tried, not how many succeeded. An exception from any call stops the numbers
 * after it.
 */
package com.ixtavan.storm.sun.service.sms;

import com.ixtavan.storm.sun.common.util.GenshuixueRestUtils;
import com.ixtavan.storm.sun.common.util.RestfulResult;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SmsSendServiceImpl implements SmsSendService {
    private static final Logger log = LoggerFactory.getLogger(SmsSendServiceImpl.class);

    private static final TypeToken<RestfulResult<Object>> smsResultType = new TypeToken<RestfulResult<Object>>() {
    };

    private static final String smsController = "sms";
    private static final String smsMethod = "send";

    private static final String DEFAULT_MESSAGE_TYPE = "2";

    @Resource
    private GenshuixueRestUtils genshuixueRestUtils;
    @Value("${sms.receivers:}")
    private String _smsReceivers;
    /**
     * Filled only by init and read by the content-only send; stays empty when the property is
     * unset.
     */
    private List<String> smsReceivers;

    @PostConstruct
    void init() {
        smsReceivers = new ArrayList<>();
        if (StringUtils.isNoneBlank(_smsReceivers)) {
            for (String item : _smsReceivers.split(",")) {
                // isNumericSpace accepts only digits and spaces and trim removes only outer
                // spaces, so "123, x, 456" yields ["123", "456"].
                if (StringUtils.isNumericSpace(item)) {
                    smsReceivers.add(item.trim());
                }
            }
        }
        log.info("sms receivers: {}", smsReceivers);
    }

    @Override
    public boolean send(String mobile, String content) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("message_type", DEFAULT_MESSAGE_TYPE);
        params.put("content", content);
        log.info("sending [{}] to phone number {}.", content, mobile);
        RestfulResult<Object> sendResult = genshuixueRestUtils.restWithDefPara(smsController, smsMethod, null, params, null, smsResultType);
        log.info("send sms result: {}", sendResult);
        // Success is read from the result code of the REST reply alone.
        return sendResult.isCodeSuccess();
    }

    @Override
    public int send(String content) throws Exception {
        // With no configured receivers nothing is sent and 0 is returned.
        if (smsReceivers.isEmpty()) {
            return 0;
        }
        for (String receive : smsReceivers) {
            // The boolean from each single send is ignored here.
            send(receive, content);
        }
        return smsReceivers.size();
    }

    @Override
    public int send(Collection<String> mobiles, String content) throws Exception {
        // A null or empty collection returns 0 without any REST call.
        if (CollectionUtils.isEmpty(mobiles)) {
            return 0;
        }
        for (String receive : mobiles) {
            send(receive, content);
        }
        return mobiles.size();
    }
}
