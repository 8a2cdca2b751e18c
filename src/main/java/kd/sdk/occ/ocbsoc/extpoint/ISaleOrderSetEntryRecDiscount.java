package kd.sdk.occ.ocbsoc.extpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point OCBSOC_SETENTRYRECDISCOUNT_EXT: lets a plug-in decide how a sale order's cash
 * discount is spread over its lines, instead of the standard spread by line amount. Each method
 * fills a map that the caller passes in; the inner maps are keyed by line seq.
 */
public interface ISaleOrderSetEntryRecDiscount {

    /**
     * Marks the money accounts whose discount is spread by this plug-in.
     *
     * @param saleOrder    the sale order
     * @param modelTypeMap money account id to true for the extension spread
     */
    void setAutoModelType(DynamicObject saleOrder, Map<Long, Boolean> modelTypeMap);

    /**
     * Gives the discount of each line per money account.
     *
     * @param saleOrder      the sale order
     * @param recDiscountMap money account id to (line seq to discount)
     */
    void setRecDiscountAmount(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recDiscountMap);

    /**
     * Gives the discount of each line per receipt row.
     *
     * @param saleOrder           the sale order
     * @param recEntryDiscountMap receipt row id to (line seq to discount)
     */
    void setRecDiscountAmountByRecEntryId(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recEntryDiscountMap);
}
