/*
 * Checks under Robolectric that MicrophoneInput reports a higher level for louder input. A shadow
 * AudioRecord is fed a synthetic signal, and the test captures the value the listener receives
 * after one runOnce call.
 */
package fft.function;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneInputTest {

    @Test
    public void louderSamplesReachTheListenerAsAHigherLevel() {
        int silence = levelOf(0), quiet = levelOf(30), loud = levelOf(20000);
        // Requires silence < quiet < loud; on failure the message shows all three levels.
        assertTrue(silence + " < " + quiet + " < " + loud, silence < quiet && quiet < loud);
    }

    /** Feeds a square wave of the given amplitude to the recorder and returns the level heard. */
    private int levelOf(final int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Alternates +amplitude and -amplitude, e.g. 30, -30, 30; 20000 still fits in
                    // a short.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                return size;
            }
        });
        // Stays -1 if the listener is never called during runOnce.
        final int[] level = {-1};
        MicrophoneInput input = new MicrophoneInput(RuntimeEnvironment.getApplication());
        input.setOnMicrophoneInputListenerForActivity(new MicrophoneInput.OnMicrophoneInputListener() {
            @Override
            public void onMicrophoneInput(int micInput) {
                level[0] = micInput;
            }
        });
        input.runOnce();
        return level[0];
    }
}
