/*
 * Wraps HttpURLConnection for the app's HTTPS calls. connect builds a connection with timeouts, no
 * automatic redirects and per-host headers. request encodes a JSON object as a query or POST form,
 * sends it, passes every Set-Cookie to an optional ChallengeCookie, then hands the status,
 * Retry-After wait and body to decode. decode turns server overload into Temporary, returns a 429
 * on auth endpoints as data, and parses other bodies under a size cap, while stream follows up to
 * six redirects by hand. The agent string set by androidProfile is shared static state read by
 * every later connect.
 */
package app.music.next;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class Net {
    /**
     * volatile so a profile set on one thread is seen by connections opened on others; until
     * androidProfile runs it equals the fixed agent used for other hosts.
     */
    private static volatile String vkAgent = "AudioTracks/0.1";

    /**
     * Drops every character outside letters, digits, space and ._+/()- so device strings cannot
     * break the header, e.g. "Pixel 7;\n" becomes "Pixel 7".
     */
    private static String headerPart(String value) {
        return value.replaceAll("[^a-zA-Z0-9 ._+/()-]", "").trim();
    }

    /**
     * The size is written height first: with width=1080 and height=2400 the tail reads
     * "2400x1080". api is an int, so only the three strings need headerPart.
     */
    static void androidProfile(String release, int api, String abi, String model, int width, int height) {
        vkAgent = "VKAndroidApp/8.183-54468 (Android " + headerPart(release) + "; SDK " + api + "; " + headerPart(abi)
                + "; " + headerPart(model) + "; ru; " + height + "x" + width + ")";
    }
    static String vkAgent() { return vkAgent; }
    /**
     * Only URLs with these prefixes get decode's auth handling: a 429 returned as data, and
     * _http/_wait added to JSON object bodies.
     */
    static boolean authUrl(String url) {
        return url.startsWith("https://api.vk.ru/oauth/") || url.startsWith("https://api.vk.ru/method/auth.")
                || url.startsWith("https://api.vk.ru/method/ecosystem.");
    }
    /**
     * Retry-After may be delta seconds or an HTTP date. Numbers are clamped at zero; otherwise the
     * date is rounded up to whole seconds from now, so 1500 ms ahead gives 2. A missing or
     * unparsable date comes in as the 0 default, gives a negative span and so 0.
     */
    static int retrySeconds(String value, long date) {
        if (value == null) return 0;
        try { return Math.max(0, Integer.parseInt(value.trim())); }
        catch (NumberFormatException e) { return (int)Math.max(0, (date - System.currentTimeMillis() + 999) / 1000); }
    }
    static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Each key and its optString value are percent-encoded in J.keys order; an empty object gives
     * an empty string, so request then adds no query.
     */
    static String form(JSONObject data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String key : J.keys(data)) {
            if (out.length() > 0) out.append('&');
            out.append(encode(key)).append('=').append(encode(data.optString(key)));
        }
        return out.toString();
    }
    static HttpURLConnection connect(String raw) throws Exception {
        // Plain http is refused before any socket is opened.
        J.require(J.https(raw), "Поддерживаются только защищённые ссылки HTTPS.");
        URL url = new URL(raw);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        // Redirects are left to callers: decode rejects 3xx and stream resolves them itself, so
        // headers and cookies are never sent on to an unchecked location.
        c.setInstanceFollowRedirects(false);
        // Only these two hosts get the agent from androidProfile and the extra client header;
        // every other host gets the fixed agent.
        if (url.getHost().equalsIgnoreCase("api.vk.ru") || url.getHost().equalsIgnoreCase("oauth.vk.ru")) {
            c.setRequestProperty("User-Agent", vkAgent);
            c.setRequestProperty("X-VK-Android-Client", "new");
        } else c.setRequestProperty("User-Agent", "AudioTracks/0.1");
        c.setRequestProperty("Accept-Language", "ru");
        c.setUseCaches(false);
        return c;
    }
    /**
     * The stream is closed in every case. The check runs before each write, so a body of exactly
     * limit bytes passes, one more byte fails, and no more than limit bytes are ever buffered.
     */
    static byte[] readLimit(InputStream stream, int limit) throws Exception {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); stream) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                J.require(out.size() + read <= limit, "Слишком большой ответ сервера.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
    Object request(String raw, JSONObject fields, boolean post) throws Exception {
        return request(raw, fields, post, null);
    }
    /**
     * A GET appends the form as a query string, a POST sends it as a fixed-length UTF-8 body. The
     * connection is always disconnected in finally, after decode has read the stream.
     */
    Object request(String raw, JSONObject fields, boolean post, ChallengeCookie cookies) throws Exception {
        String body = form(fields);
        String url = raw + (!post && !body.isEmpty() ? "?" + body : "");
        HttpURLConnection c = connect(url);
        try {
            if (cookies != null && cookies.header() != null)
                c.setRequestProperty("Cookie", cookies.header());
            if (raw.contains("/oauth/")) c.setRequestProperty("Cache-Control", "no-store");
            if (post) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            // getResponseCode sends the request; response headers and cookies can only be read
            // after it.
            int status = c.getResponseCode();
            // Every Set-Cookie value goes to receive, which keeps only the remixstlid pair.
            if (cookies != null)
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                    if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie"))
                        for (String cookie : h.getValue()) cookies.receive(cookie);
            int wait = retrySeconds(c.getHeaderField("Retry-After"), c.getHeaderFieldDate("Retry-After", 0));
            // For 4xx and 5xx the body comes from getErrorStream, which may be null; decode
            // handles a null stream.
            InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            boolean authEndpoint = authUrl(raw);
            return decode(authEndpoint, status, wait, stream);
        } finally {
            c.disconnect();
        }
    }
    /**
     * Order matters: 5xx and non-auth 429 throw Temporary first; an auth 429 becomes an error
     * object with _http and _wait, plus retry_after from SignIn.retry when the body parses within
     * 64 KiB; a 3xx or missing body then fails; anything else is read as one JSON value from at
     * most 12 MiB.
     */
    static Object decode(boolean authEndpoint, int status, int wait, InputStream stream) throws Exception {
        if (status >= 500 || status == 429 && !authEndpoint)
            throw new Temporary(status == 429 ? "Слишком много запросов. Подожди немного." : "Сервис временно недоступен. Повтори позже.");
        if (status == 429) {
            JSONObject error = J.obj("error", "too_many_requests", "_http", 429, "_wait", wait);
            try {
                if (stream != null)
                    J.set(error, "retry_after", SignIn.retry(new JSONObject(new String(readLimit(stream, 65536), StandardCharsets.UTF_8))));
            } catch (JSONException | IOException ignored) {}
            return error;
        }
        // 3xx lands here because connect turns off redirect following.
        J.require(status / 100 != 3 && stream != null, "Сервис отклонил запрос.");
        Object value = new JSONTokener(new String(readLimit(stream, 12 * 1024 * 1024), StandardCharsets.UTF_8)).nextValue();
        // Only JSON objects from auth endpoints get _http and _wait; arrays and other endpoints'
        // bodies come back as parsed.
        if (authEndpoint && value instanceof JSONObject body) {
            J.set(body, "_http", status);
            J.set(body, "_wait", wait);
        }
        return value;
    }
    /**
     * Holds the last remixstlid cookie for later requests that share this instance. An empty value
     * clears it; other cookies, and values with other characters or over 2048 long, leave it
     * unchanged.
     */
    static final class ChallengeCookie {
        private String value;
        void receive(String header) {
            if (header == null) return;
            // Attributes after the first semicolon, such as Path or Expires, are dropped.
            String pair = header.split(";", 2)[0].trim();
            if (pair.matches("remixstlid=[a-zA-Z0-9._~%+/=-]{0,2048}"))
                value = pair.equals("remixstlid=") ? null : pair;
        }
        String header() { return value; }
    }
    static final class Temporary extends J.Problem { Temporary(String message) { super(message); } }
    /**
     * Returns an open 200 connection that the caller must disconnect. Each Location is resolved
     * against the current URL so relative ones work, and each hop goes through connect, so it must
     * stay HTTPS.
     */
    static HttpURLConnection stream(String raw) throws Exception {
        String current = raw;
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = connect(current);
            // Asks the server not to compress the body.
            c.setRequestProperty("Accept-Encoding", "identity");
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) return c;
            String location = c.getHeaderField("Location");
            c.disconnect();
            // A non-200 status that is not 3xx, or a redirect without Location, ends the loop with
            // an error.
            J.require(status / 100 == 3 && location != null, "Ссылка больше недоступна. Обнови список.");
            current = URI.create(current).resolve(location).toString();
        }
        throw new J.Problem("Слишком много перенаправлений.");
    }
}
