package kd.occ.ocbsoc.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.billalgorithm.B2BOrderAlgorithmForBotp;

/**
 * Line and total arithmetic of a sale order (ocbsoc_saleorder or its change bill): the B2B order
 * arithmetic of the base library, on the order's itementry lines (approveqty, approvebaseqty).
 */
public class SaleOrderAlgorithmForBotp extends B2BOrderAlgorithmForBotp {

    /**
     * @param saleOrder the sale order whose lines and totals are computed in place
     */
    public SaleOrderAlgorithmForBotp(DynamicObject saleOrder) {
        super(saleOrder);
    }
}
