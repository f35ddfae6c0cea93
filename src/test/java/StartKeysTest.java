/*
 * Checks that from the first splash (state 1) one FIRE press moves to state 2 and a second to the
 * intro (state 9) in under two seconds, and that the right soft key then ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartKeysTest extends Harness {
    @Test
    void aKeySkipsEachSplashAndTheRightSoftKeyOnTheIntroQuits() {
        waitForState(1, 10000);
        long start = System.currentTimeMillis();
        press(FIRE);
        assertEquals(2, state());
        press(FIRE);
        assertEquals(9, state());
        assertTrue(System.currentTimeMillis() - start < 2000);
        send(RIGHT_SOFT);
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
    }
}
