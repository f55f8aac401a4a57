/*
 * Cuts one page out of a list held in memory and writes the results back onto the PageDto: first
 * the total count, then the item count of this page.
 */
package com.ixtavan.storm.sun.common.util;

import com.ixtavan.storm.sun.api.common.dto.PageDto;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PageUtil {
    public static <T> List<T> getPage(List<T> origin, PageDto pageDto) {
        if (pageDto == null || !pageDto.isValid()) {
            throw new IllegalArgumentException("pageDto is not valid.");
        }
        if (origin == null) {
            throw new IllegalArgumentException("pageDto is not valid.");
        }
        // The total is set before the emptiness check, so it is recorded even when the page comes
        // back empty.
        pageDto.setCount(origin.size());
        if (CollectionUtils.isEmpty(origin) || origin.size() <= pageDto.getOffset()) {
            pageDto.setCurPageCount(0);
            return Collections.emptyList();
        }
        // For example, with 23 items, offset 20 and page size 10, size = min(10, 3) = 3, and items
        // 20 to 22 are returned.
        int size = Math.min(pageDto.getPageSize(), origin.size() - pageDto.getOffset());
        pageDto.setCurPageCount(size);
        // subList is a view backed by origin, so later changes to origin show through the page.
        return origin.subList(pageDto.getOffset(), pageDto.getOffset() + size);
    }
}
