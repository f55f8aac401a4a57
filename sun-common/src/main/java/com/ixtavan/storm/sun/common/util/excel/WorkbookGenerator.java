/*
 * Builds an XLSX workbook in memory with one sheet. Row 0 holds each extractor's column name, and
 * each data item then gets its own row with the extractors applied in array order, so column i
 * always comes from extractor i. The returned workbook is not written anywhere.
 */
package com.ixtavan.storm.sun.common.util.excel;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 简单的workbook生成器， 需要依赖colextractor来使用
 * 
 * @param <T>
 *            T
 */
public class WorkbookGenerator<T> {

    private ColExtractor<T>[] colExtractors;

    @SafeVarargs
    public WorkbookGenerator(ColExtractor<T>... extractors) {
        // The array is kept as passed in, and its order fixes the column order.
        this.colExtractors = extractors;
    }

    public Workbook generateWorkbook(List<T> data) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        int rowNo = 0;
        // rowNo++ hands out 0 for the header and leaves 1, so data rows start at index 1.
        XSSFRow row = sheet.createRow(rowNo++);

        for (int i = 0; i < colExtractors.length; i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(colExtractors[i].getColumnName());
        }

        // Null or empty data still gives a workbook that holds only the header row.
        if (CollectionUtils.isEmpty(data)) {
            return workbook;
        }

        for (T info : data) {
            row = sheet.createRow(rowNo++);
            // The column index restarts at 0 for each row, matching the header cell indexes.
            int colNo = 0;
            for (ColExtractor<T> extractor : colExtractors) {
                XSSFCell cell = row.createCell(colNo++);
                extractor.applyExtractor(cell, info);
            }
        }

        return workbook;
    }

}
