/*
 * Stand-in of the host platform's extension plug-in proxy: a call runs the default plug-in and
 * then every plug-in that a caller registered for the extension point.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {

	private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

	private final T defaultPlugin;
	private final Class<T> type;
	private final String extPointName;

	private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
		this.defaultPlugin = defaultPlugin;
		this.type = type;
		this.extPointName = extPointName;
	}

	/** A proxy of an extension point; the filter is not used by the stand-in. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
		return new PluginProxy<>(defaultPlugin, type, extPointName);
	}

	/** Registers a plug-in for an extension point (stand-in only). */
	public static void register(String extPointName, Object plugin) {
		REGISTERED.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
	}

	/** Removes every registered plug-in (stand-in only). */
	public static void clearRegistered() {
		REGISTERED.clear();
	}

	/** Calls the default plug-in, then the registered ones; answers their results in that order. */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		if (defaultPlugin != null) {
			results.add(call.apply(defaultPlugin));
		}
		for (Object plugin : REGISTERED.getOrDefault(extPointName, new ArrayList<>())) {
			results.add(call.apply(type.cast(plugin)));
		}
		return results;
	}
}
