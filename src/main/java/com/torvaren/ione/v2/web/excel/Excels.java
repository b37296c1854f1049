/*
 * Defines the workbook layout shared by export, import and the error report, and writes and saves
 * sheets in that layout. writeSheet puts the attribute names and the CI type id in a hidden first
 * row and the titles in the second row. Data rows follow, and any cell given as a CellCmt gets a
 * comment box. addComment marks a failed import row so that a later writeSheet shows the note, and
 * save stores the finished workbook in the upload folder and closes it. ImpUtil reads back the
 * same row indices.
 */
package com.torvaren.ione.v2.web.excel;

import com.torvaren.itone.web.util.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * 导入导出共用的工作簿格式。每个Sheet一个CI类型：
 * <ul>
 * <li>第1行（隐藏）：每列的属性名，最后一列之后的单元格是CI类型id；</li>
 * <li>第2行：每列的标题（属性显示名）；</li>
 * <li>第3行起：数据，每个单元格一个文本值；出错的单元格带批注。</li>
 * </ul>
 */
public final class Excels {

    /**
     * Zero-based row indices; ImpUtil.readExcel uses the same constants, so the reader and writer
     * change together.
     */
    static final int NAMES_ROW = 0;
    static final int TITLES_ROW = 1;
    static final int FIRST_DATA_ROW = 2;

    /**
     * 给一行加上错误信息（批注在该行最后一个单元格上）。
     */
    public static void addComment(ImpRow row, String comment) {
        List<Object> cells = row.row;
        // The note always lands on the last column, so the row must have at least one cell.
        int last = cells.size() - 1;
        cells.set(last, CellCmt.buildOrAppend(cells.get(last), comment));
    }

    /**
     * 按上述格式写一个Sheet。
     *
     * @param rows 每个单元格为null、值或CellCmt（值加批注）
     */
    static void writeSheet(Workbook wb, String name, String type, List<String> names, List<String> titles,
                           List<List<Object>> rows) {
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(name));
        Row namesRow = sheet.createRow(NAMES_ROW);
        writeRow(namesRow, names);
        // The type id sits just after the last name column; the reader takes the last non-blank
        // cell of this row as the type.
        namesRow.createCell(names.size()).setCellValue(type);
        namesRow.setZeroHeight(true);
        writeRow(sheet.createRow(TITLES_ROW), titles);

        // A sheet's drawing is created only when its first commented cell is met, so sheets
        // without errors get none.
        Drawing<?> drawing = null;
        CreationHelper helper = wb.getCreationHelper();
        for (int r = 0, l = rows.size(); r < l; r++) {
            List<Object> values = rows.get(r);
            Row row = sheet.createRow(FIRST_DATA_ROW + r);
            writeRow(row, values);
            for (int c = 0, m = values.size(); c < m; c++) {
                if (!(values.get(c) instanceof CellCmt)) {
                    continue;
                }
                if (drawing == null) {
                    drawing = sheet.createDrawingPatriarch();
                }
                ClientAnchor anchor = helper.createClientAnchor();
                // The comment box starts one column right of the cell and spans three columns and
                // three rows, e.g. a cell in column 2 of row 5 gets columns 3 to 6 and rows 5 to
                // 8.
                anchor.setCol1(c + 1);
                anchor.setCol2(c + 4);
                anchor.setRow1(row.getRowNum());
                anchor.setRow2(row.getRowNum() + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(helper.createRichTextString(((CellCmt) values.get(c)).getComment()));
                // getCell(c) is never null here, because writeRow creates a cell for every
                // position, including null values.
                row.getCell(c).setCellComment(comment);
            }
        }
    }

    private static void writeRow(Row row, List<?> values) {
        for (int c = 0, l = values.size(); c < l; c++) {
            Object value = values.get(c);
            if (value instanceof CellCmt) {
                // Only the wrapped value is written as text; the note is added afterwards by
                // writeSheet.
                value = ((CellCmt) value).value;
            }
            Cell cell = row.createCell(c);
            // A null value leaves a blank cell, which ImpUtil reads back as null.
            if (value != null) {
                cell.setCellValue(value.toString());
            }
        }
    }

    /**
     * 把工作簿存入上传目录。
     *
     * @return 文件名（不重复）
     */
    static String save(Workbook wb, String prefix) {
        try {
            // createTempFile adds random digits between prefix and suffix, so concurrent exports
            // never share a name; only the bare name is returned, relative to the upload folder.
            File file = File.createTempFile(prefix, ".xlsx", new File(UploadUtil.FILE_PATH));
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            wb.close();
            return file.getName();
        } catch (IOException e) {
            // Write failures surface as unchecked exceptions, so callers need no throws clause.
            throw new UncheckedIOException("Excel写入失败！", e);
        }
    }

    private Excels() {
    }
}
