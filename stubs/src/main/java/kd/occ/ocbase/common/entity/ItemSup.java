/*
 * Replacement of the base library's ItemSup, written from its callers.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * One item line of an account record: item, material, auxiliary property, unit and quantity.
 */
public class ItemSup {

	private long itemId;
	private long materialId;
	private long auxptyId;
	private long unitId;
	private BigDecimal updateQty = BigDecimal.ZERO;

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	public void setAuxptyId(long auxptyId) {
		this.auxptyId = auxptyId;
	}

	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}

	public void setUpdateQty(BigDecimal updateQty) {
		this.updateQty = updateQty;
	}
}
