/*
 * Stores embedded cover pictures from media metadata as downscaled JPEG files in a no-backup
 * folder, hands them out as asset URLs, and maps those URLs back to files. readCover builds a URL
 * from the asset host, the "device-cover/" prefix and a 64-character hex name. file and mediaUri
 * accept only that exact shape, so both directions agree on the names.
 */
package app.music.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;

final class DeviceArtwork {
    private static final String PATH = "device-cover/";
    /**
     * Returns null unless the path is the folder prefix followed by exactly 64 lowercase hex
     * characters, which is the shape J.hash yields, so no other name can be resolved. A
     * matching name whose file was never written also gives null.
     */
    static File file(Context context, String path) {
        if (!path.matches("device-cover/[0-9a-f]{64}")) return null;
        File file = new File(directory(context), path.substring(PATH.length()));
        return file.isFile() ? file : null;
    }
    /**
     * Only URLs under the asset host are considered, and the rest must pass file, so a non-null
     * result is always a file URI inside the cover folder.
     */
    static Uri mediaUri(Context context, String source) {
        String asset = "https://appassets.androidplatform.net/";
        if (!source.startsWith(asset)) return null;
        File file = file(context, source.substring(asset.length()));
        return file == null ? null : Uri.fromFile(file);
    }
    /**
     * Any failure, a missing picture or one beyond the byte limit gives an empty string instead of
     * an exception.
     */
    static String readCover(Context context, MediaMetadataRetriever metadata) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = metadata.getEmbeddedPicture();
            if (bytes == null || bytes.length == 0 || bytes.length > 12_582_912) return "";
            // Covers are cached under a name derived from the picture's digest.
            String name = J.hash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)));
            File file = new File(directory(context), name);
            // An existing file means this picture was already converted, so decoding is skipped
            // and bitmap stays null.
            if (!file.isFile()) {
                BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
                if (size.outWidth <= 0 || size.outHeight <= 0) return "";
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Downsample until the longer side is at most 512 px.
                while (Math.max(size.outWidth, size.outHeight) / options.inSampleSize > 512) options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return "";
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, collected)) return "";
                J.write(file, collected.toByteArray());
            }
            return "https://appassets.androidplatform.net/" + PATH + name;
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every return after decoding, including the early failure returns, so pixel
            // memory is released once the JPEG bytes exist.
            if (bitmap != null) bitmap.recycle();
        }
    }
    private static File directory(Context context) { return new File(context.getNoBackupFilesDir(), "device-cover"); }
}
