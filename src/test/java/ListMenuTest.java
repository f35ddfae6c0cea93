/*
 * Drives a ListMenu built apart from the canvas with its own key codes, checking the highlight,
 * the top index of the shown page and the values that handleKey returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ListMenuTest extends Harness {
    /**
     * Key codes as ListMenu's handleKey takes them, not the device codes of Harness.
     */
    static final int MENU_UP = 15, MENU_DOWN = 16, MENU_FIRE = 13, MENU_LEFT = 17;

    /** Six items 20 to 25 in a menu three rows high, of which arrows leave two for items. */
    static ListMenu menu(boolean wrap) {
        ListMenu menu = new ListMenu();
        menu.init(6, Yoda.font, new Rect(0, 0, 100, (Yoda.font.getLineHeight() + 1) * 3), GameMidlet.view);
        for (int id = 20; id < 26; id++) {
            menu.addItem("Item " + id, id, null);
        }
        menu.wrap = wrap;
        return menu;
    }

    @Test
    void theHighlightScrollsThePageAndWrapsAtTheEndsOnlyWhenAsked() {
        onGame(() -> {
            ListMenu menu = menu(true);
            // The menu was made for six items, so a seventh is refused with 1.
            assertEquals(1, menu.addItem("One too many", 26, null));
            assertEquals(-1, menu.handleKey(MENU_DOWN));
            // 22 is the third item, past the two rows shown, so the page scrolls to top index 1.
            menu.handleKey(MENU_DOWN);
            assertEquals(22, menu.getSelectedId());
            assertEquals(1, menu.getTopIndex());
            menu.handleKey(MENU_UP);
            menu.handleKey(MENU_UP);
            assertEquals(20, menu.getSelectedId());
            assertEquals(0, menu.getTopIndex());
            // With wrap on, up from the first item goes to the last, 25, and the page shows items
            // 4 and 5, so top index 4.
            menu.handleKey(MENU_UP);
            assertEquals(25, menu.getSelectedId());
            assertEquals(4, menu.getTopIndex());
            menu.handleKey(MENU_DOWN);
            assertEquals(20, menu.getSelectedId());
            assertEquals(0, menu.getTopIndex());
            // Fire returns the highlighted id, left returns -2, and a key that only moves the
            // highlight returns -1.
            assertEquals(20, menu.handleKey(MENU_FIRE));
            assertEquals(-2, menu.handleKey(MENU_LEFT));

            ListMenu fixed = menu(false);
            // Without wrap, the highlight stops at either end.
            assertEquals(-1, fixed.handleKey(MENU_UP));
            assertEquals(20, fixed.getSelectedId());
            for (int i = 0; i < 6; i++) {
                fixed.handleKey(MENU_DOWN);
            }
            assertEquals(25, fixed.getSelectedId());
            assertEquals(4, fixed.getTopIndex());
            return null;
        });
    }
}
