/*
 * Maps one row of the sec_audit_log table, which records a single audited RPC call: who made it,
 * from which address and user agent, when it started and how long it took, whether it failed, and
 * the request and response content. AuditLogMapper writes these rows and can insert them in
 * batches through insertList, after which the database-generated id is filled back into each
 * object.
 */
package com.torvaren.ione.v2.security.db.pojo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 审计日志（一次被审计的RPC调用）
 */
@Table(name = "sec_audit_log")
public class AuditLog {

    /**
     * The database generates the primary key, and the JDBC generator makes MyBatis read it back
     * after insert, so leave this field null when inserting.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;

    @Column(name = "request_id")
    private String requestId;

    /**
     * The setter stores the Date object itself, so callers should not change an instance after
     * setting it.
     */
    @Column(name = "start_time")
    private Date startTime;

    /**
     * Numeric operator id, stored separately from the display name in operator.
     */
    @Column(name = "operator_id")
    private Integer operatorId;

    /**
     * 耗时（毫秒）
     */
    @Column(name = "use_time")
    private Integer useTime;

    /**
     * 客户端地址
     */
    private String address;

    /**
     * Uses a wrapper type, so a row can leave the failure flag null instead of false.
     */
    private Boolean error;

    /**
     * 操作人显示名称
     */
    private String operator;

    /**
     * RPC 端点
     */
    private String method;

    private String type;

    /**
     * The message and data columns for request and response are separate text fields, and this
     * class does not shorten or check them.
     */
    @Column(name = "request_message")
    private String requestMessage;

    @Column(name = "response_message")
    private String responseMessage;

    @Column(name = "request_data")
    private String requestData;

    @Column(name = "response_data")
    private String responseData;

    @Column(name = "user_agent")
    private String userAgent;

    /**
     * The plain accessors below neither copy nor validate their values.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Integer getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Integer operatorId) {
        this.operatorId = operatorId;
    }

    public Integer getUseTime() {
        return useTime;
    }

    public void setUseTime(Integer useTime) {
        this.useTime = useTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public void setRequestMessage(String requestMessage) {
        this.requestMessage = requestMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
