/*
 * Stand-in of the host platform's closed-callback event: the data the closed form returned (null
 * when it returned none).
 */
package kd.bos.form.events;

public class ClosedCallBackEvent {

	private final Object returnData;

	public ClosedCallBackEvent(String actionId, Object returnData) {
		this.returnData = returnData;
	}

	public Object getReturnData() {
		return returnData;
	}
}
