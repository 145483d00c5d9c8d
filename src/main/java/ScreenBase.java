/**
 * Screen component that starts unanimated; subclasses supply painting and bounds.
 */
public abstract class ScreenBase extends Component
{
    /**
     * Animation is switched off at construction, and subclasses supply all painting and size
     * bounds.
     */
    public    ScreenBase(Sprite sprite)
    {
        super(sprite);
        this.animated = false;
    }

    protected abstract void paint(Canvas g);

    /**
     * paintSelf and drawTo both route straight to the subclass paint, with nothing added.
     */
    protected void paintSelf(Canvas g) {
        paint(g);
    }

    public final void drawTo(Canvas g) {
        paint(g);
    }

    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getMaxWidth();
    public abstract int getMaxHeight();
}
