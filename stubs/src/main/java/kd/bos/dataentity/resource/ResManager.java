/*
 * Stand-in of the host platform's resource manager: a text is returned as written (no
 * translations), with its format arguments filled in when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
