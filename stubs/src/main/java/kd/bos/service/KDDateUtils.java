/*
 * Stand-in of the host platform's date utilities: the machine's clock.
 */
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

	public static Date now() {
		return new Date();
	}
}
