import java.util.Vector;

// TouchInput — pointer event state machine.
//   Translates raw pointer samples into input events with sub-phases
//   and dispatches them to all registered listeners.
public final class TouchInput {

    /**
     * Lazily created on first request with no synchronization, so the first getInstance call
     * should happen on a single thread.
     */
    private static TouchInput instance;

    public static TouchInput getInstance() {
        if (instance == null) {
            instance = new TouchInput();
        }
        return instance;
    }

    private Vector listeners;

    private int phase;

    private int prevPhase;

    private InputEvent current = null;
    private InputEvent pending = new InputEvent();
    private boolean dispatchPending = false;

    private int frameTicks;

    private Vector queue = new Vector();

    private MatrixPool lastSample;

    private static int lastX;
    private static int lastY;

    private boolean dragCancelled;

    private int holdTicks;

    private TouchInput() {
        current = new InputEvent();
        listeners = new Vector();
        // The -999 sentinel marks that no press has been recorded yet; the coordinates are static,
        // so every caller sees the same last press.
        lastX = -999;
        lastY = -999;
    }

    public final void onTouch(int[][] m) {
        if (m[0][2] == 0) {
            // Initial press: reset cancel state, record coordinates and reset hold timer
            dragCancelled = false;
            lastX = m[0][0];
            lastY = m[0][1];
            holdTicks = 0;
        } else if (!dragCancelled) {
            if (m[0][2] == 2) {
                // Ignore drag samples that stay close to the press position
                int dx = lastX - m[0][0];
                int dy = lastY - m[0][1];
                // The squared distance avoids a square root. A move of (5, 3) gives 25 + 9 = 34,
                // which passes, while (4, 4) gives 32 and is dropped.
                if (dx * dx + dy * dy <= 32) {
                    return;
                }

                // A long hold before moving cancels the drag check for the rest of the gesture
                if (holdTicks > 150) {
                    dragCancelled = true;
                }
            }
        }

        // Two separate buffers are obtained, one for the queue and one for lastSample, so
        // recycling one never frees the other.
        queue.addElement(MatrixPool.obtain(m));
        // Keep a copy of the latest sample, releasing the previous one
        MatrixPool saved = MatrixPool.obtain(m);
        MatrixPool.recycle(lastSample);
        lastSample = saved;
    }

    public static int getLastX() { return lastX; }
    public static int getLastY() { return lastY; }

    // Drains the queued pointer samples, advances the phase machine and dispatches events.
    public final void tick(int ticks) {
        // Hold time only accumulates while a press is in progress, which feeds the holdTicks > 150
        // check in onTouch.
        if (prevPhase == 1) {
            holdTicks += ticks;
        }

        this.frameTicks += ticks;
        current.phaseTime += ticks;

        // A drag held for more than 150 ticks moves to phase 3
        boolean drag = false;
        if (prevPhase == 2 && current.phaseTime > 150) {
            phase = 3;
            drag = true;
        }
        if (drag) {
            advancePhase();
        }

        // The loop also runs once with an empty queue when a drag timeout fired, so the resulting
        // event still gets dispatched.
        while (!queue.isEmpty() || drag) {

            process:
            if (!drag && !queue.isEmpty()) {
                // Drain one buffered event in arrival order
                MatrixPool event = queue.isEmpty() ? null : (MatrixPool) queue.firstElement();
                // The buffer is recycled before getMatrix is read below, so the matrix must remain
                // readable after recycle.
                if (event != null) { MatrixPool.recycle(event); queue.removeElementAt(0); }
                int[][] m = event.getMatrix();
                int state = m[0][2];
                int px = m[0][0];
                int py = m[0][1];
                // A drag sample arriving while idle is rewritten as a press, so the later phase ==
                // 1 branch starts a gesture.
                if (state == 2 && prevPhase == 0) {
                    state = 0;  // a drag without a started gesture is treated as a press
                } else {
                    // Other non-press samples are ignored while no gesture is active
                    if (state != 0 && prevPhase == 0) {
                        break process;
                    }
                }

                // Dedup: skip if same coords as current step
                boolean hasSteps = current.steps.size() != 0;
                if (hasSteps) {
                    int lx = current.currentX();
                    int ly = current.currentY();
                    if (lx != px || ly != py) {
                        current.addStep(px, py);
                    }
                } else {
                    current.addStep(px, py);
                }

                if (state == 1) {
                    phase = 0;
                } else if (state == 0 || (prevPhase == 0 && state == 2)) {
                    phase = 1;
                } else if (prevPhase == 1 && state == 2) {
                    phase = 2;
                 }

                advancePhase();
            }

            // Dispatch runs after each drained sample, so each phase change reaches the listeners
            // before the next sample is processed.
            if (dispatchPending) {
                frameTicks = 0;
                if (pending.steps.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        ((GameEngine) listeners.elementAt(i)).onEvent(pending);
                    }
                }
                int et = pending.getEventType();
                // These event types end a gesture and mark the pending event consumed. Steps are
                // cleared only once the machine is back at rest.
                if (et == 1101 || et == 1202 || et == 1302 || et == 1203 ||
                    et == -1) {
                    pending.consumed = true;
                    // The check is by identity, because advancePhase assigns pending = current
                    // instead of copying it.
                    if (current == pending &&
                        (prevPhase == 0 || prevPhase == -2 || prevPhase == -1)) {
                        current.clearSteps();
                    }
                }
                dispatchPending = false;
            }

            drag = false;
        }
    }

    // Advances the event state machine and marks the event for dispatch when appropriate.
    private void advancePhase() {
        boolean allowDispatch = true;
        boolean resetPhaseTime = true;

        switch (phase) {
            case -1:
                current.setEventType(-1);
                current.handled = false;
                phase = 0;
                allowDispatch = false;
                break;
            case 0:
                // Releasing from idle or after a reset yields no event. Releasing from a press
                // yields 1101 and releasing from a drag or hold yields 1202.
                if (prevPhase == -2 || prevPhase == -1 || prevPhase == 0) {
                    current.setEventType(-1);
                } else if (prevPhase == 1) {
                    current.setEventType(1101);
                } else if (prevPhase == 2 || prevPhase == 3) {
                    current.setEventType(1202);
                }
                break;
            case 1:
                // Consecutive same-state → suppress dispatch (prevents hold re-dispatching every frame).
                if (prevPhase == 1) {
                    allowDispatch = false;
                    resetPhaseTime = false;
                } else {
                    current.setEventType(1000);
                }
                break;
            case 2:
                current.setEventType(1200);
                resetPhaseTime = false;  // phaseTime is not reset here
                break;
            case 3:
                // A timeout straight from a press is reported as 1200, and phase is rewritten to 2
                // before prevPhase records it.
                if (prevPhase == 1) {
                    current.setEventType(1200);
                    phase = 2;
                } else {
                    current.setEventType(1201);
                }
                break;
            default:
                break;
        }

        // prevPhase must be stored after the switch, because each case reads the old value.
        prevPhase = phase;

        if (resetPhaseTime) {
            current.phaseTime = 0;
        }

        // Nothing is queued for dispatch when there are no listeners, so events during that time
        // are dropped rather than delivered later.
        if (allowDispatch && current.getEventType() != -1 && !listeners.isEmpty()) {
            pending = current;
            dispatchPending = true;
        }
    }

    public final void addListener(GameEngine listener) {
        listeners.addElement(listener);
    }

    public final void reset() {
        current.clearSteps();
        // This removes every listener, not only one, and current's steps are emptied as well.
        listeners.removeAllElements();
        listeners.trimToSize();
    }
}
