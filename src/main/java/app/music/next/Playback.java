/*
 * The media session service that plays the queue. MusicApp reaches it through a MediaController
 * bound to this service; once created it hands itself over with app.attached, and MusicApp then
 * calls load, append and command on the main thread. The ExoPlayer's audio sink runs every buffer
 * through tone, so the curve MusicApp.equalizer sets shapes the sound. A main-thread poll keeps
 * app.state current for Engine.tick.
 */
package app.music.next;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Playback extends MediaSessionService {
    final ToneProcessor tone = new ToneProcessor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private MusicApp app;
    private ExoPlayer player;
    private MediaSession session;
    /**
     * Polls the player every 250 ms, so the 300 ms tick never reads a position older than one
     * poll.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() { report(); ui.postDelayed(this, 250); }
    };

    @Override public void onCreate() {
        super.onCreate();
        app = (MusicApp) getApplication();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
            @Override protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams) {
                // Float output would bypass the 16-bit processor, so it stays off.
                return new DefaultAudioSink.Builder(context).setAudioProcessors(new AudioProcessor[] { tone })
                        .setEnableAudioTrackPlaybackParams(playbackParams).build();
            }
        };
        player = new ExoPlayer.Builder(this, renderers).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true).build();
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player changed, Player.Events events) { report(); }
        });
        session = new MediaSession.Builder(this, player).build();
        ui.post(poll);
        app.attached(this);
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controller) { return session; }

    @Override public void onDestroy() {
        ui.removeCallbacks(poll);
        app.detached(this);
        session.release();
        player.release();
        super.onDestroy();
    }

    void load(JSONArray items, int start, long position, boolean play, double speed, int mode) {
        player.setMediaItems(items(items), start, position);
        command("repeat", mode);
        player.setPlaybackSpeed((float) speed);
        player.setPlayWhenReady(play);
        player.prepare();
    }

    void append(JSONArray items) { player.addMediaItems(items(items)); }

    void command(String name, double value) {
        switch (name) {
        case "toggle":
            // An ended queue starts again from its current item.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
            player.setPlayWhenReady(!player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED);
            break;
        case "pause": player.pause(); break;
        case "seek": player.seekTo((long) value); break;
        case "speed": player.setPlaybackSpeed((float) value); break;
        // 0 plays the queue once, 1 repeats it, 2 repeats the current track.
        case "repeat": player.setRepeatMode(value == 1 ? Player.REPEAT_MODE_ALL : value == 2 ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF); break;
        case "silence": player.setSkipSilenceEnabled(value != 0); break;
        case "clear": player.stop(); player.clearMediaItems(); break;
        default: break;
        }
        report();
    }

    private List<MediaItem> items(JSONArray items) {
        List<MediaItem> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String art = item.optString("art");
            // Device covers live behind the page's asset address; the notification reads the file.
            Uri cover = DeviceArtwork.mediaUri(this, art);
            if (cover == null && J.https(art)) cover = Uri.parse(art);
            MediaItem.Builder builder = new MediaItem.Builder().setMediaId(item.optString("id")).setUri(item.optString("uri"))
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.optString("title"))
                            .setArtist(item.optString("artist")).setArtworkUri(cover).build());
            // A limit above 0 ends the item there, as for 30-second clips.
            long limit = item.optLong("limit");
            if (limit > 0) builder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setEndPositionMs(limit).build());
            // A live radio stream keeps no position to seek in.
            if (item.optBoolean("live")) builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());
            out.add(builder.build());
        }
        return out;
    }

    private void report() {
        MediaItem current = player.getCurrentMediaItem();
        PlaybackException error = player.getPlayerError();
        app.state = J.obj("id", current == null ? "" : current.mediaId, "index", player.getCurrentMediaItemIndex(),
                "pos", player.getCurrentPosition(), "duration", Math.max(0, player.getDuration()),
                "playing", player.isPlaying(), "wanted", player.getPlayWhenReady(),
                "ended", player.getPlaybackState() == Player.STATE_ENDED, "error", error == null ? "" : String.valueOf(error.getMessage()));
    }
}
