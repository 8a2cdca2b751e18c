/*
 * Replacement of the base library's B2BOrderAlgorithmForBotp, written from its callers.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;

/**
 * Line and total arithmetic of a B2B order, done in place on the bill.
 * <p>
 * A line of entry {@code itementry} has a quantity ({@code approveqty} on an order), a
 * tax-inclusive unit price {@code priceandtax}, a tax rate in percent {@code taxrate}, a list
 * price {@code standardprice}, the cash discount {@code recdiscount} and the closed amounts
 * {@code closetaxamount} and {@code closerecdiscount}. From them:
 * <ul>
 * <li>{@code totalamount} = quantity × priceandtax (amount before the cash discount),</li>
 * <li>{@code taxamount} = totalamount − recdiscount,</li>
 * <li>{@code tax} = taxamount × taxrate ÷ (100 + taxrate), {@code amount} = taxamount − tax,</li>
 * <li>{@code standardamount} = quantity × standardprice,</li>
 * <li>the base quantity ({@code approvebaseqty}) = quantity converted from the line's
 * {@code unit} to its {@code baseunit} for its {@code materialid};</li>
 * <li>a sub-row of entry {@code subentryentity}: {@code sub_baseqty} = {@code sub_qty}
 * converted the same way.</li>
 * </ul>
 * Header totals over the lines that are not combined-goods parents (item type
 * {@link GoodsTypeEnum#COMBINEGOODS}): {@code sumamount}, {@code sumtax}, {@code sumtaxamount},
 * {@code sumrecdiscount} and {@code sumreceivableamount} = Σ (taxamount + recdiscount −
 * closetaxamount − closerecdiscount). Amounts are rounded half-up to the
 * {@code amtprecision} of the bill's {@code settlecurrencyid} (2 without a currency).
 */
public class B2BOrderAlgorithmForBotp {

	protected final DynamicObject bill;
	private final String qtyKey;
	private final String baseQtyKey;

	/**
	 * @param bill the order, whose lines use approveqty and approvebaseqty
	 */
	public B2BOrderAlgorithmForBotp(DynamicObject bill) {
		this(bill, "approveqty", "approvebaseqty");
	}

	protected B2BOrderAlgorithmForBotp(DynamicObject bill, String qtyKey, String baseQtyKey) {
		this.bill = bill;
		this.qtyKey = qtyKey;
		this.baseQtyKey = baseQtyKey;
	}

	/**
	 * Recomputes a line after one of its amount fields (recdiscount, closetaxamount, ...) changed,
	 * from its totalamount, and then the header totals.
	 *
	 * @param field     the changed field
	 * @param rowIndex  0-based line index
	 */
	public void calByEntryChange(String field, int rowIndex) {
		calLineAmounts(entries().get(rowIndex));
		calTotalFields();
	}

	/**
	 * Recomputes a line's amounts from its quantity and price (header totals not included).
	 *
	 * @param rowIndex 0-based line index
	 */
	public void calByQty(int rowIndex) {
		DynamicObject entry = entries().get(rowIndex);
		entry.set("totalamount", round(entry.getBigDecimal(qtyKey).multiply(entry.getBigDecimal("priceandtax"))));
		calLineAmounts(entry);
	}

	/**
	 * Sets the line's base quantity from its quantity.
	 *
	 * @param rowIndex 0-based line index
	 */
	public void calQtysByApproveQty(int rowIndex) {
		DynamicObject entry = entries().get(rowIndex);
		entry.set(baseQtyKey, toBaseQty(entry, entry.getBigDecimal(qtyKey)));
	}

	/**
	 * Sets a sub-row's base quantity (sub_baseqty) from its sub_qty, in its line's units.
	 *
	 * @param subEntry a row of the line's subentryentity
	 */
	public void calQtysBySubQty(DynamicObject subEntry) {
		subEntry.set("sub_baseqty", toBaseQty((DynamicObject) subEntry.getParent(), subEntry.getBigDecimal("sub_qty")));
	}

	/**
	 * Sets the line's standardamount = quantity × standardprice.
	 *
	 * @param rowIndex 0-based line index
	 */
	public void calStandardAmount(int rowIndex) {
		DynamicObject entry = entries().get(rowIndex);
		entry.set("standardamount", round(entry.getBigDecimal(qtyKey).multiply(entry.getBigDecimal("standardprice"))));
	}

	/** Recomputes the header totals from the lines. */
	public void calTotalFields() {
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal recDiscount = BigDecimal.ZERO;
		BigDecimal closed = BigDecimal.ZERO;
		for (DynamicObject entry : entries()) {
			DynamicObject item = entry.getDynamicObject("itemid");
			if (item != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(item.getString("itemtypeid_id"))) {
				continue;
			}
			amount = amount.add(entry.getBigDecimal("amount"));
			tax = tax.add(entry.getBigDecimal("tax"));
			taxAmount = taxAmount.add(entry.getBigDecimal("taxamount"));
			recDiscount = recDiscount.add(entry.getBigDecimal("recdiscount"));
			closed = closed.add(entry.getBigDecimal("closetaxamount")).add(entry.getBigDecimal("closerecdiscount"));
		}
		bill.set("sumamount", amount);
		bill.set("sumtax", tax);
		bill.set("sumtaxamount", taxAmount);
		bill.set("sumrecdiscount", recDiscount);
		bill.set("sumreceivableamount", taxAmount.add(recDiscount).subtract(closed));
	}

	/**
	 * The amount received through the receipt rows (recentryentity): the sum of their usedamount,
	 * adjustment rows (receipt offset type "3") counted negative.
	 *
	 * @return received amount
	 */
	public BigDecimal sumRecEntryUsedAmount() {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject recEntry : bill.getDynamicObjectCollection("recentryentity")) {
			DynamicObject offset = recEntry.getDynamicObject("receiptoffsetid");
			BigDecimal used = recEntry.getBigDecimal("usedamount");
			sum = offset != null && "3".equals(offset.getString("type")) ? sum.subtract(used) : sum.add(used);
		}
		return sum;
	}

	private void calLineAmounts(DynamicObject entry) {
		BigDecimal taxAmount = entry.getBigDecimal("totalamount").subtract(entry.getBigDecimal("recdiscount"));
		BigDecimal taxRate = entry.getBigDecimal("taxrate");
		BigDecimal tax = round(taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimal.valueOf(100)), 10, RoundingMode.HALF_UP));
		entry.set("taxamount", taxAmount);
		entry.set("tax", tax);
		entry.set("amount", taxAmount.subtract(tax));
	}

	private BigDecimal toBaseQty(DynamicObject entry, BigDecimal qty) {
		return UnitConvertHelper.calculateDestQty(qty, entry.getLong("materialid_id"), entry.getLong("unit_id"), entry.getLong("baseunit_id"));
	}

	private DynamicObjectCollection entries() {
		return bill.getDynamicObjectCollection("itementry");
	}

	private BigDecimal round(BigDecimal value) {
		DynamicObject currency = bill.getDynamicObject("settlecurrencyid");
		return value.setScale(currency == null ? 2 : currency.getInt("amtprecision"), RoundingMode.HALF_UP);
	}
}
