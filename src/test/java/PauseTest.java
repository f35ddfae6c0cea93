/*
 * Hides and shows the game canvas with Display.setCurrent and reads its private fields paused and
 * currentSound through reflection on the game's thread, starting at the main menu, where music is
 * expected to play.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.nokia.mid.sound.Sound;

/** Pause and resume, and the music that the menu plays. */
@TestMethodOrder(OrderAnnotation.class)
class PauseTest extends Harness {
    @BeforeAll
    static void toTheMenu() {
        toScene();
        toMenu();
    }

    static Object music() {
        return onGame(() -> field(GameMidlet.canvas, "currentSound"));
    }

    @Test
    @Order(1)
    void hidingTheCanvasPausesItAndStopsTheMusicShowingItResumesWithAFullRepaint() {
        assertNotNull(music(), "the menu plays no music");
        onGame(() -> {
            // Making another screen current hides the canvas, which should pause it.
            Display.getDisplay(game).setCurrent(new Form("Another screen"));
            return null;
        });
        waitFor("the pause", () -> onGame(() -> (Boolean) field(GameMidlet.canvas, "paused")), 5000);
        assertNull(music());
        onGame(() -> {
            // Zeroing the first dirty rectangle means its full size afterwards can only come from
            // the resume.
            ClipRenderer.dirtyRects[0].set(0, 0, 0, 0);
            Display.getDisplay(game).setCurrent(GameMidlet.canvas);
            return null;
        });
        waitFor("the resume", () -> !onGame(() -> (Boolean) field(GameMidlet.canvas, "paused")), 5000);
        assertEquals(GameMidlet.view.getWidth(), ClipRenderer.dirtyRects[0].width);
        assertEquals(GameMidlet.view.getHeight(), ClipRenderer.dirtyRects[0].height);
        // The music is expected back within a second of the resume.
        waitFor("the music", () -> music() != null, 1000);
    }

    @Test
    @Order(2)
    void aSoundThatStopsByItselfIsForgotten() {
        waitFor("the music", () -> music() != null, 1000);
        onGame(() -> {
            ((Sound) field(GameMidlet.canvas, "currentSound")).stop();
            return null;
        });
        assertNull(music());
    }
}
