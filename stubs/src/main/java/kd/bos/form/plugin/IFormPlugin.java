/*
 * Stand-in of the host platform's form plug-in: the object a close callback goes back to. The
 * stand-in calls nothing on it.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
