/*
 * Replacement of the base library's SaleOrderUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.status.Status;

/**
 * Sale order helpers.
 */
public class SaleOrderUtil {

	/**
	 * The filters of the item selector of an order: audited ({@code status} "C") and enabled
	 * ({@code enable} "1") items in the scope of the supplier and the order channel. The item
	 * scope is kept in records of entity {@code ocdbd_itemscope}: {@code item} and, each
	 * optional, {@code saleorg}, {@code salechannel} and {@code orderchannel}; a record puts its
	 * item in the scope of the given ids when each of these that it has equals the given one.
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
		QFilter scope = new QFilter("saleorg", "in", Arrays.asList(0L, saleOrgId));
		scope.and("salechannel", "in", Arrays.asList(0L, saleChannelId));
		scope.and("orderchannel", "in", Arrays.asList(0L, orderChannelId));
		Set<Long> itemIds = QueryServiceHelper.query("ocdbd_itemscope", "item", scope.toArray()).stream()
				.map(row -> row.getLong("item")).collect(Collectors.toSet());
		filters.add(new QFilter("id", "in", itemIds));
		return filters;
	}
}
