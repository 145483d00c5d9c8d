/**
 * Base for on-screen widgets: it stores position, size and visibility flags and keeps an optional
 * ScreenBase container in step with its bounds. Changes to x and y are forwarded to the container,
 * while width and height are clamped to the container's minimum and maximum before both are
 * updated. render draws the container before paintSelf, so a subclass paints on top of it;
 * subclasses override tick, handleEvent and sendCommand and may use isHit.
 */
public abstract class Widget {

    ScreenBase container;
    int posX, posY;
    private int width;
    int height;
    Widget parent;
    boolean visible;
    boolean enabled;
    boolean locked;

    int counter;
    private int phase;

    public Widget() {
        visible = true;
        enabled = true;
        reset();
    }

    public final void render(Canvas canvas) {
        if (!visible) {
            return;
        }
        renderChildren(canvas);
        paintSelf(canvas);
    }

    protected void renderChildren(Canvas canvas) {
        if (container != null) {
            container.drawTo(canvas);
        }
    }

    protected abstract void paintSelf(Canvas canvas);

    public TilePool tick(int time) {
        return TilePool.EMPTY;
    }

    public abstract void handleEvent(InputEvent event);

    /**
     * By default the command goes to Assets.handleKeyPress.
     */
    public void sendCommand(int cmd, int x, int y) {
        Assets.handleKeyPress(cmd, x, y);
    }

    /**
     * The container is assigned first so the width and height setters clamp against it;
     * scene.setBounds is called too because setX and setY return early on unchanged values and
     * would not pass the current position on.
     */
    public final void attach(ScreenBase scene) {
        this.container = scene;
        if (scene != null) {
            setBounds(posX, posY, width, height);
            scene.setBounds(posX, posY, width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    /**
     * The widget's own width; ScreenBase re-declares getWidth as its minimum width.
     */
    public final int width() {
        return width;
    }

    public void setX(int x) {
        if (this.posX == x) {
            return;
        }
        this.posX = x;
        if (container != null) {
            container.setX(x);
        }
    }

    public void setY(int y) {
        if (this.posY == y) {
            return;
        }
        this.posY = y;
        if (container != null) {
            container.setY(y);
        }
    }

    public void setWidth(int width) {
        if (container != null) {
            // The width is raised to at least the container width and then capped at the container
            // maximum. For example, with container width 50 and maximum 200, 30 becomes 50 and 300
            // becomes 200.
            width = Math.min(Math.max(width, container.getWidth()), container.getMaxWidth());
            container.setWidth(width);
        }
        this.width = width;
    }

    public void setHeight(int height) {
        if (container != null) {
            height = Math.min(Math.max(height, container.getHeight()), container.getMaxHeight());
            container.setHeight(height);
        }
        this.height = height;
    }

    public final void setBounds(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public final void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
    }

    public final void setLocked(boolean locked) {
        if (this.locked == locked) {
            return;
        }
        this.locked = locked;
    }

    /**
     * Edges count as hits here: a widget at x 0 with width 40 accepts x 40.
     */
    public final boolean isHit(int eventType, int x, int y) {
        if (eventType == 1202 || eventType == 1302 || eventType == 1101) {
            return x >= posX - 16 && x <= posX + getWidth() + 16 && y >= posY - 16 && y <= posY + height + 16;
        }
        return x >= posX && x <= posX + getWidth() && y >= posY && y <= posY + height;
    }

    /**
     * Clears only counter and phase; position, size and flags are kept.
     */
    public final void reset() {
        counter = 0;
        phase = 0;
    }

}
