/**
 * A dialog container with a nine-slice background, an optional message row and a countdown bar.
 * measure and measureStatsRow return a height without adding anything when previewing, so a caller
 * can size the dialog before adding rows with measure(text, false) and addStatsRow. tick
 * re-centres the dialog each frame and returns TilePool.obtain(7, 0) instead of the children's
 * state once the added countdown is finished.
 */
public final class DialogScreen extends ContainerNode {
    private CountdownScreen countdown;
    TextLabel messageText;

    public DialogScreen() {
        NineSliceBox bg = new NineSliceBox(Assets.loadImage(196766));

        add(bg);
    }

    /**
     * Returns the taller of the font height and the strip background height. When preview is
     * false, it also adds the strip and a centred message whose vertical offset centres the
     * shorter of the two inside the taller. For example, a font height of 20 and a strip height of
     * 30 put the text at y 5 and return 30.
     */
    public final int measure(String text, boolean preview) {
        // A new background is built on every call, even for a preview, because its height is
        // needed for the return value.
        NineSliceBox2 bg = new NineSliceBox2(Assets.loadImage(196774));

        Font2 font = DCmDollars.getBodyStyle();

        if (!preview) {
            bg.alignment = 20;
            bg.setWidth(getWidth());  // Same width as this dialog

            messageText = new TextLabel(text);
            messageText.setFont(font);
            messageText.setAlignment(17);  // Center aligned

            // Vertically align to center
            if (font.getHeight() > bg.height) {
                messageText.setPosition(bg.getWidth() >> 1, 0);
                bg.setPosition(0, (font.getHeight() - bg.height) / 2);
            } else {
                bg.setPosition(0, 0);
                int adjustment = (bg.height - font.getHeight()) / 2;
                messageText.setPosition(bg.getWidth() >> 1, adjustment);
            }

            add(bg);
            add(messageText);
        }

        // Determine maximum height
        int textHeight = font.getHeight();
        int bgHeight = bg.height;

        return textHeight > bgHeight ? textHeight : bgHeight;
    }

    /**
     * Both variants make the bar 30 narrower than the dialog, so the added bar sits 15 in from
     * each side.
     */
    public final int addStatsRow(int y, int start, int end) {
        return buildCountdown(y, start, end, getWidth() - 30, false);
    }

    public final int measureStatsRow(int start, int end) {
        return buildCountdown(0, start, end, getWidth() - 30, true);
    }

    /**
     * The bar is always built so its height can be returned. Only when previewOnly is false is it
     * positioned at y, stored in countdown and added as a child.
     */
    private int buildCountdown(int y, int start, int end, int width, boolean previewOnly) {
        int yPos = 0;

        Sprite filledBar = Assets.loadImage(196877);
        Sprite emptyBar = Assets.loadImage(196805);

        ScreenBase filled = new NineSliceBox2(filledBar);
        ScreenBase empty = new NineSliceBox2(emptyBar);

        // Only the added countdown is kept, so update watches the bar that is shown and ticked.
        CountdownScreen bar = new CountdownScreen(start, end, filled, empty);
        // The bar's height comes from the filled image, so both previews and real rows report the
        // same height.
        bar.setSize(width, filledBar.getHeight());

        if (!previewOnly) {
            int xPos = (getWidth() - width) >> 1;
            yPos = y;
            countdown = bar;
            countdown.setPosition(xPos, yPos);
            add(countdown);
        }

        return bar.height;
    }

    /**
     * Unlike tick, this centring does not clamp y, so a dialog taller than the screen gets a
     * negative y.
     */
    public final void centerOnScreen() {
        int x = (Screen.getScreenWidth() >> 1) - (getWidth() >> 1);
        int y = (Screen.getScreenHeight() >> 1) - (height >> 1);

        setPosition(x, y);
    }

    protected final void paintSelf(Canvas g) {
        super.paintSelf(g);
    }

    /**
     * The children tick first, so the countdown has already advanced when finished is checked.
     */
    public final TilePool tick(int input) {
        TilePool state = super.tick(input);

        // Finished countdown closes the dialog
        if (countdown != null && countdown.finished) {
            return TilePool.obtain(7, 0);
        }

        // Center on screen, keeping the top edge visible
        int screenW = Screen.getScreenWidth();
        int screenH = Screen.getScreenHeight();

        int x = (screenW - getWidth()) / 2;
        int y = (screenH - height) / 2;

        // For example, a screen height of 320 and a dialog height of 400 give y -40, which is
        // clamped to 0.
        if (y < 0) {
            y = 0;
        }

        setPosition(x, y);
        return state;
    }
}
