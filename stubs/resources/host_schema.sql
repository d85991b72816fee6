-- Stand-in for the host platform's tables and entities (an entity's number is its table or view, property p its
-- column fp, entry entity e the table <entity>_e with fid = the head's id, fentryid, fseq).

-- Apps, menus, clouds (metadata route).
CREATE TABLE T_META_APPRUNTIME (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FAPPID VARCHAR(100) DEFAULT ' ' NOT NULL,
    FCLOUDID VARCHAR(36) DEFAULT ' ',
    FIMAGE VARCHAR(500) DEFAULT ' ',
    FMAINFORMTYPE VARCHAR(10) DEFAULT '0',
    FHOMEURL VARCHAR(500) DEFAULT ' ',
    FHOMEID VARCHAR(36) DEFAULT ' ',
    FHOMENUM VARCHAR(100) DEFAULT ' '
);

CREATE TABLE T_META_APPRUNTIME_L (
    FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
    FAPPID VARCHAR(100) NOT NULL,
    FLOCALEID VARCHAR(10) NOT NULL,
    FNAME VARCHAR(200) DEFAULT ' ',
    FDESCRIPTION VARCHAR(500) DEFAULT ' '
);

CREATE TABLE T_META_MENURUNTIME (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FAPPID VARCHAR(100) DEFAULT ' ' NOT NULL,
    FPARENTID VARCHAR(36) DEFAULT ' ',
    FFORMID VARCHAR(100) DEFAULT ' ',
    FPARAMTYPE VARCHAR(100) DEFAULT ' ',
    FPARAMS VARCHAR(2000) DEFAULT ' '
);

CREATE TABLE T_META_MENURUNTIME_L (
    FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
    FID VARCHAR(36) NOT NULL,
    FLOCALEID VARCHAR(10) NOT NULL,
    FNAME VARCHAR(200) DEFAULT ' '
);

CREATE TABLE T_META_BIZAPP (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL,
    FBIZCLOUDID VARCHAR(36) DEFAULT ' '
);

CREATE TABLE T_META_BIZCLOUD_L (
    FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
    FID VARCHAR(36) NOT NULL,
    FLOCALEID VARCHAR(10) NOT NULL,
    FNAME VARCHAR(200) DEFAULT ' '
);

-- Forms: modeltype 'base' marks basedata; basedatafield = the bos_entitymeta id of the form's entity;
-- listformid = the list form that shows its bills; bizappnumber = the number of its app.
CREATE TABLE T_META_FORMDESIGN (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL,
    FNAME VARCHAR(200) DEFAULT ' ',
    FMODELTYPE VARCHAR(20) DEFAULT 'bill',
    FBASEDATAFIELD VARCHAR(36) DEFAULT ' ',
    FINHERITPATH VARCHAR(500) DEFAULT ' ',
    FLISTFORMID VARCHAR(100) DEFAULT 'bos_list',
    FBIZAPPNUMBER VARCHAR(100) DEFAULT ' '
);

-- The form entity is the form design table.
CREATE VIEW bos_formmeta AS
    SELECT FID AS fid, FNUMBER AS fnumber, FNAME AS fname, FMODELTYPE AS fmodeltype, FBASEDATAFIELD AS fbasedatafield,
           FINHERITPATH AS finheritpath, FLISTFORMID AS flistformid, FBIZAPPNUMBER AS fbizappnumber
    FROM T_META_FORMDESIGN;

-- Entities: caption, app number, model type ('base' makes a basedata entity type).
CREATE TABLE bos_entitymeta (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(200) DEFAULT ' ',
    fbizappnumber VARCHAR(100) DEFAULT ' ',
    fmodeltype VARCHAR(20) DEFAULT 'bill'
);

-- The fields of the entities in their plainest form: property name, caption, type
-- (text, decimal, integer, date, boolean, combo, billstatus, basedata), the entity a basedata field refers to,
-- combo items as "A:暂存;B:已提交". A column without a row here is a field named after it, typed from its SQL type.
CREATE TABLE stub_entityfield (
    fentitynumber VARCHAR(100) NOT NULL,
    fname VARCHAR(100) NOT NULL,
    fcaption VARCHAR(200) DEFAULT ' ',
    ftype VARCHAR(20) DEFAULT 'text',
    fbaseentity VARCHAR(100),
    fcomboitems VARCHAR(2000),
    PRIMARY KEY (fentitynumber, fname)
);

-- The menus a user hid from the portal (the sample data hides none).
CREATE TABLE stub_hidemenu (
    fuserid BIGINT NOT NULL,
    fmenuid VARCHAR(100) NOT NULL,
    PRIMARY KEY (fuserid, fmenuid)
);

