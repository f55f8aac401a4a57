/*
 * Pagination SQL rules for one database: limit support, limited queries and count queries.
 */
package com.ixtavan.storm.sun.common.util.mybatis.pagination.dialect;

public interface Dialect {
    boolean supportsLimit();

    String getLimitString(String sql, int offset, int limit);

    String getCountString(String sql);
}
