/*
 * Synthesises each effect on the calling thread as 16-bit signed little-endian mono PCM at 44.1
 * kHz, then passes the bytes to a single daemon thread that opens and starts a Clip. The settings
 * in Sound are read again on every call. Each clip closes itself when it stops. Once getting a
 * clip fails with IllegalArgumentException, a flag turns every later call into a no-op.
 */
package beldavex.rescreen.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays the UI sound effects. The sounds are synthesised (short sine/noise blips), so no audio
 * assets are needed. Without an audio device the calls do nothing.
 */
public class SoundUtils {
    private static final float SAMPLE_RATE = 44100f;
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    /**
     * A single thread starts clips one after another. As a daemon, it does not keep the JVM
     * running.
     */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ReScreen-Sound");
        thread.setDaemon(true);
        return thread;
    });
    /** Set once the system reports that no mixer can play clips at all. */
    private static volatile boolean noAudioDevice;

    public static void playSound(Sound sound) {
        if (sound == null || !Sound.enableSFX || !isEnabled(sound) || noAudioDevice) return;
        int volume = Math.max(0, Math.min(100, Sound.soundVolume));
        if (volume == 0) return;
        // Variation is clamped to 0–90%. The default of 20 gives a pitch factor picked from [0.8,
        // 1.2).
        double variation = Math.max(0, Math.min(90, Sound.pitchVariation)) / 100.0;
        double pitch = variation > 0 ? 1.0 + ThreadLocalRandom.current().nextDouble(-variation, variation) : 1.0;
        byte[] pcm = synthesize(sound, pitch, volume / 100.0);
        try {
            // Work the executor refuses is dropped silently.
            PLAYER.execute(() -> play(pcm));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static boolean isEnabled(Sound sound) {
        return switch (sound) {
            case CLICK -> Sound.soundCLICK;
            case CREATE -> Sound.soundCREATE;
            case SWITCHTAB -> Sound.soundSWITCHTAB;
        };
    }

    private static void play(byte[] pcm) {
        Clip clip = null;
        try {
            clip = AudioSystem.getClip();
            Clip opened = clip;
            // Closing on STOP frees the line once the blip has finished.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) opened.close();
            });
            clip.open(FORMAT, pcm, 0, pcm.length);
            clip.start();
        } catch (IllegalArgumentException noMixer) {
            noAudioDevice = true;
            if (clip != null) clip.close();
        } catch (Exception | LinkageError unavailable) {
            // busy or missing device (e.g. headless CI): stay silent
            if (clip != null) clip.close();
        }
    }

    private static byte[] synthesize(Sound sound, double pitch, double gain) {
        double duration = switch (sound) {
            case CLICK -> 0.03;
            case SWITCHTAB -> 0.06;
            case CREATE -> 0.16;
        };
        // For example, CLICK gives 0.03 × 44100 = 1323 samples, which is 2646 bytes.
        int samples = (int) (SAMPLE_RATE * duration);
        byte[] out = new byte[samples * 2];
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / SAMPLE_RATE;
            double freq;
            double env;
            double wave;
            switch (sound) {
                case CLICK -> {
                    freq = 1800;
                    env = Math.exp(-t * 180);
                    wave = 0.8 * Math.sin(phase) + 0.2 * (random.nextDouble() * 2 - 1);
                }
                case SWITCHTAB -> {
                    freq = 1100 - 400 * (t / duration);
                    env = Math.exp(-t * 60);
                    wave = Math.sin(phase);
                }
                default -> {
                    // CREATE plays two notes, 660 Hz and then 990 Hz from 0.07 s. Each decays from
                    // its own start, and the last 10 ms fade linearly to zero.
                    boolean second = t >= 0.07;
                    freq = second ? 990 : 660;
                    env = Math.exp(-(second ? t - 0.07 : t) * 25) * Math.min(1.0, (duration - t) / 0.01);
                    wave = Math.sin(phase) + 0.25 * Math.sin(2 * phase);
                }
            }
            // The phase is accumulated instead of computed from t, so the SWITCHTAB sweep and the
            // CREATE note change stay continuous.
            phase += 2 * Math.PI * freq * pitch / SAMPLE_RATE;
            env *= Math.min(1.0, t / 0.002); // short attack avoids a pop
            // Scaled by 0.6 for headroom and clamped to [-1, 1] before conversion to a short.
            double value = Math.max(-1.0, Math.min(1.0, wave * env * gain * 0.6));
            short sample = (short) Math.round(value * Short.MAX_VALUE);
            // Low byte first, matching the little-endian FORMAT.
            out[i * 2] = (byte) sample;
            out[i * 2 + 1] = (byte) (sample >> 8);
        }
        return out;
    }
}
