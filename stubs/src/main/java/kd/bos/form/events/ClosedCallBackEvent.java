/*
 * Stand-in of the host platform's closed-callback event: the action id of the callback and the
 * data the closed form returned (null when it returned none).
 */
package kd.bos.form.events;

public class ClosedCallBackEvent {

	private final String actionId;
	private final Object returnData;

	public ClosedCallBackEvent(String actionId, Object returnData) {
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
