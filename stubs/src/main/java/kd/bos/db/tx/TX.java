// Stand-in for the host platform's transactions: one connection per thread, nested handles.
package kd.bos.db.tx;

/**
 * required joins an open transaction (else opens one); requiresNew marks a savepoint in an open
 * one (else opens one). Either way a handle's markRollback undoes its own part only, and the
 * outermost handle commits when closed.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
