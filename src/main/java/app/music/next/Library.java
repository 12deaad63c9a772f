/*
 * Holds one profile's music data as two JSON documents loaded from its directory: library.json
 * holds tracks, playlists, prefs and id lists, and player.json holds the play queue. The
 * constructor upgrades older stored formats. Methods change db and q in memory, and nothing is
 * written until saveAll or saveQueue is called. Track ids start with "f" for device files and "v"
 * for VK records, and the lists, playlists and queue all refer to those ids. Playback methods pick
 * an address for each track, switching to a preview stream or a 30-second limit while the queue's
 * clip flag is set.
 */
package app.music.next;

import static app.music.next.J.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    final String user;
    final File dir;
    final JSONObject db, tracks, lists, prefs, q;
    Library(File root, String user) throws Exception {
        // The pattern allows only "local" or a positive integer with no leading zero, so the
        // directory name "user-" + user can never carry a path separator.
        require(user.matches("local|[1-9][0-9]*"), "Неизвестный профиль.");
        this.user = user; dir = new File(root, "user-" + user);
        db = read(new File(dir, "library.json")); tracks = object(db, "tracks"); lists = object(db, "lists"); prefs = object(db, "prefs"); q = read(new File(dir, "player.json"));
        // The results are discarded, so these calls are made only for their effect on db.
        for (String k : new String[]{"library", "history", "favorites", "queries", "saved", "jobs", "listOrder", "read", "radioHistory"}) array(db, k);
        // one-time migration from the old snippet/mix format
        if (!db.has("separatePreviews")) {
            // Only VK ids ("v" prefix) found in the old snippets list lose their remote address
            // and are marked needsFull.
            for (String id : ids(db.optJSONArray("snippets"))) { JSONObject t = tracks.optJSONObject(id); if (t != null && id.startsWith("v")) { t.remove("remote"); set(t, "needsFull", true); } }
            db.remove("snippets"); db.remove("mix"); if (q.optBoolean("clip")) { q.remove("clip"); set(q, "pos", 0); }
            // The if has no braces, so only the remove is conditional and separatePreviews is
            // always set.
            if (q.optBoolean("mix") && !q.has("station")) q.remove("mix"); set(db, "separatePreviews", true);
        }
        // This runs on every load, not only during migration.
        prefs.remove("volume"); prefs.remove("zero");
        // convert the old five eq sliders into ten bands, interpolating between neighbours
        if (!prefs.has("bands")) {
            JSONArray b = new JSONArray(); boolean on = false;
            // The last slider repeats because of min(i + 1, 4), so sliders 2,4,0,0,-2 become bands
            // 2,3,4,2,0,0,0,-1,-2,-2. eqOn is true if any slider was nonzero.
            for (int i = 0; i < 5; i++) { double a = prefs.optDouble("eq" + i, 0), n = prefs.optDouble("eq" + Math.min(i + 1, 4), a); b.put(a).put((a + n) / 2); on |= a != 0; prefs.remove("eq" + i); }
            set(prefs, "bands", b); set(prefs, "eqOn", on);
        }
        array(prefs, "eqSaved"); array(q, "ids"); if (!q.has("speed")) set(q, "speed", 1); if (!q.has("index")) set(q, "index", 0);
        // Any job stored as "running" is loaded as "paused".
        for (int i = 0; i < array(db, "jobs").length(); i++) { JSONObject j = array(db, "jobs").optJSONObject(i); if (j != null && "running".equals(j.optString("status"))) set(j, "status", "paused"); }
    }
    /**
     * If saving library.json throws, player.json is not saved either.
     */
    void saveAll() throws Exception { save(new File(dir, "library.json"), db); saveQueue(); }
    void saveQueue() throws Exception { save(new File(dir, "player.json"), q); }
    List<String> list(String k) { return ids(array(db, k)); }
    /**
     * The LinkedHashSet drops later duplicates and keeps each id at its first position.
     */
    void list(String k, Collection<String> values) { set(db, k, new JSONArray(new LinkedHashSet<>(values))); }
    /**
     * This moves the id to the front, adding it if absent, then caps the list, so [a,b,c] with id
     * c and max 2 becomes [c,a].
     */
    void first(String k, String id, int max) { List<String> v = list(k); v.remove(id); v.add(0, id); list(k, v.subList(0, Math.min(max, v.size()))); }
    JSONObject song(String id) { JSONObject o = tracks.optJSONObject(id); require(o != null, "Запись недоступна."); return o; }
    JSONObject playlist(String id) { JSONObject o = lists.optJSONObject(id); require(o != null, "Плейлист недоступен."); return o; }
    /**
     * Ids with no track record are dropped, while order and duplicates are kept.
     */
    List<String> valid(JSONArray a) { List<String> v = new ArrayList<>(); for (String id : ids(a)) if (tracks.has(id)) v.add(id); return v; }
    /**
     * Returns "" when the queue is empty or the index is out of range.
     */
    String current() { return array(q, "ids").optString(q.optInt("index"), ""); }
    /**
     * For 3 values, index 5 clamps to 2, and for an empty list min gives -1, which max lifts to 0.
     */
    void queue(List<String> values, int index, long position) { set(q, "ids", new JSONArray(values)); set(q, "index", Math.max(0, Math.min(index, values.size() - 1))); set(q, "pos", Math.max(0, position)); }
    void shuffle() {
        // Only tracks after the current one are affected, and it does nothing when the current
        // track is last.
        List<String> all = ids(array(q, "ids")); int after = q.optInt("index") + 1; if (after >= all.size()) return;
        // Having "base" means the queue is shuffled, so this call turns shuffle off. It rebuilds
        // the tail in base order from the ids still in it and appends newer ids after them: base
        // [a,b,c,d], tail [d,b,c,e] gives [b,c,d,e]. The subList writes through to all.
        if (q.has("base")) {
            List<String> tail = all.subList(after, all.size()), next = new ArrayList<>(); for (String id : ids(q.optJSONArray("base"))) if (tail.remove(id)) next.add(id); next.addAll(tail); tail.clear(); tail.addAll(next); q.remove("base");
        } else {
            set(q, "base", new JSONArray(all)); List<String> tail = all.subList(after, all.size()), old = new ArrayList<>(tail); Collections.shuffle(tail);
            // If the shuffle changed nothing, rotating forces a visible change, so [x,y] becomes
            // [y,x].
            if (old.equals(tail) && tail.size() > 1) Collections.rotate(tail, 1);
        }
        set(q, "ids", new JSONArray(all));
    }
    /**
     * Both indices are checked against the current list before moving, so [a,b,c] with from 0 and
     * to 2 becomes [b,c,a].
     */
    void reorder(List<String> values, int from, int to) { require(Math.min(from, to) >= 0 && Math.max(from, to) < values.size(), "Список изменился. Повтори действие."); values.add(to, values.remove(from)); }
    void addLocal(JSONArray items) {
        LinkedHashSet<String> added = new LinkedHashSet<>(); Map<String, String> byDocument = new HashMap<>();
        // Indexing existing tracks by document lets a re-added file keep its id even when its uri
        // has changed.
        for (String id : keys(tracks)) { JSONObject t = tracks.optJSONObject(id); if (t != null && !t.optString("document").isEmpty()) byDocument.put(t.optString("document"), id); }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue; String uri = item.optString("uri");
            if (!uri.startsWith("file:") && !uri.startsWith("content:")) continue;
            // An unseen document gets an id of "f" plus the uri hash. Storing the document
            // afterwards makes a repeated document in the same batch reuse that id.
            String document = item.optString("document"), id = byDocument.getOrDefault(document, "f" + hash(uri)); if (!document.isEmpty()) byDocument.put(document, id);
            // This clears hiddenLocal, and a track marked edited keeps its own title and artist.
            JSONObject t = object(tracks, id); t.remove("hiddenLocal"); for (String k : new String[]{"document", "folder", "album"}) if (item.has(k)) set(t, k, item.optString(k));
            set(t, "id", id); set(t, "kind", "local"); set(t, "local", uri); if (!t.optBoolean("edited")) { set(t, "title", item.optString("title", "Без названия")); set(t, "artist", item.optString("artist", "На устройстве")); }
            set(t, "ms", item.optLong("ms")); if (item.has("art")) set(t, "art", item.optString("art")); added.add(id);
        }
        // Added ids go first in item order, and the older library entries follow without
        // duplicates.
        added.addAll(list("library")); list("library", added);
    }
    String rememberVk(JSONObject song) { return rememberVk(song, false); }
    String rememberVk(JSONObject song, boolean preview) {
        // Owner -5 and id 42 give vk "-5_42" and track id "v-5_42".
        String vk = song.optString("owner_id") + "_" + song.optString("id"); require(vk.matches("-?[0-9]+_[0-9]+"), "ВК вернул запись без идентификатора."); String id = "v" + vk; JSONObject t = object(tracks, id);
        set(t, "id", id); set(t, "kind", "vk"); set(t, "vk", vk);
        // A preview response never overwrites an existing hasLyrics value.
        if (!preview || !t.has("hasLyrics")) set(t, "hasLyrics", song.optBoolean("has_lyrics") || song.has("lyrics_id"));
        for (String k : new String[]{"title", "artist", "access_key", "lyrics_id"}) if (song.has(k)) set(t, k, song.optString(k)); set(t, "ms", song.optLong("duration") * 1000);
        // A preview sets needsFull only when no remote is stored, while a full https url sets
        // remote and clears needsFull; a full record without one sets needsFull when no remote is
        // stored.
        String remote = song.optString("url"); if (preview) { set(t, "previewUrl", remote); set(t, "previewMs", song.optLong("stream_duration") * 1000); if (!t.has("remote")) set(t, "needsFull", true); }
        else if (https(remote)) { set(t, "remote", remote); t.remove("needsFull"); } else if (!t.has("remote")) set(t, "needsFull", true);
        JSONObject thumb = song.optJSONObject("album") == null ? null : song.optJSONObject("album").optJSONObject("thumb");
        // photo_270 is preferred, with photo_135 as the fallback, and only https art is stored.
        if (thumb != null) { String art = thumb.optString("photo_270", thumb.optString("photo_135")); if (https(art)) set(t, "art", art); }
        if (song.has("date")) set(t, "date", song.optLong("date")); return id;
    }
    /**
     * This yields "-5_42", or "-5_42_key" when an access_key is stored.
     */
    String reference(String id) { JSONObject t = song(id); String key = t.optString("access_key"); return t.optString("vk") + (key.isEmpty() ? "" : "_" + key); }
    String address(JSONObject t) {
        // The keys are tried in order local, file, cache, remote. A file: uri counts only if the
        // file exists, content: counts only under local, and https counts from any key. A
        // malformed uri skips that key.
        for (String key : new String[]{"local", "file", "cache", "remote"}) { String value = t.optString(key); try { if (value.startsWith("file:") && new File(java.net.URI.create(value)).isFile()) return value; if (value.startsWith("content:") && key.equals("local")) return value; if (https(value)) return value; } catch (Exception ignored) { } }
        return "";
    }
    boolean shortStream(JSONObject t) { return q.optBoolean("clip") && https(t.optString("previewUrl")); }
    String source(JSONObject t) { return shortStream(t) ? t.optString("previewUrl") : address(t); }
    /**
     * In clip mode a track without a preview plays min(30000, ms), so ms 12000 gives 12000 and an
     * unknown ms gives 30000.
     */
    long playLength(JSONObject t) { if (!q.optBoolean("clip")) return t.optLong("ms"); if (shortStream(t)) return t.optLong("previewMs"); return t.optLong("ms") > 0 ? Math.min(30000, t.optLong("ms")) : 30000; }
    JSONArray playable() { return playable(ids(array(q, "ids"))); }
    JSONArray playable(List<String> ids) {
        JSONArray items = new JSONArray();
        // The limit is 30000 only in clip mode with no preview stream. song throws on an unknown
        // id, so one stale queue id fails the whole call.
        for (String id : ids) { JSONObject t = song(id); items.put(obj("id", id, "art", prefs.optBoolean("art", true) ? t.optString("art") : "", "title", t.optString("title"), "artist", t.optString("artist"), "uri", source(t), "limit", q.optBoolean("clip") && !shortStream(t) ? 30000 : 0, "live", "radio".equals(t.optString("kind")))); }
        return items;
    }
    JSONObject snapshot() {
        JSONObject s = copy(db); set(s, "queue", copy(q)); set(s, "user", user); JSONObject storage = obj("file", 0, "cache", 0); set(s, "storage", storage); JSONObject map = object(s, "tracks");
        // A track also counts as available when it needsFull.
        for (String id : keys(map)) { JSONObject t = object(map, id); set(t, "available", !address(t).isEmpty() || t.optBoolean("needsFull")); set(t, "previewAvailable", https(t.optString("previewUrl"))); t.remove("previewUrl");
            // In the snapshot, file and cache become booleans that say whether the file exists,
            // and existing file sizes are summed into storage. local is true whenever it is
            // non-empty.
            for (String kind : new String[]{"file", "cache", "local"}) { String v = t.optString(kind); boolean ok = !v.isEmpty(); if (!kind.equals("local") && ok) try { File f = new File(java.net.URI.create(v)); ok = f.isFile(); if (ok) set(storage, kind, storage.optLong(kind) + f.length()); } catch (Exception e) { ok = false; } set(t, kind, ok); } t.remove("document"); t.remove("remote"); t.remove("access_key"); t.remove("lyrics_id"); }
        for (String id : keys(s.optJSONObject("lists"))) object(s.optJSONObject("lists"), id).remove("key"); return s;
    }
    /**
     * The title is trimmed and the ids are deduplicated. A new playlist goes to the front of
     * listOrder, while a replaced one keeps its position.
     */
    void addList(String id, String title, String description, List<String> ids, boolean vk) { require(!title.trim().isEmpty(), "Введи название плейлиста."); set(lists, id, obj("id", id, "title", title.trim(), "description", description, "ids", new JSONArray(new LinkedHashSet<>(ids)), "vk", vk)); if (!list("listOrder").contains(id)) first("listOrder", id, Integer.MAX_VALUE); }
    void dropCache(String id) throws Exception { dropCopy(id, "cache"); }
    /**
     * A file: copy is deleted only if its canonical path sits directly in dir/kind. Any other
     * address just has its field removed.
     */
    void dropCopy(String id, String kind) throws Exception { require(kind.equals("file") || kind.equals("cache"), "Неизвестный вид копии."); JSONObject song = song(id); String address = song.optString(kind); if (address.startsWith("file:")) { File file = new File(java.net.URI.create(address)).getCanonicalFile(); require(file.getParentFile().equals(new File(dir, kind).getCanonicalFile()), "Путь к копии изменился."); Files.deleteIfExists(file.toPath()); } song.remove(kind); }
}
