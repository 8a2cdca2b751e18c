/*
 * Stand-in of the host platform's begin-transaction event of an operation: the bills that the
 * operation goes on with, which a plug-in may narrow.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

	private DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
}
