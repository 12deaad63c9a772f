/*
 * Jobs that need no VK server, each through MusicApp and MainActivity: page messages in, what
 * deliver hands to the page out, system screens answered on the host's side.
 */
package app.music.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test builds its own Host and calls ready before sending page calls; the page messages go in
 * as host.call with a call number and a JSON body, and results are read back from host.current,
 * host.event or the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @After public void stop() { Host.stop(); }

    /** Picks files through the system picker, answered with the given files. */
    static JSONObject pick(Host host, File... files) throws Exception {
        // The host must answer a "files" pick by starting the system open-document screen for a
        // result, which the helper then answers itself.
        host.call(90, "pick", J.obj("name", "files"));
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        Intent picked = new Intent();
        // A single file goes back as the intent's data, several as ClipData: the first item
        // through newRawUri, the rest added one by one. For example songs(host, 2) gives ClipData
        // with two items.
        if (files.length == 1) picked.setData(Uri.fromFile(files[0]));
        else { picked.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(files[0]))); for (int i = 1; i < files.length; i++) picked.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(files[i]))); }
        // receiveResult hands the activity a RESULT_OK answer to the exact intent it started, so
        // the import runs as if the user had chosen these files.
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        return host.state();
    }

    static File[] songs(Host host, int count) throws Exception {
        // Writes count WAV files named song0.wav, song1.wav and so on into the app's files folder,
        // each through Host.wav with the argument 1.
        File[] files = new File[count];
        for (int i = 0; i < count; i++) files[i] = Host.wav(new File(host.app.getFilesDir(), "song" + i + ".wav"), 1);
        return files;
    }

    @Test public void importsHidesAndUnhidesDeviceMusic() throws Exception {
        Host host = new Host().ready();
        JSONObject state = pick(host, songs(host, 2));
        // Two picked files give two library entries, and the notice counts both.
        assertEquals(2, state.getJSONArray("library").length());
        assertEquals("Обработано записей · 2", host.event("notice").getString("value"));
        String id = state.getJSONArray("library").getString(0);
        // hideLocal sets hiddenLocal to true; unhideLocal, sent with an empty body, removes the
        // key rather than setting it false, so the check is has().
        host.call(1, "hideLocal", J.obj("ids", new JSONArray().put(id)));
        assertTrue(host.current.getJSONObject("tracks").getJSONObject(id).getBoolean("hiddenLocal"));
        host.call(2, "unhideLocal", J.obj());
        assertFalse(host.current.getJSONObject("tracks").getJSONObject(id).has("hiddenLocal"));
        // A rescan without a granted folder asks for one first.
        host.call(3, "pick", J.obj("name", "rescan"));
        // The rescan answers through a toast, not through the call's result, so the toast is read
        // after host.pump(100).
        host.pump(100);
        assertEquals("Сначала выбери папку с музыкой.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void importsAFolderAndRescansIt() throws Exception {
        Host host = new Host().ready();
        // The Folder provider serves documents under Folder.AUTHORITY from a cache folder holding
        // a subfolder Рок, two WAVs and a text file; the notice of 2 shows the text file is
        // skipped.
        Robolectric.buildContentProvider(Folder.class).create(Folder.AUTHORITY);
        Folder.root = new File(host.app.getCacheDir(), "Музыка");
        Host.wav(new File(Folder.root, "Рок/b.wav"), 1);
        Host.wav(new File(Folder.root, "a.wav"), 1);
        java.nio.file.Files.write(new File(Folder.root, "note.txt").toPath(), new byte[]{1});
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(Folder.AUTHORITY, "root");
        // The artist metadata is keyed to the document address of root/a.wav only, so b.wav falls
        // back to "Неизвестный исполнитель".
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(host.app, android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, "root/a.wav")), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Хор");

        host.call(1, "pick", J.obj("name", "folder"));
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        // A folder pick must ask through the open-document-tree screen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Обработано записей · 2", host.event("notice").getString("value"));
        JSONObject tracks = host.current.getJSONObject("tracks");
        // A TreeSet sorts the "folder/title · artist" strings, so the assertion does not depend on
        // the order J.keys returns. The folder of b.wav includes its subfolder, giving
        // "Музыка/Рок".
        java.util.Set<String> found = new java.util.TreeSet<>();
        for (String id : J.keys(tracks)) found.add(tracks.getJSONObject(id).optString("folder") + "/" + tracks.getJSONObject(id).optString("title") + " · " + tracks.getJSONObject(id).optString("artist"));
        assertEquals("[Музыка/a.wav · Хор, Музыка/Рок/b.wav · Неизвестный исполнитель]", found.toString());

        // A rescan of the granted folder finds what is there now.
        for (File file : new File(Folder.root, "Рок").listFiles()) file.delete();
        new File(Folder.root, "a.wav").delete();
        host.call(2, "pick", J.obj("name", "rescan"));
        assertEquals("В выбранной папке нет музыки", host.event("notice").getString("value"));
        // Once the root itself is gone, the rescan ends in an access toast instead; host.until
        // waits for it with a limit of 10_000.
        deleteAll(Folder.root);
        host.call(3, "pick", J.obj("name", "rescan"));
        host.until(() -> "Проверь доступ к выбранной папке или файлам.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("Проверь доступ к выбранной папке или файлам.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Children are deleted before their parent, since File.delete does not remove a non-empty
     * folder; listFiles gives null for a plain file, which ends the recursion.
     */
    static void deleteAll(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteAll(child); file.delete(); }

    @Test public void queueEnqueuesMovesRemovesAndKeepsSavedQueues() throws Exception {
        Host host = new Host().ready();
        JSONArray ids = pick(host, songs(host, 3)).getJSONArray("library");
        String a = ids.getString(0), b = ids.getString(1), c = ids.getString(2);
        host.call(1, "enqueue", J.obj("ids", new JSONArray().put(a), "name", "end"));
        host.call(2, "enqueue", J.obj("ids", new JSONArray().put(b), "name", "end"));
        // "end" appends and "next" inserts after the current item: a, then a b, then a c b.
        host.call(3, "enqueue", J.obj("ids", new JSONArray().put(c), "name", "next"));
        assertEquals(new JSONArray().put(a).put(c).put(b).toString(), host.current.getJSONObject("queue").getJSONArray("ids").toString());
        // Moving index 2 to index 1 turns a c b into a b c.
        host.call(4, "moveQueue", J.obj("from", 2, "to", 1));
        assertEquals(new JSONArray().put(a).put(b).put(c).toString(), host.current.getJSONObject("queue").getJSONArray("ids").toString());
        // Removing index 0 is refused with an error; removing index 1 then leaves a c, which
        // saveQueue stores under "Вечер".
        assertEquals("Выбери следующий трек.", host.call(5, "removeQueue", J.obj("from", 0)).getString("error"));
        host.call(6, "removeQueue", J.obj("from", 1));
        host.call(7, "saveQueue", J.obj("name", "Вечер"));
        assertEquals("Вечер", host.current.getJSONArray("saved").getJSONObject(0).getString("name"));
        // The queue grows to a c b before restoreQueue, so the restored a c shows the saved copy
        // replaced it.
        host.call(8, "enqueue", J.obj("ids", new JSONArray().put(b), "name", "end"));
        host.call(9, "restoreQueue", J.obj("index", 0));
        assertEquals(new JSONArray().put(a).put(c).toString(), host.current.getJSONObject("queue").getJSONArray("ids").toString());
        host.call(10, "dropQueue", J.obj("index", 0));
        assertEquals(0, host.current.getJSONArray("saved").length());
    }

    @Test public void sleepTimerPrefsAndClearing() throws Exception {
        Host host = new Host().ready();
        host.call(1, "timer", J.obj("value", 15));
        long until = host.current.getJSONObject("queue").getLong("until");
        // A 15-minute timer sets until to about now plus 900000 ms; the check allows one minute
        // either way.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 15 * 60_000) < 60_000);
        // The value -1 means stop at the end of the track: endTrack turns on and until drops to 0.
        host.call(2, "timer", J.obj("value", -1));
        JSONObject queue = host.current.getJSONObject("queue");
        assertTrue(queue.getBoolean("endTrack"));
        assertEquals(0, queue.getLong("until"));

        host.call(3, "prefs", J.obj("name", "theme", "value", "dark"));
        assertEquals("dark", host.current.getJSONObject("prefs").getString("theme"));
        // Unknown names and unknown theme values come back as errors in the call's result.
        assertEquals("Неизвестная настройка.", host.call(4, "prefs", J.obj("name", "volume", "value", 1)).getString("error"));
        assertEquals("Выбери тему.", host.call(5, "prefs", J.obj("name", "theme", "value", "blue")).getString("error"));
        host.call(6, "prefs", J.obj("name", "keepScreen", "value", true));
        // keepScreen reaches the web view only after host.pump(100).
        host.pump(100);
        assertTrue(host.activity.web.getKeepScreenOn());

        // Only some lists may be cleared: "library" is refused, while "history" is accepted.
        assertEquals("Неизвестный список.", host.call(7, "clear", J.obj("name", "library")).getString("error"));
        host.call(8, "read", J.obj("id", "n1"));
        assertEquals("n1", host.current.getJSONArray("read").getString(0));
        host.call(9, "clear", J.obj("name", "history"));
    }

    @Test public void favouritesPlaylistsAndEdits() throws Exception {
        Host host = new Host().ready();
        JSONArray ids = pick(host, songs(host, 2)).getJSONArray("library");
        String a = ids.getString(0), b = ids.getString(1);
        host.call(1, "favorite", J.obj("id", a));
        assertEquals(a, host.current.getJSONArray("favorites").getString(0));
        host.call(2, "saveList", J.obj("name", "Дорога", "ids", new JSONArray().put(a)));
        JSONObject state = host.current;
        // saveList without an id makes a new list and puts its id first in listOrder.
        String list = state.getJSONArray("listOrder").getString(0);
        host.call(3, "addList", J.obj("id", list, "ids", new JSONArray().put(b)));
        // addList appends b, giving a b; moving index 1 to 0 gives b a.
        host.call(4, "moveTrack", J.obj("id", list, "from", 1, "to", 0));
        assertEquals(new JSONArray().put(b).put(a).toString(), host.current.getJSONObject("lists").getJSONObject(list).getJSONArray("ids").toString());
        // saveList with an id renames that list, and the name is stored as its title; detach then
        // removes b, leaving one id.
        host.call(5, "saveList", J.obj("id", list, "name", "Дача"));
        host.call(6, "detach", J.obj("id", list, "ids", new JSONArray().put(b)));
        state = host.current;
        assertEquals("Дача", state.getJSONObject("lists").getJSONObject(list).getString("title"));
        assertEquals(1, state.getJSONObject("lists").getJSONObject(list).getJSONArray("ids").length());
        // The order of lists: the second moves to the front.
        host.call(9, "saveList", J.obj("name", "Сад", "ids", new JSONArray().put(b)));
        JSONArray order = host.current.getJSONArray("listOrder");
        // other is whichever of the two list ids is not list, whatever place it took.
        String other = order.getString(0).equals(list) ? order.getString(1) : order.getString(0);
        host.call(10, "moveList", J.obj("from", 1, "to", 0));
        // The expected order is built from the order read before the move, with its two entries
        // swapped.
        assertEquals(new JSONArray().put(order.get(1)).put(order.get(0)).toString(), host.current.getJSONArray("listOrder").toString());
        host.call(7, "dropList", J.obj("id", list));
        assertEquals(new JSONArray().put(other).toString(), host.current.getJSONArray("listOrder").toString());
        host.call(8, "edit", J.obj("id", a, "name", "Новое", "artist", "Я", "lyrics", "ля-ля"));
        JSONObject track = host.current.getJSONObject("tracks").getJSONObject(a);
        assertEquals("Новое", track.getString("title"));
        assertEquals("ля-ля", track.getString("lyrics"));
    }

    @Test public void downloadsExportsSharesAndOpens() throws Exception {
        Host host = new Host().ready();
        String id = pick(host, songs(host, 1)).getJSONArray("library").getString(0);
        // A device track has no copy to save.
        assertEquals("Нет новых записей для сохранения.", host.call(1, "download", J.obj("ids", new JSONArray().put(id), "name", "file")).getString("error"));
        // A device file is exported through the create-document screen.
        host.call(2, "export", J.obj("id", id));
        host.pump(100);
        ShadowActivity.IntentForResult create = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested name joins a default title with the source file's extension .wav.
        assertEquals("Аудиозапись.wav", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(host.app.getCacheDir(), "export.wav");
        shadowOf(host.activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        host.until(() -> "Файл сохранён".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10_000);
        // Equal lengths show the exported file holds the whole of song0.wav.
        assertEquals(new File(host.app.getFilesDir(), "song0.wav").length(), target.length());
        host.call(3, "share", J.obj("text", "Песня"));
        host.pump(100);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share opens a chooser that wraps a send intent carrying the text.
        assertEquals("Песня", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // open refuses any address that J.https rejects, here plain http; an https address starts
        // an activity with that address as its data.
        assertEquals("Нужна ссылка HTTPS.", host.call(4, "open", J.obj("url", "http://example.org/")).getString("error"));
        host.call(5, "open", J.obj("url", "https://example.org/"));
        host.pump(100);
        assertEquals("https://example.org/", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test public void ownStationAndBack() throws Exception {
        Host host = new Host().ready();
        // A station address must be https; an accepted one is added to favorites with the
        // address's host as its title.
        assertEquals("Вставь адрес вещания HTTPS.", host.call(1, "url", J.obj("url", "http://radio.example/live", "radio", true)).getString("error"));
        host.call(2, "url", J.obj("url", "https://radio.example/live", "radio", true));
        JSONObject state = host.current;
        String station = state.getJSONArray("favorites").getString(0);
        assertEquals("radio.example", state.getJSONObject("tracks").getJSONObject(station).getString("title"));
        // Robolectric runs no JavaScript: the test gives the page's answer. A page that went back
        // keeps the task; one without goBack answers false and the task moves back.
        PageShadow page = (PageShadow) org.robolectric.shadow.api.Shadow.extract(host.activity.web);
        // Each back press runs this script in the page; the page's answer decides whether the task
        // moves back. "true" keeps it, "false" moves it.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.goBack ? goBack() : false", page.scripts.get(page.scripts.size() - 1));
        page.answer.onReceiveValue("true");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        page.answer.onReceiveValue("false");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
