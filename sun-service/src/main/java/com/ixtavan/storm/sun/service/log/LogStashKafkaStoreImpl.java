/*
 * Publishes byte payloads to Kafka topics through an injected producer, after checking the topic
 * name and skipping empty content. The two list methods turn each error prompt or prism record
 * into Gson JSON encoded as UTF-8 and pass it to store one at a time, so every item becomes its
 * own message. An item that fails to encode becomes null, which store then drops with a warning.
 */
package com.ixtavan.storm.sun.service.log;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.dto.request.EarthErrorPrompt;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LogStashKafkaStoreImpl implements LogStashService {
    private static final Logger log = LoggerFactory.getLogger(LogStashKafkaStoreImpl.class);
    
    @Resource
    @Qualifier("logCollectorProducer")
    private KafkaProducer<byte[], byte[]> producer;
    
    
    @Override
    public void store(String topic, byte[] content) {
        // ArrayUtils.isEmpty is true for both null and zero-length arrays, so a failed
        // serialization that returned null ends here with a warning instead of a send.
        if(!isKafkaTopicValid(topic) || ArrayUtils.isEmpty(content)) {
            log.warn("topic or content is invalid. [topic {}, content, {}]", topic, content);
            return;
        }
        
        // The record has no key, so the producer's partitioner chooses the partition.
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topic, content );
        // KafkaProducer.send queues the record and returns without waiting for the broker; the
        // returned Future is not kept, so this method does not learn whether delivery succeeded.
        producer.send(record);
    }

    @Override
    public void storeEarthErrorReport(List<EarthErrorPrompt> errorPrompts) {
        for(EarthErrorPrompt errorPrompt : errorPrompts) {
            // The create time is multiplied by 1000 in place on the caller's object before
            // encoding, e.g. 1500 becomes 1500000, so passing the same prompts in a second time
            // would scale them again.
            errorPrompt.setCreateTime(errorPrompt.getCreateTime() * 1000L);
            store(LogStashConstant.KAFKA_CLIENT_ERROR_TOPIC_NAME, serializerEarthErrorPrompt(errorPrompt));
        }
    }

    private byte[] serializerEarthErrorPrompt(EarthErrorPrompt errorPrompt) {
        try {
            return BizConf.gson.toJson(errorPrompt).getBytes(LogStashConstant.KAFKA_CONTENT_CHARSET_NAME);                
        } catch (UnsupportedEncodingException e) {
            log.error("error while serialize, {}", ExceptionUtils.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * check kafka topic name is valid
     * <ul>
     * <li>TopicName cannot be empty string ("") or "." or ".."</li>
     * <li>TopicName could contain [a-zA-Z0-9\"_\"\"-\"\".\"]</li>
     * <li>TopicName cannot be longer than 249 chars</li>
     * </ul>
     * 
     * @return true if topic is valid
     */
    private static boolean isKafkaTopicValid(String topicName){
        if (StringUtils.isEmpty(topicName)) {
            return false;
        }
        // These two names are checked separately because dots are allowed characters and the
        // pattern alone would accept them.
        if (topicName.equals(".") || topicName.equals("..")) {
            return false;
        }
        // Valid chars are a-z, A-Z, 0-9, -, _, .
        String validTopicPattern = "[a-zA-Z0-9\\._\\-]{1,249}";
        // Pattern.matches must match the whole name, so "umeng_storm_earth_alarm" passes while "a
        // b" fails on the space and a 250-character name fails on length.
        return Pattern.matches(validTopicPattern, topicName);
    }

	@Override
	public void storePrismRecords(List<PrismRecord> prismRecords) {
		// Each record is sent as a separate message to the prism topic, in list order.
		prismRecords.forEach(record -> {
			byte[] content = serializerPrismRecord(record);
			store(LogStashConstant.KAFKA_TOPIC_PRISM_RECORD_NAME, content);
		});
	}

	private static byte[] serializerPrismRecord(PrismRecord record) {
        try {
            return BizConf.gson.toJson(record).getBytes(LogStashConstant.KAFKA_CONTENT_CHARSET_NAME);                
        } catch (UnsupportedEncodingException e) {
            log.error("error while serialize, {}", ExceptionUtils.getStackTrace(e));
            return null;
        }
	}
}
