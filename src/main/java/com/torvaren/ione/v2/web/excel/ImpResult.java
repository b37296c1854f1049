/*
 * Import outcome sent to the client: per-sheet counts in details, plus overall counts, elapsed
 * time and the error-report name. setResult takes the totals directly and does not add up the
 * details, so the caller supplies both.
 */
package com.torvaren.ione.v2.web.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入结果（返回给客户端）。
 */
public class ImpResult {

    /**
     * Details keep the order of the addDetail calls and are never removed; the getter hands out
     * the live list.
     */
    private final List<Detail> details = new ArrayList<>();

    private int success;

    private int failure;

    private long time;

    private String fileName;

    /**
     * Appends one sheet's counts; nothing here checks for a duplicate sheet name.
     */
    public void addDetail(String sheetName, int success, int failure) {
        details.add(new Detail(sheetName, success, failure));
    }

    public void setResult(int success, int failure) {
        this.success = success;
        this.failure = failure;
    }

    /**
     * @return 每个Sheet的结果
     */
    public List<Detail> getDetails() {
        return details;
    }

    public int getSuccess() {
        return success;
    }

    public int getFailure() {
        return failure;
    }

    /**
     * @return 用时（秒）
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return 错误报告的文件名，没有错误时为null
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Immutable per-sheet counts; the package-private constructor means only addDetail creates
     * them from outside this package.
     */
    public static class Detail {

        private final String sheetName;

        private final int success;

        private final int failure;

        Detail(String sheetName, int success, int failure) {
            this.sheetName = sheetName;
            this.success = success;
            this.failure = failure;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getSuccess() {
            return success;
        }

        public int getFailure() {
            return failure;
        }
    }
}
