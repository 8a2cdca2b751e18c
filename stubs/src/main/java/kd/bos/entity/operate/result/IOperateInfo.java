/*
 * Stand-in of the host platform's operation info: one message of an operation about one bill.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();
}
