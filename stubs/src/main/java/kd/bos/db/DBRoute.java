/*
 * Stand-in of the host platform's database route; the stand-in DB has one database for all routes.
 */
package kd.bos.db;

public class DBRoute {

	public static DBRoute of(String routeKey) {
		return new DBRoute();
	}
}
