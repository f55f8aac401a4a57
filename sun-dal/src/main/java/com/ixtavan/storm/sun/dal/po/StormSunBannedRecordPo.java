/*
 * Bean for a device ban that holds its ban and unlock times and the allocations it turned off. It
 * converts to the API's DeviceBannedRecord.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.api.common.dto.response.DeviceBannedRecord;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunBannedRecordPo {
    private Integer id;
    private Integer logicId;
    private Byte status;
    private Date bannedTime;
    private Date unlockTime;
    private String remark;
    // Comma-separated storm_sun_allocation ids that the ban turned off.
    private String affecttedAllocationIds;
    private Date createTime;
    private Date updateTime;

    /**
     * Copies every field except createTime and updateTime; the allocation ids pass through as the
     * same comma-separated string.
     */
    public DeviceBannedRecord toDeviceBannedRecord() {
        DeviceBannedRecord record = new DeviceBannedRecord();
        record.setId(id);
        record.setLogicId(logicId);
        record.setStatus(status);
        record.setBannedTime(bannedTime);
        record.setUnlockTime(unlockTime);
        record.setRemark(remark);
        record.setAffecttedAllocationIds(affecttedAllocationIds);
        return record;
    }
}
