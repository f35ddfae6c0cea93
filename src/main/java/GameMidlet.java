/*
 * Base MIDlet that, when constructed, creates the shared GameCanvas and ClipRenderer in static
 * fields and passes the MIDlet lifecycle calls on to the canvas. It keeps a selection history of
 * ints in which history[0] is the current entry, and reports changes through the abstract
 * onEntryRemoved and onSelectionChanged callbacks. One byte array is saved as record 1 of the
 * "prefs" record store.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet {

    private static final int historySize = 32;
    public static ClipRenderer view;
    public static GameCanvas canvas;
    private static int[] history = new int[historySize];
    private static int historyCount;
    private static Random random;

    public GameMidlet() {
        // The canvas must exist before the renderer, because the ClipRenderer constructor reads
        // the canvas sizes.
        canvas = new GameCanvas(this);
        view = new ClipRenderer(canvas);
        canvas.setView(view);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public abstract void onInit();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();

    public abstract boolean onKeyPressed(int key);

    public abstract void onUpdate(int dt);

    public abstract void onRender();

    public abstract void onLoaded(ResourceLoader loader, int group);

    public abstract void onSelectionChanged(int current, int previous);

    public abstract void onEntryRemoved(int id);

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean force) {
        canvas.stop();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void saveRecord(byte[] data) {
        RecordStore rs = null;
        try {
            // Opens the store and creates it if it does not exist. Record 1 is overwritten when
            // one exists, otherwise added. Any exception is swallowed, so a failed save goes
            // unnoticed.
            rs = RecordStore.openRecordStore("prefs", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the store has no records or when any exception occurs.
     */
    public static byte[] loadRecord() {
        try {
            byte[] data = null;
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * history[0] is the current entry and historyCount counts entries. Indices above historyCount
     * return -1.
     */
    public int getHistory(int idx) {
        if (idx <= historyCount) {
            return history[idx];
        }
        return -1;
    }

    public void select(int newId) {
        // Replaces the current entry without changing historyCount. The old entry is reported as
        // removed before the selection change.
        int old = history[0];
        history[0] = newId;
        onEntryRemoved(old);
        onSelectionChanged(newId, old);
    }

    public void insertFront(int newId) {
        int i;
        int old = history[0];
        // Shifts entries 0..historyCount up one slot. The callback below still runs when the list
        // is full and nothing was inserted.
        if (historyCount < 31) {
            for (i = historyCount; i >= 0; i--) {
                history[i + 1] = history[i];
            }
            history[0] = newId;
            historyCount++;
        }
        onSelectionChanged(newId, old);
    }

    public void removeFront() {
        int i;
        int removed = history[0];
        // The new current entry is read before shifting. For example, [A,B,C] with count 2 becomes
        // [B,C] with count 1, reporting A as removed.
        int current = history[1];
        if (historyCount > 0) {
            for (i = 0; i < historyCount; i++) {
                history[i] = history[i + 1];
            }
            historyCount--;
        }
        onEntryRemoved(removed);
        onSelectionChanged(current, removed);
    }

    public void moveToFront(int targetId) {
        int old = history[0];
        int i = 0;
        // Pops entries above targetId and reports each one removed. With [A,B,C], count 2 and
        // target B, A is removed, B moves to slot 0 and the count drops to 1.
        while (i < historyCount && history[i] != targetId) {
            onEntryRemoved(history[i]);
            i++;
        }
        if (i == historyCount) {
            // If the target is not found, the history resets to just the target, with count 1.
            historyCount = 0;
            history[historyCount] = targetId;
            historyCount++;
        } else {
            int j = i;
            while (j < historyCount) {
                history[j - i] = history[j];
                j++;
            }
            historyCount -= i;
        }
        // No callback fires when the target was already current.
        if (i != 0) {
            onSelectionChanged(targetId, old);
        }
    }

    public static int randomInt(int maxValue) {
        // The absolute value of the remainder gives 0..maxValue - 1.
        return Math.abs(random.nextInt() % maxValue);
    }
}
