/*
 * Android host behind the Platform interface that the Engine talks to. onCreate builds the Engine
 * from the client.json asset on the single io thread. Engine calls then arrive as UI work posted
 * to the main-thread handler. Player work goes through dispatch, which queues actions until the
 * Playback service attaches, and starts at most one MediaController connection while waiting.
 * Sessions are sealed with an AES-GCM key held in the Android keystore. state holds the latest
 * player status and is emptied whenever it may be stale.
 */
package app.music.next;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicApp extends Application implements Platform {
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so Engine construction runs off the main thread and in order with any later
     * io tasks.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Written on the io thread and read on the main thread, hence volatile. It stays null until
     * construction succeeds.
     */
    volatile Engine engine;
    volatile JSONObject state = J.obj();
    /**
     * Non-null from the start of a connection attempt until it fails or the service detaches.
     * dispatch uses this to avoid building a second controller.
     */
    private ListenableFuture<MediaController> controller;
    private Playback service;
    /**
     * Player actions that arrived before a service attached. dispatch only touches it from posted
     * main-thread tasks.
     */
    private final List<Consumer<Playback>> waiting = new ArrayList<>();
    MainActivity activity;
    String unit = "", failure = "";

    @Override public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // When the model already begins with the manufacturer, ignoring case, the model is used
        // alone. Otherwise the manufacturer is prefixed. Example: manufacturer "samsung", model
        // "samsung X1" gives "samsung X1", which the next step capitalises to "Samsung X1".
        String device = Build.MODEL.toLowerCase(Locale.ROOT).startsWith(Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
        device = device.isEmpty() ? device : Character.toUpperCase(device.charAt(0)) + device.substring(1);
        Net.androidProfile(Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS[0],
                device, metrics.widthPixels, metrics.heightPixels);
        io.execute(() -> {
            try (InputStream input = getAssets().open("client.json")) {
                engine = new Engine(this, new JSONObject(new String(Net.readLimit(input, 32_000),
                        java.nio.charset.StandardCharsets.UTF_8)), new AndroidNet());
                // engine.ready() is called here only if the activity is already ready by the time
                // this post runs.
                ui.post(() -> { if (activity != null && activity.ready) engine.ready(); });
            } catch (Exception error) {
                // failure keeps the message after the toast, since warn drops it when no activity
                // is alive.
                failure = "Не удалось открыть хранилище. Перезапусти приложение.";
                warn("Не удалось открыть хранилище. Перезапусти приложение.");
            }
        });
    }

    @Override public void send(String message) { withActivity(current -> current.deliver(message)); }
    @Override public String name() { return "android"; }
    @Override public File dataDir() { return getNoBackupFilesDir(); }
    /**
     * Blocks the caller for up to five minutes. It must run off the main thread, because the
     * scanner is opened by a task posted to that thread. Without a live activity, the result is
     * "".
     */
    @Override public String scanQr() throws Exception {
        CompletableFuture<String> opened = new CompletableFuture<>();
        ui.post(() -> {
            MainActivity current = activity;
            if (current == null || current.isFinishing() || current.isDestroyed()) { opened.complete(""); return; }
            current.openScanner(opened);
        });
        try { return opened.get(5, TimeUnit.MINUTES); }
        catch (TimeoutException error) { throw new J.Problem("Сканирование завершено. Открой камеру заново."); }
        catch (ExecutionException error) { throw new J.Problem("Не удалось открыть сканер QR-кодов."); }
        finally {
            // Finishing the future with "" does nothing if a result already arrived. It does
            // release the scanner if the call timed out, and it always asks the activity to close
            // its scanner.
            opened.complete("");
            ui.post(() -> { MainActivity current = activity; if (current != null) current.closeScanner(opened); });
        }
    }
    @Override public boolean dark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A configuration change can arrive before the io thread has created the engine.
        if (engine != null) engine.appearanceChanged();
    }

    /**
     * Reuses the "music.sessions" key if the keystore already holds it. Otherwise it creates an
     * AES key once, limited to GCM with no padding. Everything sealed depends on this key.
     */
    private javax.crypto.SecretKey keyForInstall() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias("music.sessions")) return (javax.crypto.SecretKey) store.getKey("music.sessions", null);
        javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new android.security.keystore.KeyGenParameterSpec.Builder("music.sessions",
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }
    // Sealed data is the 12-byte GCM IV followed by the ciphertext.
    @Override public byte[] seal(byte[] value) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keyForInstall());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(cipher.getIV()); out.write(cipher.doFinal(value)); return out.toByteArray();
    }
    @Override public byte[] unseal(byte[] value) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag with the IV taken from the first 12 bytes. Data sealed with a
        // different key fails the tag check and throws.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyForInstall(), new javax.crypto.spec.GCMParameterSpec(128, value, 0, 12));
        return cipher.doFinal(value, 12, value.length - 12);
    }

    /**
     * The activity is read when the task runs, not when it is posted. The action is dropped if no
     * activity exists or it is finishing.
     */
    void withActivity(Consumer<MainActivity> action) { ui.post(() -> { MainActivity current = activity; if (current != null && !current.isFinishing()) action.accept(current); }); }
    void warn(String text) { withActivity(current -> android.widget.Toast.makeText(current, text, android.widget.Toast.LENGTH_LONG).show()); }
    void attached(Playback attached) { service = attached; for (Consumer<Playback> action : new ArrayList<>(waiting)) safe(action); waiting.clear(); }
    /**
     * Only the current service clears state. A detach from an older service cannot reset a newer
     * one.
     */
    void detached(Playback detached) { if (service == detached) { service = null; controller = null; state = J.obj(); } }
    /**
     * Turns a runtime failure in one player action into a toast, so the remaining queued actions
     * still run.
     */
    private void safe(Consumer<Playback> action) { try { action.accept(service); } catch (RuntimeException error) { warn("Плеер не запустился. Попробуй ещё раз."); } }
    private void dispatch(Consumer<Playback> action) {
        ui.post(() -> {
            if (service != null) { safe(action); return; }
            waiting.add(action);
            // A connection is already pending, and its attach will run the queued action.
            if (controller != null) return;
            try {
                ListenableFuture<MediaController> future = new MediaController.Builder(this,
                        new SessionToken(this, new ComponentName(this, Playback.class))).buildAsync();
                controller = future;
                // Building the controller binds to the Playback service. Its listener runs on the
                // main thread via ui::post. On failure, the queue and controller are cleared so
                // the next dispatch tries again.
                future.addListener(() -> { try { future.get(); }
                    catch (Exception error) { controller = null; waiting.clear(); warn("Не удалось подключиться к плееру."); } }, ui::post);
            } catch (RuntimeException error) { controller = null; waiting.clear(); warn("Служба плеера недоступна."); }
        });
    }

    @Override public void authResponse(int status, int code, int wait, String message) {
        Log.i("AudioTracksAuth", "http=" + status + " subcode=" + code + " retrySeconds=" + wait + " reason=" + message);
    }
    @Override public void authEvent(String step, String result, int code) {
        Log.i("AudioTracksAuth", "step=" + step + " result=" + result + " vkCode=" + code);
    }

    @Override public void load(JSONArray items, int start, long position, boolean play, double speed, int mode) {
        // Resetting state stops status() from reporting the previous queue.
        state = J.obj(); if (play) withActivity(MainActivity::askPlaybackNotifications);
        dispatch(player -> player.load(items, start, position, play, speed, mode));
    }
    @Override public void equalizer(double[] values, boolean enabled, boolean reset) {
        Tone.Curve curve = new Tone.Curve(values, enabled, reset);
        // The curve is built on the calling thread. Only the assignment waits for the player.
        dispatch(player -> player.tone.curve = curve);
    }
    @Override public void append(JSONArray items) { dispatch(player -> player.append(items)); }
    @Override public void command(String name, double value) {
        // "theme" and "screen" are handled by the activity and never reach the player.
        if (name.equals("theme")) { withActivity(current -> current.applyTheme(value != 0)); return; }
        if (name.equals("screen")) { withActivity(current -> current.web.setKeepScreenOn(value != 0)); return; }
        // Without a service or a pending connection, "clear" is ignored instead of starting the
        // player just to clear it.
        if (name.equals("clear") && service == null && controller == null) return;
        if (name.equals("seek")) state = J.obj();
        dispatch(player -> player.command(name, value));
    }
    @Override public JSONObject status() { return state; }
    @Override public InputStream input(String uri) throws Exception {
        return getContentResolver().openInputStream(android.net.Uri.parse(uri));
    }
    @Override public void pick(String kind) { withActivity(current -> current.pick(kind)); }
    @Override public void open(String uri) {
        withActivity(current -> {
            try { current.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))); }
            catch (Exception error) { warn("Нет приложения для ссылки."); }
        });
    }
    @Override public void share(String text) {
        withActivity(current -> current.startActivity(android.content.Intent.createChooser(
                new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(android.content.Intent.EXTRA_TEXT, text), "Поделиться")));
    }
    @Override public void export(String name, String content) { withActivity(current -> current.export(name, content)); }
    /**
     * unit remembers the last requested banner id, even when no activity is alive to show it.
     */
    @Override public void banner(String id) { unit = id; withActivity(current -> current.showAd(id)); }
    @Override public String challenge(String domain, String url, boolean interactive) throws Exception {
        return new Verification().run(this, domain, url, interactive);
    }
}
