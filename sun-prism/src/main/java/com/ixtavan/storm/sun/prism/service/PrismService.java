/*
 * Declares batch operations on prism records: storing them, dispatching each to its typed actor,
 * and writing anti entries.
 */
package com.ixtavan.storm.sun.prism.service;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;

import java.util.List;

public interface PrismService {
    
    void storePrismRecord(List<PrismRecord> recordList);
    
    void actPrismRecord(List<PrismRecord> recordList);
    
    void negativeAntiRecord(List<PrismRecord> recordList);
}
