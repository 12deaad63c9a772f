/*
 * Manages VK sign-in and the signed-in sessions kept in a sealed vault file, which holds one
 * device id and up to three accounts, each with an access token, display name, device and optional
 * exchange token. Sign-in runs as a step machine driven by login calls and covers pasted tokens,
 * QR confirmation, and a login followed by a code or password. In-progress state lives in flow
 * until finish stores the account. Each new attempt bumps a counter, so steps from an older
 * attempt abort at their next checkAttempt. After sign-in, api sends method calls with the
 * account's token and device and, on error code 5, refreshes the token once through the exchange
 * token and retries.
 */
package app.music.next;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Vk {
    private static final String API = "https://api.vk.ru/method/";
    private static final String OAUTH = "https://api.vk.ru/oauth/";
    private static final String SAK = "12.0.0";
    private static final String WAYS = "callreset,codegen,email,max_messenger,password,push,reserve_code,sms";
    /**
     * Sent as the scope only in the password grant; the passwordless grant and refresh ask for
     * "all" instead.
     */
    private static final String PASSWORD_SCOPE = String.join(",", "notify", "friends", "photos",
            "audio", "video", "pages", "status", "notes", "messages", "wall", "ads", "offline",
            "docs", "groups", "notifications", "stats", "email");
    private final LongSupplier clock;
    private final File file;
    private final CodeMethods methods = new CodeMethods();
    /**
     * The attempt number the current flow belongs to; login clears flow whenever a different
     * number arrives, and the network steps compare it with attempt.
     */
    private long activeAttempt;
    private final Platform host;
    private final JSONObject vault;
    private final JSONObject builtIn;
    private final Captcha captcha;
    private final String device;
    private final Object signLock = new Object();
    /**
     * Bumped by reserve for begin, qr, token and cancel, and by forget; any in-flight step holding
     * an older number fails with Captcha.Stopped at its next checkAttempt.
     */
    private volatile long attempt;
    private SignIn.Step step = SignIn.Step.START;
    /**
     * Set once the server has used a one-shot part of the flow, such as a verified code, an
     * approved QR or an accepted grant; after that, any failure in the same call clears flow and
     * forces a restart instead of letting the user retry the step.
     */
    private boolean consumed;
    /**
     * Clock time before which credentials refuses steps, set from a LIMIT failure's retry seconds.
     */
    private long retryAt;
    /**
     * Deadline of the current flow in clock milliseconds, 0 when no flow is active; volatile so
     * expireSignIn can test it without signLock.
     */
    private volatile long expires;
    /**
     * In-progress sign-in keys such as login, anon, sid, stage, method, hint, code,
     * pendingPassword, scanned, qr and delay.
     */
    private JSONObject flow = J.obj();
    /**
     * Earliest clock time at which the next auth.getAuthCodeStatus request may be sent.
     */
    private long qrPoll;
    private long now() { return clock.getAsLong(); }

    Vk(Platform host, Net net, JSONObject builtIn) throws Exception {
        // The default clock is nanoTime in milliseconds, which is monotonic, so deadlines are not
        // moved by wall-clock changes; only refresh's throttle uses currentTimeMillis.
        this(host, net, builtIn, () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    Vk(Platform host, Net net, JSONObject builtIn, LongSupplier clock) throws Exception {
        this.clock = clock;
        this.host = host;
        captcha = new Captcha(host, net);
        this.builtIn = builtIn;
        file = new File(host.dataDir(), "sessions.bin");
        // The file is unsealed through host; without the file the vault starts empty.
        vault = file.exists()
                ? new JSONObject(new String(host.unseal(Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8))
                : J.obj();
        // A stored "client" entry is dropped on load and counts as a change that must be written
        // back.
        boolean migrated = vault.remove("client") != null;
        var storedDevice = vault.optString("device");
        // A device id not in the newDevice shape is replaced. First, a nonempty old value is
        // copied onto each saved account that lacks its own device, so those accounts keep sending
        // the id they were stored with, while new sign-ins use the new id.
        if (!storedDevice.matches("[0-9a-f]{32}_[0-9a-f]{64}")) {
            var accounts = J.object(vault, "accounts");
            for (var id : J.keys(accounts)) {
                var saved = accounts.optJSONObject(id);
                if (saved != null && !storedDevice.isEmpty() && !saved.has("device")) {
                    J.set(saved, "device", storedDevice);
                }
            }
            J.set(vault, "device", newDevice());
            migrated = true;
        }
        device = vault.getString("device");
        // The vault is rewritten only when loading changed it.
        if (migrated) persist();
    }

    /**
     * Builds a device id from 48 secure random bytes written as 96 lowercase hex digits, with '_'
     * inserted after the 32nd digit. The result is 32 hex digits, an underscore and 64 hex digits,
     * which is exactly the form the constructor accepts.
     */
    static String newDevice() {
        var bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        var hex = new StringBuilder(97);
        for (var b : bytes) hex.append(Character.forDigit((b & 255) >>> 4, 16)).append(Character.forDigit(b & 15, 16));
        return hex.insert(32, '_').toString();
    }

    /**
     * Seals the whole vault JSON, encoded as UTF-8, through host and overwrites the file; callers
     * change vault first and then persist.
     */
    private void persist() throws Exception {
        J.write(file, host.seal(vault.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private JSONObject client() { return builtIn; }
    private String cid() { return client().optString("id"); }
    private String secret() { return client().optString("secret"); }
    /**
     * The password, QR and refresh flows need both id and secret from builtIn; only token sign-in
     * works without them.
     */
    boolean configured() { return !cid().isEmpty() && !secret().isEmpty(); }

    synchronized JSONArray accounts() {
        var out = new JSONArray();
        var all = J.object(vault, "accounts");
        for (var id : J.keys(all)) out.put(J.obj("id", id, "name", J.object(all, id).optString("name")));
        return out;
    }

    /**
     * Also bumps attempt, so a sign-in running at the same time aborts at its next check.
     */
    synchronized void forget(String id) throws Exception {
        attempt++;
        J.object(vault, "accounts").remove(id);
        persist();
    }

    /**
     * Returns the error_code of an "error" object, or 0 when there is no error object.
     */
    private static int code(JSONObject response) {
        var error = response.optJSONObject("error");
        return error == null ? 0 : error.optInt("error_code");
    }

    /**
     * Codes 5, 27 and 28 become an expired-session problem; 8 and 10 become Net.Temporary; 6, 9
     * and 29 a rate limit; 7, 15 and 201 a missing-access problem; 17 a request for extra
     * verification. Codes 100, 104 and 113 get their own messages, and any other nonzero code a
     * generic one. An "error" whose code is 0 or absent still fails, as an unconfirmed sign-in.
     * Otherwise the "response" value is returned, or the whole object when it has none.
     */
    private static Object unwrap(JSONObject response) {
        var code = code(response);
        if (code == 5 || code == 27 || code == 28) {
            throw new J.Problem("Сессия ВК истекла. Войди снова. Локальная музыка сохранена.");
        }
        if (code == 8 || code == 10) {
            throw new Net.Temporary("ВК временно не может выполнить запрос.");
        }
        if (code == 6 || code == 9 || code == 29) {
            throw new J.Problem("ВК ограничил частоту запросов. Повтори позже.");
        }
        if (code == 7 || code == 15 || code == 201) {
            throw new J.Problem("ВК не дал доступ к этому разделу для текущего аккаунта или клиента.");
        }
        if (code == 17) {
            throw new J.Problem("ВК требует дополнительной проверки. Подтверди вход в ВК и повтори попытку.");
        }
        if (code == 100) {
            throw new J.Problem("ВК не принял параметры запроса.");
        }
        if (code == 104) {
            throw new J.Problem("Для этой записи нет текста.");
        }
        if (code == 113) {
            throw new J.Problem("Страница ВК недоступна.");
        }
        if (code != 0) {
            throw new J.Problem("ВК отклонил запрос. Код " + code + ".");
        }
        if (response.has("error")) throw new J.Problem("ВК не подтвердил вход. Проверь данные или выбери другой способ.");
        return response.has("response") ? response.opt("response") : response;
    }

    private JSONObject call(String method, JSONObject data, String token) throws Exception {
        return call(method, data, token, device);
    }

    /**
     * Writes the API version (the client's "version" or 5.215), the language, the given device id
     * and, when nonempty, the token into data itself, then sends through captcha.
     */
    private JSONObject call(String method, JSONObject data, String token, String device) throws Exception {
        J.set(data, "v", client().optString("version", "5.215"));
        J.set(data, "lang", "ru");
        J.set(data, "device_id", device);
        if (!token.isEmpty()) J.set(data, "access_token", token);
        return captcha.request(API + method, data);
    }

    /**
     * OAuth client parameters with a fixed version 5.274; fails with a setup message when builtIn
     * lacks an id or a secret.
     */
    private JSONObject creds() {
        J.require(configured(), "Настрой параметры клиента ВК или войди по своему токену.");
        return J.obj("client_id", cid(), "client_secret", secret(), "v", "5.274",
                "device_id", device, "https", 1, "lang", "ru");
    }

    private JSONObject challenge() {
        return J.obj("sid", flow.optString("sid"), "api_id", cid(), "sak_version", SAK);
    }

    /**
     * Resets all sign-in progress: flow, the offered code methods, the deadline and the QR poll
     * time.
     */
    private void clearFlow() {
        flow = J.obj();
        methods.clear();
        expires = qrPoll = 0;
    }

    /**
     * Entering "password" drops any chosen code method and any pending second-factor password.
     * Entering "code" returns the method screen from methods, with resend offered only when no
     * password is pending and the method has a sending endpoint.
     */
    private JSONObject stage(String value) {
        J.set(flow, "stage", value);
        if ("password".equals(value)) {
            methods.clear();
            flow.remove("pendingPassword");
            flow.remove("method");
            flow.remove("hint");
        }
        if ("code".equals(value)) {
            var type = flow.optString("method");
            return methods.screen(type, flow.optString("hint"), now(),
                    !flow.has("pendingPassword") && !CodeMethods.endpoint(type).isEmpty());
        }
        return J.obj("stage", value);
    }

    /**
     * Accepts only a positive decimal id without a leading zero, e.g. "123" but not "0" or "012";
     * anything else becomes "".
     */
    private static String userId(JSONObject data) {
        var id = data.optString("user_id");
        return id.matches("[1-9][0-9]*") ? id : "";
    }

    /**
     * Depth-first search for the first nonempty string under any of names. At each object the
     * names are tried in order before descending into its values, and arrays are scanned in index
     * order; returns "" when nothing matches.
     */
    private static String textAt(Object value, String... names) {
        if (value instanceof JSONObject object) {
            for (var name : names) {
                if (object.opt(name) instanceof String found && !found.isEmpty()) return found;
            }
            for (var key : J.keys(object)) {
                var found = textAt(object.opt(key), names);
                if (!found.isEmpty()) return found;
            }
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                var found = textAt(array.opt(i), names);
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    private static String token(Object response) {
        return textAt(response, "access_token", "token");
    }

    /**
     * With owner (QR and password grants), access is first traded for an exchange token,
     * preferring the first users_exchange_tokens entry, and the expected user id comes from owner
     * or the issued token. users.get then supplies the profile name. A network or temporary
     * failure there is tolerated only when an expected id is already known, and the name then
     * falls back to "VK <id>".
     */
    private JSONObject finish(String access, JSONObject owner) throws Exception {
        checkAttempt(activeAttempt);
        step = SignIn.Step.PROFILE;
        access = access.trim();
        // Rejects empty tokens, the literal "null" and anything containing spaces.
        J.require(!access.isEmpty() && !access.equalsIgnoreCase("null") && !access.contains(" "),
                "Проверь токен ВК.");
        var expected = "";
        var exchange = "";
        if (owner != null) {
            var issued = SignIn.checked(call("auth.getExchangeToken", J.obj("api_id", cid(),
                    "create_common_token", 1, "create_tier_tokens", 0), access), step);
            var users = issued.optJSONArray("users_exchange_tokens");
            var user = users == null ? null : users.optJSONObject(0);
            exchange = SignIn.string(user, "common_token");
            if (exchange.isEmpty()) exchange = SignIn.string(issued, "common_token");
            if (exchange.isEmpty()) exchange = SignIn.string(issued, "token");
            J.require(!exchange.isEmpty(), "ВК не завершил создание сессии. Начни вход заново.");
            var issuedId = userId(user == null ? issued : user);
            expected = userId(owner);
            // The two ids must agree only when both are known.
            J.require(expected.isEmpty() || issuedId.isEmpty() || issuedId.equals(expected),
                    "ВК вернул другой профиль. Начни вход заново.");
            if (expected.isEmpty()) expected = issuedId;
        }
        checkAttempt(activeAttempt);
        JSONObject response = null;
        try {
            var raw = call("users.get", J.obj(), access);
            SignIn.checked(raw, step);
            response = raw;
        } catch (IOException | Net.Temporary e) {
            if (expected.isEmpty()) throw e;
        }
        var user = response == null ? null : response.optJSONArray("response");
        var profile = user == null ? null : user.optJSONObject(0);
        var id = profile == null ? expected : profile.optString("id");
        J.require(id.matches("[1-9][0-9]*") && (expected.isEmpty() || expected.equals(id)),
                "ВК не подтвердил профиль. Начни вход заново.");
        var full = profile == null ? "" :
                (profile.optString("first_name") + " " + profile.optString("last_name")).trim();
        var saved = J.obj("access", access, "name", full.isEmpty() ? "VK " + id : full, "device", device);
        if (!exchange.isEmpty()) J.set(saved, "exchange", exchange);
        // The vault changes under the instance lock used by accounts, forget and api. attempt is
        // checked again so that a cancel during the requests above does not save the account.
        synchronized (this) {
            checkAttempt(activeAttempt);
            var all = J.object(vault, "accounts");
            // At most three accounts; replacing an existing id does not count against the limit.
            J.require(all.has(id) || all.length() < 3,
                    "Уже добавлено три аккаунта. Сначала выйди из одного.");
            var before = all.opt(id);
            J.set(all, id, saved);
            try {
                persist();
            } catch (Exception failure) {
                // A failed write puts back the previous entry for this id, so memory matches the
                // file.
                J.set(all, id, before);
                throw failure;
            }
        }
        // flow is cleared only after a successful store.
        clearFlow();
        return J.obj("stage", "done", "id", id, "name", saved.optString("name"));
    }

    /**
     * Only actions that start or abandon a flow get a new number; continuing steps reuse the
     * current one and so stay within the same flow.
     */
    synchronized long reserve(String action) {
        if (action.matches("begin|qr|token|cancel")) attempt++;
        return attempt;
    }

    void checkAttempt(long value) {
        if (value != attempt) throw new Captcha.Stopped("Вход отменён.");
    }

    /**
     * Tests without the lock first, then rechecks under signLock because a login may have set a
     * new deadline in the meantime.
     */
    void expireSignIn() {
        if (expires == 0 || expires > now()) return;
        synchronized (signLock) {
            if (expires <= now()) clearFlow();
        }
    }

    JSONObject login(JSONObject data) throws Exception {
        return login(data, reserve(data.optString("step")));
    }

    /**
     * signLock serializes sign-in steps. A stale number fails before anything changes, and the
     * first step of a new attempt starts from an empty flow.
     */
    JSONObject login(JSONObject data, long value) throws Exception {
        synchronized (signLock) {
            checkAttempt(value);
            if (activeAttempt != value) {
                activeAttempt = value;
                clearFlow();
            }
            return signIn(data);
        }
    }

    /**
     * Runs one step and reports it to host; on success the returned stage is mapped to an event
     * result. A SignIn.Failure also reports its HTTP details, sets retryAt for limits and restarts
     * the flow when it asks to or when consumed is set. Other exceptions are reported as
     * cancelled, network or rejected. They propagate unchanged unless consumed is set, in which
     * case they are wrapped in a restarting failure that carries their message.
     */
    private JSONObject signIn(JSONObject data) throws Exception {
        step = SignIn.Step.START;
        consumed = false;
        // A flow past its deadline is discarded before the step runs.
        if (now() >= expires) clearFlow();
        try {
            var result = loginStep(data);
            checkAttempt(activeAttempt);
            host.authEvent(step.name(), switch (result.optString("stage")) {
                case "password" -> SignIn.Result.PASSWORD.name();
                case "code" -> SignIn.Result.CODE.name();
                case "qrReady", "qrWait" -> SignIn.Result.VERIFY.name();
                case "start" -> SignIn.Result.CANCELLED.name();
                default -> SignIn.Result.OK.name();
            }, 0);
            return result;
        } catch (SignIn.Failure failure) {
            failure.restart |= consumed;
            if (failure.restart) clearFlow();
            if (failure.result == SignIn.Result.LIMIT && failure.retry > 0) {
                // For example, a retry of 30 sets retryAt 30000 ms ahead.
                retryAt = now() + failure.retry * 1000L;
            }
            host.authResponse(failure.http, failure.subcode, failure.retry, failure.reason);
            host.authEvent(step.name(), failure.result.name(), failure.code);
            throw failure;
        } catch (Exception failure) {
            var result = failure instanceof Captcha.Stopped ? SignIn.Result.CANCELLED :
                    failure instanceof IOException ? SignIn.Result.NETWORK : SignIn.Result.REJECTED;
            host.authEvent(step.name(), result.name(), 0);
            if (!consumed) throw failure;
            clearFlow();
            var restart = new SignIn.Failure(result, 0, J.message(failure));
            restart.restart = true;
            throw restart;
        }
    }

    static String qrCode(String input) {
        try {
            if (input == null || input.length() > 8192) return "";
            var link = URI.create(input.trim());
            if (!"https".equalsIgnoreCase(link.getScheme()) || !"qr.vk.com".equalsIgnoreCase(link.getHost())
                    || link.getRawUserInfo() != null || (link.getPort() != -1 && link.getPort() != 443)) {
                return "";
            }
            var rawQuery = link.getRawQuery();
            if (rawQuery == null) return "";
            String value = null;
            for (var pair : rawQuery.split("&")) {
                if (!pair.startsWith("q=")) continue;
                if (value != null) return "";
                value = URLDecoder.decode(pair.substring(2).replace("+", "%2B"), "UTF-8");
            }
            return value != null && value.matches("[!-~]{1,2048}") ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * cancel, token and the qr actions are handled here; begin, method, password and code go to
     * credentials.
     */
    private JSONObject loginStep(JSONObject data) throws Exception {
        var action = data.optString("step");
        if (action.startsWith("qr")) step = SignIn.Step.QR;
        if (action.equals("cancel")) {
            clearFlow();
            return J.obj("stage", "start");
        }
        if (action.equals("token")) {
            var token = data.optString("value").trim();
            // Accepts a pasted URL fragment: "#access_token=abc&expires_in=0" becomes "abc" (13 is
            // the length of "access_token=").
            if (token.startsWith("#")) token = token.substring(1).trim();
            if (token.startsWith("access_token=")) token = token.substring(13).split("&", 2)[0];
            J.require(!token.contains("://") && !token.contains("#"), "Вставь сам токен ВК.");
            return finish(token, null);
        }
        if (action.equals("qr")) {
            var scanned = host.scanQr();
            checkAttempt(activeAttempt);
            // A null or empty scan returns to the start stage without an error.
            if (scanned == null || scanned.isEmpty()) return J.obj("stage", "start");
            var qr = qrCode(scanned);
            J.require(!qr.isEmpty(), "Это не QR-код для входа в ВК.");
            flow = J.obj("scanned", qr);
            // The scanned code stays usable for two minutes until it is confirmed.
            expires = now() + 120_000;
            return stage("qrReady");
        }
        if (action.equals("qrConfirm")) {
            var qr = flow.optString("scanned");
            J.require(!qr.isEmpty() && now() < expires, "Отсканируй QR-код заново.");
            // Confirmation uses a fresh anonymous token, which is then kept as anon for polling.
            var anonymous = anonymous(captcha, creds(), step); checkAttempt(activeAttempt);
            var response = SignIn.checked(call("auth.setAuthCodeStatus",
                    J.obj("api_id", cid(), "auth_code", qr), anonymous), step);
            J.require(response.optInt("status") == 1,
                    "ВК не принял QR-код. Отсканируй его заново.");
            var lifetime = response.optInt("expires_in");
            // The server lifetime is capped at 120 s, and 120 s is used when it is missing. The
            // poll delay is clamped to 1 to 10 s with a default of 2, so polling_delay 30 gives
            // 10000 ms.
            expires = now() + (lifetime > 0 ? Math.min(lifetime, 120) : 120) * 1000L;
            flow = J.obj("anon", anonymous, "qr", qr,
                    "delay", Math.max(1, Math.min(10, response.optInt("polling_delay", 2))) * 1000L);
            qrPoll = now() + flow.optLong("delay");
            return waitingQr();
        }
        if (action.equals("qrPoll")) {
            if (!flow.has("qr") || now() >= expires) throw SignIn.expired();
            // Early polls only report the remaining wait, so the server gets at most one request
            // per delay.
            if (now() < qrPoll) return waitingQr();
            var response = SignIn.checked(call("auth.getAuthCodeStatus",
                    J.obj("api_id", cid(), "auth_code", flow.optString("qr")), flow.optString("anon")), step);
            // Status 2 finishes with the returned token, 1 keeps waiting, and anything else ends
            // the flow.
            if (response.optInt("status") == 2) {
                consumed = true;
                return finish(SignIn.access(response), response);
            }
            if (response.optInt("status") != 1) {
                throw new SignIn.Failure(SignIn.Result.EXPIRED, 0, "Вход отменён или QR-код устарел.");
            }
            qrPoll = now() + flow.optLong("delay");
            return waitingQr();
        }
        return credentials(data, action);
    }

    /**
     * Time until the next poll or the deadline, whichever is sooner, and never below 1; e.g.
     * qrPoll 1500 ms ahead and expires 800 ms ahead give 800.
     */
    private JSONObject waitingQr() {
        return J.obj("stage", "qrWait", "pollMs", Math.max(1, Math.min(qrPoll, expires) - now()));
    }

    /**
     * Sends with the flow's anonymous token and records next for failure reporting. The attempt is
     * checked before and after, so a cancel during the request discards its result.
     */
    private JSONObject requestStep(SignIn.Step next, String method, JSONObject data) throws Exception {
        checkAttempt(activeAttempt);
        step = next;
        J.set(data, "v", "5.274");
        J.set(data, "lang", "ru");
        J.set(data, "device_id", device);
        J.set(data, "access_token", flow.optString("anon"));
        var response = SignIn.checked(captcha.request(API + method, data), next);
        checkAttempt(activeAttempt);
        return response;
    }

    /**
     * Copies client_id into api_id on the given credentials object, then requires a nonempty token
     * from the OAuth endpoint.
     */
    static String anonymous(Captcha captcha, JSONObject credentials, SignIn.Step step) throws Exception {
        J.set(credentials, "api_id", credentials.optString("client_id"));
        var anonymous = SignIn.string(SignIn.checked(
                captcha.request(OAUTH + "get_anonym_token", credentials, false), step), "token");
        J.require(!anonymous.isEmpty(), "ВК не создал сессию входа.");
        return anonymous;
    }

    private static SignIn.Failure unsupported() {
        return new SignIn.Failure(SignIn.Result.UNSUPPORTED, 0,
                "Этот способ подтверждения ВК пока не поддерживается. Выбери другой способ входа.");
    }

    /**
     * Records the code methods the account offers. When optional, failures are ignored so that the
     * already chosen method still works. step is restored so later failures are reported for the
     * caller's step.
     */
    private void discover(boolean optional) throws Exception {
        var before = step;
        try {
            var response = requestStep(SignIn.Step.METHODS,
                    "ecosystem.getVerificationMethods", J.obj("sid", flow.optString("sid"), "api_id", cid()));
            methods.offered(response, now());
        } catch (IOException | SignIn.Failure | Net.Temporary | JSONException | Captcha.Stopped e) {
            if (!optional) throw e;
        }
        checkAttempt(activeAttempt);
        step = before;
    }

    /**
     * Phone-like input loses brackets, spaces, dots and dashes, e.g. "+7 (900) 123-45-67" becomes
     * "+79001234567"; e-mail addresses stay as typed. The flow then lasts ten minutes. A
     * password-only account goes straight to the password stage. Otherwise the method VK suggested
     * is used if it is known; if not, the methods list is required and its first entry is chosen.
     */
    private JSONObject begin(String value) throws Exception {
        var login = value.trim();
        if (login.matches("[+0-9() .-]+")) login = login.replaceAll("[() .-]", "");
        J.require(login.length() >= 3, "Введи номер телефона или почту.");
        clearFlow();
        expires = now() + 10 * 60_000L;
        J.set(flow, "login", login);
        J.set(flow, "anon", anonymous(captcha, creds(), step));
        var start = requestStep(SignIn.Step.ACCOUNT, "auth.validateAccount", J.obj("login", login,
                "force_password", 0, "passkey_supported", 0, "supported_ways", WAYS,
                "flow_type", "auth_without_password", "sak_version", SAK, "api_id", cid()));
        if ("need_registration".equals(start.optString("flow_name"))) {
            throw new J.Problem("ВК не нашёл аккаунт с такими данными.");
        }
        J.set(flow, "sid", SignIn.sid(start));
        if (SignIn.passwordOnly(start)) return stage("password");
        var selected = SignIn.method(start);
        if (CodeMethods.endpoint(selected) != null) return selectMethod(selected, true);
        discover(false);
        return selectMethod(methods.first(now()), false);
    }

    /**
     * An endpoint of null means the method is unsupported, and an empty one means no request is
     * sent. A code is sent only once the method's cooldown has passed, and the reply must carry a
     * sid and, except for push, a code length from 1 to 12. Any earlier code or pending password
     * is dropped, the method list may be refreshed, and the selected method is kept in it.
     */
    private JSONObject selectMethod(String selected, boolean discover) throws Exception {
        var endpoint = CodeMethods.endpoint(selected);
        if (endpoint == null) throw unsupported();
        var hint = methods.hint(selected);
        if (!endpoint.isEmpty() && methods.waitSeconds(selected, now()) == 0) {
            var delivered = requestStep(SignIn.Step.SEND, endpoint, challenge());
            var sid = SignIn.sid(delivered);
            var length = delivered.optInt("code_length");
            if (!"push".equals(selected) && (length < 1 || length > 12)) {
                throw new SignIn.Failure(SignIn.Result.EXPIRED, 0,
                        "ВК не подтвердил отправку кода. Начни вход заново.");
            }
            J.set(flow, "sid", sid);
            methods.remember(selected, delivered, now());
            hint = methods.hint(selected);
        }
        flow.remove("code");
        flow.remove("pendingPassword");
        J.set(flow, "method", selected);
        if (discover) discover(true);
        methods.include(selected);
        J.set(flow, "hint", hint.isEmpty() ? methods.hint(selected) : hint);
        return stage("code");
    }

    /**
     * A plain sms, email or push type marks the flow consumed and switches to that method. A
     * "2fa_" type, e.g. "2fa_sms", keeps the password in pendingPassword so that the next code is
     * sent together with it; if a code was already sent that way, the code is reported as wrong.
     * Any other type fails with the response's error.
     */
    private JSONObject extraCheck(JSONObject blocked, String password, boolean alreadyCode) throws Exception {
        if (password.isEmpty()) throw unsupported();
        var type = SignIn.field(blocked, "validation_type").toLowerCase(Locale.ROOT);
        var secondFactor = type.startsWith("2fa_");
        if (secondFactor) type = type.substring(4);
        if (!type.matches("sms|email|push")) throw SignIn.error(blocked, step);
        if (!secondFactor) {
            consumed = true;
            return selectMethod(type, true);
        }
        if (alreadyCode) throw new SignIn.Failure(SignIn.Result.BAD_CODE, SignIn.number(blocked),
                "Проверь последний код подтверждения ВК.");
        methods.clear();
        J.set(flow, "pendingPassword", password);
        J.set(flow, "method", type);
        flow.remove("hint");
        return stage("code");
    }

    /**
     * The grant type is "without_password" when no password is given, "phone_confirmation_sid"
     * after a verified code, and "password" otherwise. A request for a password returns to that
     * stage, a validation demand goes to extraCheck, and a further verification step restarts
     * method selection; only a plain success reaches finish.
     */
    private JSONObject exchange(String password, String otp) throws Exception {
        checkAttempt(activeAttempt);
        var secondFactor = flow.has("pendingPassword");
        var passwordless = password.isEmpty();
        step = secondFactor ? SignIn.Step.CONFIRM : SignIn.Step.PASSWORD;
        var data = creds();
        data.remove("lang");
        J.set(data, "username", flow.optString("login"));
        J.set(data, "sid", SignIn.sid(flow));
        J.set(data, "anonymous_token", flow.optString("anon"));
        J.set(data, "2fa_supported", 1);
        J.set(data, "libverify_support", 0);
        J.set(data, "land", "ru");
        J.set(data, "supported_ways", "push,email");
        J.set(data, "grant_type", passwordless ? "without_password" :
                flow.has("code") ? "phone_confirmation_sid" : "password");
        J.set(data, "scope", passwordless ? "all" : PASSWORD_SCOPE);
        if (!passwordless) J.set(data, "password", password);
        if (!otp.isEmpty()) J.set(data, "code", otp);
        var response = captcha.request(OAUTH + "token", data);
        checkAttempt(activeAttempt);
        var error = SignIn.field(response, "error");
        if (error.equals("password_required") || error.equals("need_password")) {
            if (response.has("sid")) J.set(flow, "sid", SignIn.sid(response));
            return stage("password");
        }
        if (SignIn.validation(response)) return extraCheck(response, password, secondFactor);
        response = SignIn.checked(response, step);
        // From here the server has accepted the grant, so any later failure restarts the flow.
        consumed = true;
        if (SignIn.needsCheck(response)) {
            var info = response.optJSONObject("validate_info");
            var hasNext = info != null && info.optJSONObject("next_step") != null;
            if (!hasNext || CodeMethods.endpoint(SignIn.method(info)) == null) throw unsupported();
            if (info.has("sid")) J.set(flow, "sid", SignIn.sid(info));
            methods.clear();
            flow.remove("pendingPassword");
            flow.remove("code");
            return selectMethod(SignIn.method(info),
                    SignIn.flag(info.optJSONObject("next_step"), "has_another_verification_methods", false));
        }
        return finish(SignIn.access(response), response);
    }

    /**
     * Every action except begin needs a live flow, and password or code must match the current
     * stage.
     */
    private JSONObject credentials(JSONObject data, String action) throws Exception {
        if (now() < retryAt) {
            // Rounds up, e.g. 1500 ms left shows 2 s.
            var seconds = (retryAt - now() + 999) / 1000;
            throw new J.Problem("До следующей попытки осталось " + seconds + " с.");
        }
        if (action.equals("begin")) return begin(data.optString("login"));
        if (now() >= expires || !flow.has("login")) throw SignIn.expired();
        var current = flow.optString("stage");
        if (action.equals("method")) {
            var requested = data.optString("method");
            J.require(current.equals("code") && methods.contains(requested) && !flow.has("pendingPassword"),
                    "Этот способ сейчас недоступен.");
            J.require(methods.waitSeconds(requested, now()) == 0, "Подожди до следующей отправки кода.");
            return selectMethod(requested, true);
        }
        J.require(action.equals(current) && (action.equals("code") || action.equals("password")),
                "Дождись следующего шага входа.");
        var value = data.optString("value");
        J.require(!value.isEmpty(), "Заполни поле.");
        if (action.equals("password")) return exchange(value, flow.optString("code"));
        // Whitespace inside the code is removed, e.g. "12 34" becomes "1234".
        var otp = value.trim().replaceAll("\\s+", "");
        J.require(!otp.isEmpty(), "Введи код.");
        // With a pending second-factor password, the code goes to the token grant instead of
        // checkOtp.
        if (flow.has("pendingPassword")) return exchange(flow.optString("pendingPassword"), otp);
        var checkData = challenge();
        J.set(checkData, "code", otp);
        J.set(checkData, "verification_method", flow.optString("method"));
        var checked = requestStep(SignIn.Step.CHECK, "ecosystem.checkOtp", checkData);
        // The code fails when is_valid is false, or when status is 0 and no new sid is given.
        if (!SignIn.flag(checked, "is_valid", true)
                || checked.optInt("status", 1) == 0 && !checked.has("sid")) {
            throw new SignIn.Failure(SignIn.Result.BAD_CODE, 0,
                    "ВК не принял код. Проверь его и повтори ввод.");
        }
        J.set(flow, "sid", SignIn.sid(checked));
        J.set(flow, "code", otp);
        // Unless VK allows skipping the password, the verified code is kept and the password is
        // asked for next.
        if (!SignIn.flag(checked, "can_skip_password", false)) return stage("password");
        consumed = true;
        return exchange("", otp);
    }

    private synchronized String access(String id) {
        var saved = J.object(vault, "accounts").optJSONObject(id);
        J.require(saved != null, "Сначала войди в ВК.");
        return saved.optString("access");
    }

    /**
     * If another thread has already swapped the token, the newer one is returned without a
     * request. Otherwise refresh needs an exchange token and a configured client, and allows one
     * attempt per minute per account. The new token must be nonempty, and users.get must confirm
     * the same id before the token is stored and persisted.
     */
    private synchronized String refresh(String id, String failedToken) throws Exception {
        var current = access(id);
        if (!current.equals(failedToken)) return current;
        var account = J.object(J.object(vault, "accounts"), id);
        J.require(account.has("exchange") && configured(),
                "Нужно снова войти в ВК. Музыка на устройстве сохранена.");
        J.require(System.currentTimeMillis() - account.optLong("attempt") > 60_000,
                "ВК не обновил сессию. Войди снова.");
        J.set(account, "attempt", System.currentTimeMillis());
        var data = creds();
        J.set(data, "exchange_tokens", account.optString("exchange"));
        J.set(data, "scope", "all");
        J.set(data, "active_index", 0);
        J.set(data, "initiator", "expired_token");
        J.set(data, "create_common_token", 1);
        J.set(data, "create_tier_tokens", 0);
        // Uses the device the account was stored with, falling back to the vault device.
        var refreshDevice = account.optString("device", device);
        current = token(unwrap(call("auth.refreshTokens", data, "", refreshDevice)));
        J.require(!current.isEmpty(), "Войди в ВК заново.");
        var profile = (JSONArray) unwrap(call("users.get", J.obj(), current, refreshDevice));
        J.require(profile.length() == 1 && id.equals(profile.getJSONObject(0).optString("id")),
                "ВК вернул другой профиль. Войди снова.");
        J.set(account, "access", current);
        persist();
        return current;
    }

    /**
     * The token and device are read under the lock, but the request is sent without it. Error code
     * 5 triggers one refresh and one retry; a second error goes through unwrap like any other.
     */
    Object api(String id, String method, JSONObject data) throws Exception {
        String token;
        String requestDevice;
        synchronized (this) {
            token = access(id);
            requestDevice = J.object(J.object(vault, "accounts"), id).optString("device", device);
        }
        var response = call(method, J.copy(data), token, requestDevice);
        if (code(response) == 5) {
            synchronized (this) {
                token = refresh(id, token);
                requestDevice = J.object(J.object(vault, "accounts"), id).optString("device", device);
            }
            response = call(method, J.copy(data), token, requestDevice);
        }
        return unwrap(response);
    }
}
