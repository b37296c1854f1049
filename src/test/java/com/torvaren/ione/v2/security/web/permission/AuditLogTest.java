/*
 * Checks the audit log in two ways. The first test makes real RPC calls, which are saved
 * asynchronously, then polls auditLog/page until both rows appear. It checks the fields of the
 * success row and the failure row. The second test inserts rows straight through the mapper on
 * either side of this month's start. It shows that auditLog/page keeps only this month's rows
 * unless a startTime clause is given, and that the export writes GBK-encoded CSV for a time range.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.security.db.mapper.AuditLogMapper;
import com.torvaren.ione.v2.security.db.pojo.AuditLog;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.TestServer.Reply;
import com.torvaren.itone.App;
import com.torvaren.itone.pojo.PageComplexCriteria;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AuditLogTest {

    /** RpcServlet → GlobalEventBus → AuditLogSaver → insertList, read back through auditLog/page. */
    @Test
    public void auditedCallsBecomeRows() throws Exception {
        String admin = TestServer.login("admin");
        TestServer.call(admin, "login/isAuthenticated");
        // A login with an empty password fails, which gives the failure row.
        TestServer.call(null, "login/login", "admin", "", false);
        PageComplexCriteria criteria = criteria(20);
        criteria.addSimpleClauseForAnd("method", "in", Lists.newArrayList("login/isAuthenticated", "login/login"));
        List<AuditLog> rows = null;
        // Saving happens off the request thread, so the loop polls every 250 ms, 40 times at most
        // (about 10 s), until both rows are there.
        for (int i = 0; i < 40 && (rows == null || rows.size() < 2); i++) {
            Thread.sleep(250);
            rows = page(admin, criteria).getJSONArray("data").toJavaList(AuditLog.class);
        }
        assertEquals(2, rows.size());
        // The page's order is not relied on, so each row is picked out by its method.
        AuditLog ok = rows.get(0).getMethod().equals("login/isAuthenticated") ? rows.get(0) : rows.get(1);
        AuditLog failed = rows.get(0) == ok ? rows.get(1) : rows.get(0);
        assertEquals("管理员", ok.getOperator());
        assertEquals("127.0.0.1", ok.getAddress());
        assertEquals("其他", ok.getType());
        // The request message is a module name and an action name followed by a trailing space,
        // compared exactly.
        assertEquals("security 认证 ", ok.getRequestMessage());
        // isAuthenticated takes no arguments, so its stored request data is an empty JSON array.
        assertEquals("[]", ok.getRequestData());
        assertEquals("admin", JSONObject.parseObject(ok.getResponseData()).getString("account"));
        assertFalse(ok.getError());
        assertNotNull(ok.getUseTime());
        assertEquals("login/login", failed.getMethod());
        assertEquals("security 登录 ", failed.getRequestMessage());
        assertEquals("[\"admin\",\"\",false]", failed.getRequestData());
        assertEquals("用户名/密码 不能为空！", failed.getResponseMessage());
        assertTrue(failed.getError());
    }

    @Test
    public void pageDefaultsToThisMonthAndExportWritesGbkCsv() {
        String admin = TestServer.login("admin");
        Calendar monthStart = Calendar.getInstance();
        // This sets monthStart to 00:00:01 on the 1st of the current month. The second seed row, 2
        // s earlier, therefore falls on the last day of the previous month.
        monthStart.set(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH), 1, 0, 0, 1);
        row("seed/first", "起始", new Date(monthStart.getTimeInMillis()));
        row("seed/last", "上月", new Date(monthStart.getTimeInMillis() - 2000));

        PageComplexCriteria criteria = criteria(10);
        criteria.addSimpleClauseForAnd("requestMessage", "like", "seed ");
        // With no startTime clause, only the row from this month comes back.
        assertEquals(Lists.newArrayList("seed/first"), methods(page(admin, criteria)));
        // An explicit range from 0 to now brings in the row from the previous month as well.
        criteria.addSimpleClauseForAnd("startTime", "between", Lists.newArrayList(0L, System.currentTimeMillis()));
        assertEquals(2, methods(page(admin, criteria)).size());
        // A page size of 101 is over the limit of 100 and is refused.
        assertEquals("No more than 100 data per page!", TestServer.call(admin, "auditLog/page", criteria(101)).error());

        long end = System.currentTimeMillis();
        // The range starts 1 s before monthStart. seed/first, at +1 s, is therefore inside it, and
        // seed/last, at -2 s, is outside it.
        Reply csv = TestServer.send(admin, "/rpc/auditLog/export?start=" + (monthStart.getTimeInMillis() - 1000) + "&end=" + end
                + "&search=seed", null, null);
        String text = new String(csv.bytes, Charset.forName("GBK"));
        assertTrue(text, text.startsWith("\"id\",\"请求ID\",\"时间\""));
        assertTrue(text, text.contains("\"seed/first\",\"其他\",\"seed 起始\",\"回应 起始\""));
        assertFalse(text, text.contains("seed/last"));
        // One header line plus the single seed/first row gives two lines.
        assertEquals(2, text.split("\n").length);
        assertEquals("{end} can't be empty !", TestServer.send(admin, "/rpc/auditLog/export?start=1", null, null).error());
    }

    /**
     * Inserts directly through the mapper, skipping the event path. The "seed " prefix on the
     * request message is what the like clause matches, so these seeded rows are the ones selected.
     */
    private static void row(String method, String message, Date time) {
        AuditLog log = new AuditLog();
        log.setMethod(method);
        log.setType("其他");
        log.setStartTime(time);
        log.setRequestMessage("seed " + message);
        log.setResponseMessage("回应 " + message);
        App.db.getMapper(AuditLogMapper.class).insertList(Lists.newArrayList(log));
    }

    private static PageComplexCriteria criteria(int pageSize) {
        PageComplexCriteria criteria = new PageComplexCriteria();
        criteria.setPageIndex(1);
        criteria.setPageSize(pageSize);
        return criteria;
    }

    private static JSONObject page(String session, PageComplexCriteria criteria) {
        return TestServer.call(session, "auditLog/page", criteria).result(JSONObject.class);
    }

    private static List<String> methods(JSONObject page) {
        return page.getJSONArray("data").toJavaList(AuditLog.class).stream().map(AuditLog::getMethod)
                .collect(java.util.stream.Collectors.toList());
    }
}
