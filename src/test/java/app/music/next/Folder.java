/*
 * The device's documents provider for a picked folder, answering the document and children
 * addresses of DocumentsContract: documents are the files under a directory, their ids the paths
 * below it ("root" for the directory itself). A missing directory answers as a folder whose grant
 * no longer reaches it. It is a plain ContentProvider, as Robolectric's resolver asks providers in
 * the form that DocumentsProvider refuses.
 */
package app.music.next;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

public class Folder extends ContentProvider {
    static final String AUTHORITY = "app.music.next.test.documents";
    static File root;

    private static File file(String id) { return id.equals("root") ? root : new File(root, id.substring(5)); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.getLastPathSegment().equals("children")) row(cursor, id, projection);
        else if (!root.isDirectory()) throw new SecurityException("No access to " + id);
        else for (File child : file(id).listFiles()) row(cursor, id + "/" + child.getName(), projection);
        return cursor;
    }

    private static void row(MatrixCursor cursor, String id, String[] projection) {
        File file = file(id);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            values[i] = projection[i].equals(Document.COLUMN_DOCUMENT_ID) ? id : projection[i].equals(Document.COLUMN_DISPLAY_NAME) ? file.getName()
                    : projection[i].equals(Document.COLUMN_MIME_TYPE) ? (file.isDirectory() ? Document.MIME_TYPE_DIR : file.getName().endsWith(".txt") ? "text/plain" : "audio/wav") : null;
        cursor.addRow(values);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
