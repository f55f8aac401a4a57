package com.ixtavan.storm.sun.service.log;

import com.ixtavan.storm.sun.api.common.dto.request.EarthErrorPrompt;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;

import java.util.List;

/**
 * Writes log payloads to topics. The shown implementation drops an invalid topic or empty content
 * instead of throwing.
 */
public interface LogStashService {

    /**
     * store Earth's report
     */
    public void storeEarthErrorReport(List<EarthErrorPrompt> errorPrompts);

    /**
     * store content into Kafka topic
     * 
     * @param topic kafka topic name
     * @param content content to save
     */
    public void store(String topic, byte[] content);
    
    
    /**
     * store [PrismRecord] into kafka topic
     * 
     * @param prismRecords records to save
     */
    public void storePrismRecords(List<PrismRecord> prismRecords);

}