-- Analysis (qing) publishes: ftype '0' is published to an app menu; creator and viewers are user ids.
CREATE TABLE T_QING_PUBLISH (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FNAME VARCHAR(200) DEFAULT ' ',
    FTYPE VARCHAR(1) DEFAULT '0',
    FSCHEMAID VARCHAR(36) DEFAULT ' ',
    FCREATORID VARCHAR(36) DEFAULT ' '
);

CREATE TABLE T_QING_PUB_APP_MENU (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FPUBLISHID VARCHAR(36) NOT NULL,
    FAPPID VARCHAR(36) DEFAULT ' ',
    FAPPNUMBER VARCHAR(100) DEFAULT ' ',
    FAPPMENUID VARCHAR(36),
    FAPPMENUID2 VARCHAR(36)
);

-- Who may see a publish: ftype '0' a user, '1' a role.
CREATE TABLE T_QING_PERMPUBLISH (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FPUBLISHID VARCHAR(36) NOT NULL,
    FVIEWERID VARCHAR(36) NOT NULL,
    FTYPE VARCHAR(1) DEFAULT '0'
);

-- Home pages and their cards; fbizAppId ' ' is a home page of no app.
CREATE TABLE t_bas_mainpagelayout (
    FID BIGINT NOT NULL PRIMARY KEY,
    fbizAppId VARCHAR(36) DEFAULT ' '
);

CREATE TABLE t_bas_cardconfig (
    FID BIGINT NOT NULL PRIMARY KEY,
    fmainpageid BIGINT DEFAULT 0,
    fcardtype VARCHAR(100) DEFAULT ' ',
    fconfig VARCHAR(4000) DEFAULT ' '
);

-- The home-page card entity is the card table.
CREATE VIEW bos_mainpagecardconfig AS
    SELECT FID AS fid, fcardtype AS fcardtype, fconfig AS fconfig FROM t_bas_cardconfig;

-- Users and their positions (department); the user entity and its entry are these tables.
CREATE TABLE t_SEC_User (
    FID BIGINT NOT NULL PRIMARY KEY,
    FNUMBER VARCHAR(100) DEFAULT ' ',
    FUSERNAME VARCHAR(100) DEFAULT ' ',
    FNAME VARCHAR(200) DEFAULT ' ',
    FPHONE VARCHAR(50) DEFAULT ' ',
    FPICTUREFIELD VARCHAR(500) DEFAULT ' '
);

CREATE TABLE t_SEC_UserPosition (
    FENTRYID BIGINT NOT NULL PRIMARY KEY,
    FID BIGINT NOT NULL,
    FSEQ INT DEFAULT 0,
    FDPTID BIGINT DEFAULT 0,
    FORGSTRUCTUREID BIGINT DEFAULT 0
);

CREATE VIEW bos_user AS
    SELECT FID AS fid, FNUMBER AS fnumber, FUSERNAME AS fusername, FNAME AS fname, FPHONE AS fphone,
           FPICTUREFIELD AS fpicturefield
    FROM t_SEC_User;

CREATE VIEW bos_user_entryentity AS
    SELECT FID AS fid, FENTRYID AS fentryid, FSEQ AS fseq, FDPTID AS fdpt, FORGSTRUCTUREID AS forgstructure
    FROM t_SEC_UserPosition;

-- Organisations and their structure (parent org).
CREATE TABLE bos_adminorg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fname VARCHAR(200) DEFAULT ' '
);

CREATE TABLE bos_org_structure (
    fid BIGINT NOT NULL PRIMARY KEY,
    forg BIGINT DEFAULT 0,
    fparent BIGINT,
    ffullname VARCHAR(500) DEFAULT ' '
);

-- The data sync configuration of the host (one row per synchronised entity).
CREATE TABLE data_sync_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fentityfields VARCHAR(2000) DEFAULT '',
    fenable BOOLEAN DEFAULT FALSE NOT NULL,
    fdestinationtype VARCHAR(50) DEFAULT '',
    ftimingsequence VARCHAR(100) DEFAULT '',
    fregion VARCHAR(50) DEFAULT '',
    fbusinesstype VARCHAR(50) DEFAULT '',
    fmappingrule VARCHAR(50) DEFAULT ''
);

-- The sample bill entity: purchase orders.
CREATE TABLE pm_purorder (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(100) DEFAULT ' ',
    fbillstatus VARCHAR(1) DEFAULT 'A',
    fsupplier VARCHAR(200) DEFAULT ' ',
    famount DECIMAL(23, 2) DEFAULT 0
);
