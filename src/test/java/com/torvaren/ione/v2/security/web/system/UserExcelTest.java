package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.web.excel.ExpConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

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

    private static Workbook download(String fileName) throws Exception {
        TestServer.Reply reply = TestServer.send(null, "/rpc/license/download?fileName=" + fileName, null, null);
        assertEquals(200, reply.status);
        return new XSSFWorkbook(new ByteArrayInputStream(reply.bytes));
    }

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
        String file = (String) ok(s, "user/exports", attrs, Rpc.page(10, "id", Arrays.asList(a, b)), new ExpConfig());

        Workbook book = download(file);
        Sheet sheet = book.getSheetAt(0);
        assertEquals(4, sheet.getPhysicalNumberOfRows());
        Row names = sheet.getRow(0);
        int id = -1;
        int account = -1;
        int displayName = -1;
        int password = -1;
        for (int c = 0; c < names.getLastCellNum(); c++) {
            String name = TEXT.formatCellValue(names.getCell(c));
            id = "id".equals(name) ? c : id;
            account = "account".equals(name) ? c : account;
            displayName = "display_name".equals(name) ? c : displayName;
            password = "password".equals(name) ? c : password;
        }
        assertEquals(Arrays.asList(a, "xa", "XA", "******"), Arrays.asList(cell(sheet, 2, id), cell(sheet, 2, account),
                cell(sheet, 2, displayName), cell(sheet, 2, password)));
        assertEquals("xb", cell(sheet, 3, account));

        sheet.getRow(2).getCell(displayName).setCellValue("XA2");
        Row added = sheet.createRow(4);
        added.createCell(account).setCellValue("xc");
        added.createCell(displayName).setCellValue("XC");
        added.createCell(password).setCellValue("New12345");
        sheet.createRow(5).createCell(account).setCellValue("xd");
        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        book.write(edited);

        JSONObject result = imports(s, edited.toByteArray());
        assertEquals(3, result.getIntValue("success"));
        assertEquals(1, result.getIntValue("failure"));
        assertEquals("XA2", TestServer.user("xa").getString("display_name"));
        assertEquals(a, TestServer.user("xa").getId());
        assertNotNull(TestServer.user("xc"));
        assertNull(TestServer.user("xd"));

        Sheet errors = download(result.getString("fileName")).getSheetAt(0);
        assertEquals("xd", cell(errors, 2, account));
        assertNotNull(errors.getRow(2).getCell(displayName).getCellComment());
    }

    private static JSONObject imports(String session, byte[] xlsx) throws Exception {
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\nupload\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"users.xlsx\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xlsx);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        TestServer.Reply reply = TestServer.send(session, "/rpc/user/imports", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        assertNull(reply.text(), reply.error());
        return reply.json().getJSONObject("result");
    }
}
