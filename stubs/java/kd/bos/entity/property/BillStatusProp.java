// Stand-in for the host platform's bill status field property: a combo of the bill's states.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {

    public BillStatusProp(String name, LocaleString displayName, List<ValueMapItem> comboItems) {
        super(name, displayName, comboItems);
    }
}
