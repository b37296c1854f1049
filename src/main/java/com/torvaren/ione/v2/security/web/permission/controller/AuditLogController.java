/*
 * Serves audit log records as paged query results and as a CSV download. page caps the page size
 * and makes sure the query has a startTime condition. When the filter has none, which
 * fillCondition finds by walking the where-clause tree, it adds a range from the start of the
 * current month to now. It then converts the criteria to a MyBatis Example and pages through
 * AuditLogMapper. export reads search, start and end from the HTTP request, loads every matching
 * row in that time range without paging, turns the rows into an H2 SimpleResultSet through
 * getSimpleResultSet, and writes that result set as GBK-encoded CSV.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.github.pagehelper.PageInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torvaren.batis.Examples;
import com.torvaren.ione.v2.security.db.mapper.AuditLogMapper;
import com.torvaren.ione.v2.security.db.pojo.AuditLog;
import com.torvaren.itone.App;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.pojo.AndWhereClause;
import com.torvaren.itone.pojo.ClauseCondition;
import com.torvaren.itone.pojo.OrWhereClause;
import com.torvaren.itone.pojo.Page;
import com.torvaren.itone.pojo.PageComplexCriteria;
import com.torvaren.itone.pojo.QueryFilter;
import com.torvaren.itone.pojo.SimpleWhereClause;
import com.torvaren.itone.pojo.WhereClause;
import com.torvaren.itone.pojo.util.JavaTypes;
import com.torvaren.itone.pojo.util.SqlUtil;
import com.torvaren.itone.utils.ComplexCriteriaUtil;
import com.torvaren.itone.utils.Mappers;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.tools.Csv;
import org.h2.tools.SimpleResultSet;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.mybatis.mapper.entity.Example;

public class AuditLogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogController.class);

    private static final String PREFIX = "audit_log_";
    private static final String SUFFIX = ".csv";
    /**
     * Minute precision: the seconds of startTime are dropped in the CSV time column.
     */
    private static final DateTimeFormatter NORMAL = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    public Page<AuditLog> page(PageComplexCriteria request) {
        Preconditions.checkNotNull(request, "{request} can not be empty !");
        // The page size must be at most 100: a size of 100 passes, while 101 fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(request.getPageSize() < 101, "No more than 100 data per page!");

        // Must run before toExample, because it may add a default startTime clause to the request,
        // and the Example has to include that clause.
        checkTime(request, "startTime");
        Example example = ComplexCriteriaUtil.toExample(request, AuditLog.class);
        AuditLogMapper mapper = App.db.getMapper(AuditLogMapper.class);
        PageInfo<AuditLog> info = Mappers.page(request,  () -> mapper.selectByExample(example));
        return Mappers.getPage(info);
    }

    /**
     * start and end are both required, and search is optional.
     */
    public void export(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String search = request.getParameter("search");
        String start = request.getParameter("start");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(start), "{start} can't be empty !");
        String end = request.getParameter("end");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(end), "{end} can't be empty !");

        // The download name is the prefix, the current epoch milliseconds and the suffix, i.e.
        // audit_log_<millis>.csv.
        String fileName = PREFIX + new Date().getTime() + SUFFIX;
        response.setHeader("Content-Disposition", "attachment;fileName=" + fileName);
        OutputStream out = response.getOutputStream();
        export(search, start, end, out);
    }

    void export(String search, String start, String end, OutputStream out) {
        Example example = Examples.newExample(AuditLog.class);
        Example.Criteria criteria = example.createCriteria();
        // Both bounds are parsed by JavaTypes.getDate and are inclusive, as with SQL BETWEEN.
        criteria.andBetween("startTime", JavaTypes.getDate(start), JavaTypes.getDate(end));
        if (!Strings.isNullOrEmpty(search)) {
            search = SqlUtil.likeVal(search);
            // ilike matches case-insensitively; the value produced by SqlUtil.likeVal is passed
            // separately from the condition text.
            criteria.andCondition("request_message ilike ", search);
        }

        AuditLogMapper mapper = App.db.getMapper(AuditLogMapper.class);
        // No row limit applies: every log in the range is loaded into memory before the CSV is
        // built.
        List<AuditLog> auditLogs = mapper.selectByExample(example);
        SimpleResultSet resultSet = getSimpleResultSet(auditLogs);
        try {
            // Bytes are written in GBK, so a reader must decode the file with that charset for the
            // Chinese headers and text to display correctly.
            Writer writer = new OutputStreamWriter(out, "GBK");
            Csv csv = new Csv();
            csv.write(writer, resultSet);
        } catch (Exception e) {
            LOGGER.warn("生成文件失败！", e);
            throw new AppException("生成文件失败！", e);
        }
    }

    /**
     * The column order defines the CSV layout. The addRow values below must match it in order and
     * count, fourteen each, so adding a column means adding a value at the same position.
     */
    public SimpleResultSet getSimpleResultSet(List<AuditLog> auditLogs) {
        SimpleResultSet resultSet = new SimpleResultSet();
        resultSet.addColumn("id",          Types.INTEGER , 0, 1 );
        resultSet.addColumn("请求ID",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("时间",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("操作人ID", Types.INTEGER , 0, 255);
        resultSet.addColumn("时长", Types.INTEGER, 0, 255);
        resultSet.addColumn("地址", Types.VARCHAR, 0, 255);
        resultSet.addColumn("异常",  Types.BOOLEAN , 0, 20);
        resultSet.addColumn("操作人",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("方法",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("类型",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("请求信息",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("响应信息",  Types.VARCHAR, 0, 255);
        resultSet.addColumn("请求数据",  Types.LONGVARCHAR, 0, 32672);
        resultSet.addColumn("结果数据",  Types.LONGVARCHAR, 0, 32672);

        for(AuditLog auditLog : auditLogs){
            resultSet.addRow(
                    auditLog.getId(),
                    auditLog.getRequestId(),
                    new DateTime(auditLog.getStartTime()).toString(NORMAL),
                    auditLog.getOperatorId(),
                    auditLog.getUseTime(),
                    auditLog.getAddress(),
                    auditLog.getError(),
                    auditLog.getOperator(),
                    auditLog.getMethod(),
                    auditLog.getType(),
                    auditLog.getRequestMessage(),
                    auditLog.getResponseMessage(),
                    auditLog.getRequestData(),
                    auditLog.getResponseData()
            );
        }
        return resultSet;
    }

    /**
     * Adds the default range only when no startTime condition exists anywhere in the filter: when
     * there is no filter, no attribute clause, or a clause tree without that name. A startTime
     * condition with any operator, even inside an OR branch, suppresses the default.
     */
    private void checkTime(PageComplexCriteria criteria, String name) {
        QueryFilter filter = criteria.getFilter();
        if (filter == null) {
            addDefaultTime(criteria, name);
            return;
        }
        WhereClause clause = filter.getAttribute();
        if (clause == null) {
            addDefaultTime(criteria, name);
            return;
        }

        List<ClauseCondition> conditions =  Lists.newArrayList();
        fillCondition(clause, name, conditions);
        // The collected conditions are only checked for presence; their values are never
        // inspected.
        if (conditions.isEmpty()) {
            addDefaultTime(criteria, name);
            return;
        }
    }

    /**
     * 默认时间范围：当月第一天零点至当前时间
     */
    private void addDefaultTime(PageComplexCriteria criteria, String name) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, 0);
        // Moves to midnight on day 1 of the current month. For example, on the 15th at 14:30 the
        // range runs from the 1st at 00:00:00 to the 15th at 14:30.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Both bounds are epoch milliseconds and go in as a two-element list with the between
        // operator.
        Long[] timeInterval = new Long[]{calendar.getTimeInMillis(), date.getTime()};
        criteria.addSimpleClauseForAnd(name, "between", Lists.newArrayList(timeInterval));
    }

    /**
     * Walks the clause tree depth-first. A simple clause is collected when its name matches, and
     * And or Or clauses recurse into their children. Any other clause type throws
     * IllegalArgumentException, which also makes page fail.
     */
    private void fillCondition(WhereClause clause, String name, List<ClauseCondition> conditions) {
        Preconditions.checkNotNull(clause, "{clause} can't be null !");
        if(clause instanceof SimpleWhereClause){
            ClauseCondition condition = ((SimpleWhereClause) clause).getSimple();
            if(name.equals(condition.getName())){
                conditions.add(condition);
            }
            return;
        }

        List<WhereClause> clauses;
        if(clause instanceof AndWhereClause){
            clauses = ((AndWhereClause) clause).getAnd();
        }else if(clause instanceof OrWhereClause){
            clauses = ((OrWhereClause) clause).getOr();
        }else{
            throw new IllegalArgumentException("Unsupported Clause: " + clause.getClass());
        }

        for(WhereClause cla : clauses){
            fillCondition(cla, name, conditions);
        }
    }

}
