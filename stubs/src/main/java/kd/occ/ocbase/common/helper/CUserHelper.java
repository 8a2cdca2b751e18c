/*
 * Replacement of the base library's CUserHelper, written from its callers.
 */
package kd.occ.ocbase.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Channel users. The channels a user is authorised for are records of entity
 * {@code ocbase_channeluser} with the properties {@code user} (reference to {@code bos_user})
 * and {@code channel} (reference to {@code ocdbd_channel}).
 */
public class CUserHelper {

	/**
	 * A channel filter that holds for the channels the current user is authorised for, and for
	 * no channel when there is none.
	 *
	 * @return the filter on channel ids
	 */
	public static QFilter getAuthorizedChannelFilter() {
		Set<Long> channelIds = QueryServiceHelper.query("ocbase_channeluser", "channel",
				new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())
				.stream().map(row -> row.getLong("channel")).collect(Collectors.toSet());
		return new QFilter("id", "in", channelIds);
	}
}
