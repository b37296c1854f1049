/*
 * Stand-in for the CMDB's shared page of results (pageIndex is 1-based).
 */
package com.torvaren.ione.v2.pojo;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {
    private int totalRecord;
    private int totalPage;
    private int pageSize;
    private int pageIndex;
    private List<T> data = new ArrayList<>();

    public Page() {
    }

    public Page(int totalRecord, int totalPage, int pageSize, int pageIndex, List<T> data) {
        this.totalRecord = totalRecord;
        this.totalPage = totalPage;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        setData(data);
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<>() : data;
    }
}
