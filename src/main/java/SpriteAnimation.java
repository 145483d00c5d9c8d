/**
 * Draws one of several sprites, chosen by an angle given in 1/65536 turns.
 */
public final class SpriteAnimation {
    Sprite[]   sprites;
    private int[]      spriteIds;
    /** Index of the currently-displayed sprite.  Initialised to 0. */
    int        spriteIndex;
    /** Half the angle span of one sprite; centres the frame selection. */
    private int        frameStep;
    /** The angle of the previous draw call. */
    private int        lastAngle;

    public SpriteAnimation(int[] spriteIds) {
        this.sprites = new Sprite[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            this.sprites[i] = ResourceCache.load(spriteIds[i], false);
        }
        this.spriteIds = spriteIds;
        this.spriteIndex = 0;
        // With 8 sprites each covers 8192 units, and frameStep is 4096. Adding it means the angles
        // from -4096 to 4095 all choose sprite 0.
        this.frameStep = (65536 / spriteIds.length) >> 1;
        this.lastAngle = 0;
    }
    
    /**
     * Draw at <code>(x, y)</code> the sprite for <code>angle</code>.
     * A newly selected sprite is restarted; otherwise the current one advances.
     */
    public final void drawFrame(int x, int y, int angle) {
        // When the angle is unchanged, the current sprite just advances, which skips the index
        // calculation.
        if (this.lastAngle == angle) {
            if (spriteIndex >= sprites.length) {
                System.out.println("mSpriteIndex = " + spriteIndex);
            }
            this.sprites[spriteIndex].advance(0);
        } else {
            // The Java % operator can return a negative value for a negative angle, so the result
            // is wrapped back into 0 to 65535.
            int wrapped = (angle + this.frameStep) % 65536;
            if (wrapped < 0) {
                wrapped += 65536;
            }

            int index;
            // wrapped is below 65536, so the index stays within 0 to length - 1; for example 20000
            // * 8 / 65536 gives 2.
            if ((index = wrapped * this.sprites.length / 65536) != this.spriteIndex) {
                this.spriteIndex = index;
                if (spriteIndex >= sprites.length) {
                    System.out.println("mSpriteIndex = " + spriteIndex);
                }
                // A new sprite starts from its first frame instead of continuing from where it was
                // left.
                this.sprites[this.spriteIndex].restart(0);
            } else {
                if (spriteIndex >= sprites.length) {
                    System.out.println("mSpriteIndex = " + spriteIndex);
                }
                this.sprites[this.spriteIndex].advance(0);
            }
        }
        if (spriteIndex >= sprites.length) {
            System.out.println("mSpriteIndex = " + spriteIndex);
        }
        this.sprites[this.spriteIndex].draw(x, y);
        this.lastAngle = angle;
    }
    /**
     * Release all loaded sprites.
     */
    public final void release() {

        // After release, spriteIds is null, so a second call does nothing. Drawing afterward would
        // find sprites null.
        if (spriteIds != null) {
            for (int i = 0; i < spriteIds.length; i++) {
                ResourceCache.unload(this.spriteIds[i]);
            }
            this.spriteIds = null;
            this.sprites = null;
        }
        this.spriteIndex = 0;
        this.frameStep = 0;
        this.lastAngle = 0;
    }
    
    /**
     * Return the current sprite's size, or 0 if it is not loaded.
     */
    public final int getCurrentSize() {
        // Assumes sprites has not been released; after release() the array itself is null.
        if (this.sprites[this.spriteIndex] == null) {
            return 0;
        }
        return this.sprites[this.spriteIndex].getSize();
    }
}
