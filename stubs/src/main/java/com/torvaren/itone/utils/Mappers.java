/*
 * Stand-in for the platform's service lookup and PageHelper paging helpers.
 */
package com.torvaren.itone.utils;

import com.github.pagehelper.ISelect;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.pojo.Page;
import com.torvaren.itone.pojo.PageComplexCriteria;

public final class Mappers {
    private Mappers() {
    }

    public static <T> T getService(Class<T> type) {
        return ServicesFactory.getService(type);
    }

    /** Runs the select for one page (pageIndex 1-based) with its total count. */
    public static <E> PageInfo<E> page(PageComplexCriteria criteria, ISelect select) {
        return PageHelper.startPage(criteria.getPageIndex(), criteria.getPageSize()).doSelectPageInfo(select);
    }

    public static <E> Page<E> getPage(PageInfo<E> info) {
        Page<E> page = new Page<>();
        page.setTotalRecord((int) info.getTotal());
        page.setTotalPage(info.getPages());
        page.setPageSize(info.getPageSize());
        page.setPageIndex(info.getPageNum());
        page.setData(info.getList());
        return page;
    }
}
