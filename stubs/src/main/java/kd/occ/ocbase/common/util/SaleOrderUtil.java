/*
 * Replacement of the base library's SaleOrderUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.status.Status;

/**
 * Sale order helpers.
 */
public class SaleOrderUtil {

	/**
	 * The filters of the item selector of an order: audited ({@code status} "C") and enabled
	 * ({@code enable} "1") items. The replacement keeps no item sale ranges, so the supplier and
	 * the order channel do not narrow the list.
	 *
	 * @param saleOrgId      the supplying sale org id
	 * @param saleChannelId  the supplying sale channel id
	 * @param orderChannelId the ordering channel id
	 * @return a new list that the caller may add to
	 */
	public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("status", "=", Status.AUDITED.toString()));
		filters.add(new QFilter("enable", "=", Checked.YES.toString()));
		return filters;
	}
}
