/*
 * Stand-in of the host platform's transaction handle; the in-memory store has no transactions,
 * so rollback and close do nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
