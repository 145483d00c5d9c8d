import javax.microedition.lcdui.Graphics;

/**
 * Drawing state over the MIDP Graphics of the current paint: a translation that applies to the
 * drawing calls of this class only, the clip of the Graphics (untranslated), a scale where 1024 is
 * 1.0, a colour that is both sprite tint and fill colour, and a draw mode. Screen holds the single
 * instance.
 */
public final class Canvas {

    /**
     * Opaque mid-grey; bind and resetState start from it.
     */
    private static final int NEUTRAL = 0xFF808080;

    private Graphics graphics;
    private int translateX;
    private int translateY;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int color = NEUTRAL;
    private int fillAlpha = 255;
    private int mode;

    // save/restore stack: translateX, translateY, scaleX, scaleY, color, fillAlpha, mode, clip x, y, w, h
    private int[][] stack = new int[8][];
    private int depth;

    private int[] rowBuffer;

    /**
     * Attaches the Graphics of this paint and resets the state: no translation, the whole game
     * area as clip, scale 1024 and the neutral colour.
     */
    public final void bind(Graphics g) {
        graphics = g;
        // Zeroes the Graphics translation so its clip and drawing stay in screen coordinates; this
        // class adds its own translation by hand.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
        translateX = 0;
        translateY = 0;
        scaleX = 1024;
        scaleY = 1024;
        color = NEUTRAL;
        fillAlpha = 255;
        mode = 0;
        depth = 0;
        // Graphics takes RGB only; the alpha stays in color and fillAlpha.
        g.setColor(color & 0xFFFFFF);
    }

