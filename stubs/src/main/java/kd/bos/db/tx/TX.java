// Stand-in for the host platform's transactions: a per-thread stack of connections, nested handles.
package kd.bos.db.tx;

/**
 * required joins the open transaction (else opens one), marking a savepoint: its markRollback
 * undoes its own part only. requiresNew opens an independent transaction on its own connection,
 * which reads committed data. The handle that opened a transaction commits it when closed.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
