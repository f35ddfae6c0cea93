/*
 * Pushes, pops and moves ids on the history of the running game once it stands in scene state 3.
 * The tests run in order, and each starts from the history the one before left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The state history of GameMidlet, with ids that the game draws as its scene and leaves alone. */
@TestMethodOrder(OrderAnnotation.class)
class HistoryTest extends Harness {
    @BeforeAll
    static void toTheScene() {
        toScene();
    }

    @Test
    @Order(1)
    void insertFrontKeepsThirtyOneEntriesBelowTheTopAndDropsTheRest() {
        onGame(() -> {
            for (int id = 30; id < 70; id++) {
                // Forty ids 30..69 go in; the test expects 60 on top, the scene state 3 kept at
                // depth 31 and -1, an empty slot, at depth 32.
                game.insertFront(id);
            }
            assertEquals(60, game.getHistory(0));
            assertEquals(3, game.getHistory(31));
            assertEquals(-1, game.getHistory(32));
            return null;
        });
    }

    @Test
    @Order(2)
    void removeFrontOnAnEmptyHistoryKeepsTheTop() {
        onGame(() -> {
            for (int i = 0; i < 31; i++) {
                game.removeFront();
            }
            assertEquals(-1, game.getHistory(1));
            // With only the top left, one more removeFront is expected to leave state 3 there.
            game.removeFront();
            assertEquals(3, game.getHistory(0));
            assertEquals(-1, game.getHistory(1));
            return null;
        });
    }

    @Test
    @Order(3)
    void moveToFrontToAnAbsentIdLeavesOnlyThatId() {
        onGame(() -> {
            game.insertFront(30);
            // 99 is not in the history, yet it is expected on top with depth 2 empty.
            game.moveToFront(99);
            assertEquals(99, game.getHistory(0));
            assertEquals(-1, game.getHistory(2));
            return null;
        });
    }
}
