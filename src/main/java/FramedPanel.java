/**
 * A button that adds a nine-slice frame when a frame sprite is given and shows a body sprite
 * component, six pixels wider than that body. Before each paint the component is moved to the
 * button's horizontal midpoint, and updateOffset moves it to the vertical midpoint.
 */
public final class FramedPanel extends Button {
    private Component content;

    FramedPanel(Sprite frame, Sprite body) {
        super();
        if (frame != null) add(new NineSliceBox2(frame));
        content = new Component(body);
        content.alignment = 3;
        setWidth(content.getWidth() + 6);
    }

    protected final void paintSelf(Canvas canvas) {
        super.paintSelf(canvas);

        updateScroll();
        content.render(canvas);
    }

protected final void updateScroll() {
    super.updateScroll();
    if (content != null) content.setX(posX + (getWidth() >> 1));
}
protected final void updateOffset() {
    super.updateOffset();
    if (content != null) content.setY(posY + (height >> 1));
}
}
