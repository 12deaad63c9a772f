/*
 * Makes VK API calls that can be met by a CAPTCHA, has the Platform answer each challenge, and
 * sends the call again. request loops: it sends the call through Net with one ChallengeCookie kept
 * across attempts, uses required to spot a challenge, gathers sid, image and redirect fields
 * through value, and gets an answer from ask. Every retry starts from a fresh copy of the caller's
 * params with only the newest challenge fields added. ask is synchronized, so a Captcha object
 * shows only one challenge at a time. picture separately downloads a challenge image, and it runs
 * the host check again on every redirect hop.
 */
package app.music.next;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

/** Handles VK CAPTCHA challenges by answering them and repeating the request. */
final class Captcha {
	final Platform host;
	final Net net;

	Captcha(Platform host, Net net) { this.host = host; this.net = net; }

	/** Accepts only HTTPS addresses on VK hosts and the default port. */
	static boolean trusted(String address) {
		if (!J.https(address)) return false;
		URI uri = URI.create(address);
		// Only an absent port (-1) or an explicit 443 passes.
		if (uri.getPort() != -1 && uri.getPort() != 443) return false;
		// The dot in the suffix test means "id.vk.com" matches while "notvk.com" does not.
		String host = uri.getHost().toLowerCase(Locale.ROOT);
		for (String value : new String[] {
			"vk.com", "vk.ru", "vkid.com", "vkuser.net", "userapi.com", "vk.me" })
			if (host.equals(value) || host.endsWith("." + value)) return true;
		return false;
	}

	static String field(JSONObject json, String name) {
		// A null object, a missing key or a JSON null all give "", so callers only need to test
		// for empty.
		return json == null || json.isNull(name) ? "" : json.optString(name, "").trim();
	}

	private static String value(JSONObject error, JSONObject root, String name) {
		// The first non-blank value wins in this order: error, its captcha and error_data objects,
		// the same objects under root, then root. A missing nested object is null, and field
		// treats null as empty.
		for (JSONObject object : new JSONObject[] {
			error, error.optJSONObject("captcha"), error.optJSONObject("error_data"),
			root.optJSONObject("captcha"), root.optJSONObject("error_data"), root })
			if (!field(object, name).isEmpty()) return field(object, name);
		return "";
	}

	/** A sid alone is not enough: it must come with an image or a redirect address. */
	private static boolean required(JSONObject error, JSONObject root) {
		// Any one explicit marker is enough; otherwise a sid is needed together with an image or a
		// redirect address.
		return error.optInt("error_code") == 14 || root.optInt("error_code") == 14 ||
			"need_captcha".equals(root.optString("error")) ||
			"need_captcha".equals(error.optString("error_type")) ||
			"captcha".equals(root.optString("type")) ||
			"need_captcha".equals(error.optString("type")) ||
			(!value(error, root, "captcha_sid").isEmpty() &&
				(!value(error, root, "captcha_img").isEmpty() ||
				 !value(error, root, "redirect_uri").isEmpty()));
	}

	private synchronized String ask(String domain, String url, boolean interactive)
			throws Exception {
		// The address is checked before it is handed to the host platform.
		J.require(trusted(url), "ВК прислал неизвестный адрес проверки. Начни заново.");
		String token;
		// Any failure from the host becomes Stopped and keeps its message.
		try { token = host.challenge(domain, url, interactive); }
		catch (Exception e) { throw new Stopped(J.message(e)); }
		if (token == null || token.trim().isEmpty())
			throw new Stopped("Проверка отменена. Можно повторить запрос.");
		// The 16384-character limit is checked before trimming, so surrounding whitespace counts
		// toward it.
		J.require(token.length() <= 16384, "Не удалось прочитать ответ ВК.");
		return token.trim();
	}

	JSONObject request(String url, JSONObject params) throws Exception {
		return request(url, params, true);
	}

	/**
	 * Repeats the same API call with the CAPTCHA fields returned by VK, answering
	 * at most three challenges.
	 */
	JSONObject request(String url, JSONObject params, boolean post) throws Exception {
		Net.ChallengeCookie cookie = new Net.ChallengeCookie();
		// Only copies are changed, so the caller's params object is never modified.
		JSONObject body = J.copy(params);
		// Attempts 0, 1 and 2 may answer a challenge; a fourth challenge, at attempt 3, throws
		// Stopped, so at most four requests are sent.
		for (int attempt = 0; ; attempt++) {
			JSONObject root = (JSONObject) net.request(url, body, post, cookie);
			JSONObject error = root.optJSONObject("error");
			// Responses without a nested "error" object are searched as a whole.
			if (error == null) error = root;
			if (!required(error, root)) return root;
			if (attempt >= 3) throw new Stopped("ВК снова запросил проверку. Попробуй позже.");
			String redirect = value(error, root, "redirect_uri");
			String image = value(error, root, "captcha_img");
			String sid = value(error, root, "captcha_sid");
			if (redirect.isEmpty()) redirect = value(error, root, "captcha_url");
			// When only a sid is present, the image address is built from it on the fixed API
			// host.
			if (image.isEmpty() && !sid.isEmpty())
				image = "https://api.vk.ru/captcha.php?sid=" + Net.encode(sid);
			// A redirect page takes priority; its answer is sent as success_token, while an image
			// answer is sent as captcha_key.
			boolean interactive = !redirect.isEmpty();
			J.require(interactive || !image.isEmpty(),
				"ВК не прислал страницу проверки. Повтори попытку.");
			String answer = ask(URI.create(url).getHost(), interactive ? redirect : image, interactive);
			// Starting again from params drops the previous challenge's sid, ts and attempt values
			// when the new challenge does not send them.
			body = J.copy(params);
			if (!sid.isEmpty()) J.set(body, "captcha_sid", sid);
			for (String key : new String[] { "captcha_ts", "captcha_attempt" }) {
				String extra = value(error, root, key);
				// Only plain values of 1 to 20 digits are copied into the retry.
				if (extra.matches("[0-9]{1,20}")) J.set(body, key, extra);
			}
			J.set(body, interactive ? "success_token" : "captcha_key", answer);
		}
	}

	/** Downloads a CAPTCHA image from a trusted host, following a few redirects. */
	static byte[] picture(String first) throws Exception {
		String url = first;
		// The loop makes at most four fetches; if the fourth still redirects, the loop ends and
		// the method throws.
		for (int i = 0; i < 4; i++) {
			J.require(trusted(url), "Неизвестный адрес картинки ВК.");
			HttpURLConnection connection = Net.connect(url);
			try {
				int status = connection.getResponseCode();
				if (status / 100 == 3 && connection.getHeaderField("Location") != null)
					{ url = URI.create(url).resolve(connection.getHeaderField("Location")).toString(); continue; }
				J.require(status == HttpURLConnection.HTTP_OK, "Не удалось загрузить картинку ВК.");
				// The read is capped at 2 << 20, which is 2,097,152 bytes.
				return Net.readLimit(connection.getInputStream(), 2 << 20);
			} finally { connection.disconnect(); }
		}
		throw new J.Problem("Не удалось открыть картинку ВК.");
	}

	/** Raised when the challenge is cancelled, fails or is asked for too often. */
	static final class Stopped extends J.Problem { Stopped(String message) { super(message); } }
}
