// Stand-in for the host platform's simple (single value) entity property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
