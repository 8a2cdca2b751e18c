/*
 * Saves three delivery records, each with three detail rows pointing to two sale orders, then has
 * DeliveryRecordHandler create logistic records for all three and delete those of the first. It
 * prints every stored logistic record after each of the two calls. The first two deliveries carry
 * a logistic number and the third an empty one.
 */
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;

/**
 * Example: saves three delivery records in the stand-in store (two with a logistic number and
 * detail rows from two sale orders each, one without), creates their logistic records, then
 * deletes those of the first delivery, printing the logistic records after each step.
 */
public class LogisticRecordExample {

	public static void main(String[] args) {
		DynamicObject first = saveDelivery("SF1001", 11L, "XS-011", 12L, "XS-012");
		DynamicObject second = saveDelivery("SF1002", 21L, "XS-021", 22L, "XS-022");
		// The empty logistic number lets the printout show how a delivery without one is handled.
		DynamicObject third = saveDelivery("", 31L, "XS-031", 32L, "XS-032");

		DeliveryRecordHandler.batchCreateLogisticRecord(Arrays.asList(first, second, third));
		print("after create:");
		// getPkValue returns Object, so the cast throws ClassCastException if the key is of
		// another type.
		DeliveryRecordHandler.batchDeleteLogisticRecord(Arrays.asList((Long) first.getPkValue()));
		print("after deleting the logistic records of delivery " + first.getPkValue() + ":");
	}

	private static DynamicObject saveDelivery(String logisticNo, long orderId1, String orderNo1, long orderId2, String orderNo2) {
		DynamicObject delivery = BusinessDataServiceHelper.newDynamicObject("ocbsoc_delivery_record");
		delivery.set("logisticno", logisticNo);
		delivery.set("phone", "13800000000");
		// Rows 0 and 1 share orderId1 with numbers such as XS-011 and XS-011-b, so each delivery
		// repeats one sale order id beside a single one.
		long[] orderIds = { orderId1, orderId1, orderId2 };
		String[] orderNos = { orderNo1, orderNo1 + "-b", orderNo2 };
		for (int i = 0; i < orderIds.length; i++) {
			DynamicObject detail = delivery.getDynamicObjectCollection("deliverydetail").addNew();
			detail.set("mainbillid", orderIds[i]);
			detail.set("mainbillnumber", orderNos[i]);
		}
		SaveServiceHelper.save(new DynamicObject[] { delivery });
		return delivery;
	}

	private static void print(String title) {
		System.out.println(title);
		// An empty filter array puts no condition on the query, so every stored logistic record
		// prints, not only those of these deliveries.
		for (DynamicObject record : QueryServiceHelper.query("ocdbd_logisticrecord", "deliveryid,srcbillid,srcbillno,logisticno", new QFilter[0])) {
			System.out.println("  deliveryid=" + record.get("deliveryid") + " srcbillid=" + record.get("srcbillid")
					+ " srcbillno=" + record.get("srcbillno") + " logisticno=" + record.get("logisticno"));
		}
	}
}
