/*
 * Stand-in of the host platform's request context: one context for the whole process, whose
 * current user id a caller may set (1 until set).
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	private long currUserId = 1L;

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	/** Sets the current user id (stand-in only). */
	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
