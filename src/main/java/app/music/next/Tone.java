/*
 * Applies a ten-band peaking equaliser to interleaved 16-bit PCM. A validated Curve is turned by
 * design into a linear pre-gain and one biquad per band. process runs each channel through the
 * bands in series, then through one peak limiter shared by all channels. Filter state, limiter and
 * the current curve persist between calls, and a curve change glides the coefficients instead of
 * switching them at once.
 */
package app.music.next;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class Tone {
	static final int[] HZ = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
	static final int N = HZ.length;

	/**
	 * Gains are decibels, one per HZ entry, each finite and within ±12; the array is cloned, and
	 * an all-zero curve counts as disabled even when switched on.
	 */
	static final class Curve {
		final double[] gains;
		final boolean enabled, protect;

		Curve(double[] values, boolean on, boolean headroom) {
			if (values.length != N) throw new IllegalArgumentException();
			gains = values.clone();
			boolean any = false;
			for (double gain : gains) {
				if (!Double.isFinite(gain) || Math.abs(gain) > 12) throw new IllegalArgumentException();
				any |= gain != 0;
			}
			enabled = on && any;
			protect = headroom;
		}
	}

	static final Curve FLAT = new Curve(new double[N], false, true);

	// Pre-gain (dB) that offsets the strongest combined boost of neighbouring bands.
	static double headroom(Curve curve) {
		if (!curve.enabled || !curve.protect) return 0;
		// Each boosted band adds the other boosts weighted by 1/(1+16·octaves²): +6 dB at 1000 and
		// 2000 Hz gives 6 + 6/17 ≈ 6.35, so the pre-gain is -6.35 dB, never below -20.
		double boost = 0;
		for (int i = 0; i < N; i++) {
			if (curve.gains[i] <= 0) continue;
			double concurrent = curve.gains[i];
			for (int j = 0; j < N; j++) {
				if (i == j || curve.gains[j] <= 0) continue;
				double octaves = Math.log((double) HZ[j] / HZ[i]) / Math.log(2);
				concurrent += curve.gains[j] / (1 + 16 * octaves * octaves);
			}
			boost = Math.max(boost, concurrent);
		}
		return -Math.min(20, boost);
	}

	private final int rate, channels;
	/**
	 * Slot 0 is the linear pre-gain, then five per band: b0, b1, b2, a1, a2; target holds the
	 * values being glided towards.
	 */
	private final double[] coeff = new double[N * 5 + 1], target = coeff.clone();
	/**
	 * Two state values per band per channel, channel ch starting at ch·2·N.
	 */
	private final double[] delay;
	private final double[] frame;
	private final double release;
	private int remaining;
	private double limiter = 1;
	private Curve curve;

	Tone(int rate, int channels) {
		if (rate < 1 || channels < 1) throw new IllegalArgumentException();
		this.rate = rate;
		this.channels = channels;
		delay = new double[N * 2 * channels];
		frame = new double[channels];
		release = 1 - Math.exp(-1 / (rate * .09));
	}

	private void design(Curve next) {
		target[0] = Math.pow(10, headroom(next) / 20);
		for (int i = 0; i < N; i++) {
			int o = i * 5 + 1;
			double hz = HZ[i];
			// Bands at or above 49% of the sample rate, and every band of a disabled curve, become
			// pass-through.
			if (!next.enabled || hz >= rate * .49) {
				target[o] = 1;
				Arrays.fill(target, o + 1, o + 5, 0);
				continue;
			}
			// Peaking band filter, coefficients normalised by a0.
			double gain = Math.pow(10, next.gains[i] / 40);
			double w0 = 2 * Math.PI * hz / rate;
			double low = i == 0 ? hz / 2.5 : HZ[i - 1];
			double high = i == N - 1 ? hz * 2 : HZ[i + 1];
			// The bandwidth spans the neighbouring bands: for an inner band high/low is 4, so
			// ratio is 2 and q ≈ 1.41.
			double ratio = Math.sqrt(high / low);
			double q = 1 / (Math.sqrt(ratio) - 1 / Math.sqrt(ratio));
			double alpha = Math.min(.95, w0 / (q * 2));
			double norm = 1 / (1 + alpha / gain);
			target[o] = (1 + alpha * gain) * norm;
			target[o + 1] = -2 * Math.cos(w0) * norm;
			target[o + 2] = (1 - alpha * gain) * norm;
			target[o + 3] = target[o + 1];
			target[o + 4] = (1 - alpha / gain) * norm;
		}
		// The first design applies at once; later ones glide over rate/40 frames, 1200 at 48 kHz.
		if (curve == null) System.arraycopy(target, 0, coeff, 0, target.length);
		else remaining = Math.max(1, rate / 40);
		curve = next;
	}

	void process(ByteBuffer input, ByteBuffer output, Curve next) {
		if (curve != next) design(next);
		if (!curve.enabled && remaining == 0) {
			output.put(input);
			return;
		}
		while (input.remaining() >= channels * Short.BYTES) {
			if (remaining > 0) {
				// Glide towards the new coefficients to avoid clicks.
				for (int j = 0; j < coeff.length; j++) coeff[j] += (target[j] - coeff[j]) / remaining;
				// Once a glide towards a disabled curve ends, state and limiter are reset and the
				// rest of the buffer is copied unchanged.
				if (--remaining == 0 && !curve.enabled) {
					Arrays.fill(delay, 0);
					limiter = 1;
					output.put(input);
					return;
				}
			}
			double peak = 1;
			for (int ch = 0; ch < channels; ch++) {
				double sample = input.getShort() * coeff[0];
				int d = ch * 2 * N;
				for (int j = 1; j < coeff.length; j += 5, d += 2) {
					double out = sample * coeff[j] + delay[d];
					delay[d] = sample * coeff[j + 1] - out * coeff[j + 3] + delay[d + 1];
					delay[d + 1] = sample * coeff[j + 2] - out * coeff[j + 4];
					sample = out;
				}
				frame[ch] = sample;
				peak = Math.max(peak, Math.abs(sample));
			}
			double desired = 32767 / peak;
			// The limiter drops at once to keep the loudest channel within 32767 and recovers
			// towards 1 at the 90 ms release rate, so it never exceeds 1.
			limiter = Math.min(desired, limiter + (1 - limiter) * release);
			for (double sample : frame) output.putShort((short) Math.round(sample * limiter));
		}
	}
}
