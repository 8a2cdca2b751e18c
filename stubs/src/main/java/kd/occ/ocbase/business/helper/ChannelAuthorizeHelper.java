/*
 * Replacement of the base library's ChannelAuthorizeHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * Channel authorisation: which order channels a sale org or sale channel supplies. The
 * authorisations are records of entity {@code ocdbd_channelauthorize} with {@code saleorg},
 * {@code salechannel} and {@code orderchannel} (ids or references).
 */
public class ChannelAuthorizeHelper {

	/**
	 * The filter of the order channels that are authorised: with supply by a sale channel, those
	 * of that sale channel (and of the sale org when one is given); otherwise those of the sale
	 * org (and of the sale channel when one is given).
	 *
	 * @param supplyRelation supply relation ({@link ChannelSupplyRelation} value)
	 * @param saleOrgId      sale org, 0 for none
	 * @param saleChannelId  sale channel, 0 for none
	 * @return filter on the channels' id
	 */
	public static QFilter getOrderChannelQfilterByChannelAuthorize(String supplyRelation, long saleOrgId, long saleChannelId) {
		boolean byChannel = ChannelSupplyRelation.SUPPLY_CHANNEL.toString().equals(supplyRelation);
		QFilter filter = byChannel ? new QFilter("salechannel", "=", saleChannelId) : new QFilter("saleorg", "=", saleOrgId);
		if (byChannel && saleOrgId > 0) {
			filter.and("saleorg", "=", saleOrgId);
		} else if (!byChannel && saleChannelId > 0) {
			filter.and("salechannel", "=", saleChannelId);
		}
		Set<Long> channelIds = new HashSet<>();
		for (DynamicObject authorize : BusinessDataServiceHelper.load("ocdbd_channelauthorize", "orderchannel", filter.toArray())) {
			channelIds.add(authorize.getLong("orderchannel_id"));
		}
		return new QFilter("id", "in", channelIds);
	}
}
