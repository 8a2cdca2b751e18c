/*
 * Replacement of the base library's ISetAccountRecord, written from its callers.
 */
package kd.occ.ocbase.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Lets a caller complete each account record built from a sale order before it is sent.
 */
public interface ISetAccountRecord {

	/**
	 * Completes an account record.
	 *
	 * @param accountRecord the record built from one receipt row
	 * @param orderDynObj   the sale order of the row
	 */
	void setAccountRecord(AccountRecord accountRecord, DynamicObject orderDynObj);
}
