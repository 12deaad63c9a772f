/*
 * Resolves a stream mix station for an account and turns the service's raw mix responses into
 * compact JSON for the app. station asks the audio catalog for the profile's suggested mix, and
 * settings and batch fall back to it whenever the caller passes an empty station id. settings
 * keeps only the categories and options a user can actually pick. batch fetches one page of
 * tracks. start wraps the first page in a short retry loop.
 */
package app.music.next;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class Mix {
    final Vk vk;
    Mix(Vk vk) { this.vk = vk; }

    /**
     * Requests the catalog with its blocks and lets Catalog.findMix pick the mix id out of them.
     * An empty id is rejected through J.require.
     */
    String station(String token) throws Exception {
        String station = Catalog.findMix(vk.api(token, "catalog.getAudio", J.obj("need_blocks", 1)));
        J.require(!station.isEmpty(), "ВК пока не предложил микс для этого профиля.");
        return station;
    }

    /**
     * Settings may arrive under "mix_categories" or "categories". Categories that are missing,
     * have a type starting with "hidden" or have a blank title are skipped. Options without an id
     * or title are skipped too. A category whose options were all dropped is left out entirely, so
     * an empty result means nothing selectable remained.
     */
    JSONObject settings(String token, String requested) throws Exception {
        String station = requested.isEmpty() ? station(token) : requested;
        Object raw = vk.api(token, "audio.getStreamMixSettings", J.obj("mix_id", station, "need_user_settings", 1));
        J.require(raw instanceof JSONObject, "Настройки микса сейчас недоступны.");
        JSONObject body = J.object((JSONObject) raw, "settings");
        JSONArray categories = body.optJSONArray("mix_categories");
        if (categories == null) categories = J.array(body, "categories");
        JSONArray result = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null || category.optString("type").startsWith("hidden") || category.optString("title").trim().isEmpty()) continue;
            JSONArray options = J.array(category, "options"), useful = new JSONArray();
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.optJSONObject(j);
                if (option == null || option.optString("id").isEmpty() || option.optString("title").isEmpty()) continue;
                useful.put(J.obj("id", option.optString("id"), "title", option.optString("title"), "selected", option.optBoolean("selected")));
            }
            if (useful.length() > 0) result.put(J.obj("id", category.optString("id"), "title", category.optString("title"), "options", useful));
        }
        J.require(result.length() > 0, "Для этого микса ВК пока не предлагает настройки.");
        return J.obj("station", station, "multiple", body.optBoolean("multi_select"), "groups", result);
    }

    /**
     * With next true, append=1 asks for the following page; with false, the first page is fetched.
     * Options are sent as a JSON string. Each call hands Catalog.available a new empty set, so
     * nothing from earlier batches is passed in.
     */
    JSONObject batch(String token, String requested, JSONObject options, boolean next) throws Exception {
        String station = requested.isEmpty() ? station(token) : requested;
        JSONObject params = J.obj("mix_id", station, "append", next ? 1 : 0, "ref", "catalog");
        if (options != null) J.set(params, "options", options.toString());
        JSONArray items = Catalog.available(Catalog.items(vk.api(token, "audio.getStreamMixAudios", params)), new HashSet<>());
        if (items.length() == 0) throw new Net.Temporary("ВК пока не подобрал музыку. Попробуй другие настройки.");
        return J.obj("station", station, "items", items);
    }

    /**
     * There are at most three tries, and only Net.Temporary and IOException are retried. A failure
     * on try 0 waits 700 ms and a failure on try 1 waits 1800 ms. A third failure is rethrown. Any
     * other exception escapes at once.
     */
    JSONObject start(String token, String station, JSONObject options) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try { return batch(token, station, options, false); }
            catch (Net.Temporary | IOException error) { if (attempt == 2) throw error; Thread.sleep(attempt == 0 ? 700 : 1800); }
        }
    }
}
