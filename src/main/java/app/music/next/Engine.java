/*
 * Runs the player core. JSON commands from the host arrive through receive and are executed one at
 * a time on a single-threaded executor. Each is answered with an id-tagged reply or broadcast as a
 * named event. Slow remote work runs on a four-thread pool and hands its result back to the serial
 * executor. There a generation counter drops results that belong to an account switched out in the
 * meantime. A scheduled tick polls the host's playback status, mirrors index and position into the
 * library, counts listening time, handles sleep timers and stream failures, and tops up endless
 * mix queues.
 */
package app.music.next;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class Engine implements AutoCloseable {
  /**
   * Work run on the network pool; its return value is handed to an Apply on the serial executor.
   */
  interface Task { Object run() throws Exception; }
  /**
   * Follow-up step run on the serial executor with the value produced by a Task; its return value
   * becomes the reply.
   */
  interface Apply { Object run(Object value) throws Exception; }
  final Net net;
  final Platform host;
  final Vk vk;
  final Catalog catalog;
  final Mix mix;
  final java.io.File active;
  /**
   * Every command, tick and result handler runs on this one thread, so the Engine fields below are
   * changed without locks.
   */
  final java.util.concurrent.ExecutorService serial =
    java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * Up to four remote requests run here at once; tasks on this pool only capture locals and post
   * their results back to serial.
   */
  final java.util.concurrent.ExecutorService network =
    java.util.concurrent.Executors.newFixedThreadPool(4);
  /**
   * Only schedules periodic jobs; the jobs that touch state post themselves onto serial.
   */
  final java.util.concurrent.ScheduledExecutorService clock =
    java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
  Library lib;
  final org.json.JSONObject appearance;
  boolean systemDark;
  boolean loaded = false;
  /**
   * Raised by changeUser; async, fetch and resolve capture it before going to the network and
   * discard results once it has moved.
   */
  long generation = 0;
  /**
   * Time of the last throttled queue save in tick; saves without other changes are spaced at least
   * 5500 ms apart.
   */
  long lastStore = 0;
  /**
   * lastHeard, heard and seconds form the listening counter: seconds grows once per tick at least
   * 950 ms after the previous count, and resets when the reported track id changes.
   */
  long lastHeard = 0;
  String heard = "";
  /**
   * Reported track id joined with the error text, so one failure on one track is handled once, not
   * on every tick.
   */
  String lastFailure = "";
  int seconds = 0;
  /**
   * Marker strings of fetches in flight; a duplicate request is recorded in again and causes
   * exactly one refetch when the running request finishes.
   */
  final java.util.Set<String> pending = new java.util.HashSet<>();
  final java.util.Set<String> again = new java.util.HashSet<>();
  /**
   * Raised by load, toggle, pause and restoreQueue; deferred playback handlers compare it so they
   * do not override a newer user action.
   */
  private long transportVersion = 0;
  /**
   * Track id whose stream failure was already retried; play, startMix and fullTrack clear it so
   * the next failure is retried again.
   */
  private String retried = "";
  /**
   * Sequence of mix starts; only the handler of the latest start applies its result, and resetMix
   * also raises it to cancel a pending start.
   */
  private long mixRequest;
  /**
   * Earliest wall-clock millis at which extendMix may send another batch request.
   */
  private long mixRetryAt;
  /**
   * Raised by resetMix; an extension result carrying an older epoch is ignored.
   */
  private long mixEpoch;
  /**
   * Set when playback was paused on purpose, so an ended mix does not auto-advance; cleared when
   * the host reports real playing.
   */
  private boolean mixPaused;
  /**
   * Set when the user asked to move past the end of a mix queue; the next successful extension
   * then jumps to the first new track.
   */
  private boolean skipWhenReady;
  /**
   * True while one extension request is outstanding, which keeps extendMix from starting a second
   * one.
   */
  private boolean extending;
  /**
   * Consecutive extension failures; at 3 automatic extension stops until mixRetry or a control
   * command resets it.
   */
  private int mixFailures;
  private String mixError = "";
  final Transfers files;
  final News news;

  /**
   * The library id comes from active.json and defaults to "local"; the theme falls back to the
   * library's stored preference when appearance.json has none. The tick starts after 350 ms and
   * then repeats 300 ms after each posting, always on serial, so it never overlaps a command; its
   * exceptions become notices.
   */
  Engine(Platform host, org.json.JSONObject setup, Net net) throws Exception {
    this.net = net;
    this.host = host;
    vk = new Vk(host, net, setup);
    catalog = new Catalog(vk, net);
    mix = new Mix(vk);
    active = new java.io.File(host.dataDir(), "active.json");
    lib = new Library(host.dataDir(), J.read(active).optString("id", "local"));
    deviceSongs(lib, false);
    appearance = J.read(new java.io.File(host.dataDir(), "appearance.json"));
    if (!appearance.has("theme")) J.set(appearance, "theme", lib.prefs.optString("theme", "system"));
    systemDark = host.dark();
    files = new Transfers(this);
    news = new News(this, setup);
    // The sign-in expiry check runs directly on the clock thread, unlike the jobs below that post
    // to serial.
    clock.scheduleWithFixedDelay(vk::expireSignIn, 1, 1, TimeUnit.MINUTES);
    clock.scheduleWithFixedDelay(this::appearanceChanged, 3, 3, TimeUnit.SECONDS);
    clock.scheduleWithFixedDelay(
      () -> serial.execute(() -> { if (news.enabled()) news.sync(); }), 5, 5, TimeUnit.MINUTES);
    clock.scheduleWithFixedDelay(() -> serial.execute(() -> {
      try { tick(); } catch (Exception error) { notice(J.message(error)); }
    }), 350, 300, TimeUnit.MILLISECONDS);
  }

  public Engine(Platform host, org.json.JSONObject setup) throws Exception {
    this(host, setup, new Net());
  }

  /**
   * Events are sent as JSON objects with an "event" name and a "value", without an id.
   */
  void event(String name, Object value) {
    host.send(J.obj("event", name, "value", value).toString());
  }

  void notice(String message) { event("notice", message); }

  /**
   * Ids of zero or below mean no caller waits for an answer, so the result is simply dropped.
   */
  void reply(int id, Object value) {
    if (id > 0) host.send(J.obj("id", id, "ok", true, "value", value).toString());
  }

  /**
   * Without a caller id the error text is shown as a notice instead. A SignIn.Failure with restart
   * set also adds restartLogin to the answer.
   */
  void fail(int id, Throwable error) {
    String message = J.message(error);
    if (id <= 0) { notice(message); return; }
    org.json.JSONObject answer = J.obj("id", id, "ok", false, "error", message);
    if (error instanceof SignIn.Failure && ((SignIn.Failure) error).restart)
      J.set(answer, "restartLogin", true);
    host.send(answer.toString());
  }

  /**
   * Example: generation is 3 when called, the user switches account during the request and
   * generation becomes 4; done never runs and the caller gets the account-changed message instead
   * of a stale answer.
   */
  void async(int id, Task work, Apply done) {
    long start = generation;
    network.execute(() -> {
      try {
        Object value = work.run();
        serial.execute(() -> {
          try {
            J.require(start == generation, "Аккаунт изменился.");
            reply(id, done.run(value));
          } catch (Exception error) { fail(id, error); }
        });
      } catch (Exception error) {
        // A network error is reported as is only if the account is unchanged; otherwise it is
        // replaced by the account-changed message.
        serial.execute(() -> { if (start == generation) fail(id, error);
          else fail(id, new J.Problem("Аккаунт изменился.")); });
      }
    });
  }

  /**
   * host.dark() is read on the calling thread, while the comparison and the state event happen on
   * serial; the shutdown check avoids posting after close.
   */
  public void appearanceChanged() {
    boolean dark = host.dark();
    if (!serial.isShutdown()) serial.execute(() -> {
      if (systemDark != dark) { systemDark = dark; event("state", snapshot()); }
    });
  }

  /**
   * Builds the full UI state from the library and adds account, theme, mix and news data. It also
   * pushes the effective theme to the host: "dark", or "system" while the system is dark, gives
   * 1.0, anything else 0.0. The keys "grant" and "feed" are removed before sending.
   */
  org.json.JSONObject snapshot() {
    org.json.JSONObject state = lib.snapshot();
    J.set(state, "platform", host.name());
    J.set(state, "accounts", vk.accounts());
    J.set(state, "configured", vk.configured());
    String theme = appearance.optString("theme", "system");
    J.set(J.object(state, "prefs"), "theme", theme);
    J.set(state, "systemDark", systemDark);
    host.command("theme", "dark".equals(theme) || "system".equals(theme) && systemDark ? 1.0 : 0.0);
    J.set(state, "mixStatus", J.obj("loading", extending, "waiting", skipWhenReady,
                                    "error", mixError));
    state.remove("grant"); state.remove("feed");
    J.set(state, "news", news.visible());
    J.set(state, "server", news.enabled());
    return state;
  }

  /**
   * Saves first, so the broadcast state always matches what is on disk.
   */
  void publish() throws Exception { lib.saveAll(); event("state", snapshot()); }

  /**
   * The public entry points below only post work to serial, so they may be called from any thread.
   */
  public void ready() { serial.execute(() -> { event("state", snapshot());
    if (news.enabled()) news.sync(); }); }
  public void error(String message) { notice(message); }

  /**
   * Mirrors local tracks into device-songs.json on Android and restores them from it. The first
   * pass copies each local track with a non-empty "local" path; without replace, entries already
   * in the file are kept. The second pass writes every remembered "f" id of kind local back into
   * the library. A track marked edited keeps its own title and artist. The file is written only
   * when the first pass changed it.
   */
  void deviceSongs(Library library, boolean replace) throws Exception {
    if (!"android".equals(host.name())) return;
    java.io.File file = new java.io.File(host.dataDir(), "device-songs.json");
    org.json.JSONObject window = J.read(file);
    boolean dirty = false;
    for (String id : J.keys(library.tracks)) {
      org.json.JSONObject track = library.tracks.optJSONObject(id);
      if (track == null || !"local".equals(track.optString("kind"))
          || track.optString("local").isEmpty() || (!replace && window.has(id))) continue;
      org.json.JSONObject copy = J.obj("id", id, "kind", "local");
      for (String key : new String[] { "local", "document", "ms", "title", "artist",
                                        "album", "folder", "art" })
        if (track.has(key)) J.set(copy, key, track.opt(key));
      J.set(window, id, copy);
      dirty = true;
    }
    for (String id : J.keys(window)) {
      org.json.JSONObject remembered = window.optJSONObject(id);
      // Only ids starting with "f" are restored, so other local entries in the file never reach
      // the library.
      if (remembered == null || !id.startsWith("f")
          || !"local".equals(remembered.optString("kind"))) continue;
      org.json.JSONObject song = J.object(library.tracks, id);
      for (String key : J.keys(remembered))
        if (!song.optBoolean("edited") || !"title".equals(key) && !"artist".equals(key))
          J.set(song, key, remembered.opt(key));
    }
    if (dirty) J.save(file, window);
  }

  /**
   * replace is true here so freshly imported paths overwrite older remembered entries; an empty
   * import still publishes and reports it.
   */
  public void imported(org.json.JSONArray entries) {
    serial.execute(() -> {
      try {
        lib.addLocal(entries);
        deviceSongs(lib, true);
        publish();
        notice(entries.length() == 0
            ? "В выбранной папке нет музыки"
            : "Обработано записей · " + entries.length());
      } catch (Exception error) { fail(0, error); }
    });
  }

  public void receive(String message) {
    // Null or oversized messages above 2,000,000 characters are dropped without any answer.
    if (message == null || message.length() > 2_000_000) return;
    serial.execute(() -> {
      int id = 0;
      try {
        org.json.JSONObject command = new org.json.JSONObject(message);
        // The id is read before running, so later failures reach the caller; a JSON parse failure
        // leaves id 0 and becomes a notice.
        id = command.optInt("id");
        run(id, command.optString("op"), J.object(command, "args"));
      } catch (Exception error) { fail(id, error); }
    });
  }

  /**
   * The next library is built first, so a failure there leaves the current account untouched.
   * Transfers are paused and the old library is saved before generation rises, which makes every
   * in-flight result for the old account fail with the account-changed message. Pending markers,
   * the player and mix state are cleared before the new state is published.
   */
  private void changeUser(String id) throws Exception {
    Library next = new Library(host.dataDir(), id);
    deviceSongs(next, false);
    files.pauseAll();
    lib.saveAll();
    J.save(active, J.obj("id", id));
    generation++;
    host.command("clear", 0);
    loaded = false;
    resetMix();
    lib = next;
    heard = "";
    pending.clear();
    again.clear();
    news.reset();
    publish();
    if (news.enabled()) news.sync();
  }

  /**
   * The marker combines kind and the exact args JSON, so only byte-identical requests coalesce; a
   * duplicate gets {queued: true} at once and triggers one more fetch later.
   */
  private void fetch(int id, String kind, org.json.JSONObject args) {
    String user = lib.user;
    String marker = kind + "/" + args.toString();
    long start = generation;
    if (!pending.add(marker)) {
      again.add(marker);
      reply(id, J.obj("queued", true));
      return;
    }
    network.execute(() -> {
      Object result = null;
      Exception failure = null;
      try { result = catalog.fetch(user, kind, args); }
      catch (Exception error) { failure = error; }
      Object value = result;
      Exception error = failure;
      serial.execute(() -> {
        // On an account change pending was already cleared by changeUser, so the marker is not
        // removed here.
        if (start != generation) {
          fail(id, new J.Problem("Аккаунт изменился."));
        } else {
          pending.remove(marker);
          try {
            if (error != null) throw error;
            Object response = value;
            // Playlist lists are stored in the library and the caller gets an empty object; the UI
            // reads them from the published state.
            if (kind.equals("lists")) {
              Catalog.lists(lib, value);
              response = J.obj();
            } else if (kind.equals("friends") || kind.equals("groups")) {
              org.json.JSONArray list = new org.json.JSONArray();
              org.json.JSONArray items = Catalog.items(value);
              for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.optJSONObject(i);
                if (item != null) list.put(J.obj("title",
                  kind.equals("friends") ? item.optString("first_name") + " " +
                  item.optString("last_name") : item.optString("name"), "id",
                  item.optString("id"), "code", item.optString("iso_3166_1"),
                  "art", item.optString("photo_100")));
              }
              response = list;
            }
            else if (kind.equals("lyrics")) {
              // Lyrics text is stored on the song so later snapshots carry it, and the same text
              // is returned.
              response = Catalog.lyricText(value);
              J.set(lib.song(args.optString("id")), "lyrics", response);
            }
            // countries are passed on as received
            else if (!kind.equals("countries")) {
              // Every remaining kind except countries goes through Catalog.accept, which yields
              // the accepted track ids; radio results are flagged as such.
              java.util.List<String> list = Catalog.accept(lib, value, kind.equals("radio"));
              if (kind.equals("snippets")) {
                String source = ((org.json.JSONObject) value).optString("source");
                // With no snippet ids, library tracks that have a playable address are used
                // instead and the source becomes "library".
                if (list.isEmpty()) {
                  for (String trackId : lib.list("library"))
                    if (!lib.address(lib.song(trackId)).isEmpty()) list.add(trackId);
                  source = "library";
                }
                J.require(!list.isEmpty(),
                    "ВК пока не прислал треки для сниппетов. Обнови раздел чуть позже.");
                J.set(lib.db, "snippetSource", source);
                J.set(lib.db, "snippetGroups", J.array((org.json.JSONObject) value, "collections"));
              }
              // Server ids come first, then locally kept ids not starting with "v" are appended;
              // server [v1, v2] plus local [v9, f3] becomes [v1, v2, f3].
              if (kind.equals("library")) {
                for (String trackId : lib.list("library"))
                  if (!trackId.startsWith("v")) list.add(trackId);
                lib.list("library", list);
              }
              if (kind.equals("playlist")) {
                org.json.JSONObject playlist = lib.playlist(args.optString("id"));
                J.set(playlist, "ids", new org.json.JSONArray(list));
                J.set(playlist, "count", list.size());
              }
              // The query is put into the "queries" list with a cap argument of 30.
              if (kind.equals("search")) lib.first("queries", args.optString("query"), 30);
              if (Arrays.asList("radio", "recommend", "popular", "snippets").contains(kind))
                lib.list(kind, list);
              response = new org.json.JSONArray(list);
            }
            publish();
            reply(id, response);
          } catch (Exception problem) { fail(id, problem); }
          finally {
            // a request repeated while this one was running is fetched once more
            if (again.remove(marker)) fetch(0, kind, args);
          }
        }
      });
    });
  }

  /**
   * Exactly Tone.N values are required, each finite and within ±12; a missing entry reads as NaN
   * and is rejected. Values are checked even when nothing is loaded but are sent to the host only
   * while loaded.
   */
  private void applyEqualizer(org.json.JSONArray bands, boolean active, boolean safe) {
    J.require(bands != null && bands.length() == Tone.N, "Нужно десять полос.");
    double[] values = new double[Tone.N];
    for (int i = 0; i < Tone.N; i++) {
      double value = bands.optDouble(i, Double.NaN);
      J.require(Double.isFinite(value) && Math.abs(value) <= 12,
          "Допустимая настройка от −12 до +12 дБ.");
      values[i] = value;
    }
    if (loaded) host.equalizer(values, active, safe);
  }

  private void load(boolean autoplay) throws Exception {
    // Raised before the checks, so a load that fails still invalidates older deferred handlers.
    transportVersion++;
    J.require(!lib.current().isEmpty(), "Очередь пуста.");
    J.require(!lib.source(lib.song(lib.current())).isEmpty(),
        "Нет доступной записи. Обнови музыку или выбери другой файл.");
    org.json.JSONObject queue = lib.q;
    loaded = true;
    lastFailure = "";
    // protect defaults to true when the preference was never set.
    applyEqualizer(lib.prefs.optJSONArray("bands"), lib.prefs.optBoolean("eqOn"),
      lib.prefs.optBoolean("protect", true));
    // The host receives the whole playable list with the stored index, position, speed (default 1)
    // and repeat mode.
    host.load(lib.playable(), queue.optInt("index"), queue.optLong("pos"),
      autoplay, queue.optDouble("speed", 1), queue.optInt("repeat"));
    host.command("silence", lib.prefs.optBoolean("skip") ? 1 : 0);
  }

  /**
   * Raises both counters so both a pending extension and a pending start become stale, and clears
   * every error and wait flag.
   */
  private void resetMix() {
    mixEpoch++;
    mixRequest++;
    mixRetryAt = 0;
    mixFailures = 0;
    mixError = "";
    mixPaused = false;
    skipWhenReady = false;
    extending = false;
  }

  private void mixStatus() {
    event("mixStatus", J.obj("loading", extending, "waiting", skipWhenReady,
                             "error", mixError));
  }

  /**
   * Choices from the request win; otherwise the options last stored in the library are reused and,
   * on success, saved again.
   */
  private void startMix(int id, org.json.JSONObject args) {
    String user = lib.user;
    String station = args.optString("station");
    org.json.JSONObject options = args.has("choices")
        ? args.optJSONObject("choices") : lib.db.optJSONObject("mixOptions");
    long request = ++mixRequest;
    long version = transportVersion;
    async(id, () -> mix.start(user, station, options), (Object result) -> {
      // A newer start or any transport change since the request makes the result be ignored, and
      // the caller gets false.
      if (request != mixRequest || version != transportVersion) return false;
      org.json.JSONObject converted = (org.json.JSONObject) result;
      org.json.JSONObject queue = lib.q;
      java.util.List<String> accepted = Catalog.accept(lib, converted, false);
      J.require(!accepted.isEmpty(), "ВК пока не подобрал музыку.");
      // Reset only after the result is known to be usable, so a rejected result keeps the previous
      // mix running.
      resetMix();
      queue.remove("base");
      J.set(queue, "repeat", 0);
      J.set(queue, "clip", false);
      J.set(queue, "mix", true);
      // A fresh session key ties later extensions to this mix; an extension from an older session
      // is dropped.
      J.set(queue, "mixSession", J.key());
      J.set(queue, "station", converted.optString("station"));
      J.set(queue, "mixOptions", options);
      J.set(lib.db, "mixOptions", options);
      retried = "";
      lib.queue(accepted, 0, 0);
      load(true);
      publish();
      return true;
    });
  }

  /**
   * Requests more mix tracks once three or fewer remain after the current index: ids length 10 at
   * index 7 leaves 3 and extends, while index 6 leaves 4 and returns. It also returns while a
   * request is running, after three failures, or during backoff.
   */
  private void extendMix() {
    org.json.JSONObject queue = lib.q;
    if (!queue.optBoolean("mix") || extending || mixFailures >= 3
        || System.currentTimeMillis() < mixRetryAt) return;
    org.json.JSONArray ids = J.array(queue, "ids");
    if (ids.length() - queue.optInt("index") > 3) return;
    String session = queue.optString("mixSession");
    String user = lib.user;
    String station = queue.optString("station");
    org.json.JSONObject options = queue.optJSONObject("mixOptions");
    long epoch = mixEpoch;
    extending = true;
    mixStatus();
    network.execute(() -> {
      org.json.JSONObject batch;
      Exception failure;
      try {
        batch = mix.batch(user, station, options, true);
        failure = null;
      } catch (Exception error) {
        batch = null;
        failure = error;
      }
      Exception error = failure;
      org.json.JSONObject converted = batch;
      serial.execute(() -> {
        // The result is dropped if the mix was reset, the queue object was replaced, mix was
        // turned off or a new session began.
        if (epoch != mixEpoch || queue != lib.q || !queue.optBoolean("mix")
            || !session.equals(queue.optString("mixSession"))) return;
        extending = false;
        try {
          if (error != null) throw error;
          java.util.List<String> current = J.ids(J.array(queue, "ids"));
          int size = current.size();
          // Ids already among the last 60 queue entries, duplicates within the batch and tracks
          // without an address are skipped.
          java.util.Set<String> recent = new java.util.HashSet<>(
            current.subList(Math.max(0, size - 60), size));
          java.util.List<String> fresh = new java.util.ArrayList<>();
          for (String id : Catalog.accept(lib, converted, false))
            if (recent.add(id) && !lib.address(lib.song(id)).isEmpty()) fresh.add(id);
          J.require(!fresh.isEmpty(), "ВК прислал те же треки.");
          org.json.JSONObject status = host.status();
          // True when the player stopped on the queue's final track, the case where it should move
          // straight to the new tracks.
          boolean last = status.optBoolean("ended") && status.optInt("index") == size - 1;
          for (String id : fresh) J.array(queue, "ids").put(id);
          J.set(queue, "station", converted.optString("station"));
          // A pending end-of-track stop or an expired sleep timer blocks the automatic jump.
          boolean timer = queue.optBoolean("endTrack") || queue.optLong("until") > 0
              && System.currentTimeMillis() >= queue.optLong("until");
          if (!mixPaused && !timer && (skipWhenReady || last && status.optBoolean("wanted"))) {
            // size is the old length, so the index points at the first appended track.
            J.set(queue, "index", size);
            J.set(queue, "pos", 0);
            load(true);
          } else if (loaded) host.append(lib.playable(fresh));
          skipWhenReady = false;
          mixFailures = 0;
          mixError = "";
          // Even after success, at least 800 ms pass before the next extension.
          mixRetryAt = System.currentTimeMillis() + 800;
          publish();
        } catch (Exception problem) {
          mixFailures++;
          // Linear backoff: 1 s, 2 s, then 3 s; the third failure shows its message and stops
          // automatic retries.
          mixRetryAt = System.currentTimeMillis() + 1000L * mixFailures;
          if (mixFailures >= 3) mixError = J.message(problem);
        }
        mixStatus();
      });
    });
  }

  /**
   * Collects tracks marked needsFull that have no address; for clip playback an HTTPS previewUrl
   * counts as playable. It returns false when nothing is missing so the caller goes on. Otherwise
   * references are fetched in pages of 100, 250 ids giving pages of 100, 100 and 50. The same op
   * is then run again, and on that second pass nothing is missing.
   */
  private boolean resolve(int id, String op, org.json.JSONObject args,
                          java.util.List<String> ids, boolean clip) throws Exception {
    java.util.ArrayList<String> needed = new java.util.ArrayList<>();
    java.util.ArrayList<String> tokens = new java.util.ArrayList<>();
    for (String trackId : new java.util.LinkedHashSet<>(ids)) {
      org.json.JSONObject song = lib.song(trackId);
      if (song.optBoolean("needsFull") && lib.address(song).isEmpty()
          && (!clip || !J.https(song.optString("previewUrl")))) {
        needed.add(trackId);
        tokens.add(lib.reference(trackId));
      }
    }
    if (needed.isEmpty()) return false;
    String user = lib.user;
    long start = generation;
    long version = transportVersion;
    network.execute(() -> {
      try {
        java.util.ArrayList<Object> pages = new java.util.ArrayList<>();
        for (int i = 0; i < tokens.size(); i += 100) {
          pages.add(catalog.fetch(user, "refresh", J.obj("ref", String.join(",",
              tokens.subList(i, Math.min(i + 100, tokens.size()))))));
        }
        serial.execute(() -> {
          try {
            J.require(start == generation, "Аккаунт изменился.");
            for (Object page : pages) Catalog.accept(lib, page, false);
            // Playback ops are abandoned with false when the transport changed meanwhile;
            // downloads still go ahead.
            if (version != transportVersion && !op.equals("download")) {
              reply(id, false);
              return;
            }
            // Each missing track must now have an address; otherwise the op fails instead of
            // looping.
            for (String trackId : needed) J.require(!lib.address(lib.song(trackId)).isEmpty(),
                "ВК не прислал полную запись. Попробуй обновить список.");
            run(id, op, args);
          } catch (Exception error) { fail(id, error); }
        });
      } catch (Exception error) {
        serial.execute(() -> fail(id, error));
      }
    });
    return true;
  }

  /**
   * Sets the flag that stops an ended mix from advancing on its own, and cancels a pending jump to
   * new tracks.
   */
  private void pauseMix() { mixPaused = true; skipWhenReady = false; }

  /**
   * Skips the poll unless the reported id equals the queue entry at the reported index, so status
   * from a track still loading does not overwrite the queue.
   */
  private void tick() throws Exception {
    if (!loaded) return;
    org.json.JSONObject status = J.copy(host.status());
    org.json.JSONObject queue = lib.q;
    String reported = status.optString("id");
    int reportedIndex = status.optInt("index", -1);
    if (reported.isEmpty() || !reported.equals(
        J.array(queue, "ids").optString(reportedIndex, ""))) return;
    long now = System.currentTimeMillis();
    long position = Math.max(0, status.optLong("pos"));
    if (!reported.equals(heard)) {
      heard = reported; seconds = 0; lastHeard = 0;
    }
    boolean changed = queue.optInt("index") != reportedIndex;
    J.set(queue, "index", reportedIndex);
    J.set(queue, "pos", position);
    org.json.JSONObject song = lib.song(reported);
    long reportedDuration = status.optLong("duration");
    // The learned duration is stored by kind: short streams fill previewMs, full tracks fill ms,
    // and a clip of a full stream caps previewMs at 30,000, so a 215000 ms report stores 30000.
    if (reportedDuration > 0) {
      if (lib.shortStream(song)) J.set(song, "previewMs", reportedDuration);
      else if (!queue.optBoolean("clip")) J.set(song, "ms", reportedDuration);
      else J.set(song, "previewMs", Math.min(30_000, reportedDuration));
    }
    J.set(status, "clip", queue.optBoolean("clip"));
    // The UI gets the library's play length, not the raw duration the host reported.
    J.set(status, "duration", lib.playLength(song));
    if (status.optBoolean("playing") && !status.optBoolean("ended")) mixPaused = false;
    // Extension is tried while playing, while a jump waits for new tracks, or after the end unless
    // paused on purpose.
    if (status.optBoolean("playing") || skipWhenReady
        || status.optBoolean("ended") && !mixPaused) extendMix();
    if (status.optBoolean("playing") && now - lastHeard >= 950) {
      lastHeard = now;
      // Fires once per track because seconds resets on a track change; five counted ticks are
      // needed, each at least 950 ms after the last.
      if (++seconds == 5) {
        // Ids starting with "r" are recorded in radioHistory, others in history, with a cap
        // argument of 1000.
        boolean radio = reported.startsWith("r");
        if (lib.prefs.optBoolean("history", true)) {
          lib.first(radio ? "radioHistory" : "history", reported, 1000);
          changed = true;
        }
        if (!queue.optBoolean("clip") && lib.prefs.optBoolean("autoCache")
            && reported.startsWith("v") && !lib.song(reported).has("cache"))
          files.add(java.util.Collections.singletonList(reported), "cache");
        if (lib.prefs.optBoolean("broadcast") && reported.startsWith("v")) {
          String user = lib.user; String audio = lib.song(reported).optString("vk");
          async(0, () -> vk.api(user, "audio.setBroadcast", J.obj("audio", audio)), page -> page);
        }
      }
    }
    long stopAt = queue.optLong("until");
    // Sleep timer: pause once the deadline passes, then drop it so it fires once.
    if (stopAt > 0 && now >= stopAt) { pauseMix();
      host.command("pause", 0); queue.remove("until"); changed = true;
      notice("Таймер сна · пауза"); }
    // End-of-track stop fires when the index moved to a track other than endId, or when the player
    // reports it ended.
    if (queue.optBoolean("endTrack") && (changed && !reported.equals(queue.optString("endId"))
        || status.optBoolean("ended"))) { pauseMix();
      host.command("pause", 0); queue.remove("endTrack"); changed = true; }
    String failure = status.optString("error");
    if (!failure.isEmpty() && !lastFailure.equals(reported + failure)) {
      lastFailure = reported + failure;
      // A "v" track gets one automatic retry: its reference is refetched, through snippets for
      // short streams, and reloaded if it is still current and came back in the result.
      if (reported.startsWith("v") && !reported.equals(retried)) {
        retried = reported;
        long version = transportVersion;
        String user = lib.user; String ref = lib.reference(reported);
        boolean clip = lib.shortStream(song);
        async(0, () -> catalog.fetch(user, clip ? "snippets" : "refresh", J.obj("ref", ref)),
              (Object value) -> {
          if (version != transportVersion || !lib.current().equals(reported)) return false;
          J.require(Catalog.accept(lib, value, false).contains(reported),
                    "Обнови сниппеты или выбери другой трек.");
          load(true);
          publish();
          return true;
        });
      } else notice(failure);
    }
    event("tick", status);
    // Any change publishes and saves everything; otherwise only the queue is saved, at most every
    // 5500 ms.
    if (changed) publish();
    else if (now - lastStore >= 5500) { lib.saveQueue(); lastStore = now; }
  }

  /**
   * Dispatches one command. Cases that return handle their own reply or defer it; cases that break
   * fall through to publish and reply true. wanted records whether audio was playing before the
   * command, so reloads keep that play state.
   */
  private void run(int id, String op, org.json.JSONObject args) throws Exception {
    String trackId = args.optString("id");
    String name = args.optString("name").trim();
    String user = lib.user;
    org.json.JSONObject q = lib.q;
    org.json.JSONObject db = lib.db;
    java.util.List<String> ids = lib.valid(args.optJSONArray("ids"));
    boolean wanted = loaded && host.status().optBoolean("playing");
    double number = args.optDouble("value", 0);
    switch (op) {
    // Adds the ids the remote request needs for the chosen section before handing it to fetch.
    case "fetch": {
      String mode = args.optString("section");
      if (mode.equals("playlist")) {
        org.json.JSONObject list = lib.playlist(trackId);
        for (String field : new String[] { "owner", "album", "key" })
          J.set(args, field, list.optString(field));
      }
      if (mode.equals("lyrics")) {
        J.set(args, "ref", lib.song(trackId).optString("vk"));
        J.set(args, "lyrics", lib.song(trackId).optString("lyrics_id"));
      }
      if (mode.equals("refresh")) J.set(args, "ref", lib.reference(trackId));
      if (mode.equals("similar"))J.set(args, "target", lib.song(trackId).optString("vk"));
      fetch(id, mode, args);
      return; }
    case "login": {
      // The reserved attempt is checked again when the answer arrives, and a login reaching stage
      // "done" switches to the returned account.
      long attempt = vk.reserve(args.optString("step"));
      async(id, () -> vk.login(args, attempt), (Object value) -> {
        vk.checkAttempt(attempt);
        org.json.JSONObject converted = (org.json.JSONObject) value;
        if ("done".equals(converted.optString("stage")))
          changeUser(converted.getString("id")); return value;
      }); return; }
    case "ready": ready(); reply(id, true); return;
    case "play": {
      // The track must be present in the passed ids, which also become the new queue.
      int at = ids.indexOf(trackId);
      J.require(at >= 0, "Трек исчез из списка.");
      boolean clip = args.optBoolean("clip");
      if (resolve(id, op, args, ids, clip)) return;
      org.json.JSONObject song = lib.song(trackId);
      J.require(clip && J.https(song.optString("previewUrl"))
          || !lib.address(song).isEmpty(), "Запись недоступна. Обнови список.");
      resetMix();
      q.remove("base"); q.remove("station");q.remove("mixOptions");
      J.set(q, "mix", false);
      J.set(q, "clip", clip); if (clip) J.set(q, "repeat", 0);
      retried = ""; lib.queue(ids, at, 0);
      // A clip may start at a given position, clamped between 0 and the play length.
      if (clip && args.has("pos")) J.set(q, "pos",
          Math.min(lib.playLength(song), Math.max(0, args.optLong("pos"))));
      load(true); break; }
    case "mixStart": startMix(id, args); return;
    case "mixSettings": {
      // Settings are requested for the current station only while a mix is active.
      String station = q.optBoolean("mix") ? q.optString("station") : "";
      async(id, () -> mix.settings(user, station), (Object value) -> value);
      return; }
    case "mixRetry":
      J.require(q.optBoolean("mix"), "Сначала включи VK Микс.");
      mixError = ""; mixFailures = 0; mixRetryAt = 0; mixPaused = false;
      // If the player already ended, the next successful extension jumps straight to the new
      // tracks.
      if (loaded && host.status().optBoolean("ended")) skipWhenReady = true;
      extendMix(); break;
    case "fullTrack": {
      J.require(q.optBoolean("clip") && lib.current().equals(trackId),
        "Сначала включи фрагмент.");
      if (resolve(id, op, args, java.util.Collections.singletonList(trackId), false)) return;
      // A short stream restarts at 0; otherwise the full track continues from the clip's position.
      // The queue is replaced by this single track.
      long position = lib.shortStream(lib.song(trackId)) ? 0 : q.optLong("pos");
      J.set(q, "clip", false);
      lib.queue(java.util.Collections.singletonList(trackId), 0, position);
      q.remove("base"); retried = ""; load(true); break; }
    case "eqPreview":
    case "equalizer": {
      org.json.JSONArray values = args.optJSONArray("bands");
      boolean active = args.optBoolean("on", true);
      applyEqualizer(values, active, lib.prefs.optBoolean("protect", true));
      // A preview is applied only; the bands are neither stored nor broadcast.
      if (op.equals("eqPreview")) { reply(id, true); return; }
      J.set(lib.prefs, "bands", values); J.set(lib.prefs, "eqOn", active);
      lib.saveAll(); event("equalizer", J.obj("bands", values, "eqOn", active));
      reply(id, true); return; }
    case "enqueue": {
      java.util.List<String> list = J.ids(J.array(q, "ids"));
      int index = q.optInt("index");
      boolean idle = list.isEmpty();
      if (resolve(id, op, args, ids, q.optBoolean("clip"))) return;
      // "next" inserts after the current index unless the queue is empty: [a, b, c] at index 0
      // with [x] becomes [a, x, b, c]; otherwise the ids are appended.
      list.addAll(name.equals("next") && !idle ? index + 1 : list.size(), ids);
      q.remove("base"); lib.queue(list, index, q.optLong("pos"));
      if (loaded) load(wanted); break; }
    case "moveQueue": {
      java.util.List<String> list = J.ids(J.array(q, "ids"));
      int index = q.optInt("index");
      int from = args.optInt("from", -1), to = args.optInt("to", -1);
      // Only tracks after the current one may move, and never to or before the current index.
      J.require(from > index && from < list.size(), "Выбери следующий трек.");
      J.require(to > index, "Текущий трек остаётся на месте.");
      lib.reorder(list, from, to);
      q.remove("base"); lib.queue(list, index, q.optLong("pos"));
      if (loaded) load(wanted); break; }
    case "removeQueue": {
      java.util.List<String> list = J.ids(J.array(q, "ids"));
      int index = q.optInt("index"), at = args.optInt("from", -1);
      J.require(at > index && at < list.size(), "Выбери следующий трек.");
      list.remove(at);
      q.remove("base"); lib.queue(list, index, q.optLong("pos"));
      if (loaded) load(wanted); break; }
    // The name chooses the transfer kind; missing full records are fetched first.
    case "download": if (resolve(id, op, args, ids, false)) return;
      files.add(ids, name); break;
    case "pick": host.pick(name); break;
    case "export": {
      org.json.JSONObject song = lib.song(trackId); String source = lib.address(song);
      // Only tracks with a file: or content: address can be exported.
      J.require(source.startsWith("file:") || source.startsWith("content:"),
        "Сначала скачай трек."); host.export(source, song.optString("title")); break; }
    case "upload": {
      org.json.JSONObject track = J.copy(lib.song(trackId));
      J.require(!user.equals("local"), "Сначала войди в ВК.");
      String source = lib.address(track);
      J.require(source.startsWith("file:") || source.startsWith("content:"),
        "Выбери MP3 на устройстве.");
      async(id, () -> catalog.upload(user, track, source, host), (Object value) -> {
        // The uploaded record is remembered and its id put at the front of the library list.
        String rememberedId = lib.rememberVk((org.json.JSONObject) value);
        lib.first("library", rememberedId, Integer.MAX_VALUE); publish();
        notice("Запись добавлена в ВК"); return rememberedId; }); return; }
    case "readAll": for (String item : J.ids(args.optJSONArray("ids")))
      lib.first("read", item, 500); break;
    case "read": lib.first("read", trackId, 500); break;
    // A positive value is minutes: 15 sets until to now plus 900000 ms. A negative value stops
    // after the current track, and 0 clears both.
    case "timer": J.set(q, "until", number > 0 ? System.currentTimeMillis() +
      (long) number * 60000 : 0); J.set(q, "endTrack", number < 0);
      J.set(q, "endId", lib.current()); break;
    case "share": host.share(args.optString("text")); break;
    case "open": J.require(J.https(args.optString("url")), "Нужна ссылка HTTPS.");
      host.open(args.optString("url")); break;
    case "url": {
      String address = args.optString("url").trim();
      J.require(args.optBoolean("radio") && J.https(address), "Вставь адрес вещания HTTPS.");
      // The station id derives from a hash of the address, so adding the same URL again reuses the
      // same entry; an empty name falls back to the URL's host.
      String stationId = "r" + J.hash(address);
      J.set(lib.tracks, stationId, J.obj("id", stationId, "kind", "radio",
        "title", name.isEmpty() ? java.net.URI.create(address).getHost() : name,
        "artist", "Своя станция", "remote", address));
      lib.first("favorites", stationId, Integer.MAX_VALUE); break; }
    case "control": {
      // When nothing is loaded, transport commands first make sure the whole queue has full
      // records.
      if (!loaded && java.util.Arrays.asList("toggle", "jump", "next", "previous")
          .contains(name) && resolve(id, op, args,
            J.ids(J.array(q, "ids")), q.optBoolean("clip"))) return;
      if (name.equals("toggle") || name.equals("pause")) {
        transportVersion++;
        // Pausing, or toggling while audio plays or is wanted and not ended, marks the mix as
        // paused on purpose; any other toggle clears that flag.
        if (name.equals("pause") || wanted || loaded && host.status().optBoolean("wanted")
            && !host.status().optBoolean("ended")) pauseMix();
        else mixPaused = false;
        // Toggling at the end of a mix waits for new tracks instead of restarting, and resets the
        // failure backoff.
        if (name.equals("toggle") && loaded && q.optBoolean("mix")
            && host.status().optBoolean("ended")) {
          skipWhenReady = true;
          mixRetryAt = 0;
          mixError = "";
          mixFailures = 0;
          extendMix();
          break;
        }
      }
      if (name.equals("toggle") && !loaded) load(true);
      else if (name.equals("seek")) {
        // When an id is given, a stale seek for a track that has since changed is rejected.
        if (args.has("id")) J.require(trackId.equals(lib.current()) &&
          args.optBoolean("clip") == q.optBoolean("clip"), "Трек уже сменился.");
        long length = lib.playLength(lib.song(lib.current()));
        long seek = Math.max(0, (long) number);
        // A zero or unknown length leaves the seek only clamped at 0.
        if (length > 0) seek = Math.min(seek, length);
        J.set(q, "pos", seek); if (loaded) host.command("seek", seek); }
      else if (name.equals("speed")) {
        J.require(number >= .5 && number <= 2, "Недопустимая скорость."); J.set(q, "speed", number);
        host.command(name, number); }
      else if (name.equals("repeat")) { J.set(q, "repeat", (q.optInt("repeat") + 1) % 3);
        host.command(name, q.optInt("repeat")); }
      else if (name.equals("shuffle")) { lib.shuffle(); if (loaded) load(wanted); }
      else if (name.equals("next") || name.equals("previous") || name.equals("jump")) {
        int index = q.optInt("index");
        if (name.equals("jump")) index = (int) number;
        else if (name.equals("next")) index++;
        else if (q.optLong("pos") <= 4000) index--;
        int size = J.array(q, "ids").length();
        J.require(size > 0, "Очередь пуста.");
        // Moving past the end of a mix waits for the next extension instead of failing.
        if (index >= size && q.optBoolean("mix")) {
          mixPaused = false;
          skipWhenReady = true;
          mixRetryAt = 0;
          mixFailures = 0;
          mixError = "";
          extendMix();
          mixStatus();
          break;
        }
        skipWhenReady = false;
        // Repeat mode 1 wraps past the end back to index 0.
        if (index >= size && q.optInt("repeat") == 1) index = 0;
        J.require(index >= 0 && index < size, "Граница очереди.");
        J.set(q, "index", index); J.set(q, "pos", 0); load(true); }
      else if (java.util.Arrays.asList("toggle", "pause").contains(name))
        host.command(name, number);
      break; }
    case "savePreset": {
      // Names are 1 to 48 characters; a preset with the same name, ignoring case, is replaced, and
      // at most 50 are kept.
      J.require(!name.isEmpty() && name.length() <= 48, "Введи название настройки.");
      org.json.JSONArray saved = J.array(lib.prefs, "eqSaved");
      for (int i = saved.length() - 1; i >= 0; i--)
        if (name.equalsIgnoreCase(saved.getJSONObject(i).optString("name"))) saved.remove(i);
      J.require(saved.length() < 50, "Можно сохранить до 50 настроек.");
      saved.put(J.obj("name", name, "bands", lib.prefs.getJSONArray("bands"))); break; }
    case "dropPreset": J.array(lib.prefs, "eqSaved").remove(args.optInt("index", -1)); break;
    case "logout": vk.forget(user); changeUser("local"); reply(id, true); return;
    case "hideLocal": for (String item : ids) {
      org.json.JSONObject song = lib.song(item);
      if ("local".equals(song.optString("kind"))) J.set(song, "hiddenLocal", true);
    } break;
    case "unhideLocal": for (String item : J.keys(lib.tracks))
      lib.song(item).remove("hiddenLocal"); break;
    case "job": files.control(trackId, name); break;
    // Up to 30 saved queues are allowed, each non-empty with at most 2000 tracks; the whole queue
    // object is copied.
    case "saveQueue": org.json.JSONArray saved = J.array(db, "saved");
      J.require(saved.length() < 30 && J.array(q, "ids").length() > 0 &&
          J.array(q, "ids").length() <= 2000, "Можно сохранить до 30 очередей по 2000 треков.");
      saved.put(J.obj("name", name.isEmpty() ? "Очередь" : name, "queue", J.copy(q))); break;
    case "dropQueue": J.array(db, "saved").remove(args.optInt("index")); break;
    case "restoreQueue": org.json.JSONObject restored = J.array(db, "saved")
      .getJSONObject(args.optInt("index")).getJSONObject("queue");
      // The queue object is emptied and refilled in place, timers are dropped and the player
      // cleared, so the restored queue waits paused until loaded again.
      resetMix(); transportVersion++; for (String key : J.keys(q)) q.remove(key);
      for (String key : J.keys(restored)) J.set(q, key, restored.opt(key));
      q.remove("until"); q.remove("endTrack"); host.command("clear", 0); loaded = false;
      notice("Очередь восстановлена на паузе"); break;
    case "moveList": case "moveTrack": case "add": case "remove":
    case "saveList": case "addList": case "detach": case "dropList": case "edit": {
      // Local lists are changed directly; lists stored remotely go through the remote API and then
      // refresh the list of lists.
      String title = args.optString("name").trim(), description = args.optString("description");
      if (op.equals("moveList")) {
        java.util.List<String> moved = lib.list("listOrder");
        lib.reorder(moved, args.optInt("from"), args.optInt("to"));
        lib.list("listOrder", moved);
        break;
      }
      if (op.equals("edit")) {
        org.json.JSONObject song = lib.song(trackId);
        J.require(!title.isEmpty(), "Введи название.");
        Apply rename = (Object value) -> {
          J.set(song, "title", title); J.set(song, "artist", args.optString("artist"));
          J.set(song, "lyrics", args.optString("lyrics")); J.set(song, "edited", true);
          publish(); return true; };
        // "v" tracks are renamed remotely first and locally only after success; the vk field is
        // split at "_" into owner and audio id.
        if (trackId.startsWith("v")) {
          org.json.JSONObject params = J.obj("owner_id", song.getString("vk").split("_")[0],
            "audio_id", song.getString("vk").split("_")[1], "title", title,
            "artist", args.optString("artist"), "text", args.optString("lyrics"));
          async(id, () -> vk.api(user, "audio.edit", params), rename); return; }
        rename.run(true); break; }
      if (op.equals("add") || op.equals("remove")) {
        boolean append = op.equals("add");
        java.util.List<String> current = lib.list("library");
        org.json.JSONArray upload = new org.json.JSONArray();
        // Only "v" ids whose membership would actually change need a remote call.
        for (String item : ids) if (item.startsWith("v") && current.contains(item) != append)
          upload.put(J.copy(lib.song(item)));
        Apply done = (Object value) -> {
          java.util.List<String> after = new java.util.ArrayList<>(ids);
          if (append) { after.addAll(lib.list("library")); lib.list("library", after); }
          else { java.util.List<String> remaining = lib.list("library");
            remaining.removeAll(ids); lib.list("library", remaining); }
          publish(); return true; };
        // With no remote calls the local change is made at once.
        if (upload.length() == 0) { done.run(true); break; }
        async(id, () -> {
          for (int i = 0; i < upload.length(); i++) {
            org.json.JSONObject params = J.obj("owner_id", upload.getJSONObject(i)
                .getString("vk").split("_")[0], "audio_id",
                upload.getJSONObject(i).getString("vk").split("_")[1]);
            if (upload.getJSONObject(i).has("access_key"))
              J.set(params, "access_key", upload.getJSONObject(i).optString("access_key"));
            // A response of "0" counts as refused; calls are spaced 400 ms apart.
            J.require(!"0".equals(String.valueOf(vk.api(user, append ?
                "audio.add" : "audio.delete", params))), "ВК не подтвердил изменение. Обнови список.");
            if (i + 1 < upload.length()) Thread.sleep(400);
          }
          return true; }, (Object value) -> {
            // After the remote calls the library is fetched again, so the server's order replaces
            // the local guess.
            done.run(value); fetch(0, "library", J.obj()); return true; }); return; }
      // No id means a new list is created; whether it is remote comes from the request for new
      // lists and from the stored list otherwise.
      boolean create = trackId.isEmpty();
      org.json.JSONObject playlist = create ? J.obj() : lib.playlist(trackId);
      boolean remote = create ? args.optBoolean("vk") : playlist.optBoolean("vk");
      String listTitle = op.equals("saveList") ? title : playlist.optString("title"),
        listDescription = op.equals("saveList") ? description : playlist.optString("description");
      J.require(!listTitle.isEmpty(), "Введи название.");
      java.util.List<String> list = create ? new java.util.ArrayList<>(ids) :
        J.ids(J.array(playlist, "ids"));
      if (op.equals("addList")) for (String item : ids) if (!list.contains(item)) list.add(item);
      if (op.equals("detach")) list.removeAll(ids);
      if (op.equals("moveTrack")) lib.reorder(list, args.optInt("from"), args.optInt("to"));
      if (!remote) {
        // Dropping a local list also removes it from the displayed order.
        if (op.equals("dropList")) { lib.lists.remove(trackId);
          java.util.List<String> shown = lib.list("listOrder");
          shown.remove(trackId); lib.list("listOrder", shown); }
        else lib.addList(create ? "l" + J.key() : trackId,
            listTitle, listDescription, list, false); break; }
      // Remote lists can be changed only by their owner, and only after all tracks were loaded,
      // except when deleting.
      J.require(create || playlist.optString("owner").equals(user),
          "Это чужой плейлист. Сохрани свою копию.");
      J.require(create || playlist.optInt("count") <=
          J.array(playlist, "ids").length() || op.equals("dropList"),
          "Сначала открой и обнови плейлист целиком.");
      org.json.JSONObject params = J.obj("owner_id", user);
      if (!create) J.set(params, "playlist_id", playlist.optString("album"));
      J.require(!op.equals("moveTrack"), "Порядок треков ВК пока можно изменить " +
          "только в локальной копии.");
      java.util.List<String> added = new java.util.ArrayList<>();
      if (!op.equals("dropList")) {
        for (String item : ids) {
          J.require(item.startsWith("v"),
              "В плейлист ВК можно добавить только музыку ВК.");
          added.add(lib.reference(item));
        }
        if (op.equals("saveList")) {
          J.set(params, "title", listTitle);
          J.set(params, "description", listDescription);
        } else J.set(params, "audio_ids", String.join(",", added));
      }
      String method = op.equals("dropList") ? "audio.deletePlaylist" :
        create ? "audio.createPlaylist" : op.equals("addList") ?
        "audio.addToPlaylist" : op.equals("detach") ?
        "audio.removeFromPlaylist" : "audio.editPlaylist";
      long start = generation; async(id, () -> {
        Object response = vk.api(user, method, params);
        // A new remote list is filled in a second call; if that fails, the lists are refetched and
        // the partial result is reported.
        if (create && !added.isEmpty()) {
          J.require(response instanceof org.json.JSONObject
              && ((org.json.JSONObject) response).has("id"),
              "Обнови список плейлистов и проверь создание.");
          try {
            vk.api(user, "audio.addToPlaylist", J.obj("owner_id", user,
              "playlist_id", ((org.json.JSONObject) response).optString("id"),
              "audio_ids", String.join(",", added)));
          } catch (Exception error) {
            serial.execute(() -> { if (generation == start) fetch(0, "lists", J.obj()); });
            throw new J.Problem("Плейлист создан в ВК. Добавить записи не удалось.");
          }
        }
        return response; }, (Object response) -> {
          J.require(!"0".equals(String.valueOf(response)), "ВК не подтвердил изменение.");
          // Local playlist fields are updated only after the remote side confirmed the change.
          if (!create && !op.equals("dropList")) { J.set(playlist, "title", listTitle);
            J.set(playlist, "description", listDescription);
            J.set(playlist, "ids", new org.json.JSONArray(list));
            J.set(playlist, "count", list.size()); publish(); }
          fetch(0, "lists", J.obj()); return true; });
      return; }
    case "favorite": {
      java.util.List<String> favorites = lib.list("favorites");
      // Toggles: removes the id if present, otherwise adds it at the front.
      if (!favorites.remove(trackId)) favorites.add(0, trackId);
      lib.list("favorites", favorites); break; }
    case "account": changeUser(trackId); reply(id, true); return;
    case "clearCache": for (String item : ids) lib.dropCache(item); break;
    case "deleteFiles": for (String item : ids) lib.dropCopy(item, "file"); break;
    // Only history, radioHistory and queries may be cleared.
    case "clear": J.require(java.util.Arrays.asList("history", "radioHistory",
      "queries").contains(name), "Неизвестный список."); J.set(db, name,
      new org.json.JSONArray()); break;
    case "news": news.sync(id); return;
    case "redeem": news.redeem(args.optString("code").trim());news.sync(); break;
    // Only the listed preference names are accepted. The theme is also written to appearance.json,
    // outside the account's data, and skip, keepScreen and equalizer flags take effect on the host
    // at once.
    case "prefs": J.require(name.matches("theme|accent|dense|playlistCovers|history|autoCache|gestures|motion|haptics|skip|font|radius|broadcast|art|background|adsConsent|hideBroken|devMessages|promoMessages|adaptive|keepScreen|eqOn|protect"), "Неизвестная настройка.");
      if (name.equals("theme")) { String value = args.optString("value");
        J.require(value.matches("system|dark|light"), "Выбери тему.");
        J.set(appearance, "theme", value); J.save(new java.io.File(host.dataDir(),
          "appearance.json"), appearance); }
      J.set(lib.prefs, name, args.opt("value"));
      if (name.equals("skip")) host.command("silence", args.optBoolean("value") ? 1 : 0);
      if (name.equals("keepScreen")) host.command("screen", args.optBoolean("value") ? 1 : 0);
      if (loaded && (name.equals("eqOn") || name.equals("protect")))
        applyEqualizer(lib.prefs.optJSONArray("bands"), lib.prefs.optBoolean("eqOn"),
          lib.prefs.optBoolean("protect", true));
      break;
    default: throw new J.Problem("Неизвестное действие.");
    }
    publish(); reply(id, true);
  }

  /**
   * Timers and network work stop at once; a final serial task then pauses transfers, saves and
   * shuts the host down, ignoring save errors. shutdown lets already queued tasks finish first.
   */
  @Override public void close() { clock.shutdownNow(); network.shutdownNow();
    serial.execute(() -> { try { files.pauseAll(); lib.saveAll(); }
      catch (Exception ignored) {} host.shutdown(); }); serial.shutdown(); }
}
