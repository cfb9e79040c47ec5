// Stand-in for the host platform's data set filter: keeps the rows it accepts.
package kd.bos.algo;

public interface FilterFunction {

    boolean test(Row row);
}
