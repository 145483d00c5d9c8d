import java.util.Vector;

/**
 * One pointer gesture: its event code and the pointer samples taken so far. Codes: 1000 press,
 * 1101 release after a press, 1200 drag, 1201 drag timeout, 1202 release after a drag or hold,
 * 1203 cancel, 1300-1302 the second family, -1 none.
 */
public final class InputEvent {

    Vector steps = new Vector();
    int phaseTime;
    boolean consumed;
    boolean handled;
    private int eventType = -1;

    public InputEvent() {
    }

    public final int getEventType() {
        return eventType;
    }

    /** A new event code starts a new event, which no handler has consumed yet. */
    public final void setEventType(int type) {
        eventType = type;
        // handled is left as it is.
        consumed = false;
    }

    public final void addStep(int x, int y) {
        // Steps are taken from PointPool; clearSteps returns them to the pool, so a point from
        // stepAt must not be kept after that.
        steps.addElement(PointPool.obtain(x, y));
    }

    public final void clearSteps() {
        for (int i = 0; i < steps.size(); i++) {
            PointPool.recycle((PointPool) steps.elementAt(i));
        }
        steps.removeAllElements();
    }

    public final PointPool stepAt(int i) {
        return (PointPool) steps.elementAt(i);
    }

    public final PointPool currentStep() {
        // With no steps, lastElement throws, so currentX and currentY need at least one step.
        return (PointPool) steps.lastElement();
    }

    public final int currentX() {
        return currentStep().getX();
    }

    public final int currentY() {
        return currentStep().getY();
    }
}
