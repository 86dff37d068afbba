// Stand-in for the framework's AudioMgr (the framework is not available): plays a sine tone on the
// default sound line, and logs the beep where the machine has no sound line.
package dtv.hardware.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AudioMgr {
    private static final Logger LOG = LogManager.getLogger(AudioMgr.class);
    private static final float SAMPLE_RATE = 8000f;

    private AudioMgr() {
    }

    /**
     * @param argFrequency tone frequency in Hz
     * @param argDuration tone length in milliseconds
     */
    public static void beep(int argFrequency, int argDuration) {
        byte[] tone = new byte[(int) (SAMPLE_RATE * argDuration / 1000)];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) (Math.sin(2 * Math.PI * argFrequency * i / SAMPLE_RATE) * 100);
        }
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(tone, 0, tone.length);
            line.drain();
        } catch (Exception | LinkageError ex) {
            LOG.info("BEEP {} Hz for {} ms (no sound line: {})", argFrequency, argDuration, ex.toString());
        }
    }
}
