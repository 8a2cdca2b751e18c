/*
 * Replacement of the base library's DBRouteConst, written from its callers.
 */
package kd.occ.ocbase.common.constants;

import kd.bos.db.DBRoute;

/**
 * Database routes.
 */
public class DBRouteConst {

	/** The route of the channel business tables (sale orders and their entries). */
	public static final DBRoute DRP = DBRoute.of("drp");
}
