/*
 * Playing and the equaliser through Playback: a queue of two device WAV files plays through the
 * play op, "next" moves on, and the equaliser op reaches the ToneProcessor in the player's audio
 * sink.
 */
package app.music.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Host.stop closes the Engine and destroys the Playback service after each test, so the
     * player's threads cannot post to the next test's main looper.
     */
    @After public void stop() { Host.stop(); }

    @Test public void playsTheQueueThroughTheEqualiser() throws Exception {
        Host host = new Host().ready();
        File dir = host.app.getFilesDir();
        JSONArray picked = new JSONArray();
        for (String name : new String[] { "one", "two" })
            picked.put(J.obj("uri", Uri.fromFile(Host.wav(new File(dir, name + ".wav"), 20)).toString(), "title", name, "ms", 20000));
        // Two 20-second WAV files are written under the app's files directory and handed straight
        // to the Engine, each with a title and a length of 20000 ms.
        host.app.engine.imported(picked);
        JSONObject state = host.state();
        JSONArray ids = state.getJSONArray("library");
        // The test plays the id at index 1 first and the one at index 0 second.
        String first = ids.getString(1), second = ids.getString(0);

        assertEquals(true, host.call(1, "play", J.obj("id", first, "ids", new JSONArray().put(first).put(second))).get("value"));
        // The tick must be playing with a position above zero, which shows that audio moved and
        // not only that play was accepted.
        JSONObject tick = host.next(m -> "tick".equals(m.optString("event")) && m.optJSONObject("value").optBoolean("playing") && m.optJSONObject("value").optLong("pos") > 0, 30_000).getJSONObject("value");
        assertEquals(first, tick.getString("id"));

        host.call(2, "control", J.obj("name", "next"));
        // The control answer is not inspected; the switch shows only as a tick whose id is the
        // second track.
        host.next(m -> "tick".equals(m.optString("event")) && second.equals(m.optJSONObject("value").optString("id")), 30_000);

        JSONArray bands = new JSONArray("[6,0,0,0,0,0,0,0,0,-3]");
        assertEquals(true, host.call(3, "equalizer", J.obj("bands", bands, "on", true)).get("value"));
        // The 200 ms pass on the looper and in real time before the processor's state is read.
        host.pump(200);
        assertTrue(host.playback.tone.isActive());
        // A delta of 0 means the first band's 6 must arrive unchanged.
        assertEquals(6, host.playback.tone.curve.gains[0], 0);
        assertTrue(host.playback.tone.curve.enabled);
    }
}
