-- Tables of the security module (run at first DB use; see the setting db.schema).

-- audit log: one row per audited RPC call (AuditLogSaver, AuditLogController)
CREATE TABLE IF NOT EXISTS sec_audit_log (
    id               SERIAL PRIMARY KEY,
    request_id       VARCHAR(64),
    start_time       TIMESTAMP,
    operator_id      INTEGER,
    use_time         INTEGER,
    address          VARCHAR(64),
    error            BOOLEAN,
    operator         VARCHAR(255),
    method           VARCHAR(255),
    type             VARCHAR(64),
    request_message  TEXT,
    response_message TEXT,
    request_data     TEXT,
    response_data    TEXT,
    user_agent       TEXT
);

-- operation (function code) -> REST endpoint it needs (RpcServlet, realms, FunctionRestController)
CREATE TABLE IF NOT EXISTS sec_operator_rest_rel (
    id          SERIAL PRIMARY KEY,
    operator_id VARCHAR(255),
    rest_id     VARCHAR(255)
);
