/*
 * Stand-in of the host platform's selected list row: a bill's pk and, when a row is selected,
 * its entry key and row pk, and a sub-entry key and sub-row pk. The stand-in compares pks by
 * their long form, so the pk type flags change nothing.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private Object primaryKeyValue;
	private String entryEntityKey;
	private Object entryPrimaryKeyValue;
	private String subEntryEntityKey;
	private Object subEntryPrimaryKeyValue;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public String getEntryEntityKey() {
		return entryEntityKey;
	}

	public void setEntryEntityKey(String entryEntityKey) {
		this.entryEntityKey = entryEntityKey;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	public String getSubEntryEntityKey() {
		return subEntryEntityKey;
	}

	public void setSubEntryEntityKey(String subEntryEntityKey) {
		this.subEntryEntityKey = subEntryEntityKey;
	}

	public Object getSubEntryPrimaryKeyValue() {
		return subEntryPrimaryKeyValue;
	}

	public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
		this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
	}

	public void setPkLongType(boolean longType) {
	}

	public void setEntryPkLongType(boolean longType) {
	}

	public void setSubEntryPkLongType(boolean longType) {
	}
}
