import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or message dialog drawn straight on a Graphics: an optional title and a list of items
 * (text, images or a sprite, a choice, a spinner or two lines). Keys 2 and 8 move the selection
 * through the items, wrapping at both ends; 4 and 6 change a choice or spinner (a choice then
 * reports itself, so its action applies the new value); 5 or a soft key activates the selected
 * item. The next getLinks call then returns {item, action} once.
 * Types 4 and 5 are scrollable lists; layout 1 places the items side by side. A title or item
 * text wider than its row breaks into lines, and the row grows by a line height for each.
 */
public final class Dialog2 {

    static Font2 titleStyle;
    static Font2 footerStyle;
    static Font2 bodyStyle;
    /** Arrows drawn beside the selected choice or spinner; the heights are their tallest part + 2. */
    static Sprite leftSprite;
    static Sprite rightSprite;
    static int leftHeight;
    static int rightHeight;

    private static final int GAP = 4;

    int type;
    int count;
    boolean centered;
    boolean hasLabel;
    boolean hasTitleSprite;
    Sprite titleSprite;
    int paddingStart = GAP;
    int paddingEnd = GAP;
    /** Height of the whole content at the current width. */
    int preferredHeight;
    int offsetY;
    int x;
    int y;
    int width;
    int height;
    int scroll;
    int selected;
    boolean scrollable = true;

    int[] itemFlags;
    int[] itemValues;
    int[] itemWidths;
    Sprite[] itemSprites;
    Sprite[] valueSprites;
    int[][] itemTimings;
    Font2[] fallbackFonts;
    /**
     * x, y, width and height of each item, relative to the dialog. In a column the width is the
     * item's own; the row takes the dialog width.
     */
    int[] itemBounds;
    /** pageActions[0]: the action a page reports for any activated item, when set; pageActions[1]: its other action. */
    int[] pageActions = new int[2];

    private int layout;
    private int style;
    private String title;
    private String[] titleLines;
    private Image titleImage;
    private int titleAlign;
    private int titleHeight;
    private Font2 titleFont;
    private Font2 itemFont;
    private Font2 valueFont;

    private String[] texts;
    /** Each item's text broken into lines that fit its row, set by the layout. */
    private String[][] lines;
    private String[] subTexts;
    private Image[][] images;
    private String[][] choices;
    private Image[][] choiceImages;
    private int[] kinds;
    /** Slots an item was added to; the others take no space and are never selected. */
    private boolean[] added;
    private int[] actions;
    private int[] minValues;
    private int[] maxValues;

    private int[] link;
    private int time;
    private int pressedItem = -1;
    private int pressY;
    private int paintX;
    private int paintY;

    public Dialog2() {
    }

    /**
     * Allocates itemCount empty items.
     */
    public final void init(int type, int itemCount, int layout) {
        this.type = type;
        this.layout = layout;
        // The scrolling types 4 and 5 align left; the others centre.
        centered = type != 4 && type != 5;
        count = itemCount;
        itemFlags = new int[itemCount];
        itemValues = new int[itemCount];
        itemWidths = new int[itemCount];
        itemSprites = new Sprite[itemCount];
        valueSprites = new Sprite[itemCount];
        // Four ints per item: x, y, width, height.
        itemBounds = new int[itemCount << 2];
        texts = new String[itemCount];
        lines = new String[itemCount][];
        subTexts = new String[itemCount];
        images = new Image[itemCount][];
        choices = new String[itemCount][];
        choiceImages = new Image[itemCount][];
        kinds = new int[itemCount];
        added = new boolean[itemCount];
        actions = new int[itemCount];
        minValues = new int[itemCount];
        maxValues = new int[itemCount];
        selected = 0;
        scroll = 0;
    }

