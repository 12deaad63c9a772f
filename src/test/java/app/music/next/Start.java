/*
 * The start command: runs the app in Robolectric, its host, and plays the page's part. It posts
 * "ready" and each JSON line of the file named by -Dpage, with the stand-in server of stubs/ in
 * place of VK's, waits for the answers to every line with
 * an id, and prints each message that MainActivity.deliver hands to the page, one a line. The
 * normal test run leaves it out; the README gives the command.
 */
package app.music.next;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Host host = new Host();
        // The stand-in for VK, the radio mirrors and the feed (stubs/), as the tests use it.
        standin.VkServer.start();
        host.post("ready");
        Set<Integer> waiting = new HashSet<>();
        int printed = 0;
        long end = System.currentTimeMillis() + 120_000;
        // Like the page, each line goes once the answer to the line before it came. Every message
        // is printed as it comes; the run ends once each id has its answer and the page has seen a
        // second go by without news. Ticks are no news: once anything is loaded the engine sends
        // one every 300 ms, paused or not.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            int id = Host.json(line).optInt("id");
            if (id > 0) waiting.add(id);
            host.post(line);
            long quiet = 0;
            while (System.currentTimeMillis() < end && (waiting.contains(id) || quiet < 1000)) {
                host.pump(100);
                quiet += 100;
                for (; printed < host.delivered.size(); printed++) {
                    String message = host.delivered.get(printed);
                    System.out.println(message);
                    JSONObject parsed = Host.json(message);
                    if (parsed.has("ok")) waiting.remove(parsed.optInt("id"));
                    if (!parsed.optString("event").equals("tick")) quiet = 0;
                }
            }
        }
        if (!waiting.isEmpty()) throw new AssertionError("no answer to " + waiting);
    }
}
