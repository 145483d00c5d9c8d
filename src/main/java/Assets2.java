/**
 * Toolkit defaults shared by the widgets: the default font, text anchor and number painter.
 */
public final class Assets2 {

    /**
     * Null until setFont; a Button reads it only when it is built.
     */
    private static Font2 font;
    private static NumberEncoder encoder;

    public static void setFont(Font2 f) {
        font = f;
    }

    public static Font2 getFont() {
        return font;
    }

    /**
     * TOP | LEFT, the anchor Component and MenuLabel start with.
     */
    public static int getDefaultAlignment() {
        // 20 is Graphics.TOP (16) | Graphics.LEFT (4).
        return 20;
    }

    public static void addResource(NumberEncoder painter) {
        encoder = painter;
    }

    /**
     * Null until addResource has run.
     */
    public static NumberEncoder getEncoder() {
        return encoder;
    }
}
