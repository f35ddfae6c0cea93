/*
 * Builds settings records by hand and with saveSettings and feeds them to loadSettings on the
 * game's thread, checking the byte layout, the defaults for a missing or foreign record and what a
 * short record leaves alone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The settings record in record store "prefs". */
class SettingsTest extends Harness {
    /**
     * The int that a saved record is expected to open with; a record with another first int counts
     * as foreign.
     */
    static final int KEY = -1091588081;

    /**
     * Only the key and the music flag, as a record cut short would hold.
     */
    static byte[] record(int key, boolean music) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(key);
        out.writeBoolean(music);
        return bytes.toByteArray();
    }

    @Test
    void theRecordHoldsKeyMusicSoundStartDayAndDayOffsetInThatOrder() throws Exception {
        byte[] saved = onGame(() -> {
            Yoda.musicOn = false;
            Yoda.sfxOn = true;
            Yoda.startDay = 17;
            Yoda.dayOffset = 30;
            return Yoda.saveSettings();
        });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(KEY, in.readInt());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(17, in.readInt());
        assertEquals(30, in.readInt());
        // read gives -1 at the end, so nothing follows the day offset.
        assertEquals(-1, in.read());
    }

    @Test
    void aMissingOrForeignRecordGivesTheSavedDefaultsAndAShortOneKeepsWhatItHolds() throws Exception {
        for (byte[] record : new byte[][] {null, record(12345, false)}) {
            onGame(() -> {
                // Both flags are set off first, so finding them on shows the defaults were
                // applied.
                Yoda.musicOn = false;
                Yoda.sfxOn = false;
                game.loadSettings(record);
                return null;
            });
            assertTrue(Yoda.musicOn && Yoda.sfxOn);
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Yoda.startDay);
            assertTrue(Yoda.dayOffset >= 0 && Yoda.dayOffset < 31);
            // The defaults are also expected in the record store, byte for byte as saveSettings
            // writes them.
            assertArrayEquals(Yoda.saveSettings(), GameMidlet.loadRecord());
        }
        byte[] shortRecord = record(KEY, false);
        onGame(() -> {
            Yoda.sfxOn = false;
            game.loadSettings(shortRecord);
            return null;
        });
        // Music comes from the short record; sound, which it lacks, keeps the false set before
        // instead of turning to its default.
        assertFalse(Yoda.musicOn);
        assertFalse(Yoda.sfxOn);
    }
}
