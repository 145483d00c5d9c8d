/**
 * One line of text drawn at its position with MIDP anchor flags (17 = TOP | HCENTER).
 */
public final class TextLabel extends Widget {

    private String text;
    private int alignment;
    Font2 font;

    public TextLabel(String text) {
        this.text = text;
        // Font and anchor start from the shared defaults in Assets2; setFont and setAlignment
        // replace them for this label.
        font = Assets2.getFont();
        alignment = Assets2.getDefaultAlignment();
    }

    protected final void paintSelf(Canvas canvas) {
        // Draws nothing until both a font and a text are set.
        if (font != null && text != null) {
            font.drawString(canvas.getGraphics(), text, posX, posY, alignment);
        }
    }

    /**
     * Labels ignore input and leave the event unconsumed.
     */
    public final void handleEvent(InputEvent event) {
    }

    public final void setFont(Font2 f) {
        font = f;
    }

    public final void setText(String txt) {
        text = txt;
    }

    public final void setAlignment(int align) {
        alignment = align;
    }
}
