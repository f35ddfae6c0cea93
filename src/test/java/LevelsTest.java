import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** With the levels cycled in turn, a scene of each level 3 to 10 and its action. */
class LevelsTest extends Harness {
    static {
        Yoda.cycleLevels = 1;
    }

    /** Each frame is a cell of the sheet's grid. */
    static void assertGrid(TileSheet sheet, int columns, int rows) {
        assertEquals(columns, sheet.getColumns());
        assertEquals(rows, sheet.getRows());
        assertEquals(sheet.getImageWidth(), sheet.getTileWidth() * columns);
        assertEquals(sheet.getImageHeight(), sheet.getTileHeight() * rows);
    }

    @Test
    void everyLevelShowsItsSceneAndPlaysItsActionThroughToTheMessage() {
        toScene();
        for (int level = 3; level <= 10; level++) {
            assertEquals(level, Yoda.level);
            TileSheet idle = Yoda.targetSprite;
            assertTrue(idle.getColumns() * idle.getRows() > 1, "level " + level);
            assertGrid(idle, idle.getColumns(), idle.getRows());
            if (level == 8) {
                assertGrid(Yoda.markerSprite, 3, 1);
            }
            press(FIRE);
            int count = onGame(() -> Yoda.targetSprite.getColumns() * Yoda.targetSprite.getRows());
            List<Integer> frames = framesUntilStateLeaves(4);
            assertEquals(count - 1, frames.get(frames.size() - 1), "level " + level);
            waitForState(6, 10000);
            assertGrid(Yoda.effectSprite, 2, 1);
            if (level < 10) {
                press(FIRE);
                waitForState(12, 10000);
                choose(11);
                waitForState(3, 10000);
            }
        }
        // After level 10, the right soft key brings level 8 back, its group loaded again.
        press(RIGHT_SOFT);
        waitForState(3, 10000);
        assertEquals(8, Yoda.level);
        assertTrue(Yoda.markerSprite.image != null);
    }
}
