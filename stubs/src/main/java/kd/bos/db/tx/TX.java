/*
 * Stand-in of the host platform's transaction factory.
 */
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
