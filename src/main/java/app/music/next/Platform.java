/*
 * What the Engine and the VK code need from the device they run on: messages to the page, storage,
 * the player, system screens, sealing of the VK vault and answers to VK checks. MusicApp is the
 * Android side.
 */
package app.music.next;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

interface Platform {
    void send(String message);
    String name();
    File dataDir();
    String scanQr() throws Exception;
    boolean dark();
    byte[] seal(byte[] value) throws Exception;
    byte[] unseal(byte[] value) throws Exception;
    void authResponse(int status, int code, int wait, String message);
    void authEvent(String step, String result, int code);
    void load(JSONArray items, int start, long position, boolean play, double speed, int mode);
    void equalizer(double[] values, boolean enabled, boolean reset);
    void append(JSONArray items);
    void command(String name, double value);
    JSONObject status();
    InputStream input(String uri) throws Exception;
    void pick(String kind);
    void open(String uri);
    void share(String text);
    void export(String name, String content);
    void banner(String id);
    String challenge(String domain, String url, boolean interactive) throws Exception;
    // Called once when the Engine closes; the Android host has nothing to release.
    default void shutdown() {}
}
