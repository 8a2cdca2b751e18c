/*
 * Stand-in of the host platform's database route; the stand-in DB has one database for all routes.
 */
package kd.bos.db;

public class DBRoute {

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
