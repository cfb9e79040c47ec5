// Stand-in for the host platform's transaction handle: commits or rolls back its part on close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.Savepoint;

import kd.bos.db.H2Store;

public class TXHandle implements AutoCloseable {

    private final Savepoint savepoint;
    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean requiresNew) {
        savepoint = H2Store.begin(requiresNew);
        connection = H2Store.connection();
    }

    /** On close, undo what was done since this handle began. */
    public void markRollback() {
        rollback = true;
    }

    /** The handle that opened the transaction commits (or rolls back); a joined one rolls back to its start if marked. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            H2Store.end(connection, savepoint, rollback);
        }
    }
}
