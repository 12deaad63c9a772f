/*
 * Wraps Tone as a Media3 audio processor that accepts only 16-bit PCM and passes the format
 * through unchanged. Another thread may replace curve, since it is volatile, and Tone redesigns
 * whenever the reference changes.
 */
package app.music.next;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class ToneProcessor extends BaseAudioProcessor {
	private Tone tone;
	volatile Tone.Curve curve = Tone.FLAT;

	@Override protected AudioFormat onConfigure(AudioFormat input) throws UnhandledAudioFormatException {
		if (input.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(input);
		return input;
	}

	@Override protected void onFlush() {
		// Each flush builds a fresh Tone, discarding filter state, glide and limiter.
		tone = inputAudioFormat == AudioFormat.NOT_SET
			? null : new Tone(inputAudioFormat.sampleRate, inputAudioFormat.channelCount);
	}

	@Override public void queueInput(ByteBuffer input) {
		if (!input.hasRemaining()) return;
		ByteBuffer output = replaceOutputBuffer(input.remaining());
		tone.process(input, output, curve);
		((Buffer) output).flip();
	}
}
