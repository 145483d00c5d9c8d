import javax.microedition.lcdui.Graphics;

/**
 * The city map renderer of a Game, with 32-pixel tiles, plus the overlay that marks the regions
 * still to be bought.
 */
public final class Cursor extends MapRenderer {

    public Cursor() {
        super(32, 32);
    }

    /**
     * Marks region regionId (40..63) when it is not bought yet. The first pass shades it with a
     * grid of lines every 8 pixels; the second draws its outline, light when it can be bought
     * now and dark when earlier regions must be bought first. viewLeft and viewTop are the world
     * pixel at the screen's top left corner.
     */
    public static void drawCell(Graphics g, int x0, int y0, int screenW, int screenH,
            int viewLeft, int viewTop, int tileW, int tileH, int regionId, boolean firstPass) {
        if (Permissions.isSet(regionId)) {
            return;
        }
        // Indexed from 40: region 40 is row 0.
        byte[] bounds = LevelData.regionBounds[regionId - 40];
        // Bounds are in tiles (x, y, width, height); e.g. x 3 with 32-pixel tiles and viewLeft 64
        // gives 32.
        int left = bounds[0] * tileW - viewLeft;
        int top = bounds[1] * tileH - viewTop;
        int width = bounds[2] * tileW;
        int height = bounds[3] * tileH;
        // The caller's clip is saved here and put back at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x0, y0, screenW, screenH);
        g.clipRect(left, top, width, height);
        if (firstPass) {
            g.setColor(0x303030);
            // Starts at the grid line at or left of x0, keeping the region's 8-pixel phase; e.g.
            // left -20 and x0 0 give -4.
            int first = left + ((x0 - left) > 0 ? (x0 - left) / 8 * 8 : 0);
            for (int x = first; x < left + width && x < x0 + screenW; x += 8) {
                g.drawLine(x, top, x, top + height);
            }
        } else {
            g.setColor(Permissions.isUnlockable(regionId) ? 0x600000 : 0xFFE080);
            // drawRect covers w + 1 pixels, so width - 1 keeps the two-pixel frame inside the
            // region.
            g.drawRect(left, top, width - 1, height - 1);
            g.drawRect(left + 1, top + 1, width - 3, height - 3);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
