// Stand-in for the host platform's basedata entity type; the plain metadata gives it no basedata controllers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, LocaleString displayName, String bizAppNumber) {
        super(name, displayName, bizAppNumber);
    }

    public List<String> getBasedataControllersProp() {
        return new ArrayList<>(0);
    }
}
