/*
 * Stand-in of the host platform's data entity type interface.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();
}
