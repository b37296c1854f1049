-- Stand-in for the CMDB's storage (not part of this module): the tables of the CMDB stand-in
-- (com.torvaren.ione.v2.cmdb.api.impl) and the views the module's own SQL reads. Idempotent.

-- CI types: parent = super-type id
CREATE TABLE IF NOT EXISTS cmdb_type (
    id         VARCHAR(64) PRIMARY KEY,
    parent     VARCHAR(64),
    attributes JSONB NOT NULL DEFAULT '{}'
);

-- attribute definitions: attributes holds display_name, data_type, is_unique, is_nullable,
-- length, reference_type (CI type of a REFERENCE, lookup type of a LOOKUP), sort
CREATE TABLE IF NOT EXISTS cmdb_attribute (
    id         VARCHAR(64) PRIMARY KEY,
    ci_type    VARCHAR(64) NOT NULL,
    name       VARCHAR(128) NOT NULL,
    attributes JSONB NOT NULL DEFAULT '{}',
    UNIQUE (ci_type, name)
);

-- lookup values: name is the stored value, attributes holds display_name, sort
CREATE TABLE IF NOT EXISTS cmdb_lookup (
    id          VARCHAR(64) PRIMARY KEY,
    lookup_type VARCHAR(128) NOT NULL,
    name        VARCHAR(128) NOT NULL,
    attributes  JSONB NOT NULL DEFAULT '{}',
    UNIQUE (lookup_type, name)
);

-- configuration items: status 'A' active, 'D' deleted; every other attribute is in attributes
CREATE TABLE IF NOT EXISTS cmdb_ci (
    id         VARCHAR(64) PRIMARY KEY,
    type       VARCHAR(64) NOT NULL,
    status     VARCHAR(8) NOT NULL DEFAULT 'A',
    finger     VARCHAR(64),
    attributes JSONB NOT NULL DEFAULT '{}'
);

-- relations of a relation type, source -> destination, kept once per (type, source, destination)
CREATE TABLE IF NOT EXISTS cmdb_relation (
    id          VARCHAR(64) PRIMARY KEY,
    type        VARCHAR(64) NOT NULL,
    source      VARCHAR(64),
    destination VARCHAR(64),
    attributes  JSONB NOT NULL DEFAULT '{}',
    UNIQUE (type, source, destination)
);

-- roles (CI type af31b929-...)
CREATE OR REPLACE VIEW sec_role AS
    SELECT id, type, status, finger, attributes FROM cmdb_ci
    WHERE type = 'af31b929-529f-4d60-a473-9b70e3e54c09' AND status = 'A';

-- asset group -> asset members
CREATE OR REPLACE VIEW cmdb_assetgroup_asset AS
    SELECT id, type, source, destination, attributes FROM cmdb_relation
    WHERE type = '4798cc2e-3a1e-4f8a-910d-c31901e2e288';

-- asset group -> user grants
CREATE OR REPLACE VIEW cmdb_assetgroup_user AS
    SELECT id, type, source, destination, attributes FROM cmdb_relation
    WHERE type = '504fc43a-b6c4-4e4f-98be-bdac09d450a1';
