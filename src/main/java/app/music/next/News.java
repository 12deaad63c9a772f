/*
 * Manages a signed announcement feed and a signed premium grant, both checked by verify against an
 * RSA key from config. sync fetches the feed from the configured server through app.async,
 * verifies it, refuses one older than the stored copy, saves it in app.lib.db and publishes.
 * visible filters the stored items by target, time window, premium status and preferences, and
 * sets the host banner. redeem checks a grant with entitled before storing it under "grant", which
 * visible verifies again on every call.
 */
package app.music.next;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class News {
    final Engine app;
    final String server, publicKey;

    /**
     * Missing config keys become empty strings, which leaves enabled false and makes every verify
     * fail.
     */
    News(Engine app, JSONObject config) {
        this.app = app;
        server = config.optString("server");
        publicKey = config.optString("feedKey");
    }
    /**
     * Besides HTTPS servers, plain http is accepted only for two fixed addresses with an explicit
     * port.
     */
    boolean enabled() { return J.https(server) || server.matches("http://(?:192\\.168\\.2\\.35|127\\.0\\.0\\.1):[0-9]+"); }
    void reset() { app.host.banner(""); }
    /**
     * Expects "payload.signature", both URL-safe Base64; the raw payload bytes are what the
     * signature covers. Parse, key and signature failures all end in the same J.Problem, so
     * callers cannot tell them apart.
     */
    JSONObject verify(String signed) {
        try {
            // The -1 limit keeps empty parts, so "a." gives two parts and "a.b.c" fails the length
            // check.
            String[] parts = signed.trim().split("\\.", -1);
            if (parts.length != 2) throw new IllegalArgumentException();
            Base64.Decoder decoder = Base64.getUrlDecoder();
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoder.decode(publicKey)));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            byte[] body = decoder.decode(parts[0]);
            sig.update(body);
            if (sig.verify(decoder.decode(parts[1]))) return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        throw new J.Problem("Не удалось проверить подпись.");
    }
    /**
     * The grant must name this app and the current user, the user must not be "local", until
     * (seconds) must be ahead of now, and the id must not be in the feed's revoked list. With
     * required false any failure yields false instead of throwing.
     */
    boolean entitled(String token, boolean required) {
        try {
            JSONObject grant = verify(token);
            J.require("audiotracks.app".equals(grant.optString("app")) && app.lib.user.equals(grant.optString("user")) && !app.lib.user.equals("local"), "Код привязан к другому аккаунту ВК.");
            J.require(grant.optLong("until") > System.currentTimeMillis() / 1000, "Срок доступа истёк.");
            J.require(!J.ids(J.array(J.object(app.lib.db, "feed"), "revoked")).contains(grant.optString("id")), "Доступ отозван.");
            return true;
        } catch (J.Problem e) { if (required) throw e; return false; }
    }
    /**
     * entitled throws before anything is stored, so only a grant that passed is saved.
     */
    void redeem(String token) { entitled(token, true); J.set(app.lib.db, "grant", token); app.notice("Premium активирован"); }
    /**
     * Repeats entitled's checks inline so a bad stored grant only leaves premium off instead of
     * throwing.
     */
    JSONObject visible() {
        long now = System.currentTimeMillis() / 1000;
        JSONObject feed = J.object(app.lib.db, "feed");
        JSONArray all = new JSONArray();
        long until = 0;
        if (app.lib.db.has("grant"))
            try {
                JSONObject grant = verify(app.lib.db.optString("grant"));
                if ("audiotracks.app".equals(grant.optString("app"))
                        && app.lib.user.equals(grant.optString("user")) && !app.lib.user.equals("local")
                        && grant.optLong("until") > now
                        && !J.ids(J.array(feed, "revoked")).contains(grant.optString("id")))
                    until = grant.optLong("until");
            } catch (J.Problem ignored) {}
        // until stays 0 without a valid grant, so supporter is false.
        boolean supporter = until > now;
        JSONArray items = J.array(feed, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("kind"), target = item.optString("target", "all");
            // An item applies when its target is "all" or the host name, start has passed, and end
            // is 0 or still ahead; an end equal to now counts as over.
            if ((!target.equals("all") && !target.equals(app.host.name())) || item.optLong("start") > now || item.optLong("end") > 0 && item.optLong("end") <= now) continue;
            // Banner and promo items show only to non-supporters with promoMessages on (default
            // true); other kinds always pass, and developer items are then dropped when
            // devMessages is off.
            if (!supporter && app.lib.prefs.optBoolean("promoMessages", true) || !type.equals("banner") && !type.equals("promo")) {
                if (!app.lib.prefs.optBoolean("devMessages", true) && type.equals("developer")) continue;
                all.put(item);
            }
        }
        // The feed's rsya value reaches the host only without premium and with adsConsent given
        // (default false); otherwise the banner is cleared.
        String banner = !supporter && app.lib.prefs.optBoolean("adsConsent", false) ? feed.optString("rsya") : "";
        app.host.banner(banner);
        return J.obj("items", all, "premium", supporter, "premiumUntil", until);
    }
    void sync() { sync(0); }
    /**
     * When disabled it replies false at once. Fetch failures are rethrown only for a
     * caller-supplied id; the background call with id 0 swallows them and returns null, which only
     * refreshes state.
     */
    void sync(int id) { if (!enabled()) app.reply(id, false); else app.async(id, () -> {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server + "/v1/feed").openConnection();
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(3500); c.setReadTimeout(6000);
            try { J.require(c.getResponseCode() == 200, "Объявления временно недоступны."); return new JSONObject(new String(Net.readLimit(c.getInputStream(), 512 * 1024), StandardCharsets.UTF_8)); }
            finally { c.disconnect(); }
        } catch (Exception e) { if (id != 0) throw e; return null; }
    }, response -> {
        if (response == null) { app.event("state", app.snapshot()); return false; }
        // The feed must arrive signed under "signed"; a missing key or bad signature throws,
        // leaving the stored feed unchanged.
        JSONObject feed = verify(((JSONObject) response).getString("signed"));
        // Equal issued values pass, so the same feed can be stored again; a missing issued counts
        // as 0.
        J.require(feed.optLong("issued") >= J.object(app.lib.db, "feed").optLong("issued"), "Пришла устаревшая лента.");
        J.set(app.lib.db, "feed", feed);
        app.publish();
        return true;
    }); }
}
