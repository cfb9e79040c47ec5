// Stand-in for the host platform's transaction handle: commits or rolls back its part on close.
package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.db.H2Store;

public class TXHandle implements AutoCloseable {

    private final Savepoint savepoint;
    private final boolean outermost;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        savepoint = H2Store.begin();
        outermost = savepoint == null;
    }

    /** On close, undo what was done since this handle began. */
    public void markRollback() {
        rollback = true;
    }

    /** The outermost handle commits (or rolls back); an inner one rolls back to its start if marked. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            H2Store.end(outermost, savepoint, rollback);
        }
    }
}
