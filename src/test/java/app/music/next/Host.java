/*
 * The host's and the page's part under Robolectric, which runs no JavaScript: it starts MusicApp
 * and MainActivity as the manifest declares them, with the keystore stand-in registered, posts
 * page messages through MainActivity's Bridge and keeps each message that deliver hands to the
 * page. When MusicApp's MediaController binds Playback, it creates the service and hands its
 * binder to the bind, as Android does.
 */
package app.music.next;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MusicApp app;
    final List<String> delivered = new ArrayList<>();
    Playback playback;
    private String last;

    Host() {
        keystore.AndroidKeyStoreProvider.register();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.app;
        until(() -> app.engine != null || !app.failure.isEmpty(), 20_000);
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
            if (!main.isIdle()) main.runOneTask(); else { SystemClock.sleep(0); main.idleFor(java.time.Duration.ofMillis(5)); sleep(5); }
            bind();
            String script = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(activity.web)).getLastEvaluatedJavascript();
            if (script != null && script != last && script.startsWith("window.onNative(")) delivered.add(script.substring(16, script.length() - 1));
            last = script;
        }
    }

    /** Lets the given time pass on the main looper and in real time. */
    void pump(long millis) { until(() -> false, millis); }

    private void bind() {
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent == null) return;
        shadowOf(app).getNextStartedService();
        if (playback != null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(Playback.class.getName())) return;
        playback = Robolectric.buildService(Playback.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), playback.onBind(intent));
    }

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (org.json.JSONException e) { throw new AssertionError(text, e); }
    }

    private static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
