/*
 * Stand-in of the host platform's application log entry.
 */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

	private long userID;
	private String bizAppID;
	private String bizObjID;
	private Date opTime;
	private String opName;
	private String opDescription;

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}
}
