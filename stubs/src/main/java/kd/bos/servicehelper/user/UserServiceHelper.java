/*
 * Stand-in of the host platform's user service: the current user is the request context's.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
