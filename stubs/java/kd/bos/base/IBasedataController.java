// Stand-in for the host platform's basedata controller plugin.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {

    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}
