/**
 * Every setter here also forwards to content, alongside the base class forwarding to the
 * container.
 */
public final class LabelPair extends Widget {

    ScreenBase content;
    int total;
    int amount;

    public LabelPair(ScreenBase parent, ScreenBase child) {
        // attach calls the overridden setters, which use content, so content must be assigned
        // before it.
        this.content = child;
        attach(parent);
        // amount and total are set after attach; with both at 100, the offset is posX + width.
        total = 100;
        amount = 100;
    }

    protected final void paintSelf(Canvas canvas) {
        if (content != null) {
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipW = canvas.getClipWidth();
            int clipH = canvas.getClipHeight();
            Clip.beginClip(canvas);
            // The offset is posX + width * amount / total. For example, width 80, amount 50 and
            // total 100 give posX + 40. total must not be 0.
            Clip.clipX(canvas, 0, posX + (getWidth() * amount) / total);
            content.drawTo(canvas);
            // Restores the clip saved above after drawing.
            canvas.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final void handleEvent(InputEvent event) {

    }

    public final void setTotal(int total) {
        if (this.total == total) {
            return;
        }
        this.total = total;
    }

    public final void setAmount(int amount) {
        if (this.amount == amount) {
            return;
        }
        this.amount = amount;
    }

    public final void setX(int x) {
        super.setX(x);
        content.setX(x);
    }

    public final void setY(int y) {
        super.setY(y);
        content.setY(y);
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        content.setWidth(width);
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        content.setHeight(height);
    }

}
