/*
 * Stand-in for the servers the app calls and that cannot be reached here: VK's API and sign-in
 * (api.vk.ru), its check pages (id.vk.ru), the stream and upload host it hands out
 * (cs1.userapi.com), the radio-browser mirrors and the news feed. One HTTPS server on
 * 127.0.0.1:443 answers all of them by the Host header; the test and start JVMs resolve those names
 * to 127.0.0.1 through stubs/hosts and trust the certificate the build made with keytool. The feed
 * is plain http on a free port of 127.0.0.1. It answers only the calls the app makes, from
 * stubs/vk-data.json, which it keeps and changes in memory: what one call changes, later calls
 * return. Streams are short 16-bit WAV tones it makes; tracks marked "hls" come as an HLS playlist
 * whose first segment is AES-128 encrypted. The feed is signed with a key this server makes, so it
 * fails the app's signature check, as any feed signed by another must.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VkServer {
    static final String STREAMS = "https://cs1.userapi.com";
    static final int RATE = 8000;
    private static VkServer running;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair feedKey;
    private final HttpServer feed;
    /** The data file as loaded and changed since; every handler holds its lock. */
    public JSONObject data;
    /** token → {user, expires}: the data's own tokens and those signed in since. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, String> anonymous = new HashMap<>(), exchangeTokens = new HashMap<>(), uploads = new HashMap<>();
    /** Sign-in sessions by sid: login, user, verified. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Open checks by sid: kind, the answer, the method and user they guard. */
    private final Map<String, JSONObject> checks = new HashMap<>();
    private final Map<String, Integer> mixCursor = new HashMap<>();
    private final Map<String, Integer> approved = new HashMap<>();

    private VkServer() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        feed.createContext("/", this::handle);
        feed.setExecutor(Executors.newCachedThreadPool());
        feed.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        feedKey = generator.generateKeyPair();
    }

    /** Starts the server once per JVM and loads the data file afresh, so each test begins alike. */
    public static synchronized VkServer start() throws Exception {
        if (running == null) running = new VkServer();
        running.load();
        return running;
    }

    private synchronized void load() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/vk-data.json"))), StandardCharsets.UTF_8));
        tokens.clear(); anonymous.clear(); exchangeTokens.clear(); uploads.clear(); sessions.clear(); checks.clear(); mixCursor.clear(); approved.clear();
        for (JSONObject user : each(data.getJSONArray("users"))) tokens.put(user.getString("token"), new JSONObject().put("user", user.getInt("id")));
    }

    /** The feed's address, plain http on this machine. */
    public String feedAddress() { return "http://127.0.0.1:" + feed.getAddress().getPort(); }

    /** What the picture served last shows, as a person reads it. */
    public synchronized String shown() { return shown; }
    private String shown = "";

    public synchronized JSONObject user(int id) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.optJSONObject(i).optInt("id") == id) return users.optJSONObject(i);
        return null;
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200; String type = "application/json; charset=utf-8"; byte[] body;
        Reply(Object json) { this(200, json); }
        Reply(int status, Object json) { this.status = status; body = json.toString().getBytes(StandardCharsets.UTF_8); }
        Reply(String type, byte[] body) { this.type = type; this.body = body; }
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Reply reply;
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                synchronized (this) { reply = route(host, exchange.getRequestURI().getPath(), params, type, body); }
            } catch (Exception e) {
                reply = new Reply(500, new JSONObject().put("error", String.valueOf(e)));
            }
            if (reply == null) reply = new Reply(404, new JSONObject().put("error", "not found"));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception ignored) { }
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    private Reply route(String host, String path, Map<String, String> p, String type, byte[] body) throws Exception {
        if (host.equals("127.0.0.1") && path.equals("/v1/feed")) return new Reply(new JSONObject().put("signed", sign(data.getJSONObject("feed"))));
        if (host.endsWith(".api.radio-browser.info")) return radio(path, p);
        if (host.equals("cs1.userapi.com")) return streams(path, p, type, body);
        if (host.equals("id.vk.ru") && path.equals("/captcha")) {
            JSONObject check = checks.get(p.get("sid"));
            if (check == null) return null;
            return new Reply("text/html; charset=utf-8", ("<!doctype html><p>Подтверди, что ты не робот.</p><button onclick=\"VKCaptcha.token('"
                    + check.getString("answer") + "')\">Я не робот</button>").getBytes(StandardCharsets.UTF_8));
        }
        if (!host.equals("api.vk.ru")) return null;
        if (path.equals("/captcha.php")) {
            if (!checks.containsKey(p.get("sid"))) return null;
            shown = checks.get(p.get("sid")).getString("answer");
            return new Reply("image/png", png(shown));
        }
        if (path.equals("/oauth/get_anonym_token")) {
            if (!client(p)) return badClient();
            String token = "anon-" + hex(12);
            anonymous.put(token, "");
            return new Reply(new JSONObject().put("token", token).put("expired_at", System.currentTimeMillis() / 1000 + 3600));
        }
        if (path.equals("/oauth/token")) return grant(p);
        if (!path.startsWith("/method/")) return null;
        String method = path.substring(8);
        return new Reply(method(method, p));
    }

    // ---- VK methods ----

    private static JSONObject error(int code, String message) throws Exception { return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)); }
    private static JSONObject ok(Object value) throws Exception { return new JSONObject().put("response", value); }

    /**
     * No v parameter is checked and no rate limit is applied, whereas VK's API rejects calls
     * without v and answers too frequent calls with error 6.
     */
    private JSONObject method(String method, Map<String, String> p) throws Exception {
        String access = p.getOrDefault("access_token", "");
        if (method.startsWith("ecosystem.") || method.equals("auth.validateAccount") || method.endsWith("AuthCodeStatus")) {
            if (!anonymous.containsKey(access)) return error(5, "User authorization failed: invalid anonymous token");
            return signIn(method, access, p);
        }
        if (method.equals("auth.refreshTokens")) {
            if (!client(p)) return error(5, "User authorization failed: invalid client");
            Integer user = exchangeUser(p.get("exchange_tokens"));
            return user == null ? error(5, "User authorization failed: exchange token is invalid") : ok(new JSONObject().put("user_id", user).put("access_token", issue(user)));
        }
        JSONObject token = tokens.get(access);
        if (token == null || token.has("expires") && token.getLong("expires") < System.currentTimeMillis()) return error(5, "User authorization failed: access_token has expired.");
        JSONObject user = user(token.getInt("user"));
        JSONObject check = check(method, user, p);
        if (check != null) return check;
        switch (method) {
            // Only the caller's own id and names come back: user_ids and fields are ignored,
            // whereas VK's users.get returns the users asked for, with the fields requested.
            case "users.get": return ok(new JSONArray().put(profile(user)));
            case "auth.getExchangeToken": {
                String common = "exchange-" + hex(12);
                exchangeTokens.put(common, String.valueOf(user.getInt("id")));
                return ok(new JSONObject().put("users_exchange_tokens", new JSONArray().put(new JSONObject().put("user_id", user.getInt("id")).put("common_token", common))));
            }
            case "audio.get": {
                int owner = Integer.parseInt(p.getOrDefault("owner_id", String.valueOf(user.getInt("id"))));
                List<String> refs;
                if (p.containsKey("album_id")) {
                    JSONObject list = playlist(owner, p.get("album_id"));
                    if (list == null) return error(100, "One of the parameters specified was missing or invalid: album_id");
                    refs = strings(list.getJSONArray("ids"));
                } else refs = library(owner);
                return ok(page(tracks(refs), p));
            }
            case "audio.getPlaylists": {
                JSONObject owner = user(Integer.parseInt(p.getOrDefault("owner_id", String.valueOf(user.getInt("id")))));
                JSONArray lists = new JSONArray();
                if (owner != null) for (JSONObject list : each(owner.getJSONArray("playlists")))
                    lists.put(new JSONObject().put("id", list.getInt("id")).put("owner_id", owner.getInt("id")).put("title", list.getString("title"))
                            .put("description", list.optString("description")).put("count", list.getJSONArray("ids").length()));
                return ok(page(lists, p));
            }
            case "friends.get": {
                JSONArray friends = new JSONArray();
                // Always the caller's own friends, as full profiles; VK's friends.get takes a
                // user_id and gives bare ids when no fields are asked for.
                for (int id : ints(user.getJSONArray("friends"))) friends.put(profile(user(id)));
                return ok(page(friends, p));
            }
            case "groups.get": return ok(page(user.getJSONArray("groups"), p));
            case "audio.search": {
                String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (JSONObject track : each(data.getJSONArray("tracks"))) {
                    String artist = track.getString("artist").toLowerCase(Locale.ROOT), title = track.getString("title").toLowerCase(Locale.ROOT);
                    if (!q.isEmpty() && (artist.contains(q) || !"1".equals(p.get("performer_only")) && title.contains(q))) found.put(track(track));
                }
                return ok(page(found, p));
            }
            case "audio.getSnippets": {
                JSONArray items = new JSONArray();
                for (JSONObject group : each(data.getJSONArray("snippets"))) {
                    JSONArray audios = new JSONArray();
                    for (String ref : strings(group.getJSONArray("ids"))) {
                        JSONObject snippet = track(find(ref));
                        audios.put(snippet.put("url", snippet.getString("url") + "?seconds=1").put("stream_duration", 1));
                    }
                    items.put(new JSONObject().put("title", group.getString("title")).put("audios", audios));
                }
                return ok(new JSONObject().put("items", items));
            }
            case "audio.getById": {
                JSONArray found = new JSONArray();
                for (String ref : p.getOrDefault("audios", "").split(",")) {
                    String[] part = ref.split("_");
                    JSONObject track = part.length < 2 ? null : find(part[0] + "_" + part[1]);
                    if (track != null && (!track.has("access_key") || part.length > 2 && part[2].equals(track.getString("access_key")) || library(user.getInt("id")).contains(part[0] + "_" + part[1]))) found.put(track(track));
                }
                return ok(found);
            }
            case "audio.getPopular": return ok(limit(tracks(strings(data.getJSONArray("popular"))), p));
            case "audio.getRecommendations": {
                List<String> refs = new ArrayList<>();
                JSONObject target = p.containsKey("target_audio") ? find(p.get("target_audio")) : null;
                // Similar tracks: the target's artist first, then the usual recommendations.
                if (target != null) for (JSONObject track : each(data.getJSONArray("tracks")))
                    if (track.getString("artist").equals(target.getString("artist")) && track != target) refs.add(ref(track));
                for (String ref : strings(data.getJSONArray("recommendations"))) if (!refs.contains(ref) && (target == null || !ref.equals(ref(target)))) refs.add(ref);
                return ok(page(tracks(refs), p));
            }
            case "audio.getLyrics": {
                JSONObject track = null;
                for (JSONObject each : each(data.getJSONArray("tracks")))
                    if (ref(each).equals(p.get("audio_id")) || String.valueOf(lyricsId(each)).equals(p.get("lyrics_id"))) track = each;
                if (track == null || track.optString("lyrics").isEmpty()) return error(104, "Not found");
                return ok(new JSONObject().put("lyrics", new JSONObject().put("text", track.getString("lyrics")).put("language", "ru")));
            }
            case "catalog.getAudio": {
                String mix = data.getJSONObject("mix").getString("id");
                return ok(new JSONObject().put("catalog", new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("id", "main").put("blocks", new JSONArray()
                        .put(new JSONObject().put("data_type", "stream_mix").put("audio_stream_mixes_ids", new JSONArray().put(mix)))))))
                        .put("audio_stream_mixes", new JSONArray().put(new JSONObject().put("id", mix).put("title", "VK Микс"))));
            }
            case "audio.getStreamMixSettings": {
                JSONObject mix = data.getJSONObject("mix"), chosen = new JSONObject(user.optString("mixOptions", "{}"));
                if (!mix.getString("id").equals(p.get("mix_id"))) return error(100, "One of the parameters specified was missing or invalid: mix_id");
                JSONArray categories = new JSONArray();
                for (JSONObject category : each(mix.getJSONArray("categories"))) {
                    JSONObject copy = new JSONObject(category.toString());
                    for (JSONObject option : each(copy.getJSONArray("options")))
                        option.put("selected", strings(chosen.optJSONArray(category.getString("id"))).contains(option.getString("id")));
                    categories.put(copy);
                }
                return ok(new JSONObject().put("settings", new JSONObject().put("multi_select", true).put("mix_categories", categories)));
            }
            case "audio.getStreamMixAudios": {
                JSONObject mix = data.getJSONObject("mix");
                if (!mix.getString("id").equals(p.get("mix_id"))) return error(100, "One of the parameters specified was missing or invalid: mix_id");
                if (p.containsKey("options")) user.put("mixOptions", p.get("options"));
                List<String> all = strings(mix.getJSONArray("ids"));
                String key = String.valueOf(user.getInt("id"));
                int from = "1".equals(p.get("append")) ? mixCursor.getOrDefault(key, 0) : 0, size = mix.getInt("batch");
                List<String> batch = new ArrayList<>();
                for (int i = from; i < from + size; i++) batch.add(all.get(i % all.size()));
                mixCursor.put(key, from + size);
                return ok(tracks(batch));
            }
            case "audio.setBroadcast": user.put("broadcast", p.getOrDefault("audio", "")); return ok(new JSONArray().put(user.getInt("id")));
            case "audio.edit": {
                JSONObject track = find(p.get("owner_id") + "_" + p.get("audio_id"));
                if (track == null || track.getInt("owner_id") != user.getInt("id")) return error(15, "Access denied");
                track.put("title", p.getOrDefault("title", track.getString("title"))).put("artist", p.getOrDefault("artist", track.getString("artist")));
                if (p.containsKey("text")) track.put("lyrics", p.get("text"));
                return ok(lyricsId(track));
            }
            case "audio.add": case "audio.delete": {
                String ref = p.get("owner_id") + "_" + p.get("audio_id");
                if (find(ref) == null) return error(100, "One of the parameters specified was missing or invalid: audio_id");
                JSONArray library = user.getJSONArray("library");
                List<String> refs = strings(library);
                if (method.equals("audio.add")) { if (!refs.contains(ref)) refs.add(0, ref); }
                else if (!refs.remove(ref)) return ok(0);
                user.put("library", new JSONArray(refs));
                return ok(method.equals("audio.add") ? Integer.parseInt(p.get("audio_id")) : 1);
            }
            case "audio.createPlaylist": {
                if (!String.valueOf(user.getInt("id")).equals(p.get("owner_id"))) return error(15, "Access denied");
                int id = 1;
                for (JSONObject list : each(user.getJSONArray("playlists"))) id = Math.max(id, list.getInt("id") + 1);
                JSONObject list = new JSONObject().put("id", id).put("title", p.getOrDefault("title", "")).put("description", p.getOrDefault("description", "")).put("ids", new JSONArray());
                user.getJSONArray("playlists").put(list);
                return ok(new JSONObject().put("id", id).put("owner_id", user.getInt("id")).put("title", list.getString("title")));
            }
            case "audio.addToPlaylist": case "audio.removeFromPlaylist": case "audio.editPlaylist": case "audio.deletePlaylist": {
                JSONObject list = String.valueOf(user.getInt("id")).equals(p.get("owner_id")) ? playlist(user.getInt("id"), p.get("playlist_id")) : null;
                if (list == null) return error(15, "Access denied");
                List<String> ids = strings(list.getJSONArray("ids"));
                if (method.equals("audio.deletePlaylist")) {
                    JSONArray kept = new JSONArray();
                    for (JSONObject other : each(user.getJSONArray("playlists"))) if (other != list) kept.put(other);
                    user.put("playlists", kept);
                    return ok(1);
                }
                if (method.equals("audio.editPlaylist")) { list.put("title", p.getOrDefault("title", list.getString("title"))).put("description", p.getOrDefault("description", "")); return ok(1); }
                JSONArray result = new JSONArray();
                for (String ref : p.getOrDefault("audio_ids", "").split(",")) {
                    String[] part = ref.split("_");
                    if (part.length < 2 || find(part[0] + "_" + part[1]) == null) return error(100, "One of the parameters specified was missing or invalid: audio_ids");
                    String plain = part[0] + "_" + part[1];
                    if (method.equals("audio.addToPlaylist")) { if (!ids.contains(plain)) ids.add(plain); result.put(new JSONObject().put("owner_id", Integer.parseInt(part[0])).put("audio_id", Integer.parseInt(part[1]))); }
                    else ids.remove(plain);
                }
                list.put("ids", new JSONArray(ids));
                return ok(method.equals("audio.addToPlaylist") ? result : 1);
            }
            case "audio.getUploadServer": return ok(new JSONObject().put("upload_url", STREAMS + "/upload?user=" + user.getInt("id")));
            case "audio.save": {
                byte[] file = uploads.containsKey(p.get("audio")) ? Base64.getDecoder().decode(uploads.get(p.get("audio"))) : null;
                if (file == null || !hexOf(MessageDigest.getInstance("SHA-256").digest(file)).equals(p.get("hash"))) return error(100, "One of the parameters specified was missing or invalid: hash");
                uploads.remove(p.get("audio"));
                int id = 1000;
                for (JSONObject track : each(data.getJSONArray("tracks"))) if (track.getInt("owner_id") == user.getInt("id")) id = Math.max(id, track.getInt("id") + 1);
                // The duration is stored as 0 whatever the file holds; VK fills in the real length
                // of the uploaded recording.
                JSONObject track = new JSONObject().put("owner_id", user.getInt("id")).put("id", id).put("artist", p.getOrDefault("artist", "")).put("title", p.getOrDefault("title", ""))
                        .put("duration", 0).put("file", Base64.getEncoder().encodeToString(file));
                data.getJSONArray("tracks").put(track);
                List<String> refs = strings(user.getJSONArray("library"));
                refs.add(0, ref(track));
                user.put("library", new JSONArray(refs));
                return ok(track(track));
            }
            default: return error(3, "Unknown method passed");
        }
    }

    /**
     * A method that the data marks asks each user for a check once: error 14 with a picture or a
     * page, then the call with the right captcha_key or success_token goes through.
     */
    private JSONObject check(String method, JSONObject user, Map<String, String> p) throws Exception {
        String kind = data.getJSONObject("captcha").optString(method);
        JSONArray passed = user.optJSONArray("checked");
        if (kind.isEmpty() || passed != null && strings(passed).contains(method)) return null;
        JSONObject open = checks.get(p.getOrDefault("captcha_sid", ""));
        String answer = p.containsKey("success_token") ? p.get("success_token") : p.get("captcha_key");
        if (open == null && p.containsKey("success_token"))
            for (Map.Entry<String, JSONObject> entry : checks.entrySet()) if (entry.getValue().getString("answer").equals(answer)) open = entry.getValue();
        if (open != null && open.getString("method").equals(method) && open.getInt("user") == user.getInt("id") && open.getString("answer").equalsIgnoreCase(String.valueOf(answer))) {
            checks.values().remove(open);
            user.put("checked", (passed == null ? new JSONArray() : passed).put(method));
            return null;
        }
        String sid = String.valueOf(100000 + random.nextInt(900000));
        checks.put(sid, new JSONObject().put("method", method).put("user", user.getInt("id")).put("answer", kind.equals("page") ? "ok-" + hex(16) : letters(5)));
        JSONObject error = new JSONObject().put("error_code", 14).put("error_msg", "Captcha needed").put("captcha_sid", sid);
        if (kind.equals("page")) error.put("redirect_uri", "https://id.vk.ru/captcha?sid=" + sid);
        else error.put("captcha_img", "https://api.vk.ru/captcha.php?sid=" + sid);
        return new JSONObject().put("error", error);
    }

    // ---- sign-in ----

    private boolean client(Map<String, String> p) throws Exception {
        JSONObject client = data.getJSONObject("client");
        return client.getString("id").equals(p.get("client_id")) && client.getString("secret").equals(p.get("client_secret"));
    }

    private static Reply badClient() throws Exception { return new Reply(401, new JSONObject().put("error", "invalid_client").put("error_description", "client_secret is incorrect")); }

    private String issue(int user) throws Exception {
        String token = "vk1.a." + hex(24);
        JSONObject entry = new JSONObject().put("user", user);
        int seconds = user(user).optInt("tokenSeconds");
        if (seconds > 0) entry.put("expires", System.currentTimeMillis() + seconds * 1000L);
        tokens.put(token, entry);
        return token;
    }

    private Integer exchangeUser(String token) throws Exception { String user = exchangeTokens.get(token); return user == null ? null : Integer.valueOf(user); }

    private JSONObject byLogin(String login) throws Exception {
        for (JSONObject user : each(data.getJSONArray("users"))) if (user.getString("login").equalsIgnoreCase(String.valueOf(login))) return user;
        return null;
    }

    private JSONObject signIn(String method, String anon, Map<String, String> p) throws Exception {
        if (method.equals("auth.validateAccount")) {
            JSONObject user = byLogin(p.get("login"));
            if (user == null) return ok(new JSONObject().put("flow_name", "need_registration"));
            String sid = "sid-" + hex(10);
            sessions.put(sid, new JSONObject().put("user", user.getInt("id")));
            if (user.optBoolean("twoFactor")) return ok(new JSONObject().put("flow_name", "need_password").put("sid", sid));
            return ok(new JSONObject().put("flow_name", "auth_without_password").put("sid", sid)
                    .put("next_step", new JSONObject().put("verification_method", "sms").put("has_another_verification_methods", false)));
        }
        if (method.endsWith("AuthCodeStatus")) {
            Integer user = data.getJSONObject("qr").has(p.getOrDefault("auth_code", "")) ? data.getJSONObject("qr").getInt(p.get("auth_code")) : null;
            if (user == null) return error(100, "One of the parameters specified was missing or invalid: auth_code");
            if (method.equals("auth.setAuthCodeStatus")) { approved.put(p.get("auth_code"), user); return ok(new JSONObject().put("status", 1).put("expires_in", 120).put("polling_delay", 1)); }
            if (!approved.containsKey(p.get("auth_code"))) return ok(new JSONObject().put("status", 1));
            approved.remove(p.get("auth_code"));
            return ok(new JSONObject().put("status", 2).put("access_token", issue(user)).put("user_id", user));
        }
        JSONObject session = sessions.get(p.getOrDefault("sid", ""));
        if (session == null) return new JSONObject().put("error", new JSONObject().put("error_code", 104).put("error_msg", "invalid_sid").put("error_type", "invalid_sid"));
        JSONObject user = user(session.getInt("user"));
        String phone = user.getString("login");
        String hint = "Код придёт в SMS на " + phone.substring(0, 2) + " *** ***-" + phone.substring(phone.length() - 4, phone.length() - 2) + "-" + phone.substring(phone.length() - 2);
        // Every way of sending delivers the data file's code.
        switch (method.startsWith("ecosystem.sendOtp") ? "ecosystem.sendOtp" : method) {
            case "ecosystem.getVerificationMethods":
                return ok(new JSONObject().put("methods", new JSONArray().put(new JSONObject().put("name", "sms").put("priority", 1).put("timeout", 60).put("info", hint))));
            case "ecosystem.sendOtp":
                session.put("sent", true);
                return ok(new JSONObject().put("sid", p.get("sid")).put("code_length", user.getString("code").length()).put("timeout", 60).put("info", hint));
            case "ecosystem.checkOtp":
                if (!session.optBoolean("sent") || !user.getString("code").equals(p.get("code")))
                    return new JSONObject().put("error", new JSONObject().put("error_code", 1110).put("error_msg", "Incorrect code"));
                session.put("verified", true);
                return ok(new JSONObject().put("sid", p.get("sid")).put("status", 1).put("is_valid", true).put("can_skip_password", !user.has("password")));
            default: return error(3, "Unknown method passed");
        }
    }

    /** oauth/token: password, code after a checked OTP, and a password with a second-factor code. */
    private Reply grant(Map<String, String> p) throws Exception {
        if (!client(p)) return badClient();
        JSONObject user = byLogin(p.get("username"));
        JSONObject session = sessions.get(p.getOrDefault("sid", ""));
        String grant = p.getOrDefault("grant_type", "");
        if (user == null || !anonymous.containsKey(p.get("anonymous_token")) && !grant.equals("password"))
            return new Reply(401, new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect"));
        if (grant.equals("without_password") || grant.equals("phone_confirmation_sid")) {
            if (session == null || !session.optBoolean("verified") || session.getInt("user") != user.getInt("id"))
                return new Reply(401, new JSONObject().put("error", "invalid_request").put("error_type", "invalid_sid").put("error_description", "Session expired"));
            if (grant.equals("without_password") && user.has("password")) return new Reply(401, new JSONObject().put("error", "need_password").put("sid", p.get("sid")));
        }
        if (!grant.equals("without_password") && !user.getString("password").equals(p.get("password")))
            return new Reply(401, new JSONObject().put("error", "invalid_client").put("error_type", "wrong_password").put("error_description", "Invalid password"));
        if (grant.equals("password") && user.optBoolean("twoFactor")) {
            if (!p.containsKey("code")) return new Reply(401, new JSONObject().put("error", "need_validation").put("validation_type", "2fa_sms").put("validation_sid", "2fa-" + hex(8))
                    .put("phone_mask", "+7 *** ***-**-" + user.getString("code").substring(4)));
            if (!user.getString("code").equals(p.get("code"))) return new Reply(401, new JSONObject().put("error", "invalid_request").put("error_type", "wrong_otp").put("error_description", "Wrong code"));
        }
        return new Reply(new JSONObject().put("access_token", issue(user.getInt("id"))).put("user_id", user.getInt("id")).put("expires_in", 0));
    }

    // ---- music data ----

    private static String ref(JSONObject track) throws Exception { return track.getInt("owner_id") + "_" + track.getInt("id"); }
    private static long lyricsId(JSONObject track) throws Exception { return Math.abs((long) track.getInt("owner_id") * 100000 + track.getInt("id")); }

    private JSONObject find(String ref) throws Exception {
        for (JSONObject track : each(data.getJSONArray("tracks"))) if (ref(track).equals(ref)) return track;
        return null;
    }

    /** A user's library, or the tracks a group owns. */
    private List<String> library(int owner) throws Exception {
        JSONObject user = user(owner);
        if (user != null) return strings(user.getJSONArray("library"));
        List<String> refs = new ArrayList<>();
        for (JSONObject track : each(data.getJSONArray("tracks"))) if (track.getInt("owner_id") == owner) refs.add(ref(track));
        return refs;
    }

    private JSONObject playlist(int owner, String id) throws Exception {
        JSONObject user = user(owner);
        if (user != null) for (JSONObject list : each(user.getJSONArray("playlists"))) if (String.valueOf(list.getInt("id")).equals(id)) return list;
        return null;
    }

    /** A track as VK's API gives it, with the address of its stream on this server. */
    private static JSONObject track(JSONObject track) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"owner_id", "id", "artist", "title", "duration", "access_key"}) if (track.has(key)) out.put(key, track.get(key));
        if (!track.optString("lyrics").isEmpty()) out.put("lyrics_id", lyricsId(track)).put("has_lyrics", true);
        out.put("url", STREAMS + (track.optBoolean("hls") ? "/hls/" + ref(track) + "/index.m3u8" : track.has("file") ? "/upload/" + ref(track) + ".mp3" : "/audio/" + ref(track) + ".wav"));
        // Every track carries this same fixed date, where VK gives each track the time it was
        // added.
        return out.put("date", 1700000000);
    }

    private JSONArray tracks(List<String> refs) throws Exception {
        JSONArray out = new JSONArray();
        for (String ref : refs) { JSONObject track = find(ref); if (track != null) out.put(track(track)); }
        return out;
    }

    private static JSONObject page(JSONArray all, Map<String, String> p) throws Exception {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0")), count = Integer.parseInt(p.getOrDefault("count", "100"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + count); i++) items.put(all.get(i));
        return new JSONObject().put("count", all.length()).put("items", items);
    }

    private static JSONArray limit(JSONArray all, Map<String, String> p) throws Exception { return page(all, p).getJSONArray("items"); }

    private static JSONObject profile(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getInt("id")).put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
    }

    // ---- streams, HLS and uploads ----

    private Reply streams(String path, Map<String, String> p, String type, byte[] body) throws Exception {
        if (path.equals("/upload")) {
            // One multipart part named "file": its bytes lie between the blank line after its
            // headers and the closing boundary.
            String boundary = type.replaceFirst(".*boundary=", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4, end = text.indexOf("\r\n--" + boundary + "--", start);
            if (start < 4 || end < 0) return new Reply(400, new JSONObject().put("error", "no file"));
            byte[] file = java.util.Arrays.copyOfRange(body, start, end);
            String id = hex(8);
            uploads.put(id, Base64.getEncoder().encodeToString(file));
            return new Reply(new JSONObject().put("server", 1).put("audio", id).put("hash", hexOf(MessageDigest.getInstance("SHA-256").digest(file))));
        }
        String[] part = path.split("/");
        if (part.length < 3) return null;
        JSONObject track = find(part[2].replaceFirst("\\.(wav|mp3)$", ""));
        // A track the data marks "gone" has lost its stream.
        if (track == null || track.optBoolean("gone")) return null;
        if (part[1].equals("audio")) return new Reply("audio/wav", wav(track, p.containsKey("seconds") ? Integer.parseInt(p.get("seconds")) : track.getInt("duration")));
        if (part[1].equals("upload") && track.has("file")) return new Reply("audio/mpeg", Base64.getDecoder().decode(track.getString("file")));
        if (!part[1].equals("hls") || !track.optBoolean("hls") || part.length < 4) return null;
        switch (part[3]) {
            case "index.m3u8": return new Reply("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:1.0,\n0.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:1.0,\n1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
            case "key.bin": return new Reply("application/octet-stream", key(track));
            case "0.ts": {
                // Encrypted with the key and, as the playlist gives no IV, the media sequence number 7.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(track), "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, 7).array()));
                return new Reply("video/mp2t", cipher.doFinal(segment(track, 0)));
            }
            case "1.ts": return new Reply("video/mp2t", segment(track, 1));
            default: return null;
        }
    }

    private static byte[] key(JSONObject track) throws Exception { return java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ref(track).getBytes(StandardCharsets.UTF_8)), 16); }

    /**
     * The clear bytes of an HLS segment: half of the track's WAV, cut into 188-byte MPEG-TS
     * packets (sync byte, PID 0x100, continuity counter, stuffed with 0xff at the end).
     */
    public static byte[] segment(JSONObject track, int index) throws Exception {
        byte[] audio = wav(track, track.getInt("duration"));
        int half = audio.length / 2, from = index == 0 ? 0 : half, to = index == 0 ? half : audio.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each packet carries raw WAV bytes under PID 0x100 with no PAT, PMT or PES header; a
        // standard MPEG-TS stream opens with PAT and PMT tables and wraps its audio in PES
        // packets.
        for (int at = from, counter = 0; at < to; at += 184, counter++) {
            out.write(0x47); out.write(at == from ? 0x41 : 0x01); out.write(0x00); out.write(0x10 | (counter & 15));
            byte[] payload = java.util.Arrays.copyOfRange(audio, at, Math.min(to, at + 184));
            out.write(payload, 0, payload.length);
            for (int pad = payload.length; pad < 184; pad++) out.write(0xff);
        }
        return out.toByteArray();
    }

    /** A 16-bit mono WAV at 8 kHz: a tone whose pitch comes from the track's id. */
    public static byte[] wav(JSONObject track, int seconds) throws Exception {
        int samples = RATE * Math.max(1, seconds);
        double hz = 220 + Math.abs(track.getInt("id") % 40) * 20;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) out.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000));
        return out.array();
    }

    // ---- radio-browser ----

    private Reply radio(String path, Map<String, String> p) throws Exception {
        JSONArray stations = data.getJSONArray("stations");
        if (path.equals("/json/countries")) {
            Map<String, JSONObject> countries = new java.util.TreeMap<>();
            for (JSONObject station : each(stations)) {
                JSONObject country = countries.getOrDefault(station.getString("countrycode"), new JSONObject().put("name", station.getString("country")).put("iso_3166_1", station.getString("countrycode")));
                countries.put(station.getString("countrycode"), country.put("stationcount", country.optInt("stationcount") + 1));
            }
            return new Reply(new JSONArray(countries.values()));
        }
        if (!path.equals("/json/stations/search")) return null;
        List<JSONObject> found = new ArrayList<>();
        String name = p.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        for (JSONObject station : each(stations)) {
            if (!station.getString("name").toLowerCase(Locale.ROOT).contains(name)) continue;
            if (p.containsKey("countrycode") && !station.getString("countrycode").equalsIgnoreCase(p.get("countrycode"))) continue;
            if ("true".equals(p.get("hidebroken")) && station.optInt("lastcheckok", 1) == 0) continue;
            // url_resolved is a plain copy of url; radio-browser puts there the stream address it
            // reached by following playlist files and redirects.
            found.add(new JSONObject(station.toString()).put("url_resolved", station.getString("url")).put("lastcheckok", station.optInt("lastcheckok", 1)));
        }
        if ("votes".equals(p.get("order"))) found.sort((a, b) -> "true".equals(p.get("reverse")) ? b.optInt("votes") - a.optInt("votes") : a.optInt("votes") - b.optInt("votes"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "100000"));
        return new Reply(new JSONArray(found.subList(0, Math.min(limit, found.size()))));
    }

    // ---- small parts ----

    /** Signs the feed as "payload.signature" in URL-safe Base64, with this server's own key. */
    private String sign(JSONObject feed) throws Exception {
        byte[] payload = feed.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(feedKey.getPrivate());
        signature.update(payload);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(payload) + "." + encoder.encodeToString(signature.sign());
    }

    /** The check's letters drawn on a small PNG. */
    private static byte[] png(String text) throws Exception {
        // The letters are drawn straight and clean on white, with none of the distortion or noise
        // of a real captcha picture.
        BufferedImage image = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, 130, 50);
        g.setColor(new Color(0x2a5885)); g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(text, 12, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String hex(int bytes) throws Exception { byte[] b = new byte[bytes]; random.nextBytes(b); return hexOf(b); }
    private static String hexOf(byte[] b) throws Exception { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    private String letters(int n) throws Exception { StringBuilder s = new StringBuilder(); for (int i = 0; i < n; i++) s.append("abcdefghkmnpqrstuvwxyz".charAt(random.nextInt(22))); return s.toString(); }

    private static List<JSONObject> each(JSONArray array) throws Exception { List<JSONObject> out = new ArrayList<>(); for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i)); return out; }
    private static List<String> strings(JSONArray array) throws Exception { List<String> out = new ArrayList<>(); if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optString(i)); return out; }
    private static List<Integer> ints(JSONArray array) throws Exception { List<Integer> out = new ArrayList<>(); for (int i = 0; i < array.length(); i++) out.add(array.getInt(i)); return out; }
}
