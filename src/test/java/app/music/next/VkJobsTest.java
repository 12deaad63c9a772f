/*
 * The network jobs, each through MusicApp and MainActivity as the app joins them, against the
 * stand-in server in stubs/ (standin.VkServer): page messages in, what deliver hands to the page
 * out. The Engine is built with a setup that names the stand-in's client id, secret and feed.
 */
package app.music.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vk.id.captcha.web.VKCaptchaWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VkServer;

@RunWith(RobolectricTestRunner.class)
public class VkJobsTest {
    /**
     * Runs after every test, passed or failed, so no Host is left running into the next test.
     */
    @After public void stop() { Host.stop(); }

    /**
     * Replaced on each app() call, so it always holds the server of the running test; tests read
     * its user records, data and shown() from it.
     */
    static VkServer server;

    /** The app with the stand-in's client and feed, signed in by the given token when there is one. */
    static Host app(String token) throws Exception {
        Host host = new Host();
        server = VkServer.start();
        host.with(J.obj("id", "51000001", "secret", "standin-secret", "version", "5.215", "server", server.feedAddress(), "feedKey", "")).ready();
        if (token != null) {
            // The token sign-in uses id 100, above every id the tests send, so its answer cannot
            // be mixed up with a test's own answers.
            JSONObject answer = host.call(100, "login", J.obj("step", "token", "value", token));
            // The full answer is the assertion message, so a failed token sign-in shows exactly
            // what came back instead of only the missing stage.
            assertEquals(answer.toString(), "done", answer.optJSONObject("value").optString("stage"));
        }
        return host;
    }

    /**
     * Sends one login step with a single named argument under the given id and returns the whole
     * answer, so callers read either value or error.
     */
    static JSONObject login(Host host, int id, String step, String key, String value) {
        return host.call(id, "login", J.obj("step", step, key, value));
    }

    /**
     * Wraps track ids in a JSONArray for the add, remove, list, play and download arguments.
     */
    static JSONArray ids(String... ids) { return new JSONArray(java.util.Arrays.asList(ids)); }

    @Test public void signsInByTokenSwitchesAccountAndLogsOut() throws Exception {
        Host host = app("token-anna");
        // Ids come back as v plus owner and track, e.g. v1_101 for track 101 of owner 1; the
        // server stores the same track as 1_101.
        assertEquals("[\"v1_101\",\"v1_102\",\"v1_103\",\"v1_104\",\"v2_201\"]", host.call(1, "fetch", J.obj("section", "library")).getJSONArray("value").toString());
        assertEquals("Утро", host.current.getJSONObject("tracks").getJSONObject("v1_101").getString("title"));
        // The second token is given as a URL fragment with access_token and expires_in; the
        // answer's id 2 and the current user both show it was read and switched to.
        assertEquals("2", login(host, 2, "token", "value", "#access_token=token-boris&expires_in=0").getJSONObject("value").getString("id"));
        assertEquals("2", host.current.getString("user"));
        // Switching by account id makes user 1 current again without another sign-in.
        host.call(3, "account", J.obj("id", "1"));
        assertEquals("1", host.current.getString("user"));
        // Logout removes the current account, user 1, and leaves the local user, with Boris's
        // account 2 still listed.
        host.call(4, "logout", J.obj());
        JSONObject state = host.current;
        assertEquals("local", state.getString("user"));
        assertEquals("[{\"id\":\"2\",\"name\":\"Борис Пробный\"}]", state.getJSONArray("accounts").toString());
        // A token the server refuses answers with the expired sign-in message, not a separate
        // error.
        assertEquals("Сессия входа истекла. Введи номер или почту ещё раз.", login(host, 5, "token", "value", "wrong-token").getString("error"));
    }

