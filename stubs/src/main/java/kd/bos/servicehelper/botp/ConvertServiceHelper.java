/*
 * Stand-in of the host platform's conversion (BOTP) service over the stand-in store.
 * A conversion rule is a record of entity "botp_crlist" whose id is the rule id, with the
 * properties "enabled" (true or "1"), "sourceentitynumber", "targetentitynumber" and, optionally,
 * "drawfilter" (a filter on the source entity in the form of QFilter.toSerializedString; without
 * one the draw filter accepts every source bill).
 * push and draw make one target bill per source bill. Header properties of the same name are
 * copied (not id, billno, billstatus or entries); a target starts as a draft (billstatus "A").
 * Each selected source row gives one row in the target entry of the same key (draw: each
 * selected sub-entry row, with its row's properties and then its own); a selection of a whole
 * bill takes every row of every entry. Row properties of the same name are copied (not id or
 * seq), and srcbillid, srcbillnumber, srcbillentryid and srcbillentity are set. Targets get ids
 * but are not saved. When the rule is unknown, disabled or of other entities, or a source bill
 * does not exist, that source bill fails with a report that lists its selected rows.
 * A draw for the page of a form view fills one target instead: a copy of the page's bill, with
 * its header kept and the entries to clear emptied, gets the rows of every source bill.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

	private static final String RULE_ENTITY = "botp_crlist";

	public static ConvertOperationResult push(PushArgs args) {
		return convert(args, null);
	}

	public static ConvertOperationResult draw(DrawArgs args) {
		FormView page = FormView.ofPage(args.getTargetPageId());
		DynamicObject into = page == null ? null : Store.copy(page.getModel().getDataEntity(), null);
		if (into != null) {
			args.getClearEntrys().forEach(key -> into.getDynamicObjectCollection(key).clear());
		}
		return convert(args, into);
	}

	/** Checks the rule and gives its draw filter. */
	public static BeforeDrawOpResult beforeDraw(BeforeDrawArgs args) {
		String error = checkRule(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
		if (error != null) {
			return new BeforeDrawOpResult(error, null);
		}
		String drawFilter = Store.load(RULE_ENTITY, args.getRuleId()).getString("drawfilter");
		return new BeforeDrawOpResult(null, drawFilter.isEmpty() ? new QFilter("id", ">", 0L).toSerializedString() : drawFilter);
	}

	/** The error message of a rule that cannot convert from source to target, or null. */
	private static String checkRule(String ruleId, String source, String target) {
		DynamicObject rule = Store.load(RULE_ENTITY, ruleId);
		if (rule == null) {
			return String.format("转换规则[%s]不存在", ruleId);
		}
		if (!rule.getBoolean("enabled")) {
			return String.format("转换规则[%s]未启用", ruleId);
		}
		if (!source.equals(rule.getString("sourceentitynumber")) || !target.equals(rule.getString("targetentitynumber"))) {
			return String.format("转换规则[%s]不是%s到%s的规则", ruleId, source, target);
		}
		return null;
	}

	/** Converts into new target bills, or into the given target bill when there is one. */
	private static ConvertOperationResult convert(PushArgs args, DynamicObject into) {
		String source = args.getSourceEntityNumber();
		String ruleError = checkRule(args.getRuleId(), source, args.getTargetEntityNumber());
		Map<Long, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			rowsByBill.computeIfAbsent(Store.toLongId(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
		}
		List<SourceBillReport> reports = new ArrayList<>();
		List<DynamicObject> targets = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		for (Map.Entry<Long, List<ListSelectedRow>> selection : rowsByBill.entrySet()) {
			DynamicObject bill = Store.load(source, selection.getKey());
			String error = ruleError != null ? ruleError : bill == null ? String.format("源单[%s]不存在", selection.getKey()) : null;
			List<SourceRowReport> rowReports = new ArrayList<>();
			selection.getValue().forEach(r -> rowReports.add(new SourceRowReport(Store.toLongId(r.getEntryPrimaryKeyValue()))));
			reports.add(new SourceBillReport(selection.getKey(), bill == null ? "" : bill.getString("billno"), rowReports, error));
			if (error != null) {
				if (!errors.contains(error)) {
					errors.add(error);
				}
			} else {
				DynamicObject target = makeTarget(bill, selection.getValue(), args.getTargetEntityNumber(), into);
				if (!targets.contains(target)) {
					targets.add(target);
				}
			}
		}
		return new ConvertOperationResult(reports, targets, errors.isEmpty() ? null : String.join("; ", errors));
	}

	private static DynamicObject makeTarget(DynamicObject bill, List<ListSelectedRow> selectedRows, String targetEntity, DynamicObject into) {
		DynamicObject target = into != null ? into : BusinessDataServiceHelper.newDynamicObject(targetEntity);
		if (into == null) {
			copyValues(bill, target, "id", "billno", "billstatus");
			// A new bill of the host starts as a draft.
			target.set("billstatus", "A");
		}
		for (ListSelectedRow selected : selectedRows) {
			String entryKey = selected.getEntryEntityKey();
			if (entryKey == null) {
				for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
					if (value.getValue() instanceof DynamicObjectCollection) {
						((DynamicObjectCollection) value.getValue()).forEach(row -> addRow(target, value.getKey(), bill, row, null));
					}
				}
				continue;
			}
			DynamicObject row = findRow(bill.getDynamicObjectCollection(entryKey), selected.getEntryPrimaryKeyValue());
			String subEntryKey = selected.getSubEntryEntityKey();
			DynamicObject subRow = row == null || subEntryKey == null ? null : findRow(row.getDynamicObjectCollection(subEntryKey), selected.getSubEntryPrimaryKeyValue());
			if (row != null && (subEntryKey == null || subRow != null)) {
				addRow(target, entryKey, bill, row, subRow);
			}
		}
		Store.assignIds(target);
		return target;
	}

	private static void addRow(DynamicObject target, String entryKey, DynamicObject bill, DynamicObject row, DynamicObject subRow) {
		DynamicObject targetRow = target.getDynamicObjectCollection(entryKey).addNew();
		copyValues(row, targetRow, "id", "seq");
		if (subRow != null) {
			copyValues(subRow, targetRow, "id", "seq");
		}
		targetRow.set("srcbillid", bill.getPkValue());
		targetRow.set("srcbillnumber", bill.getString("billno"));
		targetRow.set("srcbillentryid", row.getPkValue());
		targetRow.set("srcbillentity", bill.getDynamicObjectType().getName());
	}

	private static DynamicObject findRow(DynamicObjectCollection rows, Object pk) {
		Long id = Store.toLongId(pk);
		return rows.stream().filter(r -> id != null && id.equals(Store.toLongId(r.getPkValue()))).findFirst().orElse(null);
	}

	/** Copies the plain values and references (as ids) of one object to another, not its entries. */
	private static void copyValues(DynamicObject from, DynamicObject to, String... skipped) {
		List<String> skip = Arrays.asList(skipped);
		for (Map.Entry<String, Object> value : from.getValues().entrySet()) {
			Object v = value.getValue();
			if (skip.contains(value.getKey()) || v instanceof DynamicObjectCollection) {
				continue;
			}
			to.getValues().put(value.getKey(), v instanceof DynamicObject ? new DynamicObject.Ref(((DynamicObject) v).getPkValue()) : v);
		}
	}
}
