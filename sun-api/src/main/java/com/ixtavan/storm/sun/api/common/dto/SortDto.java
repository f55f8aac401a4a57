package com.ixtavan.storm.sun.api.common.dto;

import com.ixtavan.storm.sun.api.common.enumeration.Order;

import java.io.Serializable;

import lombok.Data;

/**
 * Sort by field ("logicId" or "status") in the given order.
 */
@Data
public class SortDto implements Serializable {
    private static final long serialVersionUID = 3411947787342203154L;

    private String field;
    private Order order;
}
