/**
 * Draws a progress bar with a remaining-time label and moves the bar forward on each tick until it
 * reaches its end. The constructor stores start as the bar's amount and end as its total, then
 * builds the label from a code array that formatTime and writeTextCodes fill. tick adds dt to the
 * amount, clamps it at the total, sets finished and rewrites the label codes. The position and
 * size setters pass their values on to the bar and then re-centre the label. finished has package
 * access, and DialogScreen polls it to close itself.
 */
public final class CountdownScreen extends Widget {
    private LabelPair progress;  // Progress bar shown for the countdown
    private Icon label;  // Text representation
    /**
     * Label codes shared with the Icon. They are allocated once with 10 slots and rewritten in
     * place by writeTextCodes.
     */
    private int[] textCodes;
    /**
     * Whole seconds last passed to formatTime.
     */
    private int seconds;
    /**
     * True once the amount has reached the total, either at construction or in tick.
     */
    boolean finished;

    public CountdownScreen(int start, int end, ScreenBase first, ScreenBase second) {
        // A countdown built at its end has nothing left to run.
        finished = start >= end;

        progress = new LabelPair(first, second);

        // Amounts are divided by 1000 to get whole seconds. For example, start 0 and end 90000
        // give 90, which is shown as 1 minute 30 seconds.
        int remaining = (end - start) / 1000;
        // This must run before the Icon is built, because textCodes stays null until formatTime
        // allocates it.
        formatTime(remaining);

        label = new Icon(textCodes);

        // Both children get this widget as parent before they are sized or positioned by the
        // setters.
        progress.parent = this;
        label.parent = this;

        progress.setAmount(start);
        progress.setTotal(end);

        // Together with centerLabel, this places the label at the middle of the bar.
        label.setVAlign(3);
    }

    /**
     * Splits totalSeconds into days, hours, minutes and seconds and keeps only the two largest
     * non-zero units. For example, 3725 gives days 0, hours 1, mins 2 and secs 5, so it writes "1
     * hour, 2 minutes". Only a value of 0 to 59 takes the seconds-only branch.
     */
    private void formatTime(int totalSeconds) {
        // The array is allocated only once, so later calls overwrite the same array the Icon
        // already holds.
        if (textCodes == null) {
            textCodes = new int[10];
        }

        seconds = totalSeconds;

        // secs and mins wrap at 60 and hours at 24, while days is not capped.
        int secs = totalSeconds % 60;
        int mins = (totalSeconds / 60) % 60;
        int hours = (totalSeconds / 3600) % 24;
        int days = (totalSeconds / 3600) / 24;

        // Determine the highest unit (days > hours > minutes > seconds)
        int highValue;
        int lowValue;
        int highCode;
        int lowCode;

        if (days > 0) {
            // Days + hours
            highValue = days;
            lowValue = hours;
            highCode = NumberEncoder.dayCode;
            lowCode = NumberEncoder.hourCode;
        } else if (hours > 0) {
            // Hours + minutes
            highValue = hours;
            lowValue = mins;
            highCode = NumberEncoder.hourCode;
            lowCode = NumberEncoder.minuteCode;
        } else if (mins > 0) {
            // Minutes + seconds
            highValue = mins;
            lowValue = secs;
            highCode = NumberEncoder.minuteCode;
            lowCode = NumberEncoder.secondCode;
        } else {
            // Only seconds
            highValue = secs;
            lowValue = -1;
            highCode = NumberEncoder.secondCode;
            lowCode = -1;
        }

        // A lowValue and lowCode of -1 tell writeTextCodes to skip the second unit.
        writeTextCodes(highValue, lowValue, highCode, lowCode);
    }

    /**
     * Writes the value, the marker 0x10000001 and the unit code, plus pluralCode when the value is
     * above 1, then the same for the low unit, then the end marker 0x10000000. The longest case
     * uses 4 + 5 + 1 = 10 slots, which fills the array exactly.
     */
    private void writeTextCodes(int highValue, int lowValue, int highCode, int lowCode) {
        int index = 0;

        // Write high value
        textCodes[index++] = highValue;
        textCodes[index++] = 0x10000001;
        textCodes[index++] = highCode;

        // Append the extra code when the high value is greater than one
        if (highValue > 1) {
            // A value of 0 or 1 gets no pluralCode. For example, "1 hour" writes 3 codes and "2
            // hours" writes 4.
            textCodes[index++] = NumberEncoder.pluralCode;
        }

        // Write low value if present
        if (lowValue != -1) {
            textCodes[index++] = 0x10000001;
            textCodes[index++] = lowValue;
            textCodes[index++] = 0x10000001;
            textCodes[index++] = lowCode;

            // Append the extra code when the low value is greater than one
            if (lowValue > 1) {
                textCodes[index++] = NumberEncoder.pluralCode;
            }
        }

        // Terminate
        textCodes[index] = 0x10000000;
    }

    /**
     * The bar is drawn first, so the label sits on top of it.
     */
    protected final void paintSelf(Canvas g) {
        progress.render(g);

        if (label != null) {
            label.render(g);
        }
    }

    /**
     * Moves the bar only while amount < total. Once it is finished, only super.tick runs.
     */
    public final TilePool tick(int dt) {
        int cur = progress.amount;
        int end = progress.total;

        if (cur < end) {
            int newCurrent;

            if (Input.isFastForward() && GameEngine.isTimeCheatOn()) {
                // Fast forward while the time cheat is on advances ten times faster, so 16
                // becomes 160.
                newCurrent = cur + (int) (dt * 10.0F);
            } else {
                newCurrent = cur + dt;
            }

            // Clamping keeps the amount from passing the total, and it is the only place in tick
            // that sets finished.
            if (newCurrent >= end) {
                newCurrent = end;
                finished = true;
            }

            progress.setAmount(newCurrent);

            // Once newCurrent equals end, remaining is 0 and the label shows only the seconds unit
            // with value 0.
            int remaining = (end - newCurrent) / 1000;

            if (seconds != newCurrent) {
                formatTime(remaining);
                // The label gets the same array again, so it picks up the rewritten codes.
                label.values = textCodes;
            }
        }

        return super.tick(dt);
    }

    public final void handleEvent(InputEvent e) {
    }

    /**
     * The bar and its content move together, then the label is centred on the new position.
     */
    public final void setX(int x) {
        super.setX(x);
        progress.setX(x);
        progress.content.setX(x);
        centerLabel();
    }

    public final void setY(int y) {
        super.setY(y);
        progress.setY(y);
        progress.content.setY(y);
        centerLabel();
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        progress.setWidth(width);
        centerLabel();
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        progress.setHeight(height);
        centerLabel();
    }

    /**
     * The label goes at half the widget width and half the bar height. For example, posX 10 and
     * width 200 give x 110.
     */
    private void centerLabel() {
        label.setPosition(posX + (getWidth() >> 1), posY + (progress.height >> 1));
    }
}
