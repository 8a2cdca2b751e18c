package kd.sdk.occ.ocbsoc.extpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Default plug-in of the extension point OCBSOC_SETENTRYRECDISCOUNT_EXT: it leaves every map
 * empty, so the standard spread applies.
 */
public class SaleOrderSetEntryRecDiscount implements ISaleOrderSetEntryRecDiscount {

    @Override
    public void setAutoModelType(DynamicObject saleOrder, Map<Long, Boolean> modelTypeMap) {
    }

    @Override
    public void setRecDiscountAmount(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recDiscountMap) {
    }

    @Override
    public void setRecDiscountAmountByRecEntryId(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recEntryDiscountMap) {
    }
}
