/*
 * Sends VK authentication calls through OkHttp and hands every other request to the inherited Net
 * transport. The overriding request checks the address with authUrl, picks the client for
 * "/oauth/" paths or the one for method paths, and builds the call with authRequest. authRequest
 * uses fields to put the parameters in the order listed for that path, then writes them as a form
 * body or as query parameters. After the call, cookies from the response go into the
 * ChallengeCookie, and then the Retry-After wait and the body are passed to decode.
 */
package app.music.next;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Android-only OkHttp transport for VK authentication. */
final class AndroidNet extends Net {
	/**
	 * Both clients are built the same way; each OkHttpClient built this way has its own connection
	 * pool, so "/oauth/" calls and method calls do not share connections.
	 */
	private final OkHttpClient oauth = client();
	private final OkHttpClient methods = client();

	private static OkHttpClient client() {
		// With retries and redirects turned off, each call goes out once and a 3xx status reaches
		// decode unchanged.
		return new OkHttpClient.Builder().retryOnConnectionFailure(false).followRedirects(false)
			.followSslRedirects(false).connectTimeout(12L, TimeUnit.SECONDS)
			.readTimeout(20L, TimeUnit.SECONDS).writeTimeout(20L, TimeUnit.SECONDS).build();
	}

	/** Orders the parameters: known ones for the path in a fixed order, the rest after them. */
	private static List<String> fields(String path, JSONObject params) {
		String order;
		// The switch matches the encoded path exactly; any path not listed, such as other
		// "/method/" calls, uses the default order.
		switch (path) {
		case "/oauth/token":
			order = "grant_type client_id client_secret username password v 2fa_supported sid " +
				"supported_ways anonymous_token scope code device_id libverify_support land https";
			break;
		case "/oauth/get_anonym_token":
			order = "client_id client_secret v api_id https lang device_id"; break;
		case "/method/auth.validateAccount":
			order = "login force_password passkey_supported supported_ways flow_type sak_version " +
				"api_id access_token lang device_id v"; break;
		case "/method/auth.getExchangeToken":
			order = "create_common_token create_tier_tokens api_id access_token lang device_id v"; break;
		case "/method/auth.getAuthCodeStatus":
		case "/method/auth.setAuthCodeStatus":
			order = "auth_code access_token api_id lang device_id v"; break;
		default:
			order = "sid sak_version code verification_method api_id access_token lang device_id v";
		}
		// Keys not named in the order stay in the order J.keys gives them; for
		// "/oauth/get_anonym_token" with keys foo, v, client_id the result is client_id, v, foo.
		Set<String> rest = new LinkedHashSet<>(J.keys(params));
		List<String> keys = new ArrayList<>(rest.size());
		// Names in the order string that are absent from params are skipped, and remove makes sure
		// no key is added twice.
		for (String key : order.split(" ")) if (rest.remove(key)) keys.add(key);
		keys.addAll(rest);
		return keys;
	}

	/** Builds one redirect-free authentication request. */
	static Request authRequest(HttpUrl url, JSONObject params, boolean post,
			ChallengeCookie cookie) {
		boolean oauth = url.encodedPath().startsWith("/oauth/");
		HttpUrl.Builder address = url.newBuilder();
		FormBody.Builder body = new FormBody.Builder();
		// The default locale is read again on every request, so a language change applies to the
		// next call.
		String lang = Locale.getDefault().getLanguage();
		for (String key : fields(url.encodedPath(), params)) {
			String value = params.optString(key);
			// Method calls send the device language instead of the given one.
			if (!oauth && key.equals("lang") && !lang.isEmpty()) value = lang;
			if (post) body.add(key, value); else address.addQueryParameter(key, value);
		}
		Request.Builder request = new Request.Builder().url(address.build())
			.header("User-Agent", vkAgent()).header("X-VK-Android-Client", "new");
		if (post) request.post(body.build());
		// The Cookie header is set only when the shared ChallengeCookie has collected something to
		// send.
		if (cookie != null && cookie.header() != null) request.header("Cookie", cookie.header());
		return request.build();
	}

	@Override Object request(String url, JSONObject params, boolean post,
			ChallengeCookie cookie) throws Exception {
		if (!authUrl(url)) return super.request(url, params, post, cookie);
		HttpUrl address = HttpUrl.get(url);
		OkHttpClient client = address.encodedPath().startsWith("/oauth/") ? oauth : methods;
		try (Response response = client.newCall(
				authRequest(address, params, post, cookie)).execute()) {
			// Store the CAPTCHA cookies before decoding the response.
			if (cookie != null) for (String header : response.headers("Set-Cookie"))
				cookie.receive(header);
			// Retry-After can be a number of seconds or an HTTP date; both forms go to
			// retrySeconds, and the date is passed as 0 when the header does not parse as one.
			Date retry = response.headers().getDate("Retry-After");
			int wait = retrySeconds(response.header("Retry-After"),
				retry == null ? 0L : retry.getTime());
			ResponseBody body = response.body();
			// A missing body reaches decode as a null stream rather than as an empty one.
			return decode(true, response.code(), wait, body == null ? null : body.byteStream());
		}
	}
}
