/*
 * Stores and removes links between an expert configuration and a referenced entity configuration,
 * as rows of ais_entity_relation, through static interface methods.
 */
package kd.bos.ais.core.db;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 此类用于管理配置文件的关系
 *
 * 目前主要的关系的关系是设置页面快速配置专家和entityConfig的关系
 *
 */
public interface ConfigRelationManager {

    /**
     * 添加配置专家和通用化配置的关系
     */
    static void add(long cfgPk,long refPk){
        DynamicObject dynamicObject = newDynamicObject(cfgPk,refPk);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Builds the row with a freshly generated id but does not save it; add saves it.
     */
    static DynamicObject newDynamicObject(long cfgPk,long refPk){
        ORM orm = ORM.create();
        DynamicObject dynamicObject = orm.newDynamicObject("ais_entity_relation");
        dynamicObject.set("id",orm.genLongId("ais_entity_relation"));
        dynamicObject.set("cfgid",cfgPk);
        dynamicObject.set("refid",refPk);

        return dynamicObject;
    }

    /**
     * Removes every relation whose cfgid is in cfgPks and returns the count reported by the delete
     * helper.
     */
    static int deleteByCfgPk(Object[] cfgPks){
        QFilter[] filters = new QFilter[]{
                new QFilter("cfgid","in",cfgPks)
        };

        return DeleteServiceHelper.delete("ais_entity_relation",filters);
    }

}
