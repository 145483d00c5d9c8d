/*
 * Wraps an LCDUI Image so it can be drawn on and measured with an optional clip size. Only a
 * mutable image gets a Graphics, so drawing and clipping happen only for mutable images. A nonzero
 * clip width or height is reported by getWidth and getHeight in place of the image's own size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

    Image image;
    /**
     * Stays null for an immutable image; setViewport checks isMutable before using it.
     */
    Graphics graphics;
    int[] pixels;
    int[][] pixelRows;
    int offsetX;
    int offsetY;
    int clipWidth;
    int clipHeight;

    public ImageBuffer(Image i) {
        image = i;
        if (image.isMutable()) {
            graphics = i.getGraphics();
        }
    }

    /**
     * An image created here is always mutable, so graphics is always set.
     */
    public ImageBuffer(int w, int h) {
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
    }

    public ImageBuffer(int id){
      this(Screen.loadImage(id));
    }
    
    /**
     * x is not read, and both offsets are reset to 0. The clip becomes width by height only when
     * both are nonzero; otherwise it covers the whole image.
     */
    public final void setViewport(int x, int width, int height) {
        offsetX = 0;
        offsetY = 0;
        clipWidth = width;
        clipHeight = height;
        if (image.isMutable()) {
            if (hasClip()) {
                graphics.setClip(offsetX, offsetY, width, height);
            } else {
                graphics.setClip(offsetX, offsetY, image.getWidth(), image.getHeight());
            }
        }
    }

    public final boolean hasClip() {
        return clipWidth != 0 && clipHeight != 0;
    }

    /**
     * Checks clipHeight alone, so after setViewport(0, 50, 0) getWidth returns 50 while getHeight
     * returns the image height.
     */
    public final int getHeight() {
        if (clipHeight != 0) {
            return clipHeight;
        } else {
            return image.getHeight();
        }
    }

    public final void readPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        if(hasClip()){
            
        }
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    public final int getWidth() {
        if (clipWidth != 0) {
            return clipWidth;
        } else {
            return image.getWidth();
        }
    }
}
