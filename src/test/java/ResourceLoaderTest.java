/*
 * Drives a ResourceLoader by hand, with one image and one sound that do not exist and one of each
 * that does, in three groups, checking what loadNext returns and the percentage that getProgress
 * gives.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResourceLoaderTest extends Harness {
    @Test
    void progressCountsWhatIsDoneAFailedImageIsRetriedOrSkippedAndAFailedSoundSkipped() {
        onGame(() -> {
            // The empty braces make an anonymous subclass; the last argument picks text group 0.
            ResourceLoader loader = new ResourceLoader(GameMidlet.canvas, new String[] {"/missing.png", "/effect.png"},
                new String[] {"/missing.nft", "/sound0.nft"}, new String[][] {{}}, 0) {};
            loader.loadGroups = new LoadGroup[] {
                new LoadGroup(loader, new int[] {0, 1}, new int[] {0, 1}),
                new LoadGroup(loader, new int[] {}, new int[] {}),
                new LoadGroup(loader, new int[] {1}, new int[] {})
            };
            // A group with nothing to load is at 100 from the start.
            assertEquals(100, loader.getProgress(1));
            // A failed image returns 3 and by default stays in place, so the next call tries it
            // again and progress stays 0.
            assertEquals(3, loader.loadNext(0));
            assertEquals(3, loader.loadNext(0));
            assertEquals(0, loader.getProgress(0));
            loader.advanceOnImageError = true;
            assertEquals(3, loader.loadNext(0));
            // With advanceOnImageError the failed image is passed and counted: 1 of the 4 items is
            // 25 percent.
            assertEquals(25, loader.getProgress(0));
            assertEquals(0, loader.loadNext(0));
            assertNotNull(loader.getImage(1));
            // A group that lists an image another group loaded takes it as done.
            assertEquals(0, loader.loadNext(2));
            assertEquals(100, loader.getProgress(2));
            assertEquals(50, loader.getProgress(0));
            // A failed sound is skipped without any flag, keeps sound id -1 and still counts: 3 of
            // 4 is 75.
            assertEquals(3, loader.loadNext(0));
            assertEquals(-1, loader.getSoundId(0));
            assertEquals(75, loader.getProgress(0));
            assertEquals(0, loader.loadNext(0));
            assertTrue(loader.getSoundId(1) >= 0);
            assertEquals(100, loader.getProgress(0));
            // Unloading lets go of the images and rewinds the group for the next load.
            loader.unloadGroup(0);
            assertNull(loader.getImage(1));
            assertEquals(0, loader.getProgress(0));
            return null;
        });
    }

    @Test
    void textsComeFromTheDefaultGroup() {
        // Built off the game's thread; texts are read from group 1, the default that the last
        // argument names.
        ResourceLoader loader = new ResourceLoader(GameMidlet.canvas, new String[] {}, new String[] {},
            new String[][] {{"first"}, {"second"}}, 1) {};
        assertEquals("second", loader.getText(0));
    }
}
