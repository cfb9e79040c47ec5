// Stand-in for the host platform's callback type: a handler given any arguments that returns a value.
package kd.bos.base.utils;

@FunctionalInterface
public interface IBaseCallbackHandler {
    Object handle(Object... params);
}