    /**
     * Types 4 and 5 scroll.
     */
    public final void setLayout(int type) {
        this.type = type;
        centered = type != 4 && type != 5;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setTitle(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
    }

    public final void setFonts(Font2 title, Font2 item, Font2 value) {
        titleFont = title;
        itemFont = item;
        valueFont = value;
    }

    public final void addItem(int id, int type, String text, Image[] imgs, int action) {
        texts[id] = text;
        images[id] = imgs;
        kinds[id] = 0;
        actions[id] = action;
        // Measured with the fonts set now; layoutItems only widens it later.
        itemWidths[id] = naturalWidth(id);
        // The first item added while the selected slot is empty takes the selection; e.g. adding 2
        // then 1 leaves 2 selected.
        if (!added[selected]) {
            selected = id;
        }
        added[id] = true;
    }

    public final void addSpriteItem(int id, int type, String text, Sprite sprite, int action) {
        addItem(id, type, text, null, action);
        itemSprites[id] = sprite;
        hasLabel = true;
        // Measured again, because addItem ran before the sprite was set.
        itemWidths[id] = naturalWidth(id);
    }

    public final void addChoice(int id, String text, Image[] imgs, String[] values, Image[] valueImgs, int action) {
        addItem(id, 1, text, imgs, action);
        kinds[id] = 1;
        choices[id] = values;
        choiceImages[id] = valueImgs;
        itemWidths[id] = naturalWidth(id);
    }

    public final void addSpinner(int id, String text, Image[] imgs, int min, int max, int current) {
        // A spinner has action -1. It is reported only by 5, a soft key or a tap, never by 4 or 6.
        addItem(id, 1, text, imgs, -1);
        kinds[id] = 2;
        minValues[id] = min;
        maxValues[id] = max;
        itemValues[id] = current;
        itemWidths[id] = naturalWidth(id);
    }

    public final void addTwoLine(int id, int type, String text, String sub, Image[] imgs, int action, int style) {
        addItem(id, type, text, imgs, action);
        kinds[id] = 3;
        subTexts[id] = sub;
        itemWidths[id] = naturalWidth(id);
    }

    public final void setSelection(int index) {
        // Out-of-range or empty slots are ignored.
        if (index >= 0 && index < count && added[index]) {
            selected = index;
            showSelected();
        }
    }

    /**
     * Breaks text into lines no wider than width in the given font.
     */
    public static String[] wrapText(String text, Font2 font, int width) {
        return font.wrapText(text, width);
    }

    /**
     * The content height for width w, at most h.
     */
    public final int measureHeight(int w, int h) {
        layoutItems(w);
        return Math.min(preferredHeight, h);
    }

    /**
     * With fit set, the height shrinks to the content when that is lower.
     */
    public final void setSize(int w, int h, boolean fit) {
        width = w;
        layoutItems(w);
        height = fit ? Math.min(h, preferredHeight) : h;
        // The new layout may have shortened the content, so the scroll is clamped again.
        clampScroll();
        showSelected();
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h, false);
    }

    /**
     * The page becomes the shown one: a choice made before is dropped.
     */
    public final void activate() {
        link = null;
        time = 0;
        pressedItem = -1;
    }

    public final void dispose() {
        texts = null;
        images = null;
        itemSprites = null;
        valueSprites = null;
        titleSprite = null;
        titleImage = null;
        link = null;
        // With count 0, keys are ignored and no item is painted or hit.
        count = 0;
    }

    /**
     * Advances the item timings by ms and returns the chosen item as {item, action} once, or null.
     */
    public final int[] getLinks(int ms) {
        // time drives the blinking of items that have timings.
        time += ms;
        int[] result = link;
        link = null;
        return result;
    }

    /**
     * Type 0 is a key press and 3 a soft key.
     */
    public final void handleKey(int keyCode, int type) {
        if (count == 0) {
            return;
        }
        if (type == 3) {
            // A soft key activates the selected item whatever its code.
            choose(selected);
            return;
        }
        if (type != 0) {
            return;
        }
        switch (Screen.getGameKey(keyCode)) {
            case 50:
                // Stepping by count - 1 moves up with wrap; e.g. count 5 from 0 goes to 4.
                selected = nextAdded(selected, count - 1);
                showSelected();
                break;
            case 56:
                selected = nextAdded(selected, 1);
                showSelected();
                break;
            case 52:
                changeValue(selected, -1);
                break;
            case 54:
                changeValue(selected, 1);
                break;
            case 53:
                choose(selected);
                break;
            default:
                break;
        }
    }