    public final void begin(Graphics g) {
        bind(g);
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final void save() {
        if (depth == stack.length) {
            // The stack doubles when full and its level arrays are reused, so nested saves
            // allocate only the first time.
            int[][] grown = new int[depth * 2][];
            System.arraycopy(stack, 0, grown, 0, depth);
            stack = grown;
        }
        int[] state = stack[depth];
        if (state == null) {
            state = stack[depth] = new int[11];
        }
        state[0] = translateX;
        state[1] = translateY;
        state[2] = scaleX;
        state[3] = scaleY;
        state[4] = color;
        state[5] = fillAlpha;
        state[6] = mode;
        state[7] = graphics.getClipX();
        state[8] = graphics.getClipY();
        state[9] = graphics.getClipWidth();
        state[10] = graphics.getClipHeight();
        depth++;
    }

    public final void restore() {
        // A restore without a matching save does nothing.
        if (depth == 0) {
            return;
        }
        int[] state = stack[--depth];
        translateX = state[0];
        translateY = state[1];
        scaleX = state[2];
        scaleY = state[3];
        color = state[4];
        fillAlpha = state[5];
        mode = state[6];
        graphics.setClip(state[7], state[8], state[9], state[10]);
        // The Graphics colour is set again, because drawing between save and restore may have
        // changed it.
        graphics.setColor(color & 0xFFFFFF);
    }

    public final void beginDraw() {
        save();
    }

    public final void endDraw() {
        restore();
    }

    /**
     * Colour, alpha and mode back to their defaults.
     */
    public final void resetState() {
        // setColor also puts fillAlpha back to 255.
        setColor(NEUTRAL);
        mode = 0;
    }

    public final void setState(int mode) {
        this.mode = mode;
    }

    public final void setDrawMode(int mode) {
        this.mode = mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final void setTranslate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    /**
     * Sets the translation, not adding to it: FrameGroup restores the saved values through it.
     */
    public final void translate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final int getClipLeft() {
        return graphics.getClipX();
    }

    public final int getClipTop() {
        return graphics.getClipY();
    }

    /**
     * TextLabel2 skips the lines above this value, so it is the top of the clip.
     */
    public final int getClipBottom() {
        return graphics.getClipY();
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void intersectClip(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    /** Current X scale (1024 = 1.0). */
    public final int getScaleX() {
        return scaleX;
    }

    /** Current Y scale (1024 = 1.0). */
    public final int getScaleY() {
        return scaleY;
    }

    public final void setSize(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public final void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    /** The two-argument form sets the scale. */
    public final void setClip(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public final int getColor() {
        return color;
    }

    /**
     * Tint and opaque fill colour; the alpha byte is kept for the tint only.
     */
    public final void setColor(int color) {
        this.color = color;
        fillAlpha = 255;
        if (graphics != null) {
            graphics.setColor(color & 0xFFFFFF);
        }
    }

    /**
     * Fill colour with its alpha byte, for translucent fills.
     */
    public final void setArgbColor(int argb) {
        color = argb;
        fillAlpha = argb >>> 24;
        if (graphics != null) {
            graphics.setColor(argb & 0xFFFFFF);
        }
    }

    /** The colour word of a vector shape, alpha included. */
    public final void setAlpha(int argb) {
        setArgbColor(argb);
    }

    /**
     * Fills in the current colour and alpha; the size follows the scale.
     */
    public final void fillRect(int x, int y, int w, int h) {
        x += translateX;
        y += translateY;
        // Only the size is scaled, not x or y; e.g. width 100 at scale 512 gives 50.
        w = w * scaleX >> 10;
        h = h * scaleY >> 10;
        // A fill with alpha 0 draws nothing.
        if (w <= 0 || h <= 0 || fillAlpha == 0) {
            return;
        }
        if (fillAlpha == 255) {
            graphics.fillRect(x, y, w, h);
            return;
        }
        // Translucent fill: clipped to the clip first, then one row of pixels drawn per line.
        int x0 = Math.max(x, graphics.getClipX());
        int y0 = Math.max(y, graphics.getClipY());
        int x1 = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int y1 = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int width = x1 - x0;
        // The buffer only grows and is kept between fills.
        if (rowBuffer == null || rowBuffer.length < width) {
            rowBuffer = new int[width];
        }
        // E.g. fillAlpha 128 and colour 0x123456 give 0x80123456, which drawRGB blends because
        // processAlpha is true.
        int argb = fillAlpha << 24 | color & 0xFFFFFF;
        for (int i = 0; i < width; i++) {
            rowBuffer[i] = argb;
        }
        for (int row = y0; row < y1; row++) {
            graphics.drawRGB(rowBuffer, 0, width, x0, row, width, 1, true);
        }
    }

    /**
     * Outlines n points given as x, y pairs from d[off].
     */
    public final void drawPolygon(int[] d, int off, int n) {
        int stride = stride(d, off, n);
        // n is capped at the points the array holds from off.
        n = Math.min(n, (d.length - off) / stride);
        for (int i = 0; i < n; i++) {
            // j wraps to 0 so the last edge closes the outline.
            int j = (i + 1) % n;
            graphics.drawLine(d[off + i * stride] + translateX, d[off + i * stride + 1] + translateY,
                    d[off + j * stride] + translateX, d[off + j * stride + 1] + translateY);
        }
    }

    /**
     * Fills a polygon of n points as a fan of triangles. A point takes 6 ints (x, y and four more)
     * when the array holds exactly that many, else 2.
     */
    public final void fillPolygon(int[] d, int off, int n) {
        int stride = stride(d, off, n);
        n = Math.min(n, (d.length - off) / stride);
        int x0 = d[off] + translateX;
        int y0 = d[off + 1] + translateY;
        // Point 0 is the hub: n points give n - 2 triangles, and fewer than 3 points draw nothing.
        for (int i = 1; i + 1 < n; i++) {
            graphics.fillTriangle(x0, y0,
                    d[off + i * stride] + translateX, d[off + i * stride + 1] + translateY,
                    d[off + (i + 1) * stride] + translateX, d[off + (i + 1) * stride + 1] + translateY);
        }
    }

    private static int stride(int[] d, int off, int n) {
        // Six ints only when the array from off holds exactly n * 6, e.g. 4 points in 24 ints. Any
        // other length is read as pairs.
        if (n > 0 && d.length - off == n * 6) {
            return 6;
        }
        return 2;
    }

    /**
     * Draws the image with a flip transform (1 vertical, 2 horizontal, 3 both, the values of the
     * MIDP Sprite transforms) at the translated position, sized by the scale.
     */
    public final void drawImage(ImageBuffer image, int x, int y, byte transform, int anchor) {
        if (image == null || image.image == null) {
            return;
        }
        x += translateX;
        y += translateY;
        int w = image.getWidth();
        int h = image.getHeight();
        if (scaleX == 1024 && scaleY == 1024) {
            // At scale 1.0 the platform applies the transform and anchor itself.
            graphics.drawRegion(image.image, 0, 0, w, h, transform, x, y, anchor);
            return;
        }
        int dw = w * scaleX >> 10;
        int dh = h * scaleY >> 10;
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // The scaled path allocates both pixel arrays on every call.
        int[] src = new int[w * h];
        image.readPixels(src, 0, w, 0, 0, w, h);
        int[] dst = new int[dw * dh];
        for (int row = 0; row < dh; row++) {
            // Nearest-neighbour sampling: e.g. h 10 and dh 5 read rows 0, 2, 4, 6 and 8.
            int sy = row * h / dh;
            if ((transform & 1) != 0) {
                sy = h - 1 - sy;
            }
            for (int col = 0; col < dw; col++) {
                int sx = col * w / dw;
                if ((transform & 2) != 0) {
                    sx = w - 1 - sx;
                }
                dst[row * dw + col] = src[sy * w + sx];
            }
        }
        // drawRGB takes no anchor, so it is applied here with the scaled size; e.g. HCENTER with
        // dw 40 moves x left by 20.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= dw >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= dw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= dh >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= dh;
        }
        graphics.drawRGB(dst, 0, dw, x, y, dw, dh, true);
    }
}
