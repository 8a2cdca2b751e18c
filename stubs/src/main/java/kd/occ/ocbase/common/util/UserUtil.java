/*
 * Replacement of the base library's UserUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Current user helpers. Users are records of entity {@code bos_user}.
 */
public class UserUtil {

	/** The current user's id. */
	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The current user's record ({@code bos_user}); null when there is none. */
	public static DynamicObject getUserInfo() {
		return BusinessDataServiceHelper.loadSingle(getCurrUserId(), "bos_user");
	}
}
