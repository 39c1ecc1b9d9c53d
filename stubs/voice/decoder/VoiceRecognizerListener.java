/*
 * Stand-in for the closed sound-code SDK (voice.decoder, native library voiceRecog), which no
 * registry serves: the listener that VoiceRecognizer calls on its capture thread.
 */
package voice.decoder;

public interface VoiceRecognizerListener {

    /** A message's start tone was heard, soundTime seconds after start(). */
    void onRecognizeStart(float soundTime);

    /** A message's end tone was heard: result 0 with its hex digits, or non-zero with none. */
    void onRecognizeEnd(float soundTime, int result, String hexData);
}
