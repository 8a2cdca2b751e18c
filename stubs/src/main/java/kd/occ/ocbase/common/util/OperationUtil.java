/*
 * Replacement of the base library's OperationUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * Operation helpers of form plug-ins.
 */
public class OperationUtil {

	/**
	 * Sets a variable of the operation's option when the event is that operation's, so that the
	 * operation's plug-ins can read it.
	 *
	 * @param e          the before-operation event
	 * @param operateKey the operation key the variable is meant for
	 * @param name       the variable name
	 * @param value      the value
	 */
	public static void setOperationVariableValue(BeforeDoOperationEventArgs e, String operateKey, String name, String value) {
		if (operateKey.equals(e.getOperateKey())) {
			e.getOption().setVariableValue(name, value);
		}
	}
}
