/*
 * The sound card under Robolectric, whose AudioTrack takes any amount of data at once and counts it
 * as played. This one holds half a second of sound: a write takes only what fits, the rest waits
 * for the player's next write, and while the track plays its head moves on in real time. So the
 * player fills the buffer, starts, and then plays at its own pace, as on a device.
 */
package app.music.next;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SoundCard extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    private long written, playedBefore, started = -1;

    private int frame() { return track.getChannelCount() * (track.getAudioFormat() == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2); }

    private synchronized long played() {
        long running = started < 0 ? 0 : (System.nanoTime() - started) / 1000 * track.getSampleRate() / 1_000_000;
        return Math.min(written, playedBefore + running);
    }

    /** Bytes free in the half-second buffer. */
    private synchronized int room() { return (int) Math.max(0, track.getSampleRate() / 2 - (written - played())) * frame(); }

    /** The bytes of a write that fit beside what waits to be played. */
    private synchronized int fits(int size, boolean blocking) {
        int room;
        while ((room = room()) < size && blocking && started >= 0) {
            try { wait(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        int taken = Math.min(size, room) / frame() * frame();
        written += taken / frame();
        return taken;
    }

    @Implementation @Override protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(data, offset, fits(size, blocking), format, blocking);
    }

    @Implementation @Override protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(data, position, fits(size, blocking), format, blocking);
    }

    @Implementation @Override protected int getPlaybackHeadPosition() { return (int) played(); }

    @Implementation @Override protected synchronized void play() { super.play(); if (started < 0) started = System.nanoTime(); }

    @Implementation protected synchronized void native_pause() { playedBefore = played(); started = -1; }

    @Implementation protected synchronized void native_stop() { native_pause(); }

    @Implementation @Override protected synchronized void flush() { super.flush(); written = playedBefore = played(); }
}
