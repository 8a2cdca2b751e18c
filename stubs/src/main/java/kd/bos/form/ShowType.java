/*
 * Stand-in of the host platform's show type of a form.
 */
package kd.bos.form;

public enum ShowType {
	Modal
}
