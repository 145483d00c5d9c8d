public class Component extends Widget {

    Sprite sprite;
    int alignment;
    boolean animated;

    public Component(Sprite img) {
        sprite = img;
        setSize(img.getWidth(), img.getHeight());
        alignment = 20;
        animated = true;
    }

    protected void paintSelf(Canvas canvas) {
        int x = this.posX;
        int y = this.posY;

        // Bit 128 skips the horizontal adjustment; otherwise bit 1 centers and bit 8 right-aligns.
        // The default alignment of 20 sets none of 1, 8, 2 or 32, so only the sprite origin is added.
        if ((alignment & 128) == 0) {
            x += sprite.getOriginX();
            if ((alignment & 1) != 0) {
                x -= sprite.getWidth() >> 1;
            } else if ((alignment & 8) != 0) {
                x -= sprite.getWidth();
            }
        }

        // Bit 256 skips the vertical adjustment; otherwise bit 2 centers and bit 32 bottom-aligns.
        if ((alignment & 256) == 0) {
            y += sprite.getOriginY();

            if ((alignment & 2) != 0) {
                y -= sprite.getHeight() >> 1;
            } else if ((alignment & 32) != 0) {
                y -= sprite.getHeight();
            }
        }

        sprite.setPosition(x, y);
    }

    public TilePool tick(int time) {
        if (visible) {
            if (animated) {
                sprite.advance(time);
            }
        }
        return super.tick(time);
    }

    public void handleEvent(InputEvent event) {

    }

}
