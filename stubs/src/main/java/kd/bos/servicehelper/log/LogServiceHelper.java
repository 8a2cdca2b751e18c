/*
 * Stand-in of the host platform's application log service: each log is saved in the stand-in
 * store as a record of entity "bos_applog" with the properties userid, bizappid, bizobjid,
 * optime, opname and opdescription, where a caller can query it.
 */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogServiceHelper {

	public static void addBatchLog(List<AppLogInfo> logs) {
		for (AppLogInfo log : logs) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_applog");
			record.set("userid", log.getUserID());
			record.set("bizappid", log.getBizAppID());
			record.set("bizobjid", log.getBizObjID());
			record.set("optime", log.getOpTime());
			record.set("opname", log.getOpName());
			record.set("opdescription", log.getOpDescription());
			Store.save(record);
		}
	}
}
