/*
 * Stand-in of the host platform's transaction handle: it notes the in-memory store as it stood
 * when the transaction began, and puts it back at close when the transaction was marked for
 * rollback.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {

	private final Map<String, Map<Long, DynamicObject>> begin = Store.snapshot();
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (rollback) {
			Store.restore(begin);
		}
	}
}
