/*
 * Replacement of the base library's B2BReturnAlgorithmForBotp, written from its callers.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Line and total arithmetic of a return order: that of {@link B2BOrderAlgorithmForBotp}, with the
 * line quantity in {@code qty} and the base quantity in {@code baseqty}.
 */
public class B2BReturnAlgorithmForBotp extends B2BOrderAlgorithmForBotp {

	/**
	 * @param returnOrder the return order
	 */
	public B2BReturnAlgorithmForBotp(DynamicObject returnOrder) {
		super(returnOrder, "qty", "baseqty");
	}
}
