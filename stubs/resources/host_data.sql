-- Stand-in for the host platform's data: the sample rows (one cloud with two apps and their menus, one analysis
-- menu, one home-page card, the purchase order entity with three bills made searchable, the sales order entity
-- waiting for auto-activation, one user in a department; and the platform's smart-search app, whose users are
-- offered the search settings guide).

-- The cloud and its apps.
INSERT INTO T_META_BIZCLOUD_L (FPKID, FID, FLOCALEID, FNAME) VALUES ('SCM_CLOUD_L1', 'SCM_CLOUD', 'zh_CN', '供应链云');

INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID) VALUES
    ('APP_PM', 'pm', 'SCM_CLOUD'),
    ('APP_SM', 'sm', 'SCM_CLOUD'),
    ('0ZQNLAW1/TKF', 'ais', 'SCM_CLOUD');

INSERT INTO T_META_APPRUNTIME (FID, FAPPID, FCLOUDID, FIMAGE, FMAINFORMTYPE, FHOMEURL, FHOMEID, FHOMENUM) VALUES
    ('APP_PM', 'pm', 'SCM_CLOUD', '/icons/pm.png', '0', ' ', 'FORM_PM_HOME', 'pm_apphome'),
    ('APP_SM', 'sm', 'SCM_CLOUD', '/icons/sm.png', '0', ' ', 'FORM_SM_HOME', 'sm_apphome'),
    ('0ZQNLAW1/TKF', 'ais', 'SCM_CLOUD', '/icons/ais.png', '0', ' ', 'FORM_AIS_SEARCH', 'ais_search');

INSERT INTO T_META_APPRUNTIME_L (FPKID, FAPPID, FLOCALEID, FNAME, FDESCRIPTION) VALUES
    ('APP_PM_L1', 'pm', 'zh_CN', '采购管理', '采购订单、采购报表'),
    ('APP_SM_L1', 'sm', 'zh_CN', '销售管理', '销售订单'),
    ('AIS_L1', 'ais', 'zh_CN', '智能搜索', '搜索设置');

-- Menus: the purchase order list menu (a list of the bill form pm_purorder, shown by bos_list), a report menu,
-- the sales order menu. A top menu's parent is its app.
INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FPARENTID, FFORMID, FPARAMTYPE, FPARAMS) VALUES
    ('MENU_PM_ORDER', 'pm', 'APP_PM', 'pm_purorder', 'ListShowParameter', '{"billFormId":"pm_purorder","formId":"bos_list"}'),
    ('MENU_PM_REPORT', 'pm', 'APP_PM', 'pm_purreport', 'FormShowParameter', ''),
    ('MENU_SM_ORDER', 'sm', 'APP_SM', 'sm_salorder', 'ListShowParameter', '{"billFormId":"sm_salorder","formId":"bos_list"}');

INSERT INTO T_META_MENURUNTIME_L (FPKID, FID, FLOCALEID, FNAME) VALUES
    ('MENU_PM_ORDER_L1', 'MENU_PM_ORDER', 'zh_CN', '采购订单'),
    ('MENU_PM_REPORT_L1', 'MENU_PM_REPORT', 'zh_CN', '采购报表'),
    ('MENU_SM_ORDER_L1', 'MENU_SM_ORDER', 'zh_CN', '销售订单');

-- Forms: the bill form, the analysis menu form, the apps' home pages, the portal's search page, and the
-- module's entity config form as the platform deploys it.
INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FNAME, FMODELTYPE, FBASEDATAFIELD, FINHERITPATH, FLISTFORMID, FBIZAPPNUMBER) VALUES
    ('FORM_PM_PURORDER', 'pm_purorder', '采购订单', 'bill', 'ENT_PM_PURORDER', ' ', 'bos_list', 'pm'),
    ('FORM_SM_SALORDER', 'sm_salorder', '销售订单', 'bill', 'ENT_SM_SALORDER', ' ', 'bos_list', 'sm'),
    ('FORM_QING_MENU', 'qing_analysis_app_menu', '轻分析应用菜单', 'dynamic', ' ', ' ', 'bos_list', ' '),
    ('FORM_PM_HOME', 'pm_apphome', '采购管理首页', 'dynamic', ' ', ' ', 'bos_list', 'pm'),
    ('FORM_SM_HOME', 'sm_apphome', '销售管理首页', 'dynamic', ' ', ' ', 'bos_list', 'sm'),
    ('FORM_AIS_SEARCH', 'ais_search', '智能搜索', 'dynamic', ' ', ' ', 'bos_list', ' '),
    ('FORM_AIS_ENTITY_CFG', 'ais_entity_cfg', '搜索实体配置', 'base', ' ', ' ', 'bos_list', ' ');

-- Entities and their fields.
INSERT INTO bos_entitymeta (fid, fnumber, fname, fbizappnumber, fmodeltype) VALUES
    ('ENT_PM_PURORDER', 'pm_purorder', '采购订单', 'pm', 'bill'),
    ('ENT_SM_SALORDER', 'sm_salorder', '销售订单', 'sm', 'bill'),
    ('ENT_BOS_USER', 'bos_user', '人员', ' ', 'base'),
    ('ENT_BOS_ADMINORG', 'bos_adminorg', '行政组织', ' ', 'base');

