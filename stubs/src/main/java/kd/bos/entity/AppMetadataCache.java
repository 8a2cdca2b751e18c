/*
 * Stand-in of the host platform's application metadata cache. An application is a record of
 * entity "bos_devportal_bizapp" whose "number" is the application number; its id is the record's
 * id. An application with no such record has its number as its id.
 */
package kd.bos.entity;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		for (DynamicObject app : Store.loadAll("bos_devportal_bizapp")) {
			if (appNumber.equals(app.getString("number"))) {
				return new AppInfo(app.getString("id"));
			}
		}
		return new AppInfo(appNumber);
	}
}
