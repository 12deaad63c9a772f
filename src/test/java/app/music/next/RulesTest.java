/*
 * The rules the jobs rest on, each group able to fail for a real fault: Library's stored-format
 * upgrade, address choice and play length; Net.decode and retrySeconds; Captcha's challenge loop;
 * SignIn's reply classification; CodeMethods' ordering and waits; Catalog.pages' paging checks;
 * Tone's headroom and pass-through; Vk's QR link parsing. VK's replies come from a Net that
 * answers from a list, and the device's part from a Platform that answers only what these ask.
 */
package app.music.next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    /** Answers each request with the next reply the test gives, and keeps what was sent. */
    static final class Replies extends Net {
        /**
         * Each raw address in the order requested, for tests that count or check the calls.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * J.copy of each request's fields, kept in the same order as urls, so a test can check
         * what each retry carried.
         */
        final List<JSONObject> sent = new ArrayList<>();
        final Answer answer;
        Replies(Answer answer) { this.answer = answer; }
        interface Answer { Object apply(String url) throws Exception; }
        /**
         * The post flag and cookies are ignored; the reply depends only on answer, and anything
         * answer throws reaches the caller as a failed request.
         */
        @Override Object request(String raw, JSONObject fields, boolean post, ChallengeCookie cookies) throws Exception {
            urls.add(raw); sent.add(J.copy(fields));
            return answer.apply(raw);
        }
    }

    /** The device's part: a data folder, sealing as is, and the given answers to VK's checks. */
    static Platform device(File dir, List<String> asked, String... answers) {
        // A one-element array so the lambda can advance it; each challenge takes the next answer,
        // and one more than given throws ArrayIndexOutOfBoundsException.
        int[] next = {0};
        return (Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[]{Platform.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "dataDir": return dir;
                // Sealing hands back its argument unchanged, so anything stored stays readable as
                // written.
                case "seal": case "unseal": return args[0];
                // Records the second and third arguments joined by a space; in the captcha test
                // these are the address shown and a flag that is false for a picture and true for
                // a page.
                case "challenge": asked.add(args[1] + " " + args[2]); return answers[next[0]++];
                case "dark": return false;
                // Any other method gets null, which the proxy turns into a NullPointerException if
                // that method returns a primitive.
                default: return null;
            }
        });
    }

    /**
     * deleteOnExit removes the directory only if it is empty when the JVM exits.
     */
    static File folder() throws Exception { File dir = Files.createTempDirectory("rules").toFile(); dir.deleteOnExit(); return dir; }

    static <T extends Throwable> T fails(Class<T> type, ThrowingRunnable run) {
        // The expected throwable is returned cast, so a test can read its fields; any other
        // throwable becomes an AssertionError with it as the cause.
        try { run.run(); } catch (Throwable e) { if (type.isInstance(e)) return type.cast(e); throw new AssertionError("expected " + type.getSimpleName() + ", got " + e, e); }
        // Reached only when run returned normally.
        throw new AssertionError("expected " + type.getSimpleName());
    }
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void libraryUpgradesTheOldFormatAndPicksAddressesAndLengths() throws Exception {
        File root = folder(), dir = new File(root, "user-local"), file = new File(root, "a.mp3");
        Files.write(file.toPath(), new byte[]{1});
        // The old layout: snippets and mix at the top level, a remote on both tracks, five eq
        // prefs plus volume, and a job left running.
        J.save(new File(dir, "library.json"), new JSONObject("{\"snippets\":[\"v1_2\",\"f9\"],\"mix\":{},\"tracks\":{"
                + "\"v1_2\":{\"remote\":\"https://x/a\"},\"f9\":{\"remote\":\"https://x/b\"}},"
                + "\"prefs\":{\"eq0\":2,\"eq1\":4,\"eq2\":0,\"eq3\":0,\"eq4\":-2,\"volume\":1},\"jobs\":[{\"status\":\"running\"}]}"));
        J.save(new File(dir, "player.json"), new JSONObject("{\"clip\":true,\"pos\":5000,\"mix\":true}"));
        Library library = new Library(root, "local");
        JSONObject vk = library.tracks.getJSONObject("v1_2"), device = library.tracks.getJSONObject("f9");
        // The two tracks differ only in id, so the id alone decides that v1_2 loses its remote and
        // is marked needsFull while f9 keeps its remote.
        assertFalse(vk.has("remote")); assertTrue(vk.optBoolean("needsFull"));
        assertEquals("https://x/b", device.getString("remote")); assertFalse(device.has("needsFull"));
        assertFalse(library.db.has("snippets") || library.db.has("mix") || library.q.has("clip") || library.q.has("mix") || library.prefs.has("volume"));
        // The pos of 5000 from player.json comes back as 0.
        assertEquals(0, library.q.getInt("pos"));
        // The five old values 2, 4, 0, 0 and -2 sit at bands 0, 2, 4, 6 and 8, each odd band
        // between is their mean (3, 2, 0, -1), and band 9 repeats band 8; replace strips ".0" so
        // doubles compare as whole numbers.
        assertEquals("[2,3,4,2,0,0,0,-1,-2,-2]", library.prefs.getJSONArray("bands").toString().replace(".0", ""));
        assertTrue(library.prefs.getBoolean("eqOn"));
        assertEquals("paused", library.db.getJSONArray("jobs").getJSONObject(0).getString("status"));
        // A user name holding ../ is refused with J.Problem.
        assertThrowsProblem(() -> new Library(root, "../local"));

        // local, file, cache, remote: a missing file, a content: address outside local and plain
        // http are passed over.
        assertEquals(file.toURI().toString(), library.address(J.obj("local", "http://x/a", "file", new File(root, "gone.mp3").toURI().toString(), "cache", file.toURI().toString(), "remote", "https://x/c")));
        // A content: address under file is passed over, and "file:%zz" cannot be decoded, so
        // remote is used.
        assertEquals("https://x/c", library.address(J.obj("file", "content://x/a", "cache", "file:%zz", "remote", "https://x/c")));
        // Under local, a content: address is accepted.
        assertEquals("content://x/a", library.address(J.obj("local", "content://x/a", "remote", "https://x/c")));
        // With only a plain http remote there is no address, and the result is an empty string.
        assertEquals("", library.address(J.obj("remote", "http://x/c")));

        JSONObject preview = J.obj("ms", 200000, "previewUrl", "https://x/p", "previewMs", 15000, "remote", "https://x/c");
        // With clip unset the full 200000 ms is played, preview or not.
        assertEquals(200000, library.playLength(preview));
        J.set(library.q, "clip", true);
        // With clip on, a track that has a preview plays previewMs from previewUrl.
        assertEquals(15000, library.playLength(preview)); assertEquals("https://x/p", library.source(preview));
        // With clip on and no preview, the length is capped at 30000: 12000 stays 12000 and 200000
        // becomes 30000.
        assertEquals(12000, library.playLength(J.obj("ms", 12000))); assertEquals(30000, library.playLength(J.obj("ms", 200000)));
        // With no ms at all the length falls back to 30000.
        assertEquals(30000, library.playLength(J.obj()));
    }

    static void assertThrowsProblem(ThrowingRunnable run) { fails(J.Problem.class, run); }

    @Test public void netDecodesStatusesAndRetryAfter() throws Exception {
        fails(Net.Temporary.class, () -> Net.decode(false, 503, 0, null));
        // With the first argument false, 503 and 429 throw Net.Temporary; with it true, a 429
        // comes back as an object.
        fails(Net.Temporary.class, () -> Net.decode(false, 429, 0, stream("{}")));
        JSONObject limited = (JSONObject) Net.decode(true, 429, 7, stream("{\"error\":{\"retry_after\":30}}"));
        assertEquals("too_many_requests", limited.getString("error"));
        // The status goes to _http, the third argument to _wait, and retry_after is lifted out of
        // the nested error.
        assertEquals(429, limited.getInt("_http")); assertEquals(7, limited.getInt("_wait")); assertEquals(30, limited.getInt("retry_after"));
        // A body that is not JSON still gives an object, with no retry_after.
        assertFalse(((JSONObject) Net.decode(true, 429, 0, stream("not json"))).has("retry_after"));
        assertThrowsProblem(() -> Net.decode(false, 302, 0, stream("{}")));
        // A 302, and a 200 with no body, are Problems rather than Temporary.
        assertThrowsProblem(() -> Net.decode(false, 200, 0, null));
        JSONObject auth = (JSONObject) Net.decode(true, 401, 3, stream("{\"error\":\"invalid_client\"}"));
        assertEquals(401, auth.getInt("_http")); assertEquals(3, auth.getInt("_wait"));
        // A 200 answer carries no _http.
        assertFalse(((JSONObject) Net.decode(false, 200, 3, stream("{\"response\":1}"))).has("_http"));
        // A top-level array comes back as a JSONArray.
        assertEquals(2, ((JSONArray) Net.decode(true, 200, 0, stream("[1,2]"))).length());
        assertTrue(Net.authUrl("https://api.vk.ru/method/auth.refreshTokens")); assertFalse(Net.authUrl("https://api.vk.ru/method/audio.get"));

        assertEquals(0, Net.retrySeconds(null, 0));
        // The number is trimmed before it is read, a negative becomes 0 and unreadable text gives
        // 0.
        assertEquals(120, Net.retrySeconds(" 120 ", 0));
        assertEquals(0, Net.retrySeconds("-5", 0));
        assertEquals(2, Net.retrySeconds("Wed, 21 Oct 2037 07:28:00 GMT", System.currentTimeMillis() + 1500));
        assertEquals(0, Net.retrySeconds("soon", 0));
    }

    static java.io.InputStream stream(String text) { return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Error 14 with a sid, an image address and a ts, answered by a picture challenge.
     */
    static final String PICTURE = "{\"error\":{\"error_code\":14,\"captcha_sid\":\"77\",\"captcha_img\":\"https://api.vk.ru/captcha.php?sid=77\",\"captcha_ts\":\"123\"}}";

    @Test public void captchaAnswersChallengesAndGivesUp() throws Exception {
        List<String> asked = new ArrayList<>();
        // A picture, then a page: the page's answer is a success_token and the picture's sid and
        // ts are not carried over.
        String[] replies = {PICTURE, "{\"error\":{\"error_code\":14,\"redirect_uri\":\"https://id.vk.ru/check?x=1\"}}", "{\"response\":[1]}"};
        int[] at = {0};
        // Replies are given in order whatever the address.
        Replies net = new Replies(url -> new JSONObject(replies[at[0]++]));
        JSONObject params = J.obj("q", "a");
        // The answers " key " and "token" answer the picture and then the page.
        Captcha captcha = new Captcha(device(folder(), asked, " key ", "token"), net);
        assertEquals("[1]", captcha.request("https://api.vk.ru/method/audio.search", params).getJSONArray("response").toString());
        assertEquals(Arrays.asList("https://api.vk.ru/captcha.php?sid=77 false", "https://id.vk.ru/check?x=1 true"), asked);
        // The retry carries the sid, the ts and the trimmed key "key" beside the caller's own
        // field.
        assertEquals(J.obj("q", "a", "captcha_sid", "77", "captcha_ts", "123", "captcha_key", "key").toString(), net.sent.get(1).toString());
        // After the page, only success_token is added; the picture's sid and ts are gone.
        assertEquals(J.obj("q", "a", "success_token", "token").toString(), net.sent.get(2).toString());
        // The caller's params object is never changed.
        assertEquals("{\"q\":\"a\"}", params.toString());

        // An address off VK's hosts is never shown; an empty answer cancels; a fourth challenge
        // stops after four requests.
        List<String> none = new ArrayList<>();
        Replies foreign = new Replies(url -> new JSONObject("{\"error\":{\"error_code\":14,\"captcha_sid\":\"1\",\"captcha_img\":\"https://vk.ru.evil.com/c.png\"}}"));
        // The image host only begins with vk.ru, so the request fails with a Problem and the empty
        // asked list shows that no challenge was asked.
        assertThrowsProblem(() -> new Captcha(device(folder(), none), foreign).request("https://api.vk.ru/method/a", J.obj()));
        assertTrue(none.isEmpty());
        Replies always = new Replies(url -> new JSONObject(PICTURE));
        // An empty answer ends with Captcha.Stopped.
        fails(Captcha.Stopped.class, () -> new Captcha(device(folder(), none, ""), always).request("https://api.vk.ru/method/a", J.obj()));
        Replies again = new Replies(url -> new JSONObject(PICTURE));
        Captcha.Stopped stopped = fails(Captcha.Stopped.class, () -> new Captcha(device(folder(), none, "a", "b", "c"), again).request("https://api.vk.ru/method/a", J.obj()));
        assertEquals("ВК снова запросил проверку. Попробуй позже.", stopped.getMessage());
        // Three answers and a fourth picture: four requests in all before Stopped.
        assertEquals(4, again.urls.size());
        // Captcha.trusted refuses a non-default port and a look-alike domain, and accepts a vk.com
        // subdomain.
        assertFalse(Captcha.trusted("https://vk.ru:8443/a")); assertFalse(Captcha.trusted("https://notvk.com/a")); assertTrue(Captcha.trusted("https://id.vk.com/a"));
    }

    static SignIn.Failure failure(String json, SignIn.Step step) {
        // Returns the Failure thrown by SignIn.checked so its fields can be read.
        return fails(SignIn.Failure.class, () -> SignIn.checked(new JSONObject(json), step));
    }

    @Test public void signInClassifiesReplies() throws Exception {
        SignIn.Failure limit = failure("{\"error\":{\"error_code\":5},\"_http\":429,\"_wait\":60}", SignIn.Step.PASSWORD);
        // Error code 5 with _http 429 is LIMIT; retry comes from _wait and http from _http.
        assertEquals(SignIn.Result.LIMIT, limit.result); assertEquals(60, limit.retry); assertEquals(429, limit.http);
        assertTrue(limit.getMessage().startsWith("Повтори вход после "));
        SignIn.Failure expired = failure("{\"error\":\"invalid_sid\"}", SignIn.Step.CHECK);
        // At CHECK, invalid_sid is EXPIRED, its reason upper-cased and restart set.
        assertEquals(SignIn.Result.EXPIRED, expired.result); assertEquals("INVALID_SID", expired.reason); assertTrue(expired.restart);
        assertEquals(SignIn.Result.BAD_CODE, failure("{\"error\":\"invalid_grant\"}", SignIn.Step.CHECK).result);
        SignIn.Failure login = failure("{\"error\":\"invalid_grant\"}", SignIn.Step.PASSWORD);
        // The same invalid_grant is BAD_CODE at CHECK and BAD_LOGIN at PASSWORD, so the step
        // decides.
        assertEquals(SignIn.Result.BAD_LOGIN, login.result); assertEquals("INVALID_GRANT", login.reason);
        assertEquals(SignIn.Result.BAD_LOGIN, failure("{\"error\":\"x\",\"error_description\":\"Неверный пароль, too many attempts\"}", SignIn.Step.PASSWORD).result);
        // A description holding the password phrase is BAD_LOGIN even when it also mentions too
        // many attempts; "Too many attempts" alone is LIMIT.
        assertEquals(SignIn.Result.LIMIT, failure("{\"error\":\"x\",\"error_description\":\"Too many attempts\"}", SignIn.Step.PASSWORD).result);
        assertEquals(SignIn.Result.VERIFY, failure("{\"error\":\"need_validation\"}", SignIn.Step.PASSWORD).result);
        assertEquals(SignIn.Result.VERIFY, failure("{\"error\":\"need_authcheck\",\"validation_type\":\"2fa_sms\"}", SignIn.Step.ACCOUNT).result);
        // need_authcheck is VERIFY only when validation_type is present; without it, it is
        // BAD_LOGIN.
        assertEquals(SignIn.Result.BAD_LOGIN, failure("{\"error\":\"need_authcheck\"}", SignIn.Step.ACCOUNT).result);
        SignIn.Failure nested = failure("{\"response\":{\"error\":{\"error_code\":1110,\"error_subcode\":4}},\"_http\":200,\"_wait\":9}", SignIn.Step.CHECK);
        // An error nested inside response is found even under _http 200: code 1110 is BAD_CODE
        // with subcode 4.
        assertEquals(SignIn.Result.BAD_CODE, nested.result); assertEquals(4, nested.subcode); assertEquals(200, nested.http); assertEquals(9, nested.retry);
        assertEquals(SignIn.Result.REJECTED, failure("{\"_http\":403}", SignIn.Step.START).result);
        // A bare 403 is REJECTED, and error "10" at START is UNAVAILABLE.
        assertEquals(SignIn.Result.UNAVAILABLE, failure("{\"error\":\"10\"}", SignIn.Step.START).result);
        // Success gives the inner response alone, with _http dropped.
        assertEquals("{\"sid\":\"s\"}", SignIn.checked(new JSONObject("{\"response\":{\"sid\":\"s\"},\"_http\":200}"), SignIn.Step.START).toString());
    }

    @Test public void codeMethodsPutReadyOnesFirstAndKeepWaits() throws Exception {
        CodeMethods methods = new CodeMethods();
        // Offered at 10000 ms: sms with priority 1 and a 60-second timeout, vk_push with priority
        // 2, a plain string "email", and fax with priority 0.
        methods.offered(new JSONObject("{\"methods\":[{\"name\":\"sms\",\"priority\":1,\"timeout\":60,\"info\":\"+7 ***\"},{\"name\":\"vk_push\",\"priority\":2},\"email\",{\"name\":\"fax\",\"priority\":0}]}"), 10_000);
        // vk_push is named "push" here, and comes first while sms is still waiting.
        assertEquals("push", methods.first(10_000));
        JSONObject screen = methods.screen("sms", "", 10_000, false);
        // sms is placed last while its wait runs, and fax does not appear at all.
        assertEquals("[\"push\",\"email\",\"sms\"]", screen.getJSONArray("methods").toString());
        assertEquals(60, screen.getLong("wait")); assertEquals("+7 ***", methods.hint("sms"));
        assertFalse(methods.contains("fax"));
        // The deadline is 10000 + 60000 = 70000; at 68500 ms, 1.5 s remain and 2 is given, so the
        // wait rounds up.
        assertEquals(2, methods.waitSeconds("sms", 68_500));
        // Once the wait is over, sms is first again.
        assertEquals("sms", methods.first(70_000));
        // A new offer keeps the later deadline and the hint, and a shorter timeout cannot shorten it.
        methods.offered(new JSONObject("{\"verification_methods\":[{\"verification_method\":\"sms\",\"timeout\":5}]}"), 20_000);
        // The timeout of 5 would end at 25000, but the deadline stays 70000: (70000 - 20000) /
        // 1000 = 50; push is dropped because it was not offered again.
        assertEquals(50, methods.waitSeconds("sms", 20_000)); assertFalse(methods.contains("push"));
        methods.offered(J.obj(), 20_000);
        // An offer with no methods keeps the earlier list.
        assertTrue(methods.contains("sms"));
        assertEquals("max_messenger", CodeMethods.name("max"));
    }

    @Test public void catalogPagesStopAtTheTotalAndRefuseBrokenLists() throws Exception {
        // Pages of two with a total of five: 0, 2, 4, then the total is reached.
        List<String> pages = new ArrayList<>(Arrays.asList("[{\"owner_id\":1,\"id\":1},{\"owner_id\":1,\"id\":2}]", "[{\"owner_id\":1,\"id\":3},{\"owner_id\":1,\"id\":4}]", "[{\"owner_id\":1,\"id\":5}]"));
        Catalog catalog = catalog(pages, 5);
        // Total 5 and pages of 2: offsets 0, 2 and 4 give 5 items.
        assertEquals(5, catalog.pages("1", "audio.get", J.obj("owner_id", "1"), 2).length());
        // A page that is empty before the total, or one seen already, is refused.
        assertThrowsProblem(() -> catalog(new ArrayList<>(Arrays.asList("[{\"owner_id\":1,\"id\":1},{\"owner_id\":1,\"id\":2}]", "[]")), 5).pages("1", "audio.get", J.obj(), 2));
        // The repeat lists the same two tracks in another order with their keys swapped, and is
        // still caught.
        J.Problem twice = fails(J.Problem.class, () -> catalog(new ArrayList<>(Arrays.asList("[{\"owner_id\":1,\"id\":1},{\"owner_id\":1,\"id\":2}]", "[{\"owner_id\":1,\"id\":2},{\"id\":1,\"owner_id\":1}]")), 5).pages("1", "audio.get", J.obj(), 2));
        assertEquals("ВК дважды вернул одну страницу. Сохранённый список остался на месте.", twice.getMessage());
    }

    /** A Vk signed in by token whose audio.get answers the given pages under the given total. */
    static Catalog catalog(List<String> pages, int total) throws Exception {
        // users.get answers a user, and any other address takes the next page off the list, so
        // each call needs a fresh list.
        Replies net = new Replies(url -> url.endsWith("users.get") ? new JSONObject("{\"response\":[{\"id\":1,\"first_name\":\"A\"}]}")
                : J.obj("response", J.obj("count", total, "items", new JSONArray(pages.remove(0)))));
        Vk vk = new Vk(device(folder(), new ArrayList<>()), net, J.obj("version", "5.215"));
        vk.login(J.obj("step", "token", "value", "abc"));
        return new Catalog(vk, net);
    }

    @Test public void toneKeepsHeadroomAndPassesThroughWhenOff() {
        double[] gains = new double[Tone.N];
        gains[5] = 6; gains[6] = 6;
        // Gains of 6 on bands 5 and 6 give -6 - 6/17, about -6.353; with either flag false, the
        // headroom is 0.
        assertEquals(-6 - 6 / 17.0, Tone.headroom(new Tone.Curve(gains, true, true)), 1e-9);
        assertEquals(0, Tone.headroom(new Tone.Curve(gains, true, false)), 0);
        assertEquals(0, Tone.headroom(new Tone.Curve(gains, false, true)), 0);
        Arrays.fill(gains, 12);
        // Every band at 12 is accepted below, while 13 on one band throws
        // IllegalArgumentException.
        fails(IllegalArgumentException.class, () -> new Tone.Curve(new double[]{13, 0, 0, 0, 0, 0, 0, 0, 0, 0}, true, true));

        short[] loud = new short[2000];
        // A 1 kHz sine at amplitude 32000 and 48000 Hz, close to full scale.
        for (int i = 0; i < loud.length; i++) loud[i] = (short) (Math.sin(i * 2 * Math.PI * 1000 / 48000) * 32000);
        Tone tone = new Tone(48000, 1);
        // With the second argument false, every sample passes through unchanged.
        assertArrayEquals(loud, run(tone, loud, new Tone.Curve(gains.clone(), false, true)));
        // A boost on every band with no pre-gain still stays within 16 bits, through the limiter.
        short[] boosted = run(new Tone(48000, 1), loud, new Tone.Curve(gains, true, false));
        int peak = 0;
        for (short s : boosted) peak = Math.max(peak, Math.abs(s));
        // Every band at +12 with no pre-gain stays within 32767, yet the peak above 20000 shows
        // the output was not cut to silence.
        assertTrue(peak > 20000 && peak <= 32767);
    }

    static short[] run(Tone tone, short[] samples, Tone.Curve curve) {
        // Both buffers use native order, as the processor reads and writes them.
        ByteBuffer in = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder()), out = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        in.asShortBuffer().put(samples);
        tone.process(in, out, curve);
        // flip sets the limit to what process wrote, so reading starts at the first output sample.
        out.flip();
        short[] result = new short[samples.length];
        out.asShortBuffer().get(result);
        return result;
    }

    @Test public void vkReadsOnlyVkQrLinks() {
        // The address is trimmed and q is decoded with %2F to / and %3D to =, while + stays +
        // instead of becoming a space.
        assertEquals("ab+c/=", Vk.qrCode(" https://qr.vk.com/l?x=1&q=ab+c%2F%3D "));
        // Any address that is not plain https on qr.vk.com gives an empty string.
        assertEquals("", Vk.qrCode("http://qr.vk.com/l?q=a"));
        assertEquals("", Vk.qrCode("https://qr.vk.com.evil.com/l?q=a"));
        // User info before the host is refused, as is any explicit port, even 444.
        assertEquals("", Vk.qrCode("https://user@qr.vk.com/l?q=a"));
        assertEquals("", Vk.qrCode("https://qr.vk.com:444/l?q=a"));
        // A repeated q, or one that decodes to a control character, gives nothing, and so does
        // null.
        assertEquals("", Vk.qrCode("https://qr.vk.com/l?q=a&q=b"));
        assertEquals("", Vk.qrCode("https://qr.vk.com/l?q=a%0A"));
        assertEquals("", Vk.qrCode(null));
    }
}
