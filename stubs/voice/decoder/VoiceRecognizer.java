/*
 * Stand-in for the closed sound-code SDK (voice.decoder, native library voiceRecog), which no
 * registry serves. It decodes its own protocol from the microphone:
 *
 * A message is a run of steady tones, each at least 100 ms long, at the frequencies given to
 * setFreqs: freqs[16] starts it, freqs[0] ... freqs[15] are the hex digits 0 ... F, freqs[18]
 * repeats the digit before it and freqs[17] ends it. Short silences and low noise may stand
 * between tones. The 16-bit mono PCM is cut into 50 ms blocks; a block's tone is the frequency
 * that holds most of its energy (Goertzel), a block with no clear tone is silence, and a run of
 * equal blocks is one symbol.
 */
package voice.decoder;

import com.norvono.visualBroadcast.AndroidRecorder;

public class VoiceRecognizer {
    private static final int START = 16, END = 17, REPEAT = 18;
    private static final String HEX = "0123456789ABCDEF";
    /** Share of a block's energy that its strongest frequency must hold to count as a tone. */
    private static final double CLEAR_TONE = 0.5;

    private final int sampleRate;
    private final int blockSize;
    private final double[] block;
    private final AndroidRecorder recorder;
    private int[] freqs;
    private VoiceRecognizerListener listener;

    // Used on the capture thread only, reset by start().
    private int filled;
    private long blocksDone;
    private int lowByte = -1;
    private int lastTone;
    private StringBuilder digits;

    public VoiceRecognizer(int sampleRate) {
        this.sampleRate = sampleRate;
        blockSize = sampleRate / 20;
        block = new double[blockSize];
        recorder = new AndroidRecorder(sampleRate, false) {
            @Override
            protected void onRecordBuf(byte[] data, int len) {
                read(data, len);
            }
        };
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs.clone();
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public void start() {
        filled = 0;
        blocksDone = 0;
        lowByte = -1;
        lastTone = -1;
        digits = null;
        recorder.start();
    }

    public void stop() {
        recorder.stop();
    }

    /** Little-endian 16-bit samples; a byte left over from one buffer pairs with the next. */
    private void read(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            if (lowByte < 0) {
                lowByte = data[i] & 0xff;
                continue;
            }
            block[filled++] = (short) ((data[i] << 8) | lowByte);
            lowByte = -1;
            if (filled == blockSize) {
                filled = 0;
                int tone = toneOf(block);
                if (tone >= 0 && tone != lastTone) {
                    onSymbol(tone, (float) blocksDone * blockSize / sampleRate);
                    lastTone = tone;
                }
                blocksDone++;
            }
        }
    }

    /** The index of the frequency that holds most of the block's energy, or -1 for no clear tone. */
    private int toneOf(double[] samples) {
        double energy = 0;
        for (double s : samples) {
            energy += s * s;
        }
        int best = -1;
        double bestPower = 0;
        for (int k = 0; k < freqs.length; k++) {
            double coeff = 2 * Math.cos(2 * Math.PI * freqs[k] / sampleRate), s1 = 0, s2 = 0;
            for (double s : samples) {
                double s0 = s + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = k;
            }
        }
        // A pure tone of amplitude A holds a Goertzel power of (A n / 2)^2 against an energy of A^2 n / 2.
        return energy > 0 && 2 * bestPower / (samples.length * energy) >= CLEAR_TONE ? best : -1;
    }

    private void onSymbol(int symbol, float time) {
        if (symbol == START) {
            digits = new StringBuilder();
            listener.onRecognizeStart(time);
        } else if (digits == null) {
            return;
        } else if (symbol == END) {
            listener.onRecognizeEnd(time, digits.length() > 0 ? 0 : -1, digits.toString());
            digits = null;
        } else if (symbol == REPEAT) {
            if (digits.length() > 0) {
                digits.append(digits.charAt(digits.length() - 1));
            }
        } else if (symbol < HEX.length()) {
            digits.append(HEX.charAt(symbol));
        }
    }
}
