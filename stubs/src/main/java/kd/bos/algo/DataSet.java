// Stand-in for the host platform's data set: rows read once, front to back.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** Whether a row is left; does not consume it. */
    boolean hasNext();

    Row next();

    /** The rest of the rows sorted by the fields ("name" or "name desc"). */
    DataSet orderBy(String[] fields);

    DataSet filter(FilterFunction func);

    DataSet top(int n);

    /** The rest of the rows as a new data set; this one stays where it is. */
    DataSet copy();

    @Override
    void close();
}
