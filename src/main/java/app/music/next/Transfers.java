/*
 * Saves songs into the library's cache or file directory through jobs stored in the library's JSON
 * "jobs" array. pump takes one unhandled song per job and copies or downloads it on app.network
 * into a part file. It then applies the result on app.serial and calls pump again for the next
 * song. A run key stamped on the job lets pause and cancel discard results still in flight, and
 * tasks maps job ids to their running work.
 */
package app.music.next;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class Transfers {
	final Engine app;
	final Map<String, Future<?>> tasks = new HashMap<>();

	Transfers(Engine app) {this.app = app;}

	JSONArray jobs() {return J.array(app.lib.db, "jobs");}

	JSONObject find(String id) {
		for (int i = 0; i < jobs().length(); i++) {
			JSONObject job = jobs().optJSONObject(i);
			if (job != null && id.equals(job.optString("id"))) return job;
		}
		throw new J.Problem("Задание не найдено.");
	}

	void add(List<String> songs, String kind) throws Exception {
		J.require(kind.equals("cache") || kind.equals("file"), "Выбери место сохранения.");
		var ids = new JSONArray();
		// Duplicates are dropped in first-seen order; an id is kept only if it does not start with
		// "r", lacks this kind of copy, and has an https remote or an existing cache or file copy.
		for (String id : new LinkedHashSet<>(songs)) {
			var song = app.lib.song(id);
			if (!id.startsWith("r") && !song.has(kind) && (
				J.https(song.optString("remote")) || song.has("cache") || song.has("file")))
				ids.put(id);
		}
		J.require(ids.length() > 0, "Нет новых записей для сохранения.");
		String job = J.key();
		jobs().put(J.obj("id", job, "kind", kind, "ids", ids,
			"done", new JSONArray(), "errors", J.obj(),
			"status", "running", "time", System.currentTimeMillis()));
		app.publish();
		pump(job);
	}

	void pauseAll() {for (String id : new ArrayList<>(tasks.keySet())) control(id, "pause");}

	void control(String id, String action) {
		JSONObject job = find(id);
		if (action.equals("pause") || action.equals("cancel")) {
			// Interrupting stops download's read loop, and removing run makes any result already
			// queued for app.serial be ignored.
			Future<?> task = tasks.remove(id);
			if (task != null) task.cancel(true);
			J.set(job, "status", action.equals("pause") ? "paused" : "cancelled");
			job.remove("run");
		} else if ((action.equals("resume") || action.equals("retry")) && !tasks.containsKey(id)) {
			if (action.equals("retry")) J.set(job, "errors", J.obj());
			J.set(job, "status", "running");
			pump(id);
		} else if (action.equals("forget") && !tasks.containsKey(id)) {
			for (int i = 0; i < jobs().length(); i++) {
				// Matches by identity, since find returned the very object held in the array.
				if (jobs().opt(i) == job) {
					jobs().remove(i);
					break;
				}
			}
		}
	}

	void pump(String id) {
		var job = find(id);
		if (!"running".equals(job.optString("status"))) return;
		var handled = new HashSet<>(J.ids(J.array(job, "done")));
		handled.addAll(J.keys(J.object(job, "errors")));
		String found = null;
		for (String candidate : J.ids(J.array(job, "ids")))
			if (!handled.contains(candidate)) {
				found = candidate;
				break;
			}
		// With nothing left, the job ends as done, or as failed if any song recorded an error.
		if (found == null) {
			J.set(job, "status", J.object(job, "errors").length() == 0 ? "done" : "failed");
			return;
		}
		String song = found;
		String kind = job.optString("kind");
		String runId = J.key();
		J.set(job, "run", runId);
		var data = app.lib;
		String address = data.address(data.song(song));
		File directory = new File(data.dir, kind);
		long generation = app.generation;
		tasks.put(id, app.network.submit(() -> {
			File part = new File(directory, runId + ".part");
			String error = "";
			String extension = "";
			try {
				if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
				if (address.startsWith("file:")) {
					File source = new File(URI.create(address));
					// The extension is taken from the last dot of the name; a name without a dot
					// makes substring throw, and that is recorded as the song's error.
					extension = source.getName().substring(source.getName().lastIndexOf('.'));
					Files.copy(source.toPath(), part.toPath());
				} else extension = download(address, part);
			} catch (Exception bad) {
				// Any failure, including an interrupt from pause or cancel, becomes a message
				// rather than escaping the task.
				error = J.message(bad);
			}
			String savedError = error, savedExtension = extension;
			app.serial.execute(() -> {
				try {
					// A stale run leaves the job untouched; the finally block still deletes its
					// part file.
					if (generation != app.generation || !runId.equals(job.optString("run"))) return;
					tasks.remove(id);
					job.remove("run");
					if (!savedError.isEmpty()) J.set(J.object(job, "errors"), song, savedError);
					else {
						// The song's hash fixes the name, so saving the same song again replaces
						// the earlier file.
						File saved = new File(directory, J.hash(song) + savedExtension);
						Files.move(part.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
						J.set(data.song(song), kind, saved.toURI().toString());
						J.array(job, "done").put(song);
					}
					pump(id);
					app.publish();
				} catch (Exception bad) {
					// A failure while applying a result pauses the whole job instead of marking
					// the song, and a second failure in publish is swallowed.
					J.set(job, "status", "paused");
					app.fail(0, bad);
					try {app.publish();}
					catch (Exception ignored) {}
				} finally {
					if (part.exists()) part.delete();
				}
			});
		}));
	}

	private static String download(String address, File target) throws Exception {
		var connection = Net.stream(address);
		try {
			String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
			long length = connection.getContentLengthLong();
			J.require(!type.contains("text/html") && !type.contains("json"),
				"Сервис не выдал аудиофайл.");
			// HLS playlists, recognised by content type or ".m3u8" in the address, go to
			// OfflineAudio.saveList with the body capped at 2 MiB (2 << 20 bytes).
			if (type.contains("mpegurl") || address.toLowerCase(Locale.ROOT).contains(".m3u8"))
				return OfflineAudio.saveList(connection.getURL().toString(),
					Net.readLimit(connection.getInputStream(), 2 << 20), target,
					OfflineAudio.HTTP, 0);
			// When the length is known, 64 MiB must stay free beyond it; an unknown length (-1)
			// skips the check.
			J.require(length < 0 || target.getParentFile().getUsableSpace()
				> length + (64 << 20), "Недостаточно места.");
			try (var input = connection.getInputStream(); var output = new FileOutputStream(target)) {
				byte[] buffer = new byte[32 * 1024];
				boolean first = true;
				for (int read; (read = input.read(buffer)) != -1; ) {
					if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
					// A playlist or web page instead of audio data.
					if (first) {
						// Only the first chunk is checked, and only its first 12 bytes at most.
						var start = new String(buffer, 0, Math.min(read, 12),
							StandardCharsets.US_ASCII);
						J.require(!start.startsWith("#EXTM3U") && !start.startsWith("<"),
							"Ссылка ведёт на список воспроизведения.");
						first = false;
					}
					output.write(buffer, 0, read);
				}
				output.getFD().sync();
			}
			// An empty file, or one whose size differs from a known length, counts as incomplete.
			J.require(target.length() > 0 && (length < 0 || target.length() == length),
				"Файл получен не полностью.");
			// The extension follows the content type, checked in this order, with .mp3 as the
			// fallback.
			if (type.contains("flac")) return ".flac";
			if (type.contains("ogg")) return ".ogg";
			if (type.contains("mp4")) return ".m4a";
			if (type.contains("aac")) return ".aac";
			if (type.contains("wav")) return ".wav";
			return ".mp3";
		} finally {
			connection.disconnect();
		}
	}
}
