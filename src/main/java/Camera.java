/**
 * Keeps a 2D camera position in world units and turns it into whole-pixel view coordinates that
 * map between world, screen and tile space. Each advance call first moves the camera onto its
 * target according to the follow mode and adds an optional circular offset from the actor's frame.
 * In follow modes 0 to 2 it then clamps the position to the bounds and truncates it into viewX and
 * viewY. The conversion methods read only viewX, viewY and the center set by setCenter or resize,
 * so their results change only after advance has run. setTarget switches to follow mode 1, which
 * aims a quarter of the actor's height lower in y than its position.
 */
public final class Camera
{

    /**
     * Selects how updateTarget places the camera: 0 puts it on the actor, 1 a quarter of the
     * actor's height lower in y, 2 on the centre of the current sprite frame, and 3 at the origin.
     */
    private int followMode;
    /**
     * Only value 0 adds the frame-based circular offset; the constructor sets 1, so that offset is
     * skipped by default.
     */
    private int zoomMode;
    private int ticks;
    private float cameraX;
    private float cameraY;
    private int viewX;
    private int viewY;
    private int offsetX;
    private int offsetY;
    private int centerX;
    private int centerY;
    private Actor target;
    /**
     * Defaults of about ±2^31 leave the camera effectively unclamped until setBounds narrows them.
     */
    private float minX = -2.1474836E09F;
    private float maxX = 2.1474836E09F;
    private float minY = -2.1474836E09F;
    private float maxY = 2.1474836E09F;

    public Camera()
    {
        followMode = 0;
        zoomMode = 1;
    }

    public final void advance(int delta, boolean skipUpdate)
    {
        ticks += delta;
        if(!skipUpdate)
        {
            updateTarget();
            if(followMode == 0 || followMode == 1 || followMode == 2)
            {
                if(cameraX < minX)
                {
                    cameraX = minX;
                } else
                if(cameraX > maxX)
                {
                    cameraX = maxX;
                }
                if(cameraY < minY)
                {
                    cameraY = minY;
                } else
                if(cameraY > maxY)
                {
                    cameraY = maxY;
                }
            }
            Camera2.updateView();
        }
        // Casting truncates toward zero, so -3.7 becomes -3 and 3.7 becomes 3; these whole values
        // feed every screen and tile conversion.
        viewX = (int)cameraX;
        viewY = (int)cameraY;
    }

    private void updateTarget()
    {
        Actor actor = null;
        switch(followMode)
        {
        case 0:
            if((actor = target) != null)
            {
                cameraX = actor.getX();
                cameraY = actor.getY();
            }
            break;

        case 1:
            if((actor = target) != null)
            {
                cameraX = actor.getX();
                // Example: an actor at y 200 with height 40 gives cameraY 200 - 10 = 190.
                cameraY = actor.getY() - (actor.getHeight() >> 2);
            }
            break;

        case 2:
            if((actor = target) != null)
            {
                cameraX = actor.getX();
                cameraY = actor.getY();
                SpriteAnimation anim = actor.getCurrentAnim();
                if(anim != null)
                {
                    anim = actor.getCurrentAnim();
                    Sprite keyframe = anim.sprites[anim.spriteIndex];
                    // center on the current frame of the animation
                    if(keyframe != null)
                    {
                        // Example: a 32-wide frame with offsetX 4 moves cameraX by 16 - 4 = 12.
                        cameraX += (keyframe.getWidth() >> 1) - keyframe.getOffsetX();
                        cameraY += (keyframe.getHeight() >> 1) - keyframe.getOffsetY();
                    }
                }
            }
            break;

        case 3:

            cameraX = 0.0F;
            cameraY = 0.0F;
            break;

        }
        // Mode 3 leaves actor null, so the offset step below is skipped there and whenever no
        // target is set.
        if(actor != null)
        {
            switch(zoomMode)
            {
            default:
                break;

            case 0:
                // Maps a frame value of 0 to 65535 onto 0 to 359 degrees. Frame 16384 gives 90 and
                // puts the camera 27 units along that direction, plus a quarter of the actor's
                // cell offsets.
                int iAngle = (actor.getFrame() * 360) >> 16;
                cameraX += TrigMath.cosDegrees(iAngle) * 27;
                cameraY += TrigMath.sinDegrees(iAngle) * 27;
                cameraX += actor.getCellX() >> 2;
                cameraY += actor.getCellY() >> 2;
                break;
            }
        }
    }

