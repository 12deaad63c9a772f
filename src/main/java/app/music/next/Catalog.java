/*
 * Loads music and radio data for the app and turns it into library entries. fetch picks a source
 * by mode: radio and country lists come from radio-browser mirrors through net, and everything
 * else is one vk.api call, or several when a list is read a page at a time by pages. The static
 * helpers walk JSON of any shape to pull out tracks, id refs, mix ids and lyric text. Snippets go
 * through collectMusic, collectRefs, available and collections. accept and lists then write
 * fetched bodies into a Library, and upload streams an MP3 file to an upload server and saves it.
 */
package app.music.next;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    final Vk vk;
    final Net net;

    Catalog(Vk vk, Net net) {
        this.vk = vk;
        this.net = net;
    }

    /**
     * Takes either a bare array or an object whose "items" is an array. Anything else, including
     * null or an object without a usable "items", throws a J.Problem, so callers never get an
     * empty list in place of a failed response.
     */
    static JSONArray items(Object value) throws Exception {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof JSONObject) {
            JSONArray found = ((JSONObject) value).optJSONArray("items");
            if (found != null) return found;
        }
        throw new J.Problem("Сервис не вернул список. Сохранённые данные оставлены на месте.");
    }

    /**
     * Rewrites "count" and "offset" in the caller's fields object on every round, so that object
     * is changed when the method returns. Items are deduplicated by owner_id and id, and page
     * order is kept. Example with size 200 and a reported count of 450: the offset goes 0, 200,
     * 400, 450, and the loop stops once 450 >= 450.
     */
    JSONArray pages(String user, String method, JSONObject fields, int size) throws Exception {
        JSONArray out = new JSONArray();
        // Items with neither owner_id nor id all map to the key "_", so only the first of them is
        // kept.
        java.util.Set<String> seen = new HashSet<>();
        int offset = 0;
        while (true) {
            J.set(fields, "count", size);
            J.set(fields, "offset", offset);
            Object body = vk.api(user, method, fields);
            JSONArray batch = items(body);
            // Stays -1 when the body is a bare array or has no "count", so the empty-page check
            // below passes in that case.
            int totalValue = body instanceof JSONObject ? ((JSONObject) body).optInt("count", -1) : -1;
            if (batch.length() == 0) {
                // An empty page counts as a normal end only if the reported total was already
                // reached. An empty page at offset 200 with count 450 fails this check.
                J.require(totalValue <= offset,
                        "ВК вернул только часть списка. Попробуй обновить ещё раз.");
                break;
            }
            // Remembers the size before merging, so the check below can see whether this page
            // added anything new.
            int seenBefore = out.length();
            for (int index = 0; index < batch.length(); index++) {
                JSONObject item = batch.optJSONObject(index);
                if (item != null && seen.add(item.optString("owner_id") + "_" + item.optString("id")))
                    out.put(item);
            }
            offset += batch.length();
            // A page made only of items already seen fails here. Without it, a service that
            // ignores offset would return the same page forever.
            J.require(out.length() > seenBefore,
                    "ВК дважды вернул одну страницу. Сохранённый список остался на месте.");
            // When the body reports a total, reaching it ends the loop, even if the last page was
            // full.
            if (body instanceof JSONObject && ((JSONObject) body).has("count")
                    && offset >= ((JSONObject) body).optInt("count")) break;
            // A short page ends the loop only when no total is reported. With a total, a short
            // page leads to one more request, which may come back empty.
            if (batch.length() < size && !(body instanceof JSONObject && ((JSONObject) body).has("count")))
                break;
            // Fixed pause before each further page request, so pages are never fetched back to
            // back.
            Thread.sleep(370);
        }
        return out;
    }

    /**
     * Sends each mode to its source. List modes go through pages, and most others are a single
     * vk.api call returned unchanged. An unknown mode throws a J.Problem.
     */
    Object fetch(String user, String mode, JSONObject request) throws Exception {
        String query = request.optString("query").trim();
        if (mode.equals("radio")) {
            // hidebroken is sent as the text "false" only when the request asks for broken
            // stations, and "true" otherwise.
            JSONObject fields = J.obj("limit", 100,
                    "hidebroken", request.optBoolean("broken") ? "false" : "true",
                    "order", "votes", "reverse", "true");
            if (!query.isEmpty()) J.set(fields, "name", query);
            // The country filter is added only for exactly two uppercase letters, such as "DE".
            // Any other value is dropped silently.
            if (request.optString("country").matches("[A-Z]{2}")) {
                J.set(fields, "countrycode", request.optString("country"));
            }
            String[] mirrors = {"de1", "de2", "fi1"};
            Exception last = null;
            // Mirrors are tried in order, and the first answer is returned. If all three fail, the
            // last error is rethrown. The array is never empty, so last is never null at that
            // point.
            for (String mirror : mirrors) {
                try {
                    return net.request("https://" + mirror
                            + ".api.radio-browser.info/json/stations/search", fields, false);
                } catch (Exception error) {
                    last = error;
                }
            }
            throw last;
        }
        if (mode.equals("countries")) {
            // Any failure, including a body that is not a list, moves on to the next mirror. If
            // every mirror fails, the options are built from an empty array instead of throwing.
            for (String mirror : new String[] {"de1", "de2", "fi1"}) {
                try {
                    return Countries.options(items(net.request(
                            "https://" + mirror + ".api.radio-browser.info/json/countries",
                            J.obj(), false)));
                } catch (Exception ignored) {
                    // Try the next mirror.
                }
            }
            return Countries.options(new JSONArray());
        }
        // The library is read in pages of 200 and playlists in pages of 100, each deduplicated by
        // pages.
        if (mode.equals("library"))
            return pages(user, "audio.get", J.obj("owner_id", user), 200);
        if (mode.equals("lists"))
            return pages(user, "audio.getPlaylists", J.obj("owner_id", user), 100);
        // Both modes read audio.get for the requested owner. Only "playlist" narrows it with
        // album_id, plus access_key when the request carries one.
        if (mode.equals("playlist") || mode.equals("page")) {
            JSONObject fields = J.obj("owner_id", request.optString("owner"));
            if (mode.equals("playlist")) {
                J.set(fields, "album_id", request.optString("album"));
                if (request.has("key")) J.set(fields, "access_key", request.optString("key"));
            }
            return pages(user, "audio.get", fields, 200);
        }
        // Read with a single call and no paging, so at most the 1000 requested entries come back.
        if (mode.equals("friends"))
            return vk.api(user, "friends.get", J.obj("fields", "photo_100", "order", "hints", "count", 1000));
        if (mode.equals("groups"))
            return vk.api(user, "groups.get", J.obj("extended", 1, "count", 1000));
        // A negative offset in the request is clamped to 0.
        if (mode.equals("search"))
            return vk.api(user, "audio.search", J.obj(
                    "q", query,
                    "performer_only", request.optBoolean("artist") ? 1 : 0,
                    "auto_complete", 1,
                    "count", 100,
                    "offset", Math.max(0, request.optInt("offset"))));
        if (mode.equals("snippets")) return snippets(user);
        if (mode.equals("popular"))
            return vk.api(user, "audio.getPopular", J.obj("count", 100));
        // Both modes use the same method, and a target track is added only when the request names
        // one.
        if (mode.equals("recommend") || mode.equals("similar")) {
            JSONObject fields = J.obj("count", 100);
            if (request.has("target")) J.set(fields, "target_audio", request.optString("target"));
            return vk.api(user, "audio.getRecommendations", fields);
        }
        if (mode.equals("refresh"))
            return vk.api(user, "audio.getById", J.obj("audios", request.optString("ref")));
        // First asks by audio_id. If that fails with a J.Problem and the request has a lyrics id,
        // it asks once more by lyrics_id. Otherwise the first failure is rethrown.
        if (mode.equals("lyrics")) {
            try {
                return vk.api(user, "audio.getLyrics", J.obj("audio_id", request.optString("ref")));
            } catch (Captcha.Stopped stopped) {
                // Rethrown unchanged, so a stopped captcha never reaches the lyrics_id retry
                // below.
                throw stopped;
            } catch (J.Problem problem) {
                if (request.optString("lyrics").isEmpty()) throw problem;
                return vk.api(user, "audio.getLyrics", J.obj("lyrics_id", request.optString("lyrics")));
            }
        }
        throw new J.Problem("Неизвестный раздел.");
    }

    /**
     * Depth-first search for a mix id. Within an object the order is: entries of
     * audio_stream_mixes (stream_mix.id first, then the entry's own id), then a non-null mix_id,
     * then stream_mix, then every child value in key order. Returns "" when nothing is found.
     */
    static String findMix(Object payload) {
        if (payload instanceof JSONObject) {
            JSONObject object = (JSONObject) payload;
            JSONArray mixes = object.optJSONArray("audio_stream_mixes");
            if (mixes != null) {
                for (int index = 0; index < mixes.length(); index++) {
                    JSONObject mix = mixes.optJSONObject(index);
                    if (mix == null) continue;
                    JSONObject stream = mix.optJSONObject("stream_mix");
                    String value = stream == null ? "" : stream.optString("id", "");
                    if (value.isEmpty()) value = mix.optString("id", "");
                    if (!value.isEmpty()) return value;
                }
            }
            if (object.has("mix_id") && !object.isNull("mix_id"))
                return object.optString("mix_id");
            JSONObject stream = object.optJSONObject("stream_mix");
            // Once a stream_mix object is present, its result is returned even when it is empty,
            // so the object's other keys are not searched. The fallbacks are stream_mix.mix_id,
            // then stream_mix.id, then the outer object's id.
            if (stream != null) {
                return stream.optString("mix_id", stream.optString("id", object.optString("id")));
            }
            for (String key : J.keys(object)) {
                String value = findMix(object.opt(key));
                if (!value.isEmpty()) return value;
            }
        } else if (payload instanceof JSONArray) {
            JSONArray array = (JSONArray) payload;
            for (int index = 0; index < array.length(); index++) {
                String value = findMix(array.opt(index));
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * Gathers refs from audio_ids, audios and audio_id, each either an array or a comma-separated
     * string. It then recurses into every value of the object, including those same fields, so
     * refs nested deeper are found too. The set drops duplicates.
     */
    private static void collectRefs(Object value, java.util.Set<String> refs) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String field : new String[] {"audio_ids", "audios", "audio_id"}) {
                Object ids = object.opt(field);
                if (ids instanceof JSONArray) {
                    JSONArray array = (JSONArray) ids;
                    for (int index = 0; index < array.length(); index++)
                        addRef(array.optString(index), refs);
                } else if (ids instanceof String) {
                    for (String part : ((String) ids).split(","))
                        addRef(part, refs);
                }
            }
            for (String key : J.keys(object)) collectRefs(object.opt(key), refs);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++)
                collectRefs(array.opt(index), refs);
        }
    }

    private static void addRef(String value, java.util.Set<String> refs) {
        String ref = value.trim();
        // Accepts owner_id and id, optionally followed by an access key, and the owner may be
        // negative. So "-12_34" and "5_7_ab-c" are added, while "abc" or "12" are dropped.
        if (ref.matches("-?[0-9]+_[0-9]+(_[a-zA-Z0-9_-]+)?")) refs.add(ref);
    }

    /** Keeps tracks with an HTTPS url; the others are added to refs for a later lookup. */
    static JSONArray available(JSONArray tracks, java.util.Set<String> refs) {
        // Keeps the first playable track for each key, in the order the tracks were found.
        java.util.Map<String, JSONObject> playable = new java.util.LinkedHashMap<>();
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject track = tracks.optJSONObject(index);
            if (track == null) continue;
            String key = track.optString("owner_id") + "_" + track.optString("id");
            // Tracks whose owner_id or id are missing or not numeric are skipped entirely, and are
            // not turned into refs either.
            if (!key.matches("-?[0-9]+_[0-9]+")) continue;
            if (J.https(track.optString("url"))) playable.putIfAbsent(key, track);
            else addRef(key + (track.optString("access_key").isEmpty() ? ""
                    : "_" + track.optString("access_key")), refs);
        }
        // Removes from the caller's set every ref that is already playable, comparing only the
        // owner and id part. "5_7_key" goes when "5_7" is in playable.
        refs.removeIf(ref -> playable.containsKey(ref.replaceFirst("^(-?[0-9]+_[0-9]+).*", "$1")));
        return new JSONArray(playable.values());
    }

    /**
     * Builds named groups of snippet ids, each written as "v" plus owner_id and id. Only bodies
     * that are an array, or an object with an "items" array, are read. Items without audios or
     * audio_ids are skipped.
     */
    static JSONArray collections(Object body, JSONArray snippets) {
        java.util.Set<String> excerpts = new HashSet<>();
        for (int index = 0; index < snippets.length(); index++) {
            JSONObject track = snippets.optJSONObject(index);
            // These are the only ids a group may contain. Callers pass the playable list here, so
            // groups never point at tracks that cannot be played.
            excerpts.add("v" + track.optString("owner_id") + "_" + track.optString("id"));
        }
        JSONArray out = new JSONArray();
        JSONArray source = body instanceof JSONArray ? (JSONArray) body
                : body instanceof JSONObject ? ((JSONObject) body).optJSONArray("items") : null;
        if (source == null) return out;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || (!item.has("audios") && !item.has("audio_ids"))) continue;
            java.util.Set<String> ids = new java.util.LinkedHashSet<>();
            JSONArray tracks = new JSONArray();
            collectMusic(item, tracks);
            for (int trackIndex = 0; trackIndex < tracks.length(); trackIndex++) {
                JSONObject track = tracks.optJSONObject(trackIndex);
                ids.add("v" + track.optString("owner_id") + "_" + track.optString("id"));
            }
            java.util.Set<String> refs = new java.util.LinkedHashSet<>();
            collectRefs(item, refs);
            for (String ref : refs)
                ids.add("v" + ref.replaceFirst("^(-?[0-9]+_[0-9]+).*", "$1"));
            ids.retainAll(excerpts);
            String title = item.optString("title").trim();
            // Groups left with no playable ids are dropped. An untitled group is numbered by its
            // 1-based position in the source, so the third item becomes "Подборка 3" even if
            // earlier items were skipped.
            if (!ids.isEmpty()) out.put(J.obj("title",
                    title.isEmpty() ? "Подборка " + (index + 1) : title,
                    "ids", new JSONArray(ids)));
        }
        return out;
    }

    /**
     * Asks for 20 snippets and marks every track found as an excerpt. Tracks without a usable url
     * become refs. If fewer than 10 are playable and refs are left, one audio.getById call
     * resolves up to 50 of them and availability is worked out again. If nothing is playable, it
     * falls back to 50 recommendations with no collections.
     */
    private JSONObject snippets(String user) throws Exception {
        Object body = vk.api(user, "audio.getSnippets", J.obj("count", 20));
        JSONArray tracks = new JSONArray();
        collectMusic(body, tracks);
        for (int index = 0; index < tracks.length(); index++)
            J.set(tracks.getJSONObject(index), "excerpt", true);
        java.util.Set<String> refs = new java.util.LinkedHashSet<>();
        collectRefs(body, refs);
        JSONArray playable = available(tracks, refs);
        // Refs here already exclude playable tracks, because available removed them from the set.
        if (playable.length() < 10 && !refs.isEmpty()) {
            java.util.List<String> ids = new java.util.ArrayList<>(refs);
            Object resolved = vk.api(user, "audio.getById", J.obj("audios",
                    String.join(",", ids.subList(0, Math.min(50, ids.size())))));
            // Resolved tracks are added after the excerpt marking above, so they do not get the
            // "excerpt" flag.
            collectMusic(resolved, tracks);
            playable = available(tracks, refs);
        }
        if (playable.length() > 0)
            return J.obj("items", playable, "source", "vk",
                    "collections", collections(body, playable));
        JSONArray fallback = new JSONArray();
        collectMusic(vk.api(user, "audio.getRecommendations", J.obj("count", 50)), fallback);
        return J.obj("items", available(fallback, new HashSet<>()), "source", "recommend");
    }

    static void collectMusic(Object value, JSONArray out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // An object with artist, owner_id and id counts as a track, and its own children are
            // not searched. Any other object or array is searched recursively, in order.
            if (object.has("artist") && object.has("owner_id") && object.has("id"))
                out.put(object);
            else for (String key : J.keys(object)) collectMusic(object.opt(key), out);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++)
                collectMusic(array.opt(index), out);
        }
    }

    /**
     * Turns lyrics of any shape into text. Strings are returned as they are, and arrays are joined
     * line by line. Objects use the first of text, line, lyrics and timestamps that they have.
     * Example: {"timestamps":[{"line":"a"},{"line":"b"}]} gives "a\nb". Anything else gives "".
     */
    static String lyricText(Object value) {
        if (value instanceof String) return (String) value;
        if (value instanceof JSONArray) {
            List<String> lines = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++)
                lines.add(lyricText(array.opt(index)));
            return String.join("\n", lines);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : new String[] {"text", "line", "lyrics", "timestamps"})
                if (object.has(key)) return lyricText(object.opt(key));
        }
        return "";
    }

    /**
     * Gets an HTTPS upload address, streams the file as one multipart "file" part, then passes the
     * returned server, audio and hash to audio.save with the metadata's artist and title.
     */
    JSONObject upload(String user, JSONObject metadata, String file, Platform platform) throws Exception {
        String uploadServer = ((JSONObject) vk.api(user, "audio.getUploadServer", J.obj()))
                .optString("upload_url");
        J.require(J.https(uploadServer), "ВК не предоставил сервер загрузки.");
        String boundary = "audio" + J.key().replace("-", "");
        HttpURLConnection connection = Net.connect(uploadServer);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked streaming sends the body as it is written, so the whole file is never held
            // in memory.
            connection.setChunkedStreamingMode(65536);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            try (BufferedInputStream raw = new BufferedInputStream(platform.input(file))) {
                // The three sniffed bytes are read and then reset, so they are still sent as part
                // of the file.
                raw.mark(4);
                int first = raw.read();
                int second = raw.read();
                int third = raw.read();
                raw.reset();
                // Accepts a leading ID3 tag, or an MPEG audio frame header: 11 sync bits set and
                // layer bits 01, which means Layer III. A file shorter than three bytes reads -1
                // and fails both checks.
                boolean id3 = first == 'I' && second == 'D' && third == '3';
                boolean frame = first == 0xff && (second & 0xe0) == 0xe0
                        && (second & 0x06) == 0x02;
                J.require(id3 || frame,
                        "Для загрузки выбери MP3.");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"track.mp3\"\r\n"
                            + "Content-Type: audio/mpeg\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    byte[] buffer = new byte[65536];
                    int size, total = 0;
                    // The size check runs before each chunk is written, so the chunk that would
                    // pass 200 MiB (209715200 bytes) is never sent.
                    while ((size = raw.read(buffer)) != -1) {
                        total += size;
                        J.require(total <= 200 * 1024 * 1024, "Файл больше 200 МБ.");
                        body.write(buffer, 0, size);
                    }
                    // The closing boundary ends with "--", which marks the last part of the
                    // multipart body.
                    body.write(("\r\n--" + boundary + "--\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                }
            }
            // Any status outside the 2xx range is refused before the body is read.
            J.require(connection.getResponseCode() / 100 == 2, "ВК отклонил файл.");
            // The reply is read through a 512 KiB limit before it is parsed as JSON.
            JSONObject uploaded = new JSONObject(new String(
                    Net.readLimit(connection.getInputStream(), 512 * 1024), StandardCharsets.UTF_8));
            J.require(uploaded.has("hash") && uploaded.has("server") && uploaded.has("audio"),
                    "ВК не принял эту запись.");
            Object saved = vk.api(user, "audio.save", J.obj(
                    "server", uploaded.opt("server"),
                    "audio", uploaded.optString("audio"),
                    "hash", uploaded.optString("hash"),
                    "artist", metadata.optString("artist"),
                    "title", metadata.optString("title")));
            // An array reply is reduced to its first object. An empty array gives null, and the
            // check below then rejects it.
            if (saved instanceof JSONArray) saved = ((JSONArray) saved).optJSONObject(0);
            J.require(saved instanceof JSONObject && ((JSONObject) saved).has("id"),
                    "Проверь появление записи в ВК перед повтором.");
            return (JSONObject) saved;
        } finally {
            // Runs on every path, including a refused file or an oversized file.
            connection.disconnect();
        }
    }

    /**
     * Returns the ids of the accepted items in input order. Radio stations are written straight
     * into library.tracks under their id, replacing any earlier entry with that id. Other items
     * need both id and owner_id and are handed to rememberVk with their excerpt flag.
     */
    static List<String> accept(Library library, Object body, boolean radio) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray items = items(body);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            if (radio) {
                // The resolved stream address is preferred over the plain url. A station without
                // an HTTPS stream is skipped.
                String stream = item.optString("url_resolved", item.optString("url"));
                if (!J.https(stream)) continue;
                // The id comes from stationuuid, or from the stream address when there is no uuid,
                // so the same station keeps the same id across fetches.
                String id = "r" + J.hash(item.optString("stationuuid", stream));
                JSONObject station = J.obj("id", id, "kind", "radio", "remote", stream,
                        "title", item.optString("name").trim(),
                        "artist", Countries.russian(item.optString("countrycode"),
                                item.optString("country")) + " · " + item.optString("codec"),
                        "ms", 0);
                // Artwork is set only from an HTTPS favicon.
                if (J.https(item.optString("favicon")))
                    J.set(station, "art", item.optString("favicon"));
                J.set(library.tracks, id, station);
                out.add(id);
            } else if (item.has("id") && item.has("owner_id")) {
                out.add(library.rememberVk(item, item.optBoolean("excerpt")));
            }
        }
        return out;
    }

    /**
     * Saves every fetched playlist under "p" plus owner and id. It keeps the ids already stored
     * for that key and refreshes owner, album, access key, count and cover. The stored order is
     * then rebuilt.
     */
    static void lists(Library library, Object body) throws Exception {
        JSONArray source = items(body);
        List<String> fetched = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || !item.has("id")) continue;
            // A playlist without owner_id is filed under the library's own user.
            String owner = item.optString("owner_id", library.user);
            String id = item.optString("id");
            String key = "p" + owner + "_" + id;
            fetched.add(key);
            JSONObject existing = library.lists.optJSONObject(key);
            library.addList(key, item.optString("title", "Плейлист"),
                    item.optString("description"), existing == null
                            ? new ArrayList<>() : J.ids(existing.optJSONArray("ids")), true);
            JSONObject saved = library.playlist(key);
            J.set(saved, "owner", owner);
            J.set(saved, "album", id);
            J.set(saved, "key", item.optString("access_key"));
            J.set(saved, "count", item.optInt("count"));
            if (item.has("photo"))
                J.set(saved, "art", J.object(item, "photo").optString("photo_270"));
        }
        List<String> order = library.list("listOrder");
        // Drops keys whose list no longer exists, and lists flagged vk that were not in this
        // fetch. Other lists stay where they were.
        order.removeIf(key -> {
            JSONObject list = library.lists.optJSONObject(key);
            return list == null || list.optBoolean("vk") && !fetched.contains(key);
        });
        // New playlists go to the end in fetch order. Example: order [p1_2, mine, p1_3] with
        // fetched [p1_3, p1_4], where p1_2 is flagged vk, becomes [mine, p1_3, p1_4].
        for (String key : fetched) if (!order.contains(key)) order.add(key);
        library.list("listOrder", order);
    }
}
