/*
 * Round-trips users through the spreadsheet export and import on the running test server. Each
 * test logs in as admin and exports chosen users with user/exports. It fetches the workbook
 * through download using the returned file name, edits cells with POI, and uploads the rewritten
 * bytes to user/imports. Exported data rows begin at sheet row 2. The import answers with success
 * and failure counts and, when rows fail, the file name of a workbook holding those rows. One
 * shared DataFormatter makes every cell compare as the text a spreadsheet would show.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.web.excel.ExpConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.Rpc.ci;
import static com.torvaren.ione.v2.security.web.system.Rpc.id;
import static com.torvaren.ione.v2.security.web.system.Rpc.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class UserExcelTest {
    private static final DataFormatter TEXT = new DataFormatter();

    /**
     * Fetches an exported or error workbook by the file name a call returned; a status other than
     * 200 fails the test before the bytes are parsed as XLSX.
     */
    private static Workbook download(String fileName) throws Exception {
        TestServer.Reply reply = TestServer.send(null, "/rpc/license/download?fileName=" + fileName, null, null);
        assertEquals(200, reply.status);
        return new XSSFWorkbook(new ByteArrayInputStream(reply.bytes));
    }

    /**
     * Reads a cell as displayed text, so numeric or formatted cells compare against plain strings.
     */
    private static String cell(Sheet sheet, int row, int column) {
        return TEXT.formatCellValue(sheet.getRow(row).getCell(column));
    }

    @Test
    public void exportEditAndImportUsers() throws Exception {
        String s = TestServer.login("admin");
        String a = id(s, "user/create", ci("account", "xa", "display_name", "XA", "password", "Abc@12345"));
        String b = id(s, "user/create", ci("account", "xb", "display_name", "XB", "password", "Abc@12345"));
        LinkedHashMap<String, List<String>> attrs = new LinkedHashMap<>();
        attrs.put(TestServer.USER_TYPE, Arrays.asList("id", "account", "display_name", "password"));
        // Exports the four listed attributes of the user type for just the two users made above;
        // the call yields the workbook's file name.
        String file = (String) ok(s, "user/exports", attrs, Rpc.page(10, "id", Arrays.asList(a, b)), new ExpConfig());

        Workbook book = download(file);
        Sheet sheet = book.getSheetAt(0);
        // Two data rows follow the two leading rows: xa at row 2 and xb at row 3.
        assertEquals(4, sheet.getPhysicalNumberOfRows());
        Map<String, Integer> column = new HashMap<>();
        // Maps each header text in row 0 to its column index, so the test does not depend on the
        // exported column order.
        sheet.getRow(0).forEach(c -> column.put(TEXT.formatCellValue(c), c.getColumnIndex()));
        int account = column.get("account");
        int displayName = column.get("display_name");
        int password = column.get("password");
        // The password column comes out masked, not as the stored value.
        assertEquals(Arrays.asList(a, "xa", "XA", "******"), Arrays.asList(cell(sheet, 2, column.get("id")), cell(sheet, 2, account),
                cell(sheet, 2, displayName), cell(sheet, 2, password)));
        assertEquals("xb", cell(sheet, 3, account));

        // Four rows go back: xa with a changed display name, xb untouched, the new user xc, and xd
        // with only an account, the one expected to fail.
        sheet.getRow(2).getCell(displayName).setCellValue("XA2");
        Row added = sheet.createRow(4);
        added.createCell(account).setCellValue("xc");
        added.createCell(displayName).setCellValue("XC");
        added.createCell(password).setCellValue("New12345");
        sheet.createRow(5).createCell(account).setCellValue("xd");

        JSONObject result = imports(s, bytes(sheet));
        // 3 successes are xa updated, xb and xc created; the 1 failure is xd.
        assertEquals(3, result.getIntValue("success"));
        assertEquals(1, result.getIntValue("failure"));
        assertEquals("XA2", TestServer.user("xa").getString("display_name"));
        // The id column makes the edited row update xa in place instead of creating another user.
        assertEquals(a, TestServer.user("xa").getId());
        assertNotNull(TestServer.user("xc"));
        assertNull(TestServer.user("xd"));

        // The error workbook keeps the failed row at data row 2 and marks its blank display_name
        // cell with a cell comment.
        Sheet errors = download(result.getString("fileName")).getSheetAt(0);
        assertEquals("xd", cell(errors, 2, account));
        assertNotNull(errors.getRow(2).getCell(displayName).getCellComment());
    }

    /** An engineer's exported row, imported as a new user, meets the licence's engineer quota (0). */
    @Test
    public void engineerRowIsRefusedOnImport() throws Exception {
        String s = TestServer.login("admin");
        TestServer.create(TestServer.USER_TYPE, "account", "eng", "display_name", "E", "user_type", "1");
        // This export has no id column, so columns 0, 1 and 2 are account, display_name and
        // user_type.
        Sheet sheet = exported(s, "eng");
        // The stored user_type 1 is exported as a label with the value in parentheses.
        assertEquals("工程师(1)", cell(sheet, 2, 2));
        // Renaming the account turns the row into a new user of that type rather than an update of
        // eng.
        sheet.getRow(2).getCell(0).setCellValue("eng2");
        // Uploaded directly instead of through imports, because the whole request is refused with
        // an error rather than counted as a row failure.
        TestServer.Reply reply = TestServer.upload(s, "/rpc/user/imports", "upload", "users.xlsx", bytes(sheet));
        assertEquals("操作失败，工程师总数已达到许可上限。", reply.error());
        assertNull(TestServer.user("eng2"));
    }

    /** user/create stores the account's finger, so importing the same account updates that user. */
    @Test
    public void importOfACreatedAccountUpdatesIt() throws Exception {
        String s = TestServer.login("admin");
        String id = id(s, "user/create", ci("account", "bob", "display_name", "B", "password", "Abc@12345"));
        Sheet sheet = exported(s, "bob");
        // Only display_name changes; with no id column the row can match bob only by account.
        sheet.getRow(2).getCell(1).setCellValue("B2");
        assertEquals(1, imports(s, bytes(sheet)).getIntValue("success"));
        // A single bob with the original id shows that the row updated the user instead of adding
        // a second one.
        JSONArray bobs = Rpc.list(s, "user/list", new CiComplexCriteria().andEq("account", "bob"));
        assertEquals(1, bobs.size());
        assertEquals(Arrays.asList(id, "B2"), Arrays.asList(bobs.getJSONObject(0).getString("id"), bobs.getJSONObject(0).getString("display_name")));
    }

    /** The sheet of one account's export without its id: account, display_name, user_type. */
    private static Sheet exported(String session, String account) throws Exception {
        LinkedHashMap<String, List<String>> attrs = new LinkedHashMap<>();
        attrs.put(TestServer.USER_TYPE, Arrays.asList("account", "display_name", "user_type"));
        // The page is filtered by account, so the sheet holds that one user's row at row 2.
        return download((String) ok(session, "user/exports", attrs, Rpc.page(10, "account", Arrays.asList(account)), new ExpConfig())).getSheetAt(0);
    }

    /**
     * Serialises the whole workbook the sheet belongs to, including edits made through the sheet,
     * as XLSX bytes.
     */
    private static byte[] bytes(Sheet sheet) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sheet.getWorkbook().write(out);
        return out.toByteArray();
    }

    private static JSONObject imports(String session, byte[] xlsx) throws Exception {
        TestServer.Reply reply = TestServer.upload(session, "/rpc/user/imports", "upload", "users.xlsx", xlsx);
        // Fails with the full reply text when the upload reports an error; otherwise returns the
        // result object holding the counts.
        assertNull(reply.text(), reply.error());
        return reply.json().getJSONObject("result");
    }
}
