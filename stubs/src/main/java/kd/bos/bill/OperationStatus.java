/*
 * Stand-in of the host platform's status a form opens in.
 */
package kd.bos.bill;

public enum OperationStatus {
	EDIT
}
