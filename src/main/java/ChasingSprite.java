/**
 * Moves a single child widget inside this panel. Pointer drags that hit the panel add horizontal
 * velocity. Each tick applies that velocity to a float tracking position, then shifts the child
 * back toward the panel bounds when one edge overhangs. The float position lives across ticks so
 * sub-pixel steps add up, and the child is placed with setPosition. Each tick also lazily creates
 * four shared icons and, on a pending engine flag, removes one of them from the parent container.
 */
public final class ChasingSprite extends ScrollPanel {

    private static Button leftIcon;
    private static Button rightIcon;
    private static Button upIcon;
    private static Button downIcon;

    private float velX;
    private float velY;
    
    private float trackX;
    private float trackY;
    
    private int lastX;
    private int lastY;

    /** Where the pointer was at the last press or drag. */
    private int dragX;
    
    /**
     * Returns TilePool.EMPTY without moving anything when hidden or childless; otherwise it
     * repositions the child and returns the ScrollPanel tick result.
     */
    public final TilePool tick(int time) {
        if (!visible || child == null)
            return TilePool.EMPTY;

        int childX = child.posX;
        int childY = child.posY;
        
        // The float track is reloaded from the child only when the child sits somewhere other than
        // where the last tick put it, so a fractional remainder survives; for example a track of
        // 9.5 places the child at 9, and the next tick sees 9 and keeps 9.5.
        if (childX != lastX) {
            trackX = childX;
        }
        
        if (childY != lastY) {
            trackY = childY;
        }
        
        trackX += velX;
        trackY += velY;
        
        // Velocity lasts one tick: drag deltas gathered by handleEvent since the previous tick are
        // applied once and then cleared.
        velX *= 0.0f;
        velY *= 0.0f;

        // nudge the child back towards this panel's bounds
        int leftBound = child.posX - this.posX;
        int rightBound = (this.posX + getWidth()) - child.posX - child.getWidth();
                        
        // Only the case where one edge is inside and the other hangs out is corrected, by at least
        // half a pixel and at most the overhang. Example: panel at 0 with width 100 and child at
        // 10 with width 120 give leftBound 10, rightBound -30 and delta 10, so the child returns
        // to 0.
        if (leftBound > 0 && rightBound < 0) {
            float delta = Math.min(Math.max(0.5F, leftBound), -rightBound);
            trackX -= delta;
            velX = 0.0f;
        } else if (rightBound > 0 && leftBound < 0) {
            float delta = Math.min(Math.max(0.5F, rightBound), -leftBound);
            trackX += delta;
            velX = 0.0f;
        }

        int topBound = child.posY - this.posY;
        int bottomBound = (this.posY + super.height) - child.posY - child.height;
        
        // Vertical correction follows the same rule with a minimum step of one pixel and reads the
        // height fields directly.
        if (topBound > 0 && bottomBound < 0) {
            float delta = Math.min(Math.max(1.0F, topBound), -bottomBound);
            trackY -= delta;
            velY = 0.0f;
        } else if (bottomBound > 0 && topBound < 0) {
            float delta = Math.min(Math.max(1.0F, bottomBound), -topBound);
            trackY += delta;
            velY = 0.0f;
        }
        
        // The cast truncates to whole pixels, and these values are what the next tick compares the
        // child position against.
        lastX = (int) trackX;
        lastY = (int) trackY;
        
        child.setPosition(lastX, lastY);
                
        Screen.getWidth();
        Screen.getHeight();
        
        boolean paused = GameEngine.isPaused();
        
        // The four icons are static, built on the first tick and shared by every instance.
        if (leftIcon == null) {
            leftIcon = Assets.newSizedRow(1);
        }
        
        if (rightIcon == null) {
            rightIcon = Assets.newSizedRow(2);
        }
        
        if (upIcon == null) {
            upIcon = Assets.newSizedRow(3);
        }
        
        if (downIcon == null) {
            downIcon = Assets.newSizedRow(4);
        }
        
        // The engine flag is consumed here so the removal runs once per setting; parent must be a
        // ContainerNode, and the icon is removed only if it is found among its children.
        if (GameEngine.pendingFlag) {
            GameEngine.pendingFlag = false;
            if (paused) {
                if (((ContainerNode) parent).indexOfChild(leftIcon) != -1) {
                    ((ContainerNode) parent).removeChild(((ContainerNode) parent).indexOfChild(leftIcon));
                }
            } else {
                if (((ContainerNode) parent).indexOfChild(upIcon) != -1) {
                    ((ContainerNode) parent).removeChild(((ContainerNode) parent).indexOfChild(upIcon));
                }
            }
        }
        
        return super.tick(time);
    }
    
    public final void sendCommand(int cmd, int x, int y) {
        if (!LevelFlow.isTransitioning()) {
            return;
        }
    }
    
    /**
     * Events outside the hit area are dropped and never reach the child.
     */
    public final void handleEvent(InputEvent event) {
        if (!visible) {
            return;
        }
        
        InputEvent e = event;
        Widget src = this;

        boolean handled;
        int posX = e.currentX();
        int posY = e.currentY();

        int type = e.getEventType();
        
        // This hit area excludes the right and bottom edges, unlike Widget.isHit, which includes
        // them.
        if (type != 1202 && type != 1302 && type != 1101) {
            handled = (posX >= src.posX
                    && posX < src.posX + src.getWidth()
                    && posY >= src.posY
                    && posY < src.posY + src.height);
        } else {
            // these event types are hit-tested with a 16 pixel margin
            handled = (posX >= src.posX - 16
                    && posX < src.posX + src.getWidth() + 16
                    && posY >= src.posY - 16
                    && posY < src.posY + src.height + 16);
        }
        
        if (handled) {
            // A drag moves the child sideways, on the next tick, by as far as the pointer went.
            if (type == 1000) {
                dragX = posX;
            } else if (type == 1200 || type == 1201) {
                // Several drag events before the next tick add up: a press at 100 followed by
                // drags at 106 and 112 leaves velX at 12.
                velX += posX - dragX;
                dragX = posX;
            }
            if (child != null)
                child.handleEvent(event);
            return;
        }
    }

}
