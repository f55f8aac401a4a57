package com.ixtavan.storm.sun.api.common.dto.request;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;
import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.dto.SortDto;

import java.io.Serializable;

import lombok.Data;

/**
 * Device report query. Null filters match every device; sorting and paging are done after the
 * query.
 */
@Data
public class DeviceQueryRequest implements Serializable, Validatable {
    private static final long serialVersionUID = -2291807402916584719L;

    private Byte specialized;
    private Byte status;
    private Integer cluster;
    private SortDto sortDto;
    private PageDto pageDto;

    /**
     * Needs a valid page; a sort, when given, needs a field.
     */
    @Override
    public boolean isValid() {
        return pageDto != null && pageDto.isValid() && (sortDto == null || sortDto.getField() != null);
    }
}
