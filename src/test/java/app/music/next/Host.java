/*
 * The host's and the page's part under Robolectric, which runs no JavaScript: it starts MusicApp
 * and MainActivity as the manifest declares them (the keystore stand-in comes with the
 * application, see DeviceKeystore), posts page messages through MainActivity's Bridge and keeps
 * each message that deliver hands to the page. When MusicApp's MediaController binds Playback, it
 * creates the service and hands its binder to the bind, as Android does.
 */
package app.music.next;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MusicApp app;
    final List<String> delivered = new ArrayList<>();
    Playback playback;
    /** The latest state the page was given. */
    JSONObject current;
    private int read;

    Host() {
        last = this;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.app;
        bindPlayback();
        until(() -> app.engine != null || !app.failure.isEmpty(), 20_000);
    }

    /** The Engine built from the given setup in place of client.json's, as MusicApp builds it. */
    Host with(JSONObject setup) throws Exception {
        app.engine.close();
        app.engine = new Engine(app, setup, new AndroidNet());
        return this;
    }

    /** Posts "ready" and waits for the first state. */
    Host ready() {
        post("ready");
        state();
        return this;
    }

    void post(String message) { activity.new Bridge().post(message); }

    /** Posts {"id":id,"op":op,"args":args} and returns the answer to it. */
    JSONObject call(int id, String op, JSONObject args) {
        post(J.obj("id", id, "op", op, "args", args).toString());
        return answer(id);
    }

    JSONObject answer(int id) { return next(m -> m.optInt("id", -1) == id && m.has("ok"), 30_000); }
    JSONObject event(String name) { return next(m -> name.equals(m.optString("event")), 30_000); }
    JSONObject state() { return event("state").optJSONObject("value"); }

    /** The first message delivered so far that matches, waiting for it; it is taken off the list. */
    JSONObject next(Predicate<JSONObject> wanted, long timeout) {
        JSONObject[] found = new JSONObject[1];
        until(() -> {
            for (int i = 0; i < delivered.size(); i++) {
                JSONObject message = json(delivered.get(i));
                if (wanted.test(message)) { found[0] = message; delivered.subList(0, i + 1).clear(); return true; }
            }
            return false;
        }, timeout);
        if (found[0] == null) throw new AssertionError("nothing came; delivered: " + delivered);
        return found[0];
    }

    /** Runs the main looper until the condition holds or the time is up. */
    void until(java.util.function.BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Tasks run when due; the looper's clock moves on with real time, so the player plays
            // at its own pace.
            if (!main.isIdle() && main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) main.runOneTask();
            else { sleep(5); org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5)); }
            List<String> scripts = ((PageShadow) org.robolectric.shadow.api.Shadow.extract(activity.web)).scripts;
            for (; read < scripts.size(); read++) {
                String script = scripts.get(read);
                if (!script.startsWith("window.onNative(")) continue;
                String message = script.substring(16, script.length() - 1);
                delivered.add(message);
                if (message.startsWith("{\"event\":\"state\"")) current = json(message).optJSONObject("value");
            }
        }
    }

    /** Runs the main looper until the page has been given nothing new for the given time. */
    void settle(long quiet) {
        long[] seen = {-1, 0};
        until(() -> {
            if (read != seen[0]) { seen[0] = read; seen[1] = System.currentTimeMillis(); }
            return System.currentTimeMillis() - seen[1] >= quiet;
        }, 30_000);
    }

    /** Lets the given time pass on the main looper and in real time. */
    void pump(long millis) { until(() -> false, millis); }

    /**
     * The binder MusicApp's MediaController gets when it binds Playback: the service is created
     * when the controller first reaches for it, and its own binder answers from then on.
     */
    private static org.robolectric.android.controller.ServiceController<Playback> service;
    private static Host last;

    /**
     * Ends the test's app: its Engine and its player, whose threads would otherwise post to the
     * next test's main looper.
     */
    static void stop() {
        if (last != null && last.app.engine != null) last.app.engine.close();
        // The session goes too, as media3 keeps session ids for the whole process.
        if (service != null) service.destroy();
        service = null;
        last = null;
    }

    private void bindPlayback() {
        Intent intent = new Intent("androidx.media3.session.MediaSessionService").setClassName(app, Playback.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
            private IBinder binder;
            @Override public IInterface queryLocalInterface(String descriptor) {
                if (binder == null) {
                    service = Robolectric.buildService(Playback.class, intent).create();
                    playback = service.get();
                    binder = playback.onBind(intent);
                }
                return binder.queryLocalInterface(descriptor);
            }
        });
    }

    /** A 16-bit mono WAV of a 440 Hz tone, which plays without a codec. */
    static java.io.File wav(java.io.File file, int seconds) throws java.io.IOException {
        int rate = 4000, size = rate * seconds * 2;
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < size / 2; i++) data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440.0 * i / rate)));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), data.array());
        return file;
    }

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (org.json.JSONException e) { throw new AssertionError(text, e); }
    }

    private static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
