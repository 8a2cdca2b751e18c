/*
 * Stand-in of the host platform's operation error info.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The error code and level given are not kept.
 */
public class OperateErrorInfo implements IOperateInfo {

	private final Object pkValue;
	private String message;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.pkValue = pkValue;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
