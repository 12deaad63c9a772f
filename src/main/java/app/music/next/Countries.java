/*
 * Builds the country picker list with Russian names. russian uses its own names for some codes,
 * otherwise takes the locale's Russian display name, and returns the fallback for anything it
 * cannot name. options names the supported countries, falls back to every ISO country when none
 * can be named, and sorts the result by Russian collation.
 */
package app.music.next;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Countries {
	static final Locale RU = new Locale("ru");

	static String russian(String code, String fallback) {
		String upper = code.toUpperCase(Locale.ROOT);
		switch (upper) {
			case "AE": return "ОАЭ"; case "GB": case "UK": return "Великобритания";
			case "US": return "США"; case "TR": return "Турция"; case "MD": return "Молдова";
			case "KP": return "Северная Корея"; case "KR": return "Южная Корея";
			case "CZ": return "Чехия"; case "BY": return "Беларусь"; case "XK": return "Косово";
			case "EU": return "Европейский союз";
		}
		// Codes that are not exactly two letters return the fallback without any locale lookup.
		if (!upper.matches("[A-Z]{2}")) return fallback;
		// Other codes take the Russian name from the locale data.
		String name = new Locale("", upper).getDisplayCountry(RU);
		// An unknown region displays as its own code or as an empty string; both return the
		// fallback.
		return name.equalsIgnoreCase(upper) || name.isEmpty() ? fallback : name;
	}

	static JSONArray options(JSONArray supported) {
		Map<String, String> names = new HashMap<>();
		for (int i = 0; i < supported.length(); i++) {
			JSONObject item = supported.optJSONObject(i);
			if (item == null) continue;
			// Entries that cannot be named are dropped, and a repeated code keeps only one entry.
			String code = item.optString("iso_3166_1").toUpperCase(Locale.ROOT), name = russian(code, "");
			if (!name.isEmpty()) names.put(code, name);
		}
		// With no usable entries, list all ISO countries.
		if (names.isEmpty()) for (String code : Locale.getISOCountries())
			names.put(code, russian(code, code));
		List<String> codes = new ArrayList<>(names.keySet());
		Collator collator = Collator.getInstance(RU);
		// The Collator orders the names by Russian rules rather than by raw character values.
		codes.sort((a, b) -> collator.compare(names.get(a), names.get(b)));
		JSONArray out = new JSONArray();
		for (String code : codes) out.put(J.obj("title", names.get(code), "code", code));
		return out;
	}
}
