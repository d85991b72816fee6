// Stand-in for the host platform's field handle: whether a field is a system field.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isSysField();
}
