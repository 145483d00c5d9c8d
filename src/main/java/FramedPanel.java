public final class FramedPanel extends MenuPanel {
    private Component content;

    /**
     * The content is centred on the panel, and the panel is 6 wider than the content.
     */
    FramedPanel(Sprite frame, Sprite body) {
        super();
        if (frame != null) addChild(new NineSliceBox2(frame));
        content = new Component(body);
        content.zOrder = 3;
        setWidth(content.getWidth() + 6);
    }

    protected final void paintBody(Canvas canvas) {
        super.paintBody(canvas);

        updateScroll();
        content.paint(canvas);
    }

/**
 * Content may still be null when the superclass constructor calls these methods, so both guard
 * against it.
 */
protected final void updateScroll() {
    super.updateScroll();
    if (content != null) content.setX(x + (getWidth() >> 1));
}
protected final void updateOffset() {
    super.updateOffset();
    if (content != null) content.setY(y + (height >> 1));
}
}
