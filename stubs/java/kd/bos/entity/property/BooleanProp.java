// Stand-in for the host platform's boolean (check box) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, LocaleString displayName) {
        super(name, displayName, Boolean.class, "checkbox", false);
    }
}
