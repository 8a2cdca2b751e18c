/*
 * Replacement of the base library's QueryUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Query helpers. A material's units come from the unit conversion rates that
 * {@code UnitConvertHelper} reads: records of entity {@code bd_unitconvert} with
 * {@code materialid}, {@code srcunitid}, {@code destunitid} and {@code rate}, all of them fixed
 * rates (conversion type "1").
 */
public class QueryUtil {

	/** The select list of the given fields, for example "id,itementry.id". */
	public static String getSelectCols(String... fields) {
		return String.join(",", fields);
	}

	/**
	 * The units a material may be entered in: its base unit and, for conversion type "1", each
	 * unit with a rate to or from the base unit for the material.
	 *
	 * @param materialId  the material id
	 * @param baseUnitId  the material's base unit id
	 * @param convertType the conversion type, "1" for a fixed rate
	 * @return the unit ids, the base unit first
	 */
	public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convertType) {
		Set<Long> unitIds = new LinkedHashSet<>();
		unitIds.add(baseUnitId);
		if ("1".equals(convertType)) {
			QFilter filter = new QFilter("materialid", "=", materialId);
			filter.and(new QFilter("srcunitid", "=", baseUnitId).or("destunitid", "=", baseUnitId));
			QueryServiceHelper.query("bd_unitconvert", "srcunitid,destunitid", filter.toArray()).forEach(row -> {
				unitIds.add(row.getLong("srcunitid"));
				unitIds.add(row.getLong("destunitid"));
			});
		}
		return new ArrayList<>(unitIds);
	}
}
