public class Component extends Widget {

    Sprite image;
    int anchor;
    boolean animating;

    public Component(Sprite img) {
        image = img;
        setSize(img.getWidth(), img.getHeight());
        anchor = 20;
        animating = true;
    }

    protected void paintSelf(Canvas canvas) {
        int x = this.posX;
        int y = this.posY;

        // Bit 128 skips the horizontal adjustment; otherwise bit 1 centers and bit 8 right-aligns.
        // The default anchor of 20 sets none of 1, 8, 2 or 32, so only the image origin is added.
        if ((anchor & 128) == 0) {
            x += image.getOriginX();
            if ((anchor & 1) != 0) {
                x -= image.getWidth() >> 1;
            } else if ((anchor & 8) != 0) {
                x -= image.getWidth();
            }
        }

        // Bit 256 skips the vertical adjustment; otherwise bit 2 centers and bit 32 bottom-aligns.
        if ((anchor & 256) == 0) {
            y += image.getOriginY();

            if ((anchor & 2) != 0) {
                y -= image.getHeight() >> 1;
            } else if ((anchor & 32) != 0) {
                y -= image.getHeight();
            }
        }

        image.setPosition(x, y);
    }

    public TilePool tick(int time) {
        if (visible) {
            if (animating) {
                image.advance(time);
            }
        }
        return super.tick(time);
    }

    public void handleEvent(InputEvent event) {

    }

}
