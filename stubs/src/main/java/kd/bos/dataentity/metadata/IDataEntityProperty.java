// Stand-in for the host platform's entity property interface: a named property of a type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
