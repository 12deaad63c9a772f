/*
 * Interprets JSON replies from the VK sign-in flow: it reads which verification method the server
 * wants, pulls out the access token and session id, and turns error payloads into Failure
 * exceptions that carry a Result category, a reason tag, the HTTP status, a subcode and a retry
 * delay. checked is the gate for each reply and throws through error, which combines retry, number
 * and classify. The small readers look inside a nested "error" object first and at the top level
 * second. The pseudo-keys _http and _wait are read from the JSON itself, so they must be set on it
 * before checking.
 */
package app.music.next;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignIn {
    /**
     * The method is read from "next_step" when that is an object, otherwise from the reply itself.
     * Lookup order is verification_method, then method, then a top-level verification_method. If
     * all are empty and type is "password", "password" is used instead, and the result then goes
     * through CodeMethods.name.
     */
    static String method(JSONObject response) {
        JSONObject data = response.optJSONObject("next_step");
        if (data == null) data = response;
        String raw = data.optString("verification_method",
                data.optString("method", response.optString("verification_method", "")));
        return CodeMethods.name(raw.isEmpty() && "password".equals(data.optString("type"))
                ? "password" : raw);
    }
    /**
     * A named method decides alone: only "password" gives true. Without one, the flow names
     * decide. Because && binds tighter than ||, the single-entry flow_names test applies only to
     * need_password_and_validation. For example, flow_name "need_password" is true whatever
     * flow_names holds, while need_password_and_validation with flow_names ["password","sms"] is
     * false.
     */
    static boolean passwordOnly(JSONObject response) {
        String named = method(response);
        if (!named.isEmpty()) return named.equals("password");
        String flow = response.optString("flow_name");
        JSONArray flows = response.optJSONArray("flow_names");
        return "need_password".equals(flow)
                || "password".equals(response.optString("next_step"))
                || "need_password_and_validation".equals(flow)
                && flows != null
                && flows.length() == 1
                && "password".equals(flows.optString(0));
    }

    /**
     * access_token is preferred over token. Only a non-blank String that is not the literal "null"
     * is accepted, so a numeric or JSON-null value also ends in the UNSUPPORTED failure.
     */
    static String access(JSONObject response) {
        Object value = response.opt("access_token");
        if (value == null) value = response.opt("token");
        if (value instanceof String && !((String) value).trim().isEmpty()
                && !"null".equals(value)) return ((String) value).trim();
        throw new Failure(Result.UNSUPPORTED, 0,
                "ВК не завершил вход. Попробуй другой способ.");
    }

    /**
     * Numbers count as true when nonzero, and the strings "1" and "0" are mapped directly.
     * Anything else goes to optBoolean, which returns fallback when the value cannot be read as a
     * boolean.
     */
    static boolean flag(JSONObject response, String key, boolean fallback) {
        Object value = response.opt(key);
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if ("1".equals(value)) return true;
        if ("0".equals(value)) return false;
        return response.optBoolean(key, fallback);
    }
    static boolean needsCheck(JSONObject response) {
        return "need_validate".equals(response.optString("response_type"))
                || "need_validation".equals(response.optString("response_type"));
    }

    /**
     * Tolerates a null object. Non-string values become "", and "null" in any letter case also
     * becomes "", so callers can test isEmpty alone.
     */
    static String string(JSONObject response, String key) {
        Object value = response == null ? null : response.opt(key);
        String text = value instanceof String ? ((String) value).trim() : "";
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    static Failure expired() {
        return new Failure(Result.EXPIRED, 0,
                "Сессия входа истекла. Введи номер или почту ещё раз.");
    }

    /**
     * A missing or empty sid throws an EXPIRED failure. Because of the constructor, that failure
     * also has restart set.
     */
    static String sid(JSONObject response) {
        String value = string(response, "sid");
        if (!value.isEmpty()) return value;
        Failure failure = new Failure(Result.EXPIRED, 0,
                "Не удалось продолжить вход. Начни заново.");
        failure.reason = "MISSING_SID";
        throw failure;
    }

    /**
     * This is a plain, case-sensitive substring test, which is why classify lowercases the text it
     * passes in.
     */
    static boolean has(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }

    /**
     * When "error" is absent or is not an object, such as a bare string, the whole reply serves as
     * the error body.
     */
    static JSONObject errorBody(JSONObject json) {
        JSONObject value = json.optJSONObject("error");
        return value == null ? json : value;
    }

    static String field(JSONObject json, String key) {
        String value = string(errorBody(json), key);
        return value.isEmpty() ? string(json, key) : value;
    }

    /**
     * error_code is taken from the nested body, then the top level. Failing that, the part of the
     * "error" string before the first ';' is used if it is 1 to 8 digits. For example, "5;expired"
     * gives 5 and "invalid_sid" gives 0. The 8-digit cap keeps parseInt from overflowing.
     */
    static int number(JSONObject json) {
        int error = errorBody(json).optInt("error_code", json.optInt("error_code"));
        if (error != 0) return error;
        String text = field(json, "error").split(";", 2)[0];
        return text.matches("[0-9]{1,8}") ? Integer.parseInt(text) : 0;
    }

    /**
     * By precedence, the non-empty validation_type requirement guards only need_authcheck. Code
     * 500010 and need_validation qualify on their own.
     */
    static boolean validation(JSONObject json) {
        String error = field(json, "error");
        return number(json) == 500010
                || error.equals("need_validation")
                || error.equals("need_authcheck")
                && !field(json, "validation_type").isEmpty();
    }

    /**
     * A positive _wait wins. Otherwise the nested body is searched before the top level, with
     * retry_after before retry_after_seconds. Zero or negative values are skipped, and 0 means no
     * delay is known.
     */
    static int retry(JSONObject json) {
        if (json.optInt("_wait") > 0) return json.optInt("_wait");
        JSONObject[] sources = {errorBody(json), json};
        for (JSONObject source : sources) {
            for (String key : new String[]{"retry_after", "retry_after_seconds"}) {
                if (source.optInt(key) > 0) return source.optInt(key);
            }
        }
        return 0;
    }

    private static Failure failure(Result result, int code, String reason, String message) {
        Failure failure = new Failure(result, code, message);
        failure.reason = reason;
        return failure;
    }

    /**
     * With a known wait, the message states an absolute time, now plus wait seconds, in short
     * Russian date-time form. The 1000L keeps the multiplication in long. Without a wait, code 9
     * gets its own text.
     */
    private static Failure limited(int code, String reason, int wait) {
        String prefix = code == 9
                ? "ВК временно ограничил вход. Попробуй позже."
                : "Слишком много попыток. Попробуй позже.";
        String message = wait > 0
                ? "Повтори вход после " + DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, new Locale("ru"))
                .format(new Date(System.currentTimeMillis() + wait * 1000L)) + "."
                : prefix;
        return failure(Result.LIMIT, code, reason, message);
    }
    /**
     * retry is computed once and feeds both the message built in classify and the retry field. The
     * subcode falls back from the nested error_subcode to the nested subcode to the top-level
     * error_subcode.
     */
    static Failure error(JSONObject json, Step step) {
        int wait = retry(json);
        Failure failure = classify(json, step, number(json), wait);
        JSONObject error = errorBody(json);
        failure.http = json.optInt("_http");
        failure.subcode = error.optInt("error_subcode", error.optInt("subcode",
                json.optInt("error_subcode")));
        failure.retry = wait;
        return failure;
    }

    /**
     * The first matching rule wins, so the order is the policy. HTTP 429 and the rate-limit codes
     * come before everything else, so a reply with code 5 and status 429 becomes LIMIT, not
     * EXPIRED. known holds the lowercased values of several descriptive keys. Missing keys add "",
     * which matches no marker.
     */
    private static Failure classify(JSONObject json, Step step, int code, int wait) {
        Set<String> known = new HashSet<>();
        String[] keys = {"error", "error_type", "type", "error_subtype", "reason",
                "error_reason"};
        for (String key : keys) known.add(field(json, key).toLowerCase(Locale.ROOT));

        if (json.optInt("_http") == 429) return limited(code, "HTTP_LIMIT", wait);
        if (code == 6 || code == 9 || code == 29) return limited(code, "API_LIMIT", wait);
        for (String marker : new String[]{"too_much_tries", "too_many_tries",
                "too_many_attempts", "too_many_requests", "flood_control", "rate_limit",
                "ratelimit"}) {
            if (known.contains(marker)) return limited(code, marker.toUpperCase(Locale.ROOT), wait);
        }

        // The free-text fields are joined and lowercased so that the has checks below can search
        // one string.
        String text = (field(json, "error_text") + " " + field(json, "error_description")
                + " " + field(json, "error_msg") + " " + field(json, "description"))
                .toLowerCase(Locale.ROOT);

        // The reason is INVALID_SID only when that exact marker is present. Every other expiry is
        // reported as EXPIRED.
        if (code == 5 || code == 8210 || matches(known, "invalid_sid", "sid_expired",
                "session_expired", "invalid_anonymous_token", "anonymous_token_has_expired",
                "token_expired"))
            return failure(Result.EXPIRED, code, known.contains("invalid_sid")
                    ? "INVALID_SID" : "EXPIRED", expired().getMessage());
        if (code == 1110 || matches(known, "wrong_otp", "invalid_otp", "wrong_code",
                "invalid_code", "incorrect_sms_code", "otp_format_is_incorrect")
                || has(text, "wrong_otp", "invalid_otp", "wrong_code", "invalid_code",
                "incorrect_sms_code", "otp_format", "incorrect code", "неверный код",
                "код указан неверно")) return failure(Result.BAD_CODE, code, "INVALID_CODE",
                "ВК не принял код. Проверь последний полученный код.");
        if (code == 17 || validation(json) || matches(known, "libverify",
                "validation_required", "need_validate", "security_check"))
            return failure(Result.VERIFY, code, "ADDITIONAL_CHECK",
                    "ВК запросил дополнительную проверку. Выбери другой способ входа.");
        if (matches(known, "login_not_found", "user_not_found", "account_not_found")
                || has(text, "login not found", "account not found", "логин не найден"))
            return failure(Result.BAD_LOGIN, code, "UNKNOWN_ACCOUNT",
                    "ВК не нашёл аккаунт с такими данными.");
        if (matches(known, "wrong_password", "invalid_password")
                || has(text, "invalid_password", "wrong_password", "invalid password",
                "incorrect password", "wrong password", "неверный пароль", "неправильный пароль"))
            return failure(Result.BAD_LOGIN, code, "INVALID_PASSWORD",
                    "ВК не принял пароль. Проверь его и попробуй ещё раз.");
        if (matches(known, "invalid_client_secret", "unauthorized_client", "invalid_scope",
                "unsupported_grant_type") || has(text, "invalid client_id", "incorrect client",
                "client is blocked", "client is disabled", "invalid_client_secret",
                "invalid_scope", "unsupported_grant"))
            return failure(Result.INVALID_REQUEST, code, "CLIENT_PARAMETERS",
                    "ВК отклонил параметры входа. Выбери другой способ.");
        // The same server error means different things by step. During CHECK or CONFIRM it is read
        // as a rejected code, and elsewhere as rejected sign-in data.
        if (matches(known, "invalid_credentials", "invalid_client", "invalid_grant",
                "need_authcheck") || has(text, "неверный логин", "invalid credentials")) {
            String reason = known.contains("invalid_client") ? "INVALID_CLIENT"
                    : known.contains("invalid_grant") ? "INVALID_GRANT" : "INVALID_CREDENTIALS";
            if (step == Step.CHECK || step == Step.CONFIRM) return failure(Result.BAD_CODE, code,
                    reason, "ВК не принял код. Проверь его и повтори ввод.");
            return failure(Result.BAD_LOGIN, code, reason,
                    "ВК не подтвердил вход. Проверь данные или выбери другой способ.");
        }
        // Rate limits described only in free text are caught here, after credential errors, so
        // text mentioning both maps to the credential result.
        if (has(text, "too many attempts", "too many tries", "too many requests",
                "слишком много попыт", "слишком много запрос", "лимит попыток",
                "rate limit", "flood control", "too_much_tries", "too_many_requests"))
            return limited(code, "LIMIT_DESCRIPTION", wait);
        if (has(text, "session expired", "token expired", "invalid_sid",
                "invalid_anonymous_token", "срок действия", "сессия истек"))
            return failure(Result.EXPIRED, code, "EXPIRED", expired().getMessage());
        if (code == 100 || known.contains("invalid_request"))
            return failure(Result.INVALID_REQUEST, code, "INVALID_REQUEST",
                    "ВК отклонил параметры входа. Выбери другой способ.");
        if (code == 8 || code == 10 || matches(known, "temporarily_unavailable",
                "server_error")) return failure(Result.UNAVAILABLE, code, "UNAVAILABLE",
                "Сервис входа ВК временно недоступен. Попробуй позже.");
        // Anything unrecognised falls through to REJECTED with reason OTHER.
        return failure(Result.REJECTED, code, "OTHER",
                "ВК не подтвердил вход. Попробуй другой способ.");
    }

    private static boolean matches(Set<String> values, String... wanted) {
        for (String item : wanted) if (values.contains(item)) return true;
        return false;
    }

    /**
     * Errors may sit at the top level or inside "response". isNull is also true for a missing key,
     * so !isNull("error") means an error value is present. For a nested error, _http and _wait are
     * set on J.copy(response) so that status and wait still reach error. A status of 400 or more
     * with no error body also throws. On success, the inner "response" is returned when present.
     */
    static JSONObject checked(JSONObject json, Step step) {
        if (!json.isNull("error") || number(json) != 0) throw error(json, step);
        JSONObject response = json.optJSONObject("response");
        if (response != null && (!response.isNull("error") || number(response) != 0)) {
            JSONObject copy = J.copy(response);
            J.set(copy, "_http", json.optInt("_http"));
            J.set(copy, "_wait", json.optInt("_wait"));
            throw error(copy, step);
        }
        if (json.optInt("_http") >= 400) throw error(json, step);
        return response == null ? json : response;
    }

    /**
     * result and code are fixed at construction, and reason defaults to "OTHER". restart starts
     * true only for EXPIRED. http, subcode and retry stay 0 unless error fills them.
     */
    static final class Failure extends J.Problem {
        final Result result;
        final int code;
        String reason = "OTHER";
        int http;
        int subcode;
        int retry;
        boolean restart;

        Failure(Result result, int code, String text) {
            super(text);
            this.result = result;
            this.code = code;
            restart = result == Result.EXPIRED;
        }
    }

    enum Result {OK, CODE, PASSWORD, VERIFY, BAD_CODE, BAD_LOGIN, EXPIRED, LIMIT,
        UNAVAILABLE, INVALID_REQUEST, UNSUPPORTED, CANCELLED, NETWORK, REJECTED}
    enum Step {START, ACCOUNT, METHODS, SEND, CHECK, PASSWORD, CONFIRM, QR, PROFILE}
}
