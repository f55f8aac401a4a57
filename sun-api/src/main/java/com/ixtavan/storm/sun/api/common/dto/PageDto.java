package com.ixtavan.storm.sun.api.common.dto;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A 1-based page request; count and curPageCount are filled in when the page is read.
 */
@Data
@NoArgsConstructor
public class PageDto implements Serializable, Validatable {
    private static final long serialVersionUID = -6405616848431722147L;

    private Integer pageNum = 1;
    private Integer pageSize = 20;
    private int count;
    private int curPageCount;

    /**
     * Copies the page number and size; a null page gives the default first page.
     */
    public PageDto(PageDto other) {
        if (other != null) {
            this.pageNum = other.pageNum;
            this.pageSize = other.pageSize;
        }
    }

    public int getOffset() {
        return (pageNum - 1) * pageSize;
    }

    public PageDto nextPage() {
        PageDto next = new PageDto(this);
        next.setPageNum(pageNum + 1);
        return next;
    }

    @Override
    public boolean isValid() {
        return pageNum != null && pageNum >= 1 && pageSize != null && pageSize > 0;
    }
}
