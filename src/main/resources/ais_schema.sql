-- The smart-search module's own tables and entities (an entity's number is its table, property p its column fp,
-- entry entity e the table <entity>_e with fid = the head's id, fentryid, fseq), with the preset rows its jobs read.

-- Parameters of the module by key (DataOneService: data_one_config; EsDataToLowerCaseService: its processed flag).
CREATE TABLE t_ais_param (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(100) DEFAULT '' NOT NULL,
    fvalue VARCHAR(4000) DEFAULT '',
    fmodifytime TIMESTAMP
);

-- Searchable entities: one row per entity; entityfield = the searchable field numbers, comma separated;
-- status 2 = synchronised (SynStatusEnum.DONE); dtsid = its data_sync_config row; lastsynctime in ms.
CREATE TABLE ais_entity_cfg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100) DEFAULT '' NOT NULL,
    fentityfield VARCHAR(2000) DEFAULT '',
    fenable BOOLEAN DEFAULT FALSE NOT NULL,
    fstatus VARCHAR(10) DEFAULT '0',
    fdtsid BIGINT DEFAULT 0,
    fautoActivate BOOLEAN DEFAULT FALSE NOT NULL,
    fmodifytime TIMESTAMP,
    flastsynctime BIGINT DEFAULT 0
);

-- Relation of a quick-configuration expert to a searchable entity configuration.
CREATE TABLE ais_entity_relation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcfgid BIGINT DEFAULT 0,
    frefid BIGINT DEFAULT 0
);

-- Search settings: which search types are on, and the guide words shown in the search box (entry entity).
CREATE TABLE ais_search_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fapplication BOOLEAN DEFAULT FALSE NOT NULL,
    fapptitle BOOLEAN DEFAULT FALSE NOT NULL,
    fqingcard BOOLEAN DEFAULT FALSE NOT NULL,
    fhelp BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE ais_search_config_entryentity (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0,
    fguidewords VARCHAR(200) DEFAULT ''
);

INSERT INTO ais_search_config (fid, fapplication, fapptitle, fqingcard, fhelp)
VALUES (1825549716176342016, TRUE, TRUE, TRUE, TRUE);

INSERT INTO ais_search_config_entryentity (fentryid, fid, fseq, fguidewords) VALUES
    (1825549716176342017, 1825549716176342016, 1, '采购订单'),
    (1825549716176342018, 1825549716176342016, 2, '已审核的采购订单'),
    (1825549716176342019, 1825549716176342016, 3, '供应商是华为的采购订单');
