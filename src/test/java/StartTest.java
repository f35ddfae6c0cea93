import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends Harness {
    @Test
    void theHostsStartReachesTheFirstSceneByItself() {
        List<Integer> states = new ArrayList<>();
        // When each state was first and last seen: a state lasted at most from the last sight of
        // the one before it to the first sight of the one after it.
        List<Long> entered = new ArrayList<>();
        List<Long> lastSeen = new ArrayList<>();
        int introScroll = 0;
        boolean loadingShown = false;
        long end = System.currentTimeMillis() + 40000;
        while (states.isEmpty() || states.get(states.size() - 1) != 3) {
            assertTrue(System.currentTimeMillis() < end, "no scene after " + states);
            int now = state();
            loadingShown |= onGame(() -> GameMidlet.canvas.getLoadProgress() < 100);
            if (states.isEmpty() || states.get(states.size() - 1) != now) {
                states.add(now);
                entered.add(System.currentTimeMillis());
                lastSeen.add(0L);
            }
            lastSeen.set(states.size() - 1, System.currentTimeMillis());
            if (now == 9) {
                introScroll = Math.max(introScroll, Yoda.hintBox.scrollIndex);
            }
        }
        assertTrue(loadingShown, "no loading bar");
        int splash = states.indexOf(1);
        assertTrue(splash > 0, "the start showed the first splash at once: " + states);
        assertEquals(List.of(1, 2, 9), states.subList(splash, splash + 3));
        assertTrue(entered.get(splash + 1) - lastSeen.get(splash - 1) >= 2000, "first splash cut short");
        assertTrue(entered.get(splash + 2) - lastSeen.get(splash) >= 2000, "second splash cut short");
        assertTrue(introScroll > 0, "the intro page did not scroll");
        waitForState(3, 10000);
        assertTrue(Yoda.level >= 3 && Yoda.level <= 10);
        assertNotNull(Yoda.targetSprite);
    }
}
