import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends Harness {
    @Test
    void theHostsStartReachesTheFirstSceneByItself() {
        // Each frame's state, state timer, loading progress and intro scroll, up to the scene.
        List<int[]> frames = await(record(() -> new int[] {game.getHistory(0), Yoda.stateTimer,
            GameMidlet.canvas.getLoadProgress(), Yoda.hintBox.scrollIndex}, frame -> frame[0] == 3), 40000);
        List<Integer> states = new ArrayList<>();
        // The state timer in each state's last frame.
        List<Integer> timers = new ArrayList<>();
        int introScroll = 0;
        boolean loadingShown = false;
        for (int[] frame : frames) {
            if (states.isEmpty() || states.get(states.size() - 1) != frame[0]) {
                states.add(frame[0]);
                timers.add(0);
            }
            timers.set(states.size() - 1, frame[1]);
            loadingShown |= frame[2] < 100;
            if (frame[0] == 9) {
                introScroll = Math.max(introScroll, frame[3]);
            }
        }
        assertTrue(loadingShown, "no loading bar");
        int splash = states.indexOf(1);
        assertTrue(splash >= 0, "no first splash: " + states);
        assertEquals(List.of(1, 2, 9), states.subList(splash, splash + 3));
        // A splash ends in the frame that takes its timer past 2000 ms, one capped frame at most.
        int lastFrame = 2000 - GameMidlet.canvas.maxFrameTime;
        assertTrue(timers.get(splash) > lastFrame, "first splash cut short");
        assertTrue(timers.get(splash + 1) > lastFrame, "second splash cut short");
        assertTrue(introScroll > 0, "the intro page did not scroll");
        waitForState(3, 10000);
        assertTrue(Yoda.level >= 3 && Yoda.level <= 10);
        assertNotNull(Yoda.targetSprite);
    }
}