    public final void setBounds(float minX, float minY, float width, float height)
    {
        this.minX = minX;
        this.maxX = minX + width;
        this.minY = minY;
        this.maxY = minY + height;
        // A negative height collapses the y range onto minY: minY 100 with height -20 gives maxY
        // 100.
        if(this.maxY < this.minY)
            this.maxY = this.minY;
    }

    public final float getMinX()
    {
        return minX;
    }

    public final float getMaxX()
    {
        return maxX;
    }

    public final float getMinY()
    {
        return minY;
    }

    public final float getMaxY()
    {
        return maxY;
    }

    public final float getX()
    {
        return cameraX;
    }

    public final float getY()
    {
        return cameraY;
    }

    public final int getViewX()
    {
        return viewX;
    }

    public final int getViewY()
    {
        return viewY;
    }

    public final void setPosition(float x, float y)
    {
        cameraX = x;
        cameraY = y;
    }

    public final void setCenter(int width, int height)
    {
        // Works like resize but also zeroes offsetX and offsetY; a width of 240 gives centerX 120.
        offsetX = 0;
        offsetY = 0;
        centerX = 0 + (width >> 1);
        centerY = 0 + (height >> 1);
    }

    public final void resize(int width, int height)
    {
        centerX = 0 + (width >> 1);
        centerY = 0 + (height >> 1);
    }

    public final Actor getTarget()
    {
        return target;
    }

    public final void setTarget(Actor actor)
    {
        target = actor;
        followMode = 1;
    }

    public final void snap(boolean skipUpdate)
    {
        // updateTarget runs here even when skipUpdate is true, so the camera still jumps to the
        // target; advance then repeats that step and clamps unless told to skip.
        updateTarget();
        advance(0, skipUpdate);
    }

    public final boolean isAtTarget()
    {
        if(target == null)
            return true;
        switch(followMode)
        {
        default:
            break;

        case 1:
        case 2:
            // A camera clamped to an edge can't reach the target, so touching any bound counts as
            // arrived.
            if(cameraX == minX || cameraX == maxX || cameraY == minY || cameraY == maxY)
                return true;
            break;

        }
        // Coordinates are truncated before the distance check, so gaps of less than a pixel are
        // ignored.
        return TrigMath.approxDistance((int)cameraX, (int)cameraY, (int)target.getX(), (int)target.getY()) <= 1;
    }

    public final int toScreenX(float x)
    {
        // Example: viewX 500, centerX 120 and world x 510 give screen x 130; toWorldX inverts
        // this.
        return (int)x + centerX - viewX;
    }

    public final int toScreenY(float y)
    {
        return (int)y + centerY - viewY;
    }

    public final float toWorldX(int x)
    {
        return (float)(x + viewX - centerX);
    }

    public final float toWorldY(int y)
    {
        return (float)(y + viewY - centerY);
    }

    public final int toTileX(int x, int size)
    {
        // Integer division truncates toward zero, so with size 16 a world x of -5 lands in tile 0,
        // the same as 5.
        return (x + viewX - centerX) / size;
    }

    public final int toTileY(int y, int size)
    {
        return (y + viewY - centerY) / size;
    }

    public static float toFloatX(int x)
    {
        return (float)x;
    }

    public static float toFloatY(int y)
    {
        return (float)y;
    }

    public static int toIntX(float f)
    {
        return (int)f;
    }

    public static int toIntY(float f)
    {
        return (int)f;
    }
}
