/*
 * Walks the main menu of the running game, state 12, through each of its jobs with the device's
 * keys. The tests run in order and share the game: each expects the highlight on the first item,
 * id 8, and leaves it there, since choose counts down from 8.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, each from the menu and back to it. */
@TestMethodOrder(OrderAnnotation.class)
class MenuTest extends Harness {
    @BeforeAll
    static void toTheMenu() {
        toScene();
        toMenu();
    }

    @Test
    @Order(1)
    void upAndDownMoveTheHighlightAndDescribeEachItem() {
        for (int item = 9; item <= 13; item++) {
            // Each item's description is the text with its id plus 15, e.g. item 9 shows text 24.
            press(DOWN);
            assertEquals(item, Yoda.mainMenu.getSelectedId());
            assertEquals(text(item + 15), lines(Yoda.messageBox));
        }
        // Down from the last item, 13, wraps to the first, 8.
        press(DOWN);
        assertEquals(8, Yoda.mainMenu.getSelectedId());
        assertEquals(text(23), lines(Yoda.messageBox));
        press(UP);
        assertEquals(13, Yoda.mainMenu.getSelectedId());
        // Puts the highlight back on 8 for the tests that follow.
        press(DOWN);
    }

    @Test
    @Order(2)
    void aQuestionTakesTwoPagedStepsThenGivesAnAnswer() {
        choose(8);
        // The question state 18 sits over state 14 in the history, where control returns once its
        // pages are done.
        assertEquals(18, state());
        assertEquals(14, (int) onGame(() -> game.getHistory(1)));
        assertEquals(text(135), lines(Yoda.messageBox));
        assertTrue(Yoda.messageBox.lineCount > 4);
        press(FIRE);
        // Fire moves the box on by two lines and the right soft key takes it back to its start.
        assertEquals(2, Yoda.messageBox.scrollIndex);
        press(RIGHT_SOFT);
        assertEquals(0, Yoda.messageBox.scrollIndex);
        while (state() == 18) {
            press(FIRE);
        }
        assertEquals(14, state());
        press(FIRE);
        assertEquals(text(136), lines(Yoda.messageBox));
        while (state() == 18) {
            press(FIRE);
        }
        assertEquals(15, state());
        // The star key in state 15 gives the answer, state 16, one of texts 138 to 160.
        press(STAR);
        assertEquals(16, state());
        assertTrue(texts(138, 160).contains(lines(Yoda.messageBox)));
        press(FIRE);
        assertEquals(12, state());
    }

    @Test
    @Order(3)
    void theTextOfTheDayFollowsTheDaysSinceTheStartDay() {
        choose(9);
        assertEquals(13, state());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // For example, day 5 with start day 17 and offset 30 gives (12 + 30) % 31 = 11, text 115.
        assertEquals(text(104 + (Math.abs(day - Yoda.startDay) + Yoda.dayOffset) % 31), lines(Yoda.messageBox));
        press(FIRE);
        assertEquals(12, state());
    }

    @Test
    @Order(4)
    void aSayingIsOneOfTheSayings() {
        choose(10);
        assertEquals(20, state());
        assertTrue(texts(165, 255).contains(lines(Yoda.messageBox)));
        press(FIRE);
        assertEquals(12, state());
    }

    @Test
    @Order(5)
    void optionsSwitchMusicAndSoundSaveThemAndOpenTheHelp() throws Exception {
        choose(12);
        assertEquals(17, state());
        press(DOWN);
        assertEquals(text(30), lines(Yoda.messageBox));
        // Fire on the second item switches music off and is expected to highlight id 16; the
        // record saved at once holds the key and then the music flag.
        press(FIRE);
        assertFalse(Yoda.musicOn);
        assertEquals(16, Yoda.optionsMenu.getSelectedId());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameMidlet.loadRecord()));
        assertEquals(-1091588081, saved.readInt());
        assertFalse(saved.readBoolean());
        // The next start reads the record back.
        assertFalse(onGame(() -> {
            // Setting music on first means that false can only come from the record.
            Yoda.musicOn = true;
            game.loadSettings(GameMidlet.loadRecord());
            return Yoda.musicOn;
        }));
        press(DOWN);
        press(FIRE);
        assertFalse(Yoda.sfxOn);
        assertEquals(18, Yoda.optionsMenu.getSelectedId());
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(19, state());
        // The help is longer than the box, so down and up scroll it by one line.
        assertTrue(Yoda.hintBox.lineCount > Yoda.hintBox.visibleLines);
        press(DOWN);
        assertEquals(1, Yoda.hintBox.scrollIndex);
        press(UP);
        assertEquals(0, Yoda.hintBox.scrollIndex);
        press(FIRE);
        assertEquals(17, state());
        press(UP);
        press(FIRE);
        assertEquals(12, state());
    }

    @Test
    @Order(6)
    void aNewSceneOfTheSameLevelPlaysTheSceneOutAndInAgain() {
        int level = Yoda.level;
        // The clock picks the level; it may have moved on to another quarter of an hour.
        int next = onGame(() -> game.pickLevel());
        choose(11);
        // Only a new scene of the same level below 10 plays the scene out, state 5; level 10 is
        // expected to give level 8.
        if (next == level && level != 10) {
            assertEquals(5, state());
            waitForState(3, 10000);
            assertEquals(level, Yoda.level);
        } else {
            waitForState(3, 10000);
            assertEquals(next == level ? 8 : next, Yoda.level);
        }
    }

    @Test
    @Order(7)
    void exitAsksFirstThenNoGoesBackAndYesEndsTheMidlet() {
        press(RIGHT_SOFT);
        assertEquals(10, state());
        // Down then fire answers no, and the game is expected back in the scene, state 3.
        press(DOWN);
        press(FIRE);
        assertEquals(3, state());
        toMenu();
        choose(13);
        assertEquals(10, state());
        // send, not press: press waits for two more frames, which an ending MIDlet need not run.
        send(FIRE);
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
    }
}