    @Test public void signsInByPhoneWithCodeAndPassword() throws Exception {
        Host host = app(null);
        // The number is given with spaces, brackets and dashes; the hint masks all but the last
        // four digits, giving +7 *** ***-45-67.
        JSONObject code = login(host, 1, "begin", "login", "+7 (900) 123-45-67").getJSONObject("value");
        assertEquals("code", code.getString("stage"));
        assertEquals("sms", code.getString("method"));
        assertEquals("Код придёт в SMS на +7 *** ***-45-67", code.getString("hint"));
        assertEquals("ВК не принял код. Проверь последний полученный код.", login(host, 2, "code", "value", "000000").getString("error"));
        // The right code is accepted with a space inside, 123 456, and leads to the password step.
        assertEquals("password", login(host, 3, "code", "value", "123 456").getJSONObject("value").getString("stage"));
        assertEquals("ВК не принял пароль. Проверь его и попробуй ещё раз.", login(host, 4, "password", "value", "wrong").getString("error"));
        // A wrong password ends the flow, as the server has used the checked code.
        assertEquals("code", login(host, 5, "begin", "login", "+79001234567").getJSONObject("value").getString("stage"));
        // Second run: the digits-only number, the code and the right password return the user's
        // name and make user 1 current.
        login(host, 6, "code", "value", "123456");
        assertEquals("Анна Тестова", login(host, 7, "password", "value", "anna-pass").getJSONObject("value").getString("name"));
        assertEquals("1", host.current.getString("user"));
    }

    @Test public void secondFactorSignInAndExpiredTokenRefreshed() throws Exception {
        Host host = app(null);
        // An email login asks for the password first; the code follows only after the password, as
        // a second factor.
        assertEquals("password", login(host, 1, "begin", "login", "boris@example.com").getJSONObject("value").getString("stage"));
        assertEquals("code", login(host, 2, "password", "value", "boris-pass").getJSONObject("value").getString("stage"));
        assertEquals("done", login(host, 3, "code", "value", "654321").getJSONObject("value").getString("stage"));
        // The data lets this user's tokens expire after two seconds: api refreshes it once.
        Thread.sleep(2100);
        // Sleeping 2100 ms puts the fetch 100 ms past the two-second expiry; the answer must still
        // be user 2's library, v2_201 and v2_202.
        assertEquals("[\"v2_201\",\"v2_202\"]", host.call(4, "fetch", J.obj("section", "library")).getJSONArray("value").toString());
    }

