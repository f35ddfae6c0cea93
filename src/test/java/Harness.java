import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode and drives it as a
 * user does: key events with the device's key codes, sent on the thread that runs the frames.
 */
abstract class Harness {
    static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7, STAR = '*';
    static Yoda game;

    @BeforeAll
    static void startGame() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Yoda"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Yoda, 10000);
            game = (Yoda) MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Runs code between two frames on the game's own thread. */
    static <T> T onGame(Callable<T> code) {
        return await(record(code, value -> true), 10000).get(0);
    }

    /**
     * From now on keeps what sample returns after every frame, on the game's own thread, up to and
     * with the first value that passes last. The frames reschedule themselves through the same
     * serial queue, so no frame goes by unsampled.
     */
    static <T> CompletableFuture<List<T>> record(Callable<T> sample, Predicate<T> last) {
        CompletableFuture<List<T>> result = new CompletableFuture<>();
        List<T> kept = new ArrayList<>();
        Display display = Display.getDisplay(game);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    T value = sample.call();
                    kept.add(value);
                    if (last.test(value)) {
                        result.complete(kept);
                    } else {
                        display.callSerially(this);
                    }
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            }
        });
        return result;
    }

    static <T> T await(CompletableFuture<T> result, long millis) {
        try {
            return result.get(millis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key once the loading is over, and waits for the frame that takes it. */
    static void press(int keyCode) {
        send(keyCode);
        onGame(() -> null);
        onGame(() -> null);
    }

    /** Presses and releases a key once the loading is over; the next frame takes it. */
    static void send(int keyCode) {
        waitFor("the loading", () -> onGame(() -> GameMidlet.canvas.getLoadProgress()) == 100, 10000);
        onGame(() -> { GameMidlet.canvas.keyPressed(keyCode); return null; });
        onGame(() -> { GameMidlet.canvas.keyReleased(keyCode); return null; });
    }

    static int state() {
        return onGame(() -> game.getHistory(0));
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a state with nothing left to load. */
    static void waitForState(int wanted, long millis) {
        waitFor("state " + wanted, () -> onGame(() -> game.getHistory(0) == wanted
            && GameMidlet.canvas.getLoadProgress() == 100), millis);
    }

    /** From the start, through the splash screens and the intro page, to the first scene. */
    static void toScene() {
        waitForState(1, 10000);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitForState(3, 10000);
    }

    /** From a scene, through its action and message, to the main menu. */
    static void toMenu() {
        press(FIRE);
        waitForState(6, 10000);
        press(FIRE);
        waitForState(12, 10000);
    }

    /** Highlights a main-menu item, counted from the first, and selects it. */
    static void choose(int item) {
        for (int i = 8; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The frames of the target sprite, in the order shown, while the game stays in a state. */
    static List<Integer> framesUntilStateLeaves(int wanted) {
        List<Integer> frames = new ArrayList<>();
        for (Integer frame : await(record(() -> game.getHistory(0) == wanted
            ? Yoda.sequence[Yoda.targetMotion[8]] : null, frame -> frame == null), 20000)) {
            if (frame != null && frame >= 0 && (frames.isEmpty() || !frames.get(frames.size() - 1).equals(frame))) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** The texts with the ids from first to last. */
    static Set<String> texts(int first, int last) {
        Set<String> texts = new HashSet<>();
        for (int i = first; i <= last; i++) {
            texts.add(text(i));
        }
        return texts;
    }

    static String text(int id) {
        return Yoda.assets.getText(id);
    }

    /** The lines that a pager holds, joined again with the spaces that wrapping took out. */
    static String lines(TextPager pager) {
        return onGame(() -> String.join(" ", (Vector<String>) field(pager, "lines")));
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
