/*
 * Describes one spreadsheet column: a header name, and a function that reads the column's value
 * from a row object and writes it as text into a cell.
 */
package com.ixtavan.storm.sun.common.util.excel;

import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;

/**
 * 用于提取设置XSSFCell的工具类
 * 
 * @param <T>
 *            T
 */
public class ColExtractor<T> {
    private String columnName;
    private Function<T, Object> extractor;
    private String defaultValue;

    /**
     * Written as the literal text null when the extractor returns null and no other default was
     * given.
     */
    private static final String DEFAULT_COL_DEFAULT_VAL = "null";

    public ColExtractor(String columnName, Function<T, Object> extractor) {
        this(columnName, extractor, DEFAULT_COL_DEFAULT_VAL);
    }

    public ColExtractor(String columnName, Function<T, Object> extractor, String defaultValue) {
        this.columnName = columnName;
        this.extractor = extractor;
        this.defaultValue = defaultValue;
    }

    public void applyExtractor(Cell cell, T t) {
        // Every cell is set to string type, so numbers are stored as their toString text, e.g. 3.0
        // rather than a numeric 3.
        cell.setCellType(Cell.CELL_TYPE_STRING);
        Object obj = extractor.apply(t);
        cell.setCellValue(obj == null ? defaultValue : obj.toString());
    }

    public String getColumnName() {
        return this.columnName;
    }

}
