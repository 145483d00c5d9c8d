import javax.microedition.lcdui.Graphics;

/**
 * A pressable widget that also holds children, its backgrounds, which follow its size. It can
 * carry its own sprite, a stretchable bar (setIcon), a caption and an icon with an alternate look.
 * A press released over it makes the next tick return the command alignment with argument tag.
 */
public class Button extends ContainerNode {

    Sprite animation;
    NineSliceBox2 scroller;
    /**
     * Stays -1 unless set; a click then returns TilePool.obtain(-1, tag).
     */
    int alignment = -1;
    int tag;
    boolean pressed;
    boolean animated;
    private boolean clicked;
    private String title;
    private Font2 font;
    private Sprite icon;
    private Sprite altIcon;

    public Button() {
        // Read once here. A later Assets2.setFont leaves this button's font as it is, and with no
        // font set the caption is not drawn.
        font = Assets2.getFont();
        // These overridable hooks run inside the constructor, before a subclass's own fields are
        // initialised.
        updateScroll();
        updateOffset();
    }

    public Button(Sprite sprite) {
        this();
        animation = sprite;
        setSize(sprite.getWidth(), sprite.getHeight());
    }

    public void init() {
        pressed = false;
        clicked = false;
        if (animation != null) {
            animation.setFrame(0);
        }
    }

    /**
     * The bar is drawn under the button and sets its height; the width stays between the bar's
     * edges and its maximum.
     */
    public final void setIcon(NineSliceBox2 bar) {
        scroller = bar;
        attach(bar);
    }

    public final void setTitle(String text) {
        title = text;
    }

    public final void setFont(Font2 f) {
        font = f;
    }

    /**
     * Fits the width to the caption with 10 pixels on each side.
     */
    public final void pack() {
        if (title != null && font != null) {
            // 20 is the 10-pixel margin on each side; e.g. a 60-pixel caption gives width 80.
            setWidth(font.stringWidth(title) + 20);
        }
    }

    public final void setPointerCallback(Sprite sprite) {
        icon = sprite;
    }

    public final void setBackCallback(Sprite sprite) {
        altIcon = sprite;
    }

    public final void setPressed(boolean value) {
        pressed = value;
    }

    protected void paintSelf(Canvas canvas) {
        super.paintSelf(canvas);
        Graphics g = canvas.getGraphics();
        int cx = posX + (getWidth() >> 1);
        int cy = posY + (height >> 1);
        if (animation != null) {
            animation.draw(g, posX + animation.getOriginX(), posY + animation.getOriginY());
        }
        // The alternate icon shows while pressed or disabled.
        Sprite shown = icon;
        if ((pressed || !enabled) && altIcon != null) {
            shown = altIcon;
        }
        if (shown != null) {
            shown.draw(g, cx - (shown.getWidth() >> 1) + shown.getOriginX(), cy - (shown.getHeight() >> 1) + shown.getOriginY());
        }
        if (title != null && font != null) {
            // 17 is Graphics.TOP | Graphics.HCENTER. The top is raised by half the font height so
            // the caption is centred.
            font.drawString(g, title, cx, cy - (font.getHeight() >> 1), 17);
        }
    }

    public TilePool tick(int time) {
        if (animated && animation != null && visible) {
            animation.advance(time);
        }
        if (clicked) {
            // While a click is pending, the children are not ticked this frame.
            clicked = false;
            return TilePool.obtain(alignment, tag);
        }
        return super.tick(time);
    }

    /**
     * A press over the button holds every event until the release; the click counts only when
     * that release is over the button. A press a widget drawn above already took is not taken
     * again.
     */
    public void handleEvent(InputEvent event) {
        if (!visible || !enabled) {
            return;
        }
        int type = event.getEventType();
        if (pressed) {
            // These three types end the press and may count as a click; 1203 ends it without a
            // click.
            if (type == 1202 || type == 1302 || type == 1101) {
                setPressed(false);
                if (isHit(type, event.currentX(), event.currentY())) {
                    clicked = true;
                }
            } else if (type == 1203) {
                setPressed(false);
            }
            // Every event is consumed while pressed, even one away from the button.
            event.consumed = true;
        } else if (type == 1000 && !event.consumed && isHit(type, event.currentX(), event.currentY())) {
            setPressed(true);
            event.consumed = true;
        }
    }

    /**
     * A background added to a button without a height gives it its own.
     */
    public void add(Widget child) {
        super.add(child);
        // Only the first child added while the height is 0 sets it.
        if (height == 0) {
            setHeight(child.height);
        }
    }

    public void setX(int x) {
        super.setX(x);
        updateScroll();
    }

    public void setY(int y) {
        super.setY(y);
        updateOffset();
    }

    public void setWidth(int width) {
        super.setWidth(width);
        for (int i = 0; i < childCount; i++) {
            children[i].setWidth(getWidth());
        }
        updateScroll();
    }

    public void setHeight(int height) {
        super.setHeight(height);
        for (int i = 0; i < childCount; i++) {
            // this.height because the parameter shadows the field.
            children[i].setHeight(this.height);
        }
        updateOffset();
    }

    /** Called after the x position or the width changed. */
    protected void updateScroll() {
    }

    /** Called after the y position or the height changed. */
    protected void updateOffset() {
    }
}
