/*
 * Replacement of the base library's B2BUserHelper, written from its callers.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * The B2B portal user. The channel a user logs in with is a record of entity
 * {@code ocdbd_b2bloginchannel} with {@code user} (user id) and {@code channel} (channel id or
 * reference).
 */
public class B2BUserHelper {

	/**
	 * The login channel of the current user.
	 *
	 * @return channel id, 0 when the user has none
	 */
	public static long getLoginChannelId() {
		DynamicObject login = BusinessDataServiceHelper.loadSingle("ocdbd_b2bloginchannel", "channel",
				new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).toArray());
		return login == null ? 0L : login.getLong("channel_id");
	}
}
