/*
 * Tracks the ways a sign-in code can be delivered: which methods the server offers, how long each
 * must wait before it can be sent again, and a hint text for each. offered replaces the offered
 * list and its priorities but keeps earlier deadlines and hints, so resend waits last across
 * offers. sorted puts methods that can be used now ahead of waiting ones, and first and screen
 * both rely on it. Deadlines are stored in milliseconds; waits are reported in whole seconds.
 */
package app.music.next;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CodeMethods {
	private final Map<String, Long> deadlines = new HashMap<>();
	private final Map<String, String> hints = new HashMap<>();
	private final Map<String, Integer> priority = new LinkedHashMap<>();

	static String name(String method) {
		if ("max".equals(method)) return "max_messenger";
		return "vk_push".equals(method) ? "push" : method;
	}

	/**
	 * null marks an unsupported method, which offered skips; "" marks a method that has no send
	 * call.
	 */
	static String endpoint(String method) {
		switch (name(method)) {
			case "sms": return "ecosystem.sendOtpSms";
			case "push": return "ecosystem.sendOtpPush";
			case "callreset": return "ecosystem.sendOtpCallReset";
			case "email": return "ecosystem.sendOtpEmail";
			case "reserve_code":
			case "codegen": return "";
			case "max_messenger": return "ecosystem.sendOtpMax";
			default: return null;
		}
	}

	void clear() {
		deadlines.clear();
		hints.clear();
		priority.clear();
	}

	void offered(JSONObject data, long now) {
		JSONArray entries = data.optJSONArray("methods");
		if (entries == null) entries = data.optJSONArray("verification_methods");
		// When neither array is present, the previous offer stays as it is.
		if (entries == null) return;
		// Replace the previously offered methods.
		priority.clear();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject info = entries.optJSONObject(i);
			// Entries can be plain strings or objects; objects fall back to "verification_method"
			// when "name" is missing.
			String method = name(info == null
				? entries.optString(i)
				: info.optString("name", info.optString("verification_method")));
			if (endpoint(method) == null) continue;
			// A missing or non-positive priority becomes Integer.MAX_VALUE, so that method sorts
			// last.
			priority.put(method, info == null || info.optInt("priority") <= 0
				? Integer.MAX_VALUE : info.optInt("priority"));
			if (info != null) remember(method, info, now);
		}
	}

	void include(String method) { priority.putIfAbsent(method, Integer.MAX_VALUE); }

	void remember(String method, JSONObject info, long now) {
		include(method);
		int timeout = info.optInt("timeout");
		// Keep the later deadline.
		if (timeout > 0) deadlines.merge(method, now + timeout * 1000L,
			(old, current) -> Math.max(old, current));
		String hint = SignIn.string(info, "info");
		if (!hint.isEmpty()) hints.put(method, hint);
	}

	String hint(String method) { return hints.getOrDefault(method, ""); }
	long waitSeconds(String method, long now) {
		// Rounds up: deadline 70,000 at now 68,500 gives (1,500 + 999) / 1000 = 2. Once the
		// deadline has passed, the result is 0.
		return Math.max(0, (deadlines.getOrDefault(method, 0L) - now + 999L) / 1000L);
	}
	boolean contains(String method) { return priority.containsKey(method); }

	private List<String> sorted(long now) {
		List<String> methods = new ArrayList<>(priority.keySet());
		// false sorts before true, so ready methods come first; ties go by priority, and the
		// stable sort keeps insertion order among equal ones.
		methods.sort(Comparator.comparing((String method) -> waitSeconds(method, now) > 0)
			.thenComparingInt(priority::get));
		return methods;
	}

	String first(long now) {
		List<String> methods = sorted(now);
		// Returns "" when nothing is offered.
		return methods.isEmpty() ? "" : methods.get(0);
	}

	JSONObject screen(String current, String text, long now, boolean automatic) {
		JSONArray methods = new JSONArray();
		JSONObject waits = J.obj();
		for (String method : sorted(now)) { methods.put(method); J.set(waits, method,
			waitSeconds(method, now)); }
		return J.obj("stage", "code", "method", current, "hint", text, "methods", methods,
			"waits", waits, "resend", automatic, "wait", waitSeconds(current, now));
	}
}
