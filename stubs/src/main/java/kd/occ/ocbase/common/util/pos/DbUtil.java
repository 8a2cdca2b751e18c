/*
 * Replacement of the base library's DbUtil, written from its callers.
 */
package kd.occ.ocbase.common.util.pos;

import kd.bos.db.DBRoute;

/**
 * Database routes of the channel applications.
 */
public class DbUtil {

	/** The route of the channel business tables, the same database as {@code DBRouteConst.DRP}. */
	public static final DBRoute OCC_DB = DBRoute.of("drp");
}
