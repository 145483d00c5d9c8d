/*
 * Tests how Font2 measures text and wraps it to a width in two set-ups. One cuts a blank 30 x 7
 * image into a bitmap font of six characters. The other is backed by a MicroEmulator system font.
 * A class-level setup first installs a headless J2SE device through DeviceFactory, because
 * creating an Image and fetching a system Font both go through the installed device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Font2 measures text and wraps it to a width, with a bitmap font and with a system font. */
public class Font2Test {

    /** A headless MicroEmulator device, for images and system fonts. */
    @BeforeClass
    public static void installDevice() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEInputMethod input = new J2SEInputMethod();
        J2SEDevice device = new J2SEDevice();
        // The context hands the device the display, input method and font manager made above. It
        // gives no display component and refuses platform requests, so nothing has to appear on
        // screen.
        device.init(new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return null;
            }
            public InputMethod getDeviceInputMethod() {
                return input;
            }
            public DeviceDisplay getDeviceDisplay() {
                return display;
            }
            public FontManager getDeviceFontManager() {
                return fonts;
            }
            // Resources are looked up on the test classpath.
            public InputStream getResourceAsStream(String name) {
                return Font2Test.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                return false;
            }
        });
        // Installed before any test creates an Image or asks for a Font.
        DeviceFactory.setDevice(device);
    }

    /** Bitmap font of 6 characters in cells 5 wide and 7 high. */
    private static Font2 bitmapFont() throws Exception {
        // The image is 30 px wide for the six characters of "ab cde", the space among them, so the
        // tests expect 5 px cells, 7 px high.
        return new Font2(new ImageBuffer(Image.createImage(30, 7)), "ab cde", null, 0, -1);
    }

    @Test
    public void bitmapFontMeasuresByItsCells() throws Exception {
        Font2 font = bitmapFont();
        assertEquals(7, font.getHeight());
        assertEquals(5, font.getCharWidth('a'));
        // Four characters at 5 px each give 20.
        assertEquals(20, font.stringWidth("abca"));
    }

    @Test
    public void wrapsBetweenWordsWithinTheWidth() throws Exception {
        Font2 font = bitmapFont();
        // 25 px holds five characters.
        assertArrayEquals(new String[] {"ab cd", "e abc", "d"}, font.wrapText("ab cd e abc d", 25));
        // Each newline ends a line, so two in a row leave an empty line between the words.
        assertArrayEquals(new String[] {"ab", "", "cd"}, font.wrapText("ab\n\ncd", 25));
        // A word wider than the line is split.
        assertArrayEquals(new String[] {"abcde", "ab"}, font.wrapText("abcdeab", 25));
    }

    @Test
    public void systemFontLinesFitTheWidth() throws Exception {
        Font system = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // With no image and no character list, the measures are expected to match the system font,
        // as the next two checks compare.
        Font2 font = new Font2(null, null, system, 0xFFFFFF, 0);
        assertEquals(system.getHeight(), font.getLineHeight());
        assertEquals(system.stringWidth("Hello world"), font.stringWidth("Hello world"));
        String text = "The quick brown fox jumps over the lazy dog";
        // The width of just two words, so the sentence is sure to break over several lines.
        int width = font.stringWidth("quick brown");
        String[] lines = font.wrapText(text, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            // Lines are joined with single spaces; matching the original text shows that wrapping
            // dropped only the spaces it broke at.
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.length > 1);
    }
}
