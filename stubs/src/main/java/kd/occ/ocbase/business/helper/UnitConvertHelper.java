/*
 * Replacement of the base library's UnitConvertHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Unit conversion by material. The rates are records of entity {@code bd_unitconvert}:
 * {@code materialid}, {@code srcunitid}, {@code destunitid} (ids or references) and {@code rate}
 * (one source unit is {@code rate} destination units). A rate saved for the opposite direction
 * is used inverted.
 */
public class UnitConvertHelper {

	/**
	 * Converts a quantity of a material from one unit to another.
	 *
	 * @param qty        quantity in the source unit
	 * @param materialId material
	 * @param srcUnitId  source unit
	 * @param destUnitId destination unit
	 * @return the quantity in the destination unit: the same quantity for the same unit, zero when
	 *         no rate between the two units is saved for the material
	 */
	public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
		if (srcUnitId == destUnitId) {
			return qty;
		}
		BigDecimal rate = rate(materialId, srcUnitId, destUnitId);
		if (rate != null) {
			return qty.multiply(rate);
		}
		rate = rate(materialId, destUnitId, srcUnitId);
		return rate == null || rate.signum() == 0 ? BigDecimal.ZERO : qty.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	private static BigDecimal rate(long materialId, long srcUnitId, long destUnitId) {
		DynamicObject rate = BusinessDataServiceHelper.loadSingle("bd_unitconvert", "rate", new QFilter[]{
				new QFilter("materialid", "=", materialId), new QFilter("srcunitid", "=", srcUnitId), new QFilter("destunitid", "=", destUnitId)});
		return rate == null ? null : rate.getBigDecimal("rate");
	}
}
