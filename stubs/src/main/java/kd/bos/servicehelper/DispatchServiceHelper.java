/*
 * Stand-in of the host platform's dispatch of another application's service: calls the method of
 * that name on the service's replacement under stubs/ with the given arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

	private static final Map<String, Object> SERVICES = new HashMap<>();
	private static final Map<String, String> DEFAULT_SERVICES = new HashMap<>();

	static {
		DEFAULT_SERVICES.put("occ/ococic/LotService", "kd.occ.ococic.service.LotService");
		DEFAULT_SERVICES.put("occ/ococic/SnMainFileService", "kd.occ.ococic.service.SnMainFileService");
		DEFAULT_SERVICES.put("occ/ococic/SharedInventoryService", "kd.occ.ococic.service.SharedInventoryService");
		DEFAULT_SERVICES.put("scmc/sbs/ReserveService", "kd.scmc.sbs.service.ReserveService");
		DEFAULT_SERVICES.put("occ/occba/Occba_RebateAccountPoolService", "kd.occ.occba.service.RebateAccountPoolService");
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		String key = cloudId + "/" + appId + "/" + serviceName;
		try {
			Object service = SERVICES.get(key);
			if (service == null) {
				String className = DEFAULT_SERVICES.get(key);
				if (className == null) {
					throw new IllegalStateException("no service " + key);
				}
				service = Class.forName(className).getDeclaredConstructor().newInstance();
				SERVICES.put(key, service);
			}
			// The host sends the call to the other application's service through its dispatch;
			// this stub builds the mapped class once per key, then takes the first public method
			// matching name and argument count, ignoring parameter types.
			for (Method method : service.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
					return method.invoke(service, paras);
				}
			}
			throw new IllegalStateException("no method " + methodName + " on service " + key);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
