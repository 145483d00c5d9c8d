/*
 * Feeds widgets hand-built input and checks their state: a skill toggle flips only when a press is
 * released inside its box. A grid container places cells that were created out of order from the
 * rows and columns already present. A Dialog2 pages through its items with the number keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetTest {

    /**
     * Builds an event of one type carrying a single point; the tests use 1000 for the press and
     * 1101 or 1202 for the release.
     */
    private static InputEvent event(int type, int x, int y) {
        InputEvent e = new InputEvent();
        e.setEventType(type);
        e.addStep(x, y);
        return e;
    }

    private static SkillToggleController toggle() {
        // At (10, 10) with size 40 by 20, the toggle covers x 10 to 49 and y 10 to 29.
        SkillToggleController t = new SkillToggleController(new Sprite(-1));
        t.setSize(40, 20);
        t.setPosition(10, 10);
        return t;
    }

    @Test
    public void pressReleasedOverToggleFlipsIt() {
        SkillToggleController t = toggle();
        t.handleEvent(event(1000, 20, 15));
        t.handleEvent(event(1101, 25, 18));
        // active is checked only after tick, so the flip has been applied by the time tick(16)
        // returns.
        t.tick(16);
        assertTrue(t.active);
        // A second press and release inside the box turns it back off.
        t.handleEvent(event(1000, 20, 15));
        t.handleEvent(event(1202, 30, 20));
        t.tick(16);
        assertFalse(t.active);
    }

    @Test
    public void pressReleasedElsewhereLeavesToggle() {
        SkillToggleController t = toggle();
        t.handleEvent(event(1000, 20, 15));
        // (200, 200) lies outside the box, so active stays false.
        t.handleEvent(event(1101, 200, 200));
        t.tick(16);
        assertFalse(t.active);
    }

    /** A grid at (10, 20) whose cell (0, 0), row 0 and column 0, is 40 wide and 30 high. */
    private static GridContainer grid() {
        GridContainer g = new GridContainer();
        g.setPosition(10, 20);
        g.cellAt(0, 0).setSize(40, 30);
        return g;
    }

    @Test
    public void aColumnAddedFromALaterRowPlacesTheEarlierRowsCellsInTheirRow() {
        GridContainer g = grid();
        g.cellAt(1, 0);
        g.cellAt(1, 1);
        ScrollPanel placeholder = g.cellAt(0, 1);
        // The placeholder takes the x and width of cell (0, 0), 10 and 40.
        assertEquals(10, placeholder.posX);
        assertEquals(40, placeholder.getWidth());
    }

    @Test
    public void aRowAddedAtALaterColumnPlacesItsEarlierColumnsCells() {
        GridContainer g = grid();
        g.cellAt(0, 1);
        g.cellAt(1, 1);
        ScrollPanel placeholder = g.cellAt(1, 0);
        // The placeholder takes the y and height of cell (0, 0), 20 and 30.
        assertEquals(20, placeholder.posY);
        assertEquals(30, placeholder.height);
    }

    @Test
    public void dialogPagesThroughItsEntries() {
        Dialog2 d = new Dialog2();
        d.init(1, 3, 0);
        d.addItem(0, 1, "a", null, 5);
        d.addItem(1, 1, "b", null, 6);
        d.addItem(2, 1, "c", null, 7);
        d.setSize(100, 100, false);
        // 56 is the MIDP code of key 8; each press moves the selection one item forward and wraps
        // from 2 back to 0.
        d.handleKey(56, 0);
        assertEquals(1, d.selected);
        d.handleKey(56, 0);
        assertEquals(2, d.selected);
        d.handleKey(56, 0);
        assertEquals(0, d.selected);
        // 50, key 2, moves back and wraps from 0 to 2.
        d.handleKey(50, 0);
        assertEquals(2, d.selected);
        // 53, key 5, picks item 2; getLinks(16) then gives its index and the 7 added with it. A
        // second call gives null, so the pick is reported once.
        d.handleKey(53, 0);
        assertArrayEquals(new int[] { 2, 7 }, d.getLinks(16));
        assertNull(d.getLinks(16));
    }
}
