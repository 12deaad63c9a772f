/*
 * Shared helpers for building and editing org.json trees, hashing, durable file writes and turning
 * exceptions into user messages. save and read pair up to persist a JSONObject as UTF-8 text, with
 * write providing the crash-tolerant replace. Problem carries a message meant for the user, which
 * message returns unchanged.
 */
package app.music.next;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class J {
    /**
     * Arguments alternate key, value, key, value. For example, obj("a", 1, "b", x) yields
     * {"a":1,"b":x}. An odd count makes the loop read past the end and throw.
     */
    static JSONObject obj(Object... args) {
        JSONObject value = new JSONObject();
        for (int i = 0; i < args.length; i += 2) set(value, args[i].toString(), args[i + 1]);
        return value;
    }
    static void set(JSONObject target, String key, Object value) {
        // Turns org.json's checked exception into an unchecked one so callers can build objects
        // inline.
        try { target.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    /**
     * Get-or-create: the new empty object is stored in target first, so edits to the returned
     * object show up in target.
     */
    static JSONObject object(JSONObject target, String key) {
        JSONObject value = target.optJSONObject(key);
        if (value == null) set(target, key, value = obj());
        return value;
    }
    static JSONArray array(JSONObject target, String key) {
        JSONArray value = target.optJSONArray(key);
        if (value == null) set(target, key, value = new JSONArray());
        return value;
    }
    /**
     * A null array gives an empty list, so callers can pass optJSONArray results directly.
     */
    static List<String> ids(JSONArray value) {
        List<String> out = new ArrayList<>();
        if (value != null) for (int i = 0; i < value.length(); i++) out.add(value.optString(i));
        return out;
    }
    static List<String> keys(JSONObject value) {
        List<String> out = new ArrayList<>();
        Iterator<String> i = value.keys();
        while (i.hasNext()) out.add(i.next());
        return out;
    }
    static JSONObject copy(JSONObject value) {
        // A deep copy by serialising and reparsing, so nested objects and arrays are not shared
        // with the source.
        try { return new JSONObject(value.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String key() { return UUID.randomUUID().toString(); }
    /**
     * Returns 64 lowercase hex characters. The mask b & 255 keeps negative bytes from printing as
     * long sign-extended values.
     */
    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    // Writes to a ".part" file first, then moves it into place.
    static void write(File target, byte[] body) throws java.io.IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new java.io.IOException("directory");
        File part = new File(parent, target.getName() + ".part");
        // The sync forces the bytes to storage before the move, so a crash leaves either the old
        // target or the complete new one.
        try (FileOutputStream stream = new FileOutputStream(part)) { stream.write(body); stream.getFD().sync(); }
        try { Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException e) { Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
    static void save(File target, JSONObject value) throws java.io.IOException { write(target, value.toString().getBytes(StandardCharsets.UTF_8)); }
    /**
     * A missing file reads as an empty object rather than an error.
     */
    static JSONObject read(File target) throws Exception { return target.exists() ? new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8)) : obj(); }
    static void require(boolean value, String message) { if (!value) throw new Problem(message); }
    static boolean https(String value) {
        // Needs the https scheme in any case, a host, and no user info. Any unparsable string
        // gives false.
        try { URI uri = URI.create(value); return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null; } catch (Exception e) { return false; }
    }
    static class Problem extends RuntimeException {
        Problem(String message) { super(message); }
    }
    // Walks to the root cause (or the first Problem) and maps it to a user-facing message.
    static String message(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && !(current instanceof Problem)) current = current.getCause();
        if (current instanceof Problem) return current.getMessage();
        if (current instanceof SocketTimeoutException) return "Сервер долго не отвечает. Повтори попытку.";
        if (current instanceof UnknownHostException || current instanceof ConnectException) return "Нет соединения. Сохранённая музыка доступна на устройстве.";
        if (current instanceof SecurityException) return "Нет доступа. Выбери файл или папку заново.";
        // FileNotFoundException and SocketTimeoutException are both IOExceptions, so they must be
        // checked before the general IOException branch. Otherwise they would get its message.
        if (current instanceof FileNotFoundException) return "Файл недоступен. Проверь папку и разрешения.";
        if (current instanceof IOException) return "Не удалось прочитать или сохранить данные. Проверь сеть и свободное место.";
        return "Не удалось завершить действие. Данные сохранены на устройстве.";
    }
}
