/*
 * Saves an HLS playlist as one audio file for offline play. A master playlist is followed to its
 * first variant; a media playlist's segments are fetched in order, after its #EXT-X-MAP, and
 * AES-128 segments are decrypted with their key. Everything is written to the target, and the
 * extension of what was saved is returned. An interrupted thread stops it, so pause and cancel
 * work as for plain downloads.
 */
package app.music.next;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class OfflineAudio {
    /** Fetches the bytes at an address. */
    interface Fetch { byte[] get(String address) throws Exception; }

    /** HTTPS only, with redirects checked hop by hop; a segment or key is capped at 64 MiB. */
    static final Fetch HTTP = address -> {
        HttpURLConnection connection = Net.stream(address);
        try { return Net.readLimit(connection.getInputStream(), 64 << 20); }
        finally { connection.disconnect(); }
    };

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private OfflineAudio() {}

    static String saveList(String address, byte[] body, File target, Fetch fetch, int depth) throws Exception {
        String[] lines = new String(body, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n");
        J.require(lines[0].trim().equals("#EXTM3U"), "Сервис не выдал список воспроизведения.");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
            // A master playlist: the first variant's address is the next line that is no tag.
            for (int j = i + 1; j < lines.length; j++) {
                String line = lines[j].trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                J.require(depth < 3, "Слишком много вложенных списков воспроизведения.");
                String variant = resolve(address, line);
                return saveList(variant, fetch.get(variant), target, fetch, depth + 1);
            }
        }
        long sequence = 0;
        byte[] key = null, iv = null;
        String extension = "";
        int segments = 0;
        try (FileOutputStream output = new FileOutputStream(target)) {
            for (String raw : lines) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                String line = raw.trim();
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(line.substring(22).trim());
                else if (line.startsWith("#EXT-X-KEY:")) {
                    Map<String, String> attributes = attributes(line.substring(11));
                    String method = attributes.getOrDefault("METHOD", "NONE");
                    if (method.equals("NONE")) { key = null; iv = null; continue; }
                    J.require(method.equals("AES-128"), "Запись защищена неизвестным способом.");
                    key = fetch.get(resolve(address, attributes.get("URI")));
                    J.require(key.length == 16, "Не удалось получить ключ записи.");
                    String given = attributes.get("IV");
                    iv = given == null ? null : hex(given);
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    output.write(fetch.get(resolve(address, attributes(line.substring(11)).get("URI"))));
                    extension = ".m4a";
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    byte[] segment = fetch.get(resolve(address, line));
                    if (key != null) {
                        // Without an IV the segment's media sequence number is the IV.
                        byte[] vector = iv != null ? iv : ByteBuffer.allocate(16).putLong(8, sequence).array();
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(vector));
                        segment = cipher.doFinal(segment);
                    }
                    if (extension.isEmpty()) extension = kind(line, segment);
                    output.write(segment);
                    sequence++;
                    segments++;
                }
            }
            output.getFD().sync();
        }
        J.require(segments > 0, "Список воспроизведения пуст.");
        return extension;
    }

    /** MPEG-TS starts with the sync byte 0x47, fMP4 with a box type at offset 4. */
    private static String kind(String address, byte[] segment) {
        if (segment.length > 0 && segment[0] == 0x47) return ".ts";
        String box = segment.length >= 8 ? new String(segment, 4, 4, StandardCharsets.US_ASCII) : "";
        if (box.equals("ftyp") || box.equals("styp") || box.equals("moof")) return ".m4a";
        String path = URI.create(address).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase(Locale.ROOT) : ".ts";
    }

    private static String resolve(String base, String address) {
        J.require(address != null && !address.isEmpty(), "Список воспроизведения повреждён.");
        return URI.create(base).resolve(address.trim()).toString();
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> out = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) out.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        return out;
    }

    private static byte[] hex(String value) {
        String digits = value.replaceFirst("^0[xX]", "");
        J.require(digits.matches("[0-9a-fA-F]{32}"), "Список воспроизведения повреждён.");
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
