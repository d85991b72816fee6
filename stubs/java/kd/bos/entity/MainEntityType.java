// Stand-in for the host platform's main entity type: a table of the stand-in database, its columns the properties.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String bizAppNumber;

    public MainEntityType(String name, LocaleString displayName, String bizAppNumber) {
        super(name, displayName);
        this.bizAppNumber = bizAppNumber;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getAllFields().get("id");
    }

    /**
     * Always "sys" in this stub, whatever the entity; the host platform takes the route key from
     * each entity's own metadata.
     */
    public String getDBRouteKey() {
        return "sys";
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
