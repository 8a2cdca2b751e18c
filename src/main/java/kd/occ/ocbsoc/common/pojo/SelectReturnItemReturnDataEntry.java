package kd.occ.ocbsoc.common.pojo;

import java.math.BigDecimal;

/**
 * One sale order delivery detail chosen on the "select return items" form: the order id, its
 * item entry row id, the delivery sub-entry row id and the base quantity to return from it.
 */
public class SelectReturnItemReturnDataEntry {

    private final long primaryKeyValue;
    private final long entryPrimaryKeyValue;
    private final long subEntryPrimaryKeyValue;
    private BigDecimal curretBaseQty;

    /**
     * @param primaryKeyValue         sale order id
     * @param entryPrimaryKeyValue    item entry row id
     * @param subEntryPrimaryKeyValue delivery sub-entry row id
     * @param curretBaseQty           base quantity to return
     */
    public SelectReturnItemReturnDataEntry(long primaryKeyValue, long entryPrimaryKeyValue, long subEntryPrimaryKeyValue, BigDecimal curretBaseQty) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
        this.curretBaseQty = curretBaseQty;
    }

    /**
     * @return sale order id
     */
    public long getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /**
     * @return item entry row id
     */
    public long getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    /**
     * @return delivery sub-entry row id
     */
    public long getSubEntryPrimaryKeyValue() {
        return subEntryPrimaryKeyValue;
    }

    /**
     * @return base quantity to return
     */
    public BigDecimal getCurretBaseQty() {
        return curretBaseQty;
    }

    /**
     * @param curretBaseQty base quantity to return
     */
    public void setCurretBaseQty(BigDecimal curretBaseQty) {
        this.curretBaseQty = curretBaseQty;
    }
}
