/**
 * A screen label that draws one sprite at its position, shifted by alignment bits, and reports
 * frame 0's size as both its size and its maximum. Bit 0x80 turns off horizontal shifting;
 * otherwise the sprite's origin x is added, and bit 1 centres (subtract half the width) or bit 8
 * right-aligns. Bits 0x100, 2 and 0x20 do the same vertically. E.g. with a 40-wide sprite,
 * centring subtracts 20. The default 20 sets none of these bits, so only the origin is added.
 */
public final class MenuLabel extends ScreenBase {
    private int frameWidth;
    private int frameHeight;
    private int alignment;

    public MenuLabel(Sprite sprite) {
        super(sprite);
        this.sprite.setFrame(0);
        Dimensions dims;
        if ((dims = this.sprite.getDimensions(0)) == null) {
            this.frameWidth = this.sprite.getWidth();
            this.frameHeight = this.sprite.getHeight();
        } else {
            this.frameWidth = dims.width;
            this.frameHeight = dims.height;
        }
        this.alignment = 20; 
    }

    protected final void paint(Canvas canvas) {
        int tx = this.posX;
        int ty = this.posY;
        if ((this.alignment & 0x80) == 0) {
            tx += this.sprite.getOriginX();
            if ((this.alignment & 1) != 0) {
                tx -= this.sprite.getWidth() >> 1;
            } else if ((this.alignment & 8) != 0) {
                tx -= this.sprite.getWidth();
            }
        }
        if ((this.alignment & 0x100) == 0) {
            ty += this.sprite.getOriginY();
            if ((this.alignment & 2) != 0) {
                ty -= this.sprite.getHeight() >> 1;
            } else if ((this.alignment & 0x20) != 0) {
                ty -= this.sprite.getHeight();
            }
        }
        sprite.draw(tx, ty);
    }

    public final int getMaxHeight() {
        return this.frameHeight;
    }

    public final int getMaxWidth() {
        return this.frameWidth;
    }

    public final int getHeight() {
        return this.frameHeight;
    }

    public final int getWidth() {
        return this.frameWidth;
    }
}
