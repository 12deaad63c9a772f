/*
 * The app opens and the page's "ready" gets the state, with the theme applied.
 */
package app.music.next;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After public void stop() { Host.stop(); }

    /**
     * Only the page's "ready" is posted here, with no setup object given first, so the state
     * checked is the one a new app reports: local user and system theme.
     */
    @Test public void readyBringsTheState() throws Exception {
        Host host = new Host();
        host.post("ready");
        JSONObject state = host.state();
        assertEquals("android", state.getString("platform"));
        assertEquals("local", state.getString("user"));
        assertEquals("system", state.getJSONObject("prefs").getString("theme"));
    }
}
