// Stand-in for the platform's data set: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet copy();

    boolean isEmpty();

    JoinDataSet join(DataSet other, JoinType type);

    @Override
    void close();
}