    @Test public void answersPictureAndPageChecks() throws Exception {
        Host host = app("token-anna");
        // Posted without waiting for the answer, since the search stops at a picture check the
        // test has to pass first.
        host.post(J.obj("id", 1, "op", "fetch", "args", J.obj("section", "search", "query", "ветер")).toString());
        // The dialog appears only after the request reaches the server, so the test polls for it
        // for up to 20 seconds.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20_000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) view.getChildAt(1)).setText(server.shown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer to id 1 arrives only after the check is passed with OK.
        assertEquals("[\"v1_101\",\"v1_102\",\"v-5_304\"]", host.answer(1).getJSONArray("value").toString());

        // A page check opens the captcha window; the page's button hands its token to the bridge.
        host.post(J.obj("id", 2, "op", "fetch", "args", J.obj("section", "popular")).toString());
        // A one-slot array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        host.until(() -> (opened[0] = shadowOf(host.app).getNextStartedActivity()) != null, 20_000);
        // The captcha activity is built from the intent the app started; its content view's first
        // child is the WebView that loaded the check page.
        VKCaptchaWebViewActivity window = Robolectric.buildActivity(VKCaptchaWebViewActivity.class, opened[0]).setup().get();
        WebView web = (WebView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        // The page the WebView last loaded is fetched again over HTTP so the test can read the
        // token written into it.
        String page = new String(read(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        // (?s) lets .* span line breaks; the whole page is replaced by the argument of its
        // VKCaptcha.token('...') call.
        String token = page.replaceFirst("(?s).*VKCaptcha.token\\('([^']+)'\\).*", "$1");
        Object bridge = shadowOf(web).getJavascriptInterface("VKCaptcha");
        // The token method of the VKCaptcha JavaScript interface is called by reflection, as the
        // page's button would; setAccessible lets the call pass if the bridge's class is not
        // public.
        java.lang.reflect.Method method = bridge.getClass().getMethod("token", String.class);
        method.setAccessible(true);
        method.invoke(bridge, token);
        // The popular section answers only once the token reaches the bridge.
        assertEquals("[\"v-5_301\",\"v-5_302\",\"v1_101\"]", host.answer(2).getJSONArray("value").toString());
    }

    /**
     * Reads the whole body at an address and closes the stream by try-with-resources; used for the
     * captcha page and for the uploaded file.
     */
    static byte[] read(String address) throws Exception {
        try (java.io.InputStream in = new URL(address).openStream()) { return in.readAllBytes(); }
    }

    @Test public void fetchesEachSection() throws Exception {
        Host host = app("token-anna");
        // Library and lists are fetched first; the lists fetch fills current's lists map, where
        // p1_1 is then read.
        host.call(1, "fetch", J.obj("section", "library"));
        host.call(2, "fetch", J.obj("section", "lists"));
        assertEquals("В дорогу", host.current.getJSONObject("lists").getJSONObject("p1_1").getString("title"));
        assertEquals("[\"v1_101\",\"v2_201\"]", host.call(3, "fetch", J.obj("section", "playlist", "id", "p1_1")).getJSONArray("value").toString());
        // Owner -5's page yields five track ids.
        assertEquals(5, host.call(4, "fetch", J.obj("section", "page", "owner", "-5")).getJSONArray("value").length());
        assertEquals("Борис Пробный", host.call(5, "fetch", J.obj("section", "friends")).getJSONArray("value").getJSONObject(0).getString("title"));
        assertEquals("Музыка дня", host.call(6, "fetch", J.obj("section", "groups")).getJSONArray("value").getJSONObject(0).getString("title"));
        assertEquals("[\"v-5_302\",\"v-5_303\",\"v-5_304\"]", host.call(7, "fetch", J.obj("section", "snippets")).getJSONArray("value").toString());
        JSONObject state = host.current;
        // Snippets also fill snippetGroups: each group has a title and its ids, here two and one,
        // the same three ids the fetch returned.
        assertEquals("[{\"title\":\"Новое\",\"ids\":[\"v-5_302\",\"v-5_303\"]},{\"title\":\"Подборка 2\",\"ids\":[\"v-5_304\"]}]", state.getJSONArray("snippetGroups").toString());
        assertTrue(state.getJSONObject("tracks").getJSONObject("v-5_302").getBoolean("previewAvailable"));
        assertEquals("[\"v-5_303\",\"v-5_304\",\"v-5_305\",\"v2_202\"]", host.call(8, "fetch", J.obj("section", "recommend")).getJSONArray("value").toString());
        // Similar: the same artist first.
        assertEquals("[\"v1_102\",\"v-5_304\",\"v-5_303\",\"v-5_305\",\"v2_202\"]", host.call(9, "fetch", J.obj("section", "similar", "id", "v1_101")).getJSONArray("value").toString());
        // refresh with a single id answers with just that id.
        assertEquals("[\"v-5_301\"]", host.call(10, "fetch", J.obj("section", "refresh", "id", "v-5_301")).getJSONArray("value").toString());
        assertEquals("Утро встаёт\nнад рекой", host.call(11, "fetch", J.obj("section", "lyrics", "id", "v1_101")).getString("value"));
        // A track without lyrics answers with an error, not an empty value.
        assertEquals("Для этой записи нет текста.", host.call(12, "fetch", J.obj("section", "lyrics", "id", "v1_102")).getString("error"));
    }

    @Test public void findsStationsAndCountries() throws Exception {
        Host host = app(null);
        JSONArray stations = host.call(1, "fetch", J.obj("section", "radio", "country", "RU")).getJSONArray("value");
        JSONObject tracks = host.current.getJSONObject("tracks");
        assertEquals("Ретро", tracks.getJSONObject(stations.getString(0)).getString("title"));
        // A station's artist field joins country and stream format with a middle dot.
        assertEquals("Россия · WAV", tracks.getJSONObject(stations.getString(1)).getString("artist"));
        assertEquals(2, stations.length());
        // Broken stations are left out unless asked for.
        assertEquals(1, host.call(2, "fetch", J.obj("section", "radio", "query", "kaputt", "broken", true)).getJSONArray("value").length());
        assertEquals(0, host.call(3, "fetch", J.obj("section", "radio", "query", "kaputt")).getJSONArray("value").length());
        // Countries come as title and code pairs, Germany before Russia.
        assertEquals("[{\"title\":\"Германия\",\"code\":\"DE\"},{\"title\":\"Россия\",\"code\":\"RU\"}]", host.call(4, "fetch", J.obj("section", "countries")).getJSONArray("value").toString());
    }

    @Test public void addsAndRemovesFromTheVkLibrary() throws Exception {
        Host host = app("token-anna");
        host.call(1, "fetch", J.obj("section", "page", "owner", "-5"));
        host.call(2, "add", J.obj("ids", ids("v-5_301")));
        // Adding completes later, so the test waits until the state's library starts with v-5_301
        // and has six entries, the five from before plus one.
        host.until(() -> host.current.optJSONArray("library").optString(0).equals("v-5_301") && host.current.optJSONArray("library").length() == 6, 10_000);
        // The server keeps ids without the v prefix, and the added track is first in user 1's
        // library.
        assertEquals("-5_301", server.user(1).getJSONArray("library").getString(0));
        host.call(3, "remove", J.obj("ids", ids("v-5_301", "v1_102")));
        // Removing two of six leaves four; the server list no longer has 1_102 or -5_301.
        host.until(() -> host.current.optJSONArray("library").length() == 4, 10_000);
        assertEquals("[\"1_101\",\"1_103\",\"1_104\",\"2_201\"]", server.user(1).getJSONArray("library").toString());
    }

    @Test public void managesVkPlaylists() throws Exception {
        Host host = app("token-anna");
        host.call(1, "fetch", J.obj("section", "library"));
        // saveList with vk true makes a VK list; it becomes p1_2, the second of owner 1 after
        // p1_1.
        assertTrue(host.call(2, "saveList", J.obj("name", "Новый", "vk", true, "ids", ids("v1_101"))).getBoolean("value"));
        host.until(() -> host.current.optJSONObject("lists").has("p1_2"), 10_000);
        // Like a person, the test waits for the list of lists that each change refreshes: a change
        // made while an older refresh is still out can meet that refresh's count.
        host.settle(500);
        host.call(3, "fetch", J.obj("section", "playlist", "id", "p1_2"));
        // addList puts v1_102 in, detach then takes v1_101 out, leaving only 1_102 on the server.
        assertTrue(host.call(4, "addList", J.obj("id", "p1_2", "ids", ids("v1_102"))).getBoolean("value"));
        host.settle(500);
        assertTrue(host.call(5, "detach", J.obj("id", "p1_2", "ids", ids("v1_101"))).getBoolean("value"));
        host.settle(500);
        // saveList with an id renames that list rather than making a new one.
        assertTrue(host.call(6, "saveList", J.obj("id", "p1_2", "name", "Другое")).getBoolean("value"));
        // The renamed list is the second of user 1's playlists on the server.
        JSONObject list = server.user(1).getJSONArray("playlists").getJSONObject(1);
        assertEquals("Другое", list.getString("title"));
        assertEquals("[\"1_102\"]", list.getJSONArray("ids").toString());
        host.call(8, "dropList", J.obj("id", "p1_2"));
        // Dropping counts as done once either the lists map loses p1_2 or listOrder no longer
        // names it; the server then has one playlist left.
        host.until(() -> !host.current.optJSONObject("lists").has("p1_2") || !host.current.optJSONArray("listOrder").toString().contains("p1_2"), 10_000);
        assertEquals(1, server.user(1).getJSONArray("playlists").length());
    }

    @Test public void editsAVkTrack() throws Exception {
        Host host = app("token-anna");
        host.call(1, "fetch", J.obj("section", "library"));
        host.call(2, "edit", J.obj("id", "v1_101", "name", "Рассвет", "artist", "Северный ветер", "lyrics", "Новый текст"));
        assertEquals("Рассвет", host.current.getJSONObject("tracks").getJSONObject("v1_101").getString("title"));
        host.call(3, "fetch", J.obj("section", "library"));
        // The new title shows at once and still after a fresh library fetch, which comes from the
        // server.
        assertEquals("Рассвет", host.current.getJSONObject("tracks").getJSONObject("v1_101").getString("title"));
        assertEquals("Новый текст", host.call(4, "fetch", J.obj("section", "lyrics", "id", "v1_101")).getString("value"));
        // Editing user 2's track while signed in as user 1 fails with the access error.
        assertEquals("ВК не дал доступ к этому разделу для текущего аккаунта или клиента.", host.call(5, "edit", J.obj("id", "v2_201", "name", "Чужое")).getString("error"));
    }

    @Test public void uploadsADeviceMp3() throws Exception {
        Host host = app("token-anna");
        File mp3 = new File(host.app.getFilesDir(), "mine.mp3");
        // A 70 000-byte body whose first three bytes are ASCII ID3, an ID3 tag header, and the
        // rest zero.
        byte[] body = new byte[70_000];
        System.arraycopy("ID3".getBytes(StandardCharsets.US_ASCII), 0, body, 0, 3);
        Files.write(mp3.toPath(), body);
        // DeviceJobsTest.pick adds the file to the library; the test takes its id from the first
        // library entry.
        String id = DeviceJobsTest.pick(host, mp3).getJSONArray("library").getString(0);
        host.call(1, "edit", J.obj("id", id, "name", "Моя песня", "artist", "Я"));
        // Upload answers with the new VK id, which takes the device track's place at the head of
        // the library and keeps the edited title.
        String uploaded = host.call(2, "upload", J.obj("id", id)).getString("value");
        JSONObject track = host.current.getJSONObject("tracks").getJSONObject(uploaded);
        assertEquals("Моя песня", track.getString("title"));
        assertEquals(uploaded, host.current.getJSONArray("library").getString(0));
        // The uploaded file is read back from the upload address, named by the id without its
        // leading v, and must be all 70 000 bytes.
        assertEquals(70_000, read("https://cs1.userapi.com/upload/" + uploaded.substring(1) + ".mp3").length);
        // A WAV file added the same way is refused with the MP3-only message.
        assertEquals("Для загрузки выбери MP3.", host.call(3, "upload", J.obj("id", DeviceJobsTest.pick(host, Host.wav(new File(host.app.getFilesDir(), "a.wav"), 1)).getJSONArray("library").getString(0))).getString("error"));
    }

    @Test public void startsExtendsAndTunesTheMix() throws Exception {
        Host host = app("token-anna");
        assertTrue(host.call(1, "mixStart", J.obj()).getBoolean("value"));
        // mixStart fills the queue with three tracks.
        assertEquals("[\"v-5_301\",\"v-5_302\",\"v-5_303\"]", host.current.getJSONObject("queue").getJSONArray("ids").toString());
        // Three left to play: the mix is extended with the next batch while it plays.
        host.until(() -> host.current.optJSONObject("queue").optJSONArray("ids").length() == 6, 20_000);
        // The sixth id, v2_202, is the last of the added batch.
        assertEquals("v2_202", host.current.getJSONObject("queue").getJSONArray("ids").getString(5));
        JSONObject settings = host.call(2, "mixSettings", J.obj()).getJSONObject("value");
        assertEquals("common", settings.getString("station"));
        assertEquals(1, settings.getJSONArray("groups").length());
        // Restarting with the calm mood chosen marks that option selected in the first group of
        // the settings.
        assertTrue(host.call(3, "mixStart", J.obj("station", "common", "choices", J.obj("mood", ids("calm")))).getBoolean("value"));
        assertTrue(host.call(4, "mixSettings", J.obj()).getJSONObject("value").getJSONArray("groups").getJSONObject(0).getJSONArray("options").getJSONObject(0).getBoolean("selected"));
        assertTrue(host.call(5, "mixRetry", J.obj()).getBoolean("value"));
    }

    @Test public void broadcastsThePlayingTrack() throws Exception {
        Host host = app("token-anna");
        host.call(1, "fetch", J.obj("section", "library"));
        // Broadcast is turned on before play; the test then waits until user 1's record on the
        // server names the track, as 1_101.
        host.call(2, "prefs", J.obj("name", "broadcast", "value", true));
        host.call(3, "play", J.obj("id", "v1_101", "ids", ids("v1_101")));
        host.until(() -> !server.user(1).optString("broadcast").isEmpty(), 20_000);
        assertEquals("1_101", server.user(1).getString("broadcast"));
    }

    @Test public void downloadsStreamsAndHlsAndControlsJobs() throws Exception {
        Host host = app("token-anna");
        host.call(1, "fetch", J.obj("section", "library"));
        host.call(2, "download", J.obj("ids", ids("v1_103"), "name", "file"));
        // The track's file flag turns true when the download ends; the file lands in the no-backup
        // files under user-1/file.
        host.until(() -> host.current.optJSONObject("tracks").optJSONObject("v1_103").optBoolean("file"), 20_000);
        File[] saved = new File(host.app.getNoBackupFilesDir(), "user-1/file").listFiles();
        assertEquals(1, saved.length);
        // The saved name ends in .ts, the one file holding the HLS segments.
        assertTrue(saved[0].getName().endsWith(".ts"));
        JSONObject track = null;
        for (int i = 0; i < server.data.getJSONArray("tracks").length(); i++) if (server.data.getJSONArray("tracks").getJSONObject(i).getInt("id") == 103) track = server.data.getJSONArray("tracks").getJSONObject(i);
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        clear.write(VkServer.segment(track, 0)); clear.write(VkServer.segment(track, 1));
        assertTrue(java.util.Arrays.equals(clear.toByteArray(), Files.readAllBytes(saved[0].toPath())));

        // A job whose stream is gone fails, and a retry fails again; cancel and forget end it.
        host.call(3, "download", J.obj("ids", ids("v1_101", "v1_104"), "name", "cache"));
        // Index 1 is the new job; index 0 is the finished file download.
        host.until(() -> job(host, 1).optString("status").equals("failed"), 20_000);
        // v1_101 is cached although the job fails, so the failure comes from v1_104.
        assertTrue(host.current.getJSONObject("tracks").getJSONObject("v1_101").getBoolean("cache"));
        String job = job(host, 1).getString("id");
        host.call(4, "job", J.obj("id", job, "name", "retry"));
        host.until(() -> job(host, 1).optString("status").equals("failed"), 20_000);
        host.call(5, "job", J.obj("id", job, "name", "cancel"));
        assertEquals("cancelled", job(host, 1).getString("status"));
        host.call(6, "job", J.obj("id", job, "name", "forget"));
        // Forget removes the job, leaving only the first download.
        assertEquals(1, host.current.getJSONArray("jobs").length());
        host.call(7, "download", J.obj("ids", ids("v1_102"), "name", "file"));
        // The new download takes index 1 again, since the forgotten job is gone.
        job = job(host, 1).getString("id");
        host.call(8, "job", J.obj("id", job, "name", "pause"));
        // Paused straight after starting; resume then lets the job finish.
        assertEquals("paused", job(host, 1).getString("status"));
        host.call(9, "job", J.obj("id", job, "name", "resume"));
        host.until(() -> job(host, 1).optString("status").equals("done"), 20_000);
        host.call(10, "clearCache", J.obj("ids", ids("v1_101")));
        // clearCache turns the cache flag off; deleteFiles then removes the saved file from disk.
        assertFalse(host.current.getJSONObject("tracks").getJSONObject("v1_101").getBoolean("cache"));
        host.call(11, "deleteFiles", J.obj("ids", ids("v1_103")));
        assertFalse(saved[0].exists());
    }

    /**
     * optJSONObject gives null when the index is past the end of the jobs list.
     */
    static JSONObject job(Host host, int index) { return host.current.optJSONArray("jobs").optJSONObject(index); }

    @Test public void refusesTheFeedAndACodeSignedByAnother() throws Exception {
        Host host = app("token-anna");
        // The news feed fails its signature check, so no premium is granted.
        assertEquals("Не удалось проверить подпись.", host.call(1, "news", J.obj()).getString("error"));
        // A redeem code whose signature cannot be verified gets the same error, and premium stays
        // false.
        assertEquals("Не удалось проверить подпись.", host.call(2, "redeem", J.obj("code", "eyJhcHAiOiJhdWRpb3RyYWNrcy5hcHAifQ.c2lnbg")).getString("error"));
        assertFalse(host.current.getJSONObject("news").getBoolean("premium"));
    }
}
