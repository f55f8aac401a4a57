/*
 * Builds a workbook from 40,000 integers with two column extractors, then checks the header and
 * the last row of the first sheet.
 */
package com.ixtavan.storm.sun.common.util.excel;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

public class WorkbookGeneratorTest {

    /** A header row, then one row per item in extractor order, past the 32767 rows a short can count. */
    @Test
    public void writesEveryItemAfterTheHeader() {
        List<Integer> items = IntStream.rangeClosed(1, 40000).boxed().collect(Collectors.toList());
        Sheet sheet = new WorkbookGenerator<Integer>(new ColExtractor<>("n", n -> n), new ColExtractor<>("odd", n -> n % 2 == 1 ? "y" : null))
                .generateWorkbook(items).getSheetAt(0);
        assertEquals("odd", sheet.getRow(0).getCell(1).getStringCellValue());
        // Row 0 holds the headers, so item 40000 lands in row 40000, and its number is read back
        // as the string 40000.
        assertEquals("40000", sheet.getRow(40000).getCell(0).getStringCellValue());
        // 40000 is even, so the odd extractor gives null, which the test expects to appear as the
        // text null.
        assertEquals("null", sheet.getRow(40000).getCell(1).getStringCellValue());
    }
}
