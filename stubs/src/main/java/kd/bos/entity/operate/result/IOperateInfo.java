// Stand-in for the host platform's operation message: a message about one object of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    String getTitle();
}
