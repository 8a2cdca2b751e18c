/*
 * Stand-in of the host platform's before-draw arguments: source and target entity and the
 * conversion rule id (the target page id is not used by the stand-in).
 */
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs {

	private final String sourceEntityNumber;
	private final String targetEntityNumber;
	private final String ruleId;

	public BeforeDrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, String targetPageId) {
		this.sourceEntityNumber = sourceEntityNumber;
		this.targetEntityNumber = targetEntityNumber;
		this.ruleId = ruleId;
	}

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public String getRuleId() {
		return ruleId;
	}
}
