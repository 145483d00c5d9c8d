/**
 * Toggle button whose state flips only when a press is released over it; the flip is queued and
 * applied on the next tick call.
 */
public final class SkillToggleController extends Button {
    int onSlot = -1;
    int offSlot = -1;
    boolean active;
    private boolean pendingToggle;
    boolean suspended;

    public SkillToggleController(Sprite sprite) {
        super(sprite);
    }

    protected final void paintSelf(Canvas canvas) {
        // Frame 2 for disabled and frame 1 for active are used only when the animation has that
        // many frames; disabled wins over active, otherwise frame 0.
        int count = animation.getFrameCount();
        int frame = 0;
        if(!enabled && count > 2) {
            frame = 2;
        } else if(active && count > 1) {
            frame = 1;
        }
        animation.setFrame(frame);
        super.paintSelf(canvas);
    }

    public final TilePool tick(int time) {
        // A toggle queued by handleEvent or queueToggle is applied here: the press is cleared,
        // active flips, and a TilePool for onSlot (now active) or offSlot (now inactive) is
        // returned when that slot is set, skipping super.tick for this call.
        if(pendingToggle) {
            pendingToggle = false;
            setPressed(false);
            active = !active;
            if(active) {
                if(onSlot != -1)
                    return TilePool.obtain(onSlot, 0);
            } else if(offSlot != -1)
                return TilePool.obtain(offSlot, 0);
        } else if(!visible)
            setPressed(false);
        return super.tick(time);
    }

    public final void handleEvent(InputEvent event) {
        if(!visible || !enabled)
            return;
        // Normal mode: events 1202, 1302 or 1101 end a press and queue a toggle if they hit the
        // control, 1203 ends it without toggling, and every event is consumed while pressed; a
        // press starts only on event 1000 over the control. Suspended mode skips the press and
        // queues the toggle on event 1000 alone.
        if(!suspended) {
            if(pressed) {
                if(event.getEventType() == 1202 || event.getEventType() == 1302 || event.getEventType() == 1101) {
                    setPressed(false);
                    if(isHit(event.getEventType(), event.currentX(), event.currentY()))
                        pendingToggle = true;
                } else if(event.getEventType() == 1203)
                    setPressed(false);
                event.consumed = true;
                return;
            }
            if(isHit(event.getEventType(), event.currentX(), event.currentY()) && event.getEventType() == 1000) {
                setPressed(true);
                event.consumed = true;
                return;
            }
        } else if(event.getEventType() == 1000 && isHit(event.getEventType(), event.currentX(), event.currentY())) {
            pendingToggle = true;
            event.consumed = true;
            return;
        }
    }

    public final void queueToggle() {
        // Queues only when active, so this can only switch the control off.
        if(active)
            pendingToggle = true;
    }
}
