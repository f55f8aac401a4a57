/*
 * Pairs a device with a mutable counter that inc raises by one; Lombok generates both constructors
 * and all accessors.
 */
package com.ixtavan.storm.sun.biz.service.manual;

import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class MSLoad {
    private StormSunDevicePo device;
    private int count;

    public void inc() {
        this.count++;
    }
}