    /**
     * Type 0 is a press, 1 a release and 2 a drag. A release over the item that was pressed
     * chooses it; a drag scrolls a scrollable list.
     */
    public final void handlePointer(int px, int py, int type) {
        // Pointer positions are taken relative to where the last paint drew the dialog; itemAt
        // adds the scroll.
        int item = itemAt(px - paintX, py - paintY);
        if (type == 0) {
            pressedItem = item;
            pressY = py;
            if (item >= 0) {
                // A press selects an item but does not scroll the list.
                selected = item;
            }
        } else if (type == 2) {
            if (scrollable && (this.type == 4 || this.type == 5)) {
                // Dragging up scrolls down. pressY moves along, so each drag adds only its new
                // distance.
                scroll += pressY - py;
                pressY = py;
                clampScroll();
            }
        } else if (type == 1) {
            // Only a release over the item first pressed chooses it, even after a drag.
            if (item >= 0 && item == pressedItem) {
                choose(item);
            }
            pressedItem = -1;
        }
    }

    public final void paint(Graphics g) {
        paint(g, x, y);
    }

    public final void paint(Graphics g, int ox, int oy) {
        // offsetY goes into paintY too, so taps line up with what is drawn.
        oy += offsetY;
        paintX = ox;
        paintY = oy;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The caller's clip is narrowed to the dialog and put back at the end.
        g.clipRect(ox, oy, width, height);
        // The title scrolls with the items.
        int top = oy - scroll;
        Font2 tf = titleFont != null ? titleFont : titleStyle;
        if (titleSprite != null) {
            titleSprite.draw(g, ox + (width >> 1), top + GAP);
        } else if (titleImage != null) {
            g.drawImage(titleImage, ox + (width >> 1), top + GAP, Graphics.TOP | Graphics.HCENTER);
        } else if (title != null && tf != null) {
            // titleLines is made by layoutItems, so setSize or measureHeight must run before a
            // paint with a title text.
            for (int k = 0; k < titleLines.length; k++) {
                tf.drawString(g, titleLines[k], ox + (width >> 1), top + GAP + k * tf.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        for (int i = 0; i < count; i++) {
            // Paint and hit test use the row width: the cell in layout 1, else the whole dialog.
            paintItem(g, i, ox + itemBounds[i << 2], top + itemBounds[(i << 2) + 1], rowWidth(i), itemBounds[(i << 2) + 3]);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Two-colour fill: mode 1 blends from c1 at the top to c2 at the bottom, any other mode from
     * left to right.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
        int steps = mode == 1 ? h : w;
        for (int i = 0; i < steps; i++) {
            int r = blend((c1 >> 16) & 0xff, (c2 >> 16) & 0xff, i, steps);
            int gr = blend((c1 >> 8) & 0xff, (c2 >> 8) & 0xff, i, steps);
            int b = blend(c1 & 0xff, c2 & 0xff, i, steps);
            g.setColor(r, gr, b);
            if (mode == 1) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    private static int blend(int a, int b, int i, int n) {
        // Linear step; e.g. 0 to 255 over 5 steps gives 0, 63, 127, 191, 255. A single step gives
        // a.
        return n <= 1 ? a : a + (b - a) * i / (n - 1);
    }

    private void paintItem(Graphics g, int i, int ix, int iy, int iw, int ih) {
        if (!added[i]) {
            return;
        }
        // A hidden item still keeps its space.
        if (itemTimings != null && itemTimings[i] != null && !shownNow(itemTimings[i])) {
            return;
        }
        // With a single item nothing is highlighted.
        boolean focus = i == selected && count > 1;
        if (focus) {
            drawPanel(g, ix, iy, iw, ih, 0xa2c4e5, 0x7692ab, 1);
        }
        Font2 font = itemFont != null ? itemFont : bodyStyle;
        if (fallbackFonts != null && fallbackFonts[i] != null) {
            font = fallbackFonts[i];
        }
        int cx = ix + (iw >> 1);
        int left = ix + paddingStart;
        int beside = itemSprites[i] != null ? itemSprites[i].getWidth() + GAP : 0;
        // Centred text moves right by half the icon, so lines as wide as the room stay beside it.
        int textX = centered ? cx + (beside >> 1) : left;
        int anchor = Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT);
        if (itemSprites[i] != null) {
            Sprite s = itemSprites[i];
            // The icon is centred vertically in the row.
            s.draw(g, left + s.getOriginX(), iy + ((ih - s.getHeight()) >> 1) + s.getOriginY());
            if (!centered) {
                textX += beside;
            }
        }
        int lineY = iy + GAP;
        if (images[i] != null) {
            for (int k = 0; k < images[i].length; k++) {
                if (images[i][k] != null) {
                    g.drawImage(images[i][k], textX, lineY, anchor);
                    lineY += images[i][k].getHeight() + GAP;
                }
            }
        }
        if (lines[i] != null && font != null) {
            for (int k = 0; k < lines[i].length; k++) {
                font.drawString(g, lines[i][k], textX, lineY, anchor);
                lineY += font.getHeight();
            }
        }
        if (kinds[i] == 3 && subTexts[i] != null && footerStyle != null) {
            footerStyle.drawString(g, subTexts[i], textX, lineY, anchor);
        }
        if (kinds[i] == 1 || kinds[i] == 2) {
            paintValue(g, i, ix, iy, iw, ih, focus);
        }
    }

    private void paintValue(Graphics g, int i, int ix, int iy, int iw, int ih, boolean focus) {
        int right = ix + iw - paddingEnd;
        int midY = iy + (ih >> 1);
        if (focus && rightSprite != null) {
            rightSprite.draw(g, right - rightSprite.getWidth() + rightSprite.getOriginX(), midY - (rightSprite.getHeight() >> 1) + rightSprite.getOriginY());
            right -= rightSprite.getWidth() + GAP;
        }
        int value = itemValues[i];
        if (valueSprites[i] != null) {
            Sprite s = valueSprites[i];
            // The value picks the sprite's frame.
            s.setFrame(value);
            s.draw(g, right - s.getWidth() + s.getOriginX(), midY - (s.getHeight() >> 1) + s.getOriginY());
            right -= s.getWidth();
        } else if (kinds[i] == 1 && choiceImages[i] != null && value < choiceImages[i].length) {
            g.drawImage(choiceImages[i][value], right, midY, Graphics.RIGHT | Graphics.VCENTER);
            right -= choiceImages[i][value].getWidth();
        } else {
            String text = kinds[i] == 2 ? String.valueOf(value) : (choices[i] != null && value < choices[i].length ? choices[i][value] : null);
            Font2 font = valueFont != null ? valueFont : bodyStyle;
            if (text != null && font != null) {
                font.drawString(g, text, right, midY - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                right -= font.stringWidth(text);
            }
        }
        if (focus && leftSprite != null) {
            // Drawn last, left of the value, whose width has already been taken off right.
            right -= GAP + leftSprite.getWidth();
            leftSprite.draw(g, right + leftSprite.getOriginX(), midY - (leftSprite.getHeight() >> 1) + leftSprite.getOriginY());
        }
    }

    /**
     * The timings alternate shown and hidden phases, starting shown, and repeat.
     */
    private boolean shownNow(int[] timings) {
        // E.g. timings {300, 200}: at time 650, t is 150 and the item is shown; at 850, t is 350
        // and it is hidden.
        int total = 0;
        for (int k = 0; k < timings.length; k++) {
            total += timings[k];
        }
        // Timings that sum to 0 or less always show the item.
        if (total <= 0) {
            return true;
        }
        int t = time % total;
        for (int k = 0; k < timings.length; k++) {
            if (t < timings[k]) {
                return (k & 1) == 0;
            }
            t -= timings[k];
        }
        return true;
    }

    private int naturalWidth(int i) {
        Font2 font = itemFont != null ? itemFont : bodyStyle;
        int w = 0;
        if (texts[i] != null && font != null) {
            w = font.stringWidth(texts[i]);
        }
        if (images[i] != null) {
            for (int k = 0; k < images[i].length; k++) {
                if (images[i][k] != null) {
                    w = Math.max(w, images[i][k].getWidth());
                }
            }
        }
        return w + extraWidth(i);
    }

    /** The width of an item beside its text: the paddings, the icon and the value. */
    private int extraWidth(int i) {
        int w = paddingStart + paddingEnd;
        if (itemSprites[i] != null) {
            w += itemSprites[i].getWidth() + GAP;
        }
        if (kinds[i] == 1 || kinds[i] == 2) {
            w += GAP + valueWidth(i);
        }
        return w;
    }

    private int valueWidth(int i) {
        Font2 font = valueFont != null ? valueFont : bodyStyle;
        int w = 0;
        if (choices[i] != null && font != null) {
            for (int k = 0; k < choices[i].length; k++) {
                if (choices[i][k] != null) {
                    w = Math.max(w, font.stringWidth(choices[i][k]));
                }
            }
        }
        if (kinds[i] == 2 && font != null) {
            // For a spinner, the wider of min and max as text.
            w = Math.max(font.stringWidth(String.valueOf(minValues[i])), font.stringWidth(String.valueOf(maxValues[i])));
        }
        // Room for the arrows is kept even when the item is not focused, so widths do not change
        // with the selection.
        if (leftSprite != null && rightSprite != null) {
            w += leftSprite.getWidth() + rightSprite.getWidth() + 2 * GAP;
        }
        return w;
    }

    private int itemHeight(int i) {
        if (!added[i]) {
            return 0;
        }
        Font2 font = itemFont != null ? itemFont : bodyStyle;
        // Uses the lines from wrapItem, so it must run after it.
        int h = font != null && lines[i] != null ? lines[i].length * font.getHeight() : 0;
        if (images[i] != null) {
            for (int k = 0; k < images[i].length; k++) {
                if (images[i][k] != null) {
                    h += images[i][k].getHeight() + GAP;
                }
            }
        }
        if (kinds[i] == 3 && footerStyle != null) {
            h += footerStyle.getHeight();
        }
        if (itemSprites[i] != null) {
            h = Math.max(h, itemSprites[i].getHeight());
        }
        if (kinds[i] == 1 || kinds[i] == 2) {
            // Choice and spinner rows are tall enough for the arrows.
            h = Math.max(h, Math.max(leftHeight, rightHeight));
        }
        // GAP above and below.
        return h + 2 * GAP;
    }

    /**
     * Places the items below the title: one per row, or side by side with layout 1.
     */
    private void layoutItems(int w) {
        Font2 tf = titleFont != null ? titleFont : titleStyle;
        titleHeight = 0;
        // The rows are at least as wide as the title, so a narrow list does not cut it.
        int titleWidth = 0;
        if (titleSprite != null) {
            titleHeight = titleSprite.getHeight() + 2 * GAP;
            titleWidth = titleSprite.getWidth();
        } else if (titleImage != null) {
            titleHeight = titleImage.getHeight() + 2 * GAP;
            titleWidth = titleImage.getWidth();
        } else if (title != null && tf != null) {
            titleLines = wrapText(title, tf, w - 2 * GAP);
            titleHeight = titleLines.length * tf.getHeight() + 2 * GAP;
            // Measured unwrapped, but the rows are capped at w below.
            titleWidth = tf.stringWidth(title) + 2 * GAP;
        }
        int top = titleHeight;
        for (int i = 0; i < count; i++) {
            // Widths only grow, so a font that later shrinks leaves them wide.
            itemWidths[i] = Math.max(itemWidths[i], naturalWidth(i));
        }
        if (layout == 1 && count > 0) {
            // Each cell is its item's width plus an equal share of the room left; when the
            // items do not fit, the cells are equal.
            int natural = 0;
            int rowHeight = 0;
            for (int i = 0; i < count; i++) {
                natural += itemWidths[i];
            }
            int cellX = 0;
            for (int i = 0; i < count; i++) {
                // E.g. w 240 with widths 60 and 80 leaves 100 spare, giving cells of 110 and 130.
                // With a natural width of 300, each cell gets 120. Any division remainder stays
                // unused.
                int cell = natural <= w ? itemWidths[i] + (w - natural) / count : w / count;
                wrapItem(i, cell);
                rowHeight = Math.max(rowHeight, itemHeight(i));
                // Height 0 for now; the row height is known only after every cell.
                setItemBounds(i, cellX, top, cell, 0);
                cellX += cell;
            }
            for (int i = 0; i < count; i++) {
                itemBounds[(i << 2) + 3] = rowHeight;
            }
            preferredHeight = top + rowHeight;
            return;
        }
        for (int i = 0; i < count; i++) {
            wrapItem(i, w);
            int h = itemHeight(i);
            // The bounds keep the item's width, widened to the title and capped at w; paint and
            // hit test use the full row.
            setItemBounds(i, 0, top, Math.min(w, Math.max(itemWidths[i], titleWidth)), h);
            top += h;
        }
        preferredHeight = top;
    }

    /** Breaks the item's text into lines that fit a row w wide. */
    private void wrapItem(int i, int w) {
        Font2 font = itemFont != null ? itemFont : bodyStyle;
        // The room for text is the row minus the paddings, icon and value.
        lines[i] = texts[i] != null && font != null ? wrapText(texts[i], font, w - extraWidth(i)) : null;
    }

    private void setItemBounds(int i, int bx, int by, int bw, int bh) {
        itemBounds[i << 2] = bx;
        itemBounds[(i << 2) + 1] = by;
        itemBounds[(i << 2) + 2] = bw;
        itemBounds[(i << 2) + 3] = bh;
    }

    private int rowWidth(int i) {
        return layout == 1 ? itemBounds[(i << 2) + 2] : width;
    }

    private int itemAt(int px, int py) {
        py += scroll;
        for (int i = 0; i < count; i++) {
            int bx = itemBounds[i << 2];
            int by = itemBounds[(i << 2) + 1];
            if (px >= bx && px < bx + rowWidth(i) && py >= by && py < by + itemBounds[(i << 2) + 3]) {
                return i;
            }
        }
        return -1;
    }

    /** The next slot with an item, step 1 going down or count - 1 going up, wrapping. */
    private int nextAdded(int from, int step) {
        // E.g. count 4 with 0 and 2 added, going down from 0: 1 is skipped and 2 returned. With no
        // other item, from comes back.
        int i = (from + step) % count;
        while (!added[i] && i != from) {
            i = (i + step) % count;
        }
        return i;
    }

    private void choose(int i) {
        if (i < 0 || i >= count) {
            return;
        }
        // A non-zero pageActions[0] replaces every item's own action.
        link = new int[] { i, pageActions[0] != 0 ? pageActions[0] : actions[i] };
    }

    private void changeValue(int i, int step) {
        if (kinds[i] == 1 && choices[i] != null && choices[i].length > 0) {
            // Adding the length keeps a step of -1 from going negative; e.g. 3 choices from 0 go
            // to 2.
            itemValues[i] = (itemValues[i] + step + choices[i].length) % choices[i].length;
            // A choice reports itself at once so its action applies the new value.
            choose(i);
        } else if (kinds[i] == 2) {
            // A spinner stops at its ends and does not wrap.
            itemValues[i] = Math.max(minValues[i], Math.min(maxValues[i], itemValues[i] + step));
        }
    }

    /**
     * Scrolls a scrollable list so the selected item is inside the dialog.
     */
    private void showSelected() {
        // Nothing to do before setSize gives a height.
        if (!scrollable || (type != 4 && type != 5) || height <= 0 || count == 0) {
            return;
        }
        int by = itemBounds[(selected << 2) + 1];
        int bh = itemBounds[(selected << 2) + 3];
        if (by < scroll) {
            scroll = by;
        } else if (by + bh > scroll + height) {
            scroll = by + bh - height;
        }
        clampScroll();
    }

    private void clampScroll() {
        // Content shorter than the dialog keeps the scroll at 0; e.g. content of 300 in a dialog
        // of 200 allows up to 100.
        scroll = Math.max(0, Math.min(scroll, preferredHeight - height));
    }
}