INSERT INTO stub_entityfield (fentitynumber, fname, fcaption, ftype, fbaseentity, fcomboitems) VALUES
    ('pm_purorder', 'id', 'ID', 'integer', NULL, NULL),
    ('pm_purorder', 'billno', '单据编号', 'text', NULL, NULL),
    ('pm_purorder', 'billstatus', '单据状态', 'billstatus', NULL, 'A:暂存;B:已提交;C:已审核'),
    ('pm_purorder', 'supplier', '供应商', 'text', NULL, NULL),
    ('pm_purorder', 'amount', '金额', 'decimal', NULL, NULL),
    ('sm_salorder', 'id', 'ID', 'integer', NULL, NULL),
    ('sm_salorder', 'billno', '单据编号', 'text', NULL, NULL),
    ('sm_salorder', 'billstatus', '单据状态', 'billstatus', NULL, 'A:暂存;B:已提交;C:已审核'),
    ('sm_salorder', 'customer', '客户', 'text', NULL, NULL),
    ('sm_salorder', 'amount', '金额', 'decimal', NULL, NULL),
    ('bos_user', 'number', '工号', 'text', NULL, NULL),
    ('bos_user', 'username', '用户名', 'text', NULL, NULL),
    ('bos_user', 'name', '姓名', 'text', NULL, NULL),
    ('bos_user', 'phone', '手机', 'text', NULL, NULL),
    ('bos_user', 'picturefield', '头像', 'text', NULL, NULL),
    ('bos_user_entryentity', 'dpt', '部门', 'basedata', 'bos_adminorg', NULL),
    ('bos_user_entryentity', 'orgstructure', '组织结构', 'basedata', 'bos_org_structure', NULL),
    ('bos_adminorg', 'number', '编码', 'text', NULL, NULL),
    ('bos_adminorg', 'name', '名称', 'text', NULL, NULL),
    ('bos_org_structure', 'org', '组织', 'basedata', 'bos_adminorg', NULL),
    ('bos_org_structure', 'parent', '上级组织', 'basedata', 'bos_adminorg', NULL),
    ('bos_org_structure', 'fullname', '长名称', 'text', NULL, NULL);

-- The bills.
INSERT INTO pm_purorder (fid, fbillno, fbillstatus, fsupplier, famount) VALUES
    (3001, 'PO-0001', 'C', '华为', 1000),
    (3002, 'PO-0002', 'B', '联想', 2500),
    (3003, 'PO-0003', 'A', '华为', 800);

-- The purchase order is searchable (status 2 = synchronised) and synchronised to the index; its data sync config
-- is not yet tagged with the search's business type, which the module's upgrade does. The sales order's config
-- waits for auto-activation: it is enabled when a user first opens its form.
INSERT INTO data_sync_config (fid, fentitynumber, fentityfields, fenable, fdestinationtype, ftimingsequence, fregion,
                              fbusinesstype, fmappingrule) VALUES
    (4101, 'pm_purorder', 'billno,billstatus,supplier,amount', TRUE, 'fulltext', '', 'aisearch', ' ', 'portal'),
    (4102, 'sm_salorder', 'billno,billstatus,customer,amount', FALSE, 'fulltext', '', 'aisearch', ' ', 'portal');

INSERT INTO ais_entity_cfg (fid, fentitynumber, fentityfield, fenable, fstatus, fdtsid, fautoActivate, fmodifytime,
                            flastsynctime) VALUES
    (4001, 'pm_purorder', 'billno,billstatus,supplier,amount', TRUE, '2', 4101, TRUE, TIMESTAMP '2024-01-01 00:00:00', 0),
    (4002, 'sm_salorder', 'billno,billstatus,customer,amount', FALSE, '0', 4102, FALSE, TIMESTAMP '2024-01-01 00:00:00', 0);

-- The analysis menu (published to app pm under its report menu) and the analysis card of the home-page card.
INSERT INTO T_QING_PUBLISH (FID, FNAME, FTYPE, FSCHEMAID, FCREATORID) VALUES
    ('QING_PUB_PM', '采购分析', '0', 'QING_SCHEMA_PM', '1001'),
    ('QING_CARD_PM', '采购待办', '1', 'QING_SCHEMA_CARD', '1001');

INSERT INTO T_QING_PUB_APP_MENU (FID, FPUBLISHID, FAPPID, FAPPNUMBER, FAPPMENUID, FAPPMENUID2) VALUES
    ('QING_MENU_PM', 'QING_PUB_PM', 'APP_PM', 'pm', 'MENU_PM_REPORT', NULL);

INSERT INTO T_QING_PERMPUBLISH (FID, FPUBLISHID, FVIEWERID, FTYPE) VALUES
    ('QING_PERM_PM', 'QING_PUB_PM', '1001', '0');

-- The home page of app pm with its one card.
INSERT INTO t_bas_mainpagelayout (FID, fbizAppId) VALUES (5001, 'APP_PM');

INSERT INTO t_bas_cardconfig (FID, fmainpageid, fcardtype, fconfig) VALUES
    (5101, 5001, 'bos_card_qing', '{"QingCardId":"QING_CARD_PM","QingCardName":"采购待办"}');

-- The user and the department.
INSERT INTO bos_adminorg (fid, fnumber, fname) VALUES (2001, 'PUR', '采购部');

INSERT INTO bos_org_structure (fid, forg, fparent, ffullname) VALUES (2101, 2001, NULL, '采购部');

INSERT INTO t_SEC_User (FID, FNUMBER, FUSERNAME, FNAME, FPHONE, FPICTUREFIELD) VALUES
    (1001, 'demo', 'demo', '演示用户', '13800000000', ' ');

INSERT INTO t_SEC_UserPosition (FENTRYID, FID, FSEQ, FDPTID, FORGSTRUCTUREID) VALUES (1101, 1001, 1, 2001, 2101);
