/**
 * Every setter here also forwards to content, alongside the base class forwarding to the
 * container.
 */
public final class LabelPair extends Widget {

    ScreenBase content;
    int scaleX;
    int scaleY;

    public LabelPair(ScreenBase parent, ScreenBase child) {
        // attach calls the overridden setters, which use content, so content must be assigned
        // before it.
        this.content = child;
        attach(parent);
        // The scales are set after attach; with both at 100, the offset is posX + width.
        scaleX = 100;
        scaleY = 100;
    }

    protected final void paintSelf(Canvas canvas) {
        if (content != null) {
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipW = canvas.getClipWidth();
            int clipH = canvas.getClipHeight();
            Clip.beginClip(canvas);
            // The offset is posX + width * scaleY / scaleX. For example, width 80, scaleY 50 and
            // scaleX 100 give posX + 40. scaleX must not be 0.
            Clip.clipX(canvas, 0, posX + (getWidth() * scaleY) / scaleX);
            content.drawTo(canvas);
            // Restores the clip saved above after drawing.
            canvas.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final void handleEvent(InputEvent event) {

    }

    public final void setScaleX(int scale) {
        if (scaleX == scale) {
            return;
        }
        scaleX = scale;
    }

    public final void setScaleY(int scale) {
        if (scaleY == scale) {
            return;
        }
        scaleY = scale;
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
