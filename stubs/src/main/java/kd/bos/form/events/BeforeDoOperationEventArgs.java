/*
 * Stand-in of the host platform's before-operation event of a form: the operation key and the
 * option handed to the operation.
 */
package kd.bos.form.events;

import kd.bos.dataentity.OperateOption;

public class BeforeDoOperationEventArgs {

	private final String operateKey;
	private final OperateOption option;

	public BeforeDoOperationEventArgs(String operateKey, OperateOption option) {
		this.operateKey = operateKey;
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}
}
