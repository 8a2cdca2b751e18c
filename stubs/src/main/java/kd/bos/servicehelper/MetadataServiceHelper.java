/*
 * Stand-in of the host platform's metadata service: types are made by name.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return (MainEntityType) DynamicObjectType.of(entityNumber);
	}
}
