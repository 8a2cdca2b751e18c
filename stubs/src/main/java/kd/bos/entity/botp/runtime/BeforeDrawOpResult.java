/*
 * Stand-in of the host platform's before-draw result: success or the failure message, and the
 * rule's draw filter in the string form of QFilter.toSerializedString.
 */
package kd.bos.entity.botp.runtime;

public class BeforeDrawOpResult {

	private final String message;
	private final String drawFilter;

	public BeforeDrawOpResult(String message, String drawFilter) {
		this.message = message;
		this.drawFilter = drawFilter;
	}

	public boolean isSuccess() {
		return message == null;
	}

	public String getMessage() {
		return message;
	}

	public String getDrawFilter() {
		return drawFilter;
	}
}
