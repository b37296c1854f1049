/*
 * Holds a cell value together with a note that the error report writes as a cell comment. Repeated
 * notes for one cell go through buildOrAppend, which changes an existing CellCmt in place instead
 * of wrapping it twice.
 */
package com.torvaren.ione.v2.web.excel;

/**
 * 带批注的单元格值：导入出错的单元格，在错误报告中写为值加单元格批注。
 */
public class CellCmt {

    public final Object value;

    private String comment;

    public CellCmt(Object value, String comment) {
        this.value = value;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * 给单元格加批注：已是CellCmt时追加（换行分隔）并返回它，否则包装为新的CellCmt。
     */
    public static Object buildOrAppend(Object cell, String comment) {
        if (cell instanceof CellCmt) {
            CellCmt cmt = (CellCmt) cell;
            // A null comment takes the note as is; otherwise notes join with a newline, e.g. "bad
            // date" then "missing" gives "bad date\nmissing".
            cmt.comment = cmt.comment == null ? comment : cmt.comment + "\n" + comment;
            return cmt;
        }
        return new CellCmt(cell, comment);
    }
}
