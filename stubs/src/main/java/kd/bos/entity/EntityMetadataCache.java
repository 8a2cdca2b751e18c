/*
 * Stand-in of the host platform's entity metadata cache: types are made by name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return (MainEntityType) DynamicObjectType.of(entityNumber);
	}
}
