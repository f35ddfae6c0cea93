/*
 * Follows the scene of the day from the start of the game: the level that the clock and the saved
 * days pick, the timed idle loop, the action, its message and the replay or scene-out that
 * follows. The tests run in order on one game, each picking up where the one before left it; the
 * MT19937 test stands alone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The scene of the day, its action and message, and what follows the message. */
@TestMethodOrder(OrderAnnotation.class)
class SceneTest extends Harness {
    static int clock(int calendarField) {
        return Calendar.getInstance().get(calendarField);
    }

    @Test
    @Order(1)
    void theSceneOfTheDayPlaysItsLoopUntilItsTimeIsUpThenTheEndingAndAReplayMessage() {
        // Each frame's state, state timer and idle frame, up to the ending that the time brings.
        CompletableFuture<List<int[]>> recorded = record(() -> new int[] {game.getHistory(0),
            Yoda.stateTimer, Yoda.targetMotion[8]}, frame -> Yoda.replayPending);
        toScene();
        MersenneTwister rng = new MersenneTwister();
        rng.seed(Yoda.startDay + Yoda.dayOffset);
        // Each quarter hour adds a draw; e.g. 14:40 on 3 March gives 40/15 + 14*3*(2+1) = 2 + 126
        // = 128 draws, since Calendar.MONTH counts from 0.
        int draws = clock(Calendar.MINUTE) / 15 + clock(Calendar.HOUR_OF_DAY)
            * clock(Calendar.DAY_OF_MONTH) * (clock(Calendar.MONTH) + 1);
        int pick = 0;
        for (int i = 0; i < draws; i++) {
            pick = rng.nextInt(8);
        }
        // The last draw, 0 to 7, is added to 3, so levels run from 3 to 10.
        assertEquals(3 + pick, Yoda.level);
        if (Yoda.level == 10) {
            // Level 10 runs no timer; the new scene after it is level 8.
            toMenu();
            choose(11);
            waitForState(3, 10000);
        }
        assertTrue(Yoda.targetSprite.image != null && Yoda.headSprite.image != null);
        List<int[]> frames = await(recorded, 60000);
        // The timed scene is the last run of state 3: its time runs from the frame before it to
        // the frame that ends it, on the game's own clock.
        int end = frames.size() - 1;
        // Walks back from the frame before the end over the run of state 3, keeping its idle
        // frames, until before points at the frame just ahead of that run.
        int before = end - 1;
        Set<Integer> loop = new HashSet<>();
        while (frames.get(before)[0] == 3) {
            loop.add(frames.get(before)[2]);
            before--;
        }
        int time = frames.get(end)[1] - frames.get(before)[1];
        assertTrue(time < 20000, "the time never ran out");
        assertTrue(time >= 12000, "the scene ended early");
        assertTrue(loop.size() > 1, "the idle loop stood still");
        // The frame that ends the loop is already in state 4.
        assertEquals(4, frames.get(end)[0]);
        waitForState(6, 10000);
        assertTrue(Yoda.replayPending);
        // Each level has four texts: level 3 takes 35 to 38, level 4 takes 39 to 42.
        Set<String> expected = texts(35 + 4 * (Yoda.level - 3), 38 + 4 * (Yoda.level - 3));
        expected.addAll(texts(165, 255));
        int day = clock(Calendar.DAY_OF_MONTH);
        int month = clock(Calendar.MONTH);
        // Each entry is a month counted from 0 as Calendar gives it, a day of the month and the
        // text that date adds.
        for (int[] date : new int[][] {{11, 25, 99}, {4, 19, 100}, {4, 25, 101}, {3, 19, 102}, {8, 13, 103}}) {
            if (month == date[0] && day == date[1]) {
                expected.add(text(date[2]));
            }
        }
        assertTrue(expected.contains(lines(Yoda.messageBox)), lines(Yoda.messageBox));
    }

    @Test
    @Order(2)
    void theRightSoftKeyAfterTheMessageReplaysTheRoundBackwardsToTheScene() {
        int level = Yoda.level;
        press(RIGHT_SOFT);
        assertEquals(7, state());
        List<Integer> frames = framesUntilStateLeaves(7);
        // In state 7 each shown frame must be lower than the one before it.
        for (int i = 1; i < frames.size(); i++) {
            assertTrue(frames.get(i) < frames.get(i - 1), "not played backwards: " + frames);
        }
        waitForState(3, 10000);
        // Level 10 is again expected to come back as level 8.
        assertEquals(level == 10 ? 8 : level, Yoda.level);
        assertTrue(!Yoda.replayPending);
    }

    @Test
    @Order(3)
    void selectInTheScenePlaysTheActionThenTheMessageOfLevelAndPartOfTheDay() {
        int level = Yoda.level;
        press(FIRE);
        int count = onGame(() -> Yoda.targetSprite.getColumns() * Yoda.targetSprite.getRows());
        List<Integer> frames = framesUntilStateLeaves(4);
        List<Integer> all = new ArrayList<>();
        // The action is expected to show each cell of the sheet once, 0 to count - 1, in order.
        for (int i = 0; i < count; i++) {
            all.add(i);
        }
        waitForState(6, 10000);
        assertEquals(all, frames);
        int hour = clock(Calendar.HOUR_OF_DAY);
        // Part 0 is before 6 and from 22, then 6..10, 11..16 and 17..21; e.g. level 5 at 12
        // o'clock gives 67 + 8 + 2 = 77.
        int part = hour < 6 || hour >= 22 ? 0 : hour < 11 ? 1 : hour < 17 ? 2 : 3;
        int id = 67 + 4 * (level - 3) + part;
        Set<String> expected = new HashSet<>();
        // Ids 73 and 85, part 2 of levels 4 and 7, are expected only from 11 to 13, and 74 and 86,
        // their part 3, only from 17 to 19; outside those hours one of the level's four texts is
        // expected instead.
        if ((id == 73 || id == 85) && (hour < 11 || hour > 13)
            || (id == 74 || id == 86) && (hour < 17 || hour > 19)) {
            expected = texts(35 + 4 * (level - 3), 38 + 4 * (level - 3));
        } else {
            expected.add(text(id));
        }
        assertTrue(expected.contains(lines(Yoda.messageBox)), lines(Yoda.messageBox));
    }

    @Test
    @Order(4)
    void selectAfterTheMessagePlaysTheSceneOutToTheMainMenu() {
        int scroll = Yoda.sceneMotion[0];
        press(FIRE);
        assertEquals(5, state());
        waitForState(12, 10000);
        // The scene-out is expected to move sceneMotion[0] and land on the menu with item 8's
        // description, text 23.
        assertNotEquals(scroll, Yoda.sceneMotion[0]);
        assertEquals(text(23), lines(Yoda.messageBox));
    }

    @Test
    void theScenesGeneratorIsMT19937() {
        // Seeded with 1, MT19937 first gives 3796174982, 4182529786 and 2180050607.
        MersenneTwister rng = new MersenneTwister();
        rng.seed(1);
        int[] draws = {rng.nextInt(1000000000), rng.nextInt(1000000000), rng.nextInt(1000000000)};
        // These equal the three outputs modulo 1000000000, e.g. 3796174982 gives 796174982, so
        // nextInt(n) is expected to reduce the unsigned draw modulo n.
        assertArrayEquals(new int[] {796174982, 182529786, 180050607}, draws);
    }
}
