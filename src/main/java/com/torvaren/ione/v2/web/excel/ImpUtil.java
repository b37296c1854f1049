/*
 * Reads workbooks in the Excels layout into an ImpBook and writes the rows left after an import
 * back out as an error report. readExcel turns each cell into text with a DataFormatter through
 * texts, which pads each row to the header width. A sheet is kept only if its hidden first row
 * yields at least one attribute name and a type id and it has a non-blank data row. exportForError
 * reuses Excels.writeSheet, so a report can be corrected and imported again. cutValue recovers the
 * key from the label(key) texts that ExpUtil writes.
 */
package com.torvaren.ione.v2.web.excel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 从Excel导入CI（格式见 {@link Excels}）。
 */
public final class ImpUtil {

    /**
     * 读入工作簿。只读有格式行（属性名与CI类型）且有数据的Sheet；空行被跳过。
     * Only sheets in the layout of this export can be read (the CI type comes from it), so a book
     * read here is always marked fromThis and its id column is honoured.
     */
    public static ImpBook readExcel(File file) {
        // Fails fast with a NullPointerException carrying this message before any file access.
        Preconditions.checkNotNull(file, "{file} can't be null !");

        ImpBook book = new ImpBook();
        DataFormatter formatter = new DataFormatter();
        // Opened read-only with no password; try-with-resources closes the workbook even when a
        // sheet fails.
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : wb) {
                // Width -1 reads the whole first row, because the sheet's width is not known yet.
                List<String> marks = texts(sheet.getRow(Excels.NAMES_ROW), -1, formatter);
                // Trailing blank cells are dropped so the last mark is the type id, e.g.
                // ["name","ip","T1",null] becomes three marks, giving width 2 and type "T1".
                while (!marks.isEmpty() && marks.get(marks.size() - 1) == null) {
                    marks.remove(marks.size() - 1);
                }
                // Fewer than one name plus a type means the sheet is not in this layout and is
                // skipped.
                if (marks.size() < 2) {
                    continue;
                }
                int size = marks.size() - 1;
                List<ImpRow> rows = new ArrayList<>();
                // getLastRowNum is inclusive, and a missing row comes back all null, which the
                // next check drops.
                for (int r = Excels.FIRST_DATA_ROW, l = sheet.getLastRowNum(); r <= l; r++) {
                    // The copy gives a List<Object>, so cells can later be replaced by CellCmt.
                    List<Object> row = new ArrayList<>(texts(sheet.getRow(r), size, formatter));
                    // Rows whose cells are all blank are skipped, including gaps between data
                    // rows.
                    if (row.stream().anyMatch(it -> it != null)) {
                        rows.add(new ImpRow(row));
                    }
                }
                // Sheets without data rows are left out, so an empty book means there is nothing
                // to import.
                if (!rows.isEmpty()) {
                    // The names are copied out of marks, so head does not depend on the marks
                    // list.
                    book.sheets.add(new ImpSheet(sheet.getSheetName(), marks.get(size),
                            new ArrayList<>(marks.subList(0, size)),
                            texts(sheet.getRow(Excels.TITLES_ROW), size, formatter), rows));
                }
            }
        } catch (IOException e) {
            // Unreadable files are reported as a bad argument, wrapping the IOException.
            throw new IllegalArgumentException("Excel读取失败！", e);
        }
        book.fromThis = true;
        return book;
    }

    /**
     * @param size 列数，-1为该行的全部单元格
     * @return 每列的文本，空单元格为null
     */
    private static List<String> texts(Row row, int size, DataFormatter formatter) {
        // With a fixed width the list always has size entries, padding missing cells with null;
        // with -1 a row without cells reports -1 from getLastCellNum, which is clamped to 0.
        int l = size >= 0 ? size : row == null ? 0 : Math.max(row.getLastCellNum(), 0);
        List<String> texts = new ArrayList<>(l);
        for (int c = 0; c < l; c++) {
            // A missing row counts as blank; DataFormatter also gives "" for a missing cell.
            String text = row == null ? "" : formatter.formatCellValue(row.getCell(c));
            // Empty text becomes null, so blank and missing cells look the same.
            texts.add(text.isEmpty() ? null : text);
        }
        return texts;
    }

    /**
     * 把剩下的（出错的）行连同批注写成错误报告，格式同导出，可修改后再导入。
     *
     * @return 文件名，没有剩下的行时为null
     */
    public static String exportForError(ImpBook book) {
        // A book with no sheets gets no report, so ImpResult's file name stays null.
        if (book.isEmpty()) {
            return null;
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        for (ImpSheet sheet : book.sheets) {
            // Sheet names, types, names and titles are written back unchanged, and CellCmt cells
            // get their notes as comments.
            Excels.writeSheet(wb, sheet.name, sheet.type, sheet.head, sheet.titles,
                    Lists.transform(sheet.rows, it -> it.row));
        }
        return Excels.save(wb, "error_");
    }

    /**
     * 取出导出为 "label(key)" 的引用、枚举、CI类型单元格中的 key。
     *
     * @return key；null与空串原样返回
     * @throws IllegalArgumentException 格式不正确时
     */
    public static String cutValue(Object cell) {
        // Null and "" pass through, so an empty keyed cell clears the value instead of failing.
        if (cell == null || "".equals(cell)) {
            return (String) cell;
        }
        Preconditions.checkArgument(cell instanceof String, "格式不正确：%s", cell);
        String text = (String) cell;
        // The last '(' is used, so labels containing parentheses still work, e.g. "A (x)(k1)"
        // gives "k1".
        int open = text.lastIndexOf('(');
        // Text without a closing ')' at the end, such as "k1", is rejected with the given message.
        Preconditions.checkArgument(open >= 0 && text.endsWith(")"), "格式不正确：%s", text);
        return text.substring(open + 1, text.length() - 1);
    }

    private ImpUtil() {
    }
}
