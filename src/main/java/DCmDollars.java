/*
 * Drives the game's start-up, scene switching and top-level input and drawing. Before start-up
 * finishes, each onKey call performs one loading step while render draws a progress bar from
 * stepIndex; after that, each call updates the active scene and copies its progress. Loading
 * builds the resource cache, the text styles, the dialog sprites, the level data from a packed
 * resource, and finally the menu scene that becomes active. Every onKey call also compares the
 * clock with the time stored by command -12 and sets the shared expired flag when the clock has
 * gone back. render then shows a full-screen message, and pointer input can request exit.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DCmDollars extends GameMidlet {

    private Scene menuScreen;
    private Scene activeScreen;
    /**
     * The requested scene; onKey adopts it into activeScreen before updating, so a switch takes
     * effect on the following call.
     */
    private Scene nextScreen;
    private boolean startupDone;

    private boolean loading;
    private int stepCount;
    private int stepIndex;
    /**
     * Scene progress drawn as 50 + progress/2 percent; once a scene reports -1 it is never read
     * again and render draws the scene itself.
     */
    private int progress;

    private boolean dataLoaded;

    /**
     * Computed lazily by computeBarLayout, and again whenever the screen width changes.
     */
    private static int barY;
    private static int barHeight;

    public static Font2 titleStyle;
    public static Font2 bodyStyle;
    private static Font2 captionStyle;
    private static Font2 buttonStyle;

    private static boolean assetsLoading;
    /**
     * Zero until the first onKey call records the width; a later difference triggers a bar
     * relayout.
     */
    private static int lastWidth;

    public static boolean isAssetsLoading()
    {
        return assetsLoading;
    }

    public final void onKey(int keyCode)
    {
        // The date check below runs on every call, before the scene is updated, but only after
        // command -12 has stored lastTime.
        currentTime = Calendar.getInstance();
        // leave the game when the clock is earlier than the stored time
        if (lastTime != null)
        {
            if (currentTime.get(Calendar.DAY_OF_MONTH) == lastTime.get(Calendar.DAY_OF_MONTH) &&
                currentTime.get(Calendar.MONTH) == lastTime.get(Calendar.MONTH) &&
                currentTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR))
            {
                if (currentTime.get(Calendar.DAY_OF_MONTH) == lastTime.get(Calendar.DAY_OF_MONTH) &&
                    currentTime.get(Calendar.MONTH) == lastTime.get(Calendar.MONTH) &&
                    currentTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR))
                {
                    // Within the same day and half-day, an earlier hour, or an earlier minute
                    // within the same hour, counts as the clock going back; moving from PM to AM
                    // on the same day does too.
                    if (currentTime.get(Calendar.AM_PM) == lastTime.get(Calendar.AM_PM))
                    {
                        if (currentTime.get(Calendar.MINUTE) < lastTime.get(Calendar.MINUTE) && currentTime.get(Calendar.HOUR) == lastTime.get(Calendar.HOUR))
                        {
                            expired = true;
                            Screen.exitGame();
                        }
                        else
                        if (currentTime.get(Calendar.HOUR) < lastTime.get(Calendar.HOUR))
                        {
                            expired = true;
                            Screen.exitGame();
                        }
                    }
                    else
                    if (currentTime.get(Calendar.AM_PM) == Calendar.AM && lastTime.get(Calendar.AM_PM) == Calendar.PM)
                    {
                        expired = true;
                        Screen.exitGame();
                    }
                }
            }
            else
            if (currentTime.get(Calendar.DAY_OF_MONTH) < lastTime.get(Calendar.DAY_OF_MONTH))
            {
                // Reached for an earlier day of month: the date is accepted when the month is
                // later in the same year or the year is later, and otherwise the game exits.
                if ((currentTime.get(Calendar.MONTH) > lastTime.get(Calendar.MONTH) && currentTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR)) || (currentTime.get(Calendar.MONTH) < lastTime.get(Calendar.MONTH) && currentTime.get(Calendar.YEAR) > lastTime.get(Calendar.YEAR)) || (currentTime.get(Calendar.MONTH) > lastTime.get(Calendar.MONTH) && currentTime.get(Calendar.YEAR) > lastTime.get(Calendar.YEAR)))
                {
                    ;
                }
                else
                {
                    expired = true;
                    Screen.exitGame();
                }
            }
            else
            if (currentTime.get(Calendar.MONTH) < lastTime.get(Calendar.MONTH))
            {
                // An earlier month is accepted only together with a later year.
                if (currentTime.get(Calendar.YEAR) > lastTime.get(Calendar.YEAR))
                {
                    ;
                }
                else
                {
                    expired = true;
                    Screen.exitGame();
                }
            }
            else
            if (currentTime.get(Calendar.YEAR) < lastTime.get(Calendar.YEAR))
            {
                expired = true;
                Screen.exitGame();
            }
        }
        try
        {
            int currentWidth = Screen.getWidth();
            if (lastWidth == 0)
                lastWidth = currentWidth;
            // A width change recomputes the bar layout; the first call just records the width.
            if (lastWidth != currentWidth)
            {
                lastWidth = currentWidth;
                computeBarLayout();
            }

            if (startupDone) {
                if (nextScreen != activeScreen)
                    activeScreen = nextScreen;
                if (activeScreen != null)
                {
                    activeScreen.update(keyCode);
                    if (progress != -1)
                        progress = activeScreen.getProgress();
                }
                return;
            }
            // The first call only arms loading and returns, so render can draw an empty bar before
            // any work happens.
            if (!loading) {
                stepCount = 7;
                stepIndex = 0;
                loading = true;
                return;
            }
            // After stepCount steps, start-up finishes and the menu scene is queued; it becomes
            // active on the next call.
            if (stepIndex >= stepCount) {
                startupDone = true;
                loading = false;
                nextScreen = menuScreen;
                reset();
                return;
            }
            switch (stepIndex) {
            case 0:
                MathUtil.init();
                // The three cache arrays and the capacity share one size, so an index valid in one
                // is valid in all.
                ResourceCache.ids = new int[3673][];
                ResourceCache.sprites = new Sprite[3673][];
                ResourceCache.refCounts = new int[3673][];
                ResourceCache.capacity = 3673;
                TextStore.initCache();
                break;
            case 1:
                try
                {
                    assetsLoading = true;
                    ImageBuffer titleArt = null;
                    ImageBuffer captionArt = null;
                    ImageBuffer bodyArt= null;
                    ImageBuffer footerArt = null;
                    Font captionFont = null;
                    Font bodyFont = null;
                    Font titleFont = null;
                    titleArt = MathUtil.loadImage(196609);
                    bodyArt = MathUtil.loadImage(196610);
                    captionArt = MathUtil.loadImage(196611);
                    footerArt = MathUtil.loadImage(196612);
                    // A style built here gets a system monospace font only when its image failed
                    // to load, so it has either art or a font.
                    if (captionArt == null)
                        captionFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    if (bodyArt == null)
                        bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    if (titleArt == null)
                        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    captionStyle = new Font2(captionArt, Screen.getText(65551), captionFont, 0x0, -1);
                    // Without footer art the button style reuses the caption style.
                    if (footerArt == null)
                    {
                        buttonStyle = captionStyle;
                        assetsLoading = false;
                    }
                    else
                        buttonStyle  = new Font2(footerArt, Screen.getText(65552), null, 0x0, -1);
                    bodyStyle = new Font2(bodyArt, Screen.getText(65550), bodyFont, 0xFFFFFF, 0);
                    titleStyle = new Font2(titleArt, Screen.getText(65549), titleFont, 0xFFFF00, 0);
                    // Dialog2 and Screen receive the same style objects that the static getters
                    // return.
                    Dialog2.titleStyle = titleStyle;
                    Dialog2.footerStyle = buttonStyle;
                    Dialog2.bodyStyle = bodyStyle;
                    Screen.setFont(bodyStyle);
                }
                catch (IOException _ex) { }
                // If an image load throws, the step still completes and any style not yet built
                // keeps its earlier value.
                break;
            case 2:
                Sprite sprite = null;
                Sprite sprite1 = null;
                sprite = new Sprite(new int[] {
                    196619, 196621, 196620
                });
                sprite1 = new Sprite(new int[] {
                    196622, 196624, 196623
                });
                Dialog2.leftSprite = sprite;
                Dialog2.rightSprite = sprite1;
                Dialog2.leftHeight = 0;
                // Each slot is selected before its height is read, so leftHeight ends as the
                // tallest slot plus 2 pixels.
                for (int j = 0; j < sprite.size(); j++)
                {
                    sprite.setSlot(j, -1, true);
                    Dialog2.leftHeight = Math.max(Dialog2.leftHeight, sprite.getHeight() + 2);
                }

                Dialog2.rightHeight = 0;
                for (int k = 0; k < sprite1.size(); k++)
                {
                    sprite1.setSlot(k, -1, true);
                    Dialog2.rightHeight = Math.max(Dialog2.rightHeight, sprite1.getHeight() + 2);
                }

                break;
            case 3:
                loadLevels();
                break;
            case 4:
                menuScreen = new Scene(65536, new Input(this));
                break;
            }
            // Steps 5 and 6 have no case. Step 6 repeats, calling flushPending each time, while
            // MathUtil reports pending work, so stepIndex passes 6 only once that count reaches
            // zero.
            if (stepIndex == 6 && MathUtil.getPendingCount() > 0)
            {
                MathUtil.flushPending();
                return;
            }
            // An exception or OutOfMemoryError skips this increment, so the failed step runs again
            // on the next call.
            stepIndex++;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }

    private void loadLevels()
    {
        // enter clears dataLoaded to force a reload after a language change.
        if (dataLoaded)
            return;

        ByteArrayInputStream bas = null;
        DataInputStream input = null;
        int readCount = 0;
        int totalBytes = 0;
        int tileset = 0;
        int tileX = 0;
        int imageId = 0;
        boolean isCached = false;
        int mapNum;

        byte[] mapData = Screen.readResource(3735570);

        bas = new ByteArrayInputStream(mapData);
        input = new DataInputStream(bas);

        totalBytes = 0;
        // The loop counts 11 bytes per record against the array length; a record cut short inside
        // one of its int fields makes readInt throw EOFException, which ends the loop.
        readCount = mapData.length;

        try {

            // records of 11 bytes: byte, int, cached flag, image id, byte
            while (totalBytes < readCount) {

                tileset = input.read();

                tileX = input.readInt();
                isCached = false;
                if(input.read() == 1) {
                    isCached = true;
                }
                imageId = input.readInt();
                mapNum = input.read();

                totalBytes += 11;

                // An image id of -1 means no image; otherwise the flag picks between the cached
                // loader and a new ImageBuffer, and the result is not kept here.
                if (imageId != -1) {
                    if (isCached)
                        MathUtil.loadImage(imageId);
                    else
                        new ImageBuffer(imageId);
                }

                // Every record is placed, whether or not it has an image.
                Screen.placeEntry(tileset, tileX, mapNum);
            }
        } catch (IOException e) { }
        // Set even after a read error, so later calls do not retry until enter clears it.
        dataLoaded = true;
    }

    public final void paint(Graphics g)
    {
        if (activeScreen != null)
            activeScreen.paint(g);
    }

    public final void render(Graphics g)
    {
        try
        {
            Canvas canvas = Screen.getCanvas();
            canvas.bind(g);
            if (loading)
            {
                // Loading fills the first half of the bar: step 3 of 7 gives 150 / 7 = 21 percent.
                drawProgressBar(g, (50 * stepIndex) / stepCount);
                return;
            }

            if (expired)
            {
                int i = Screen.getWidth();
                // Covers the bottom area as well as the game height.
                int i1 = Screen.getHeight() + Screen.getBottomHeight();
                Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setClip(0, 0, i, i1);
                g.setColor(0xffffff);
                g.fillRect(0, 0, i, i1);
                g.setColor(0x0);
                g.setFont(font);

                String s = Screen.getMessage(313);

                String lines[];
                // Lines wrap at seven eighths of the screen width, for example 210 of 240 pixels.
                int width = i - i / 8;
                Font font2 = font;
                int width2 = width;
                String s2 = s;
                int textPos = 0;
                int newLine = 0;
                int totalEnd = s2.length();
                Vector vector = new Vector();
                // An empty message still yields one empty line, because the loop below then does
                // nothing.
                if(s2.length() == 0) {
                    vector.addElement(s2);
                }
                // wrap the message to width2; a literal "\\n" starts a new line
                int charIndex;
                for (int chunkStart = 0; chunkStart < totalEnd; chunkStart = newLine)
                {
                    newLine = s2.indexOf("\\n", textPos);
                    if (newLine == -1)
                        newLine = totalEnd;
                    int flag = 0;
                    while (flag == 0)
                    {
                        int currentWidth = 0;
                        charIndex = textPos;
                        int availableWidth = -1;
                        int maxWidth = width2;
                        // Adds characters until the width reaches the limit or the segment ends,
                        // remembering the position just after the last space.
                        while (currentWidth < maxWidth && charIndex < newLine)
                        {
                            char c = s2.charAt(charIndex);
                            int charWidth = font2.charWidth(c);
                            currentWidth += charWidth;
                            charIndex++;
                            if (c == ' ')
                                availableWidth = charIndex;
                        }
                        // A segment that ends within the limit is emitted whole. Otherwise the
                        // line breaks before the last space or, with no space, drops the
                        // overflowing character. Example with 6-pixel characters, a 50-pixel limit
                        // and no space: the ninth character brings the width to 54, so eight
                        // characters (48 pixels) are emitted.
                        if (charIndex == newLine && currentWidth <= maxWidth)
                        {
                            flag = 1;
                            charIndex = newLine;
                        } else
                        if (availableWidth != -1)
                            charIndex = availableWidth - 1;
                        else
                            charIndex--;
                        vector.addElement(s2.substring(textPos, charIndex));
                        // After a whole segment the two-character marker is skipped; after a break
                        // at a space, the space is skipped.
                        if (flag != 0 && charIndex < totalEnd)
                            charIndex += "\\n".length();
                        else
                        if (availableWidth != -1)
                            charIndex++;
                        textPos = charIndex;
                    }
                }

                String result[] = new String[vector.size()];
                for (int n = 0; n < result.length; n++)
                    result[n] = (String)vector.elementAt(n);
                lines = result;
                // Centres the block vertically; anchor 0x14 is TOP|LEFT, and x is computed so each
                // line is centred.
                int y = i1 / 2 - (lines.length * (font.getHeight())) / 2;
                for (int i4 = 0; i4 < lines.length; i4++)
                {
                    int x = i / 2 - font.stringWidth(lines[i4]) / 2;
                    g.drawString(lines[i4], x, y, 0x14);
                    y += font.getHeight();
                }

                Screen.flushFrame();
                Screen.setMode(6, 1);
                return;
            }

            // Until the scene reports -1, the bar shows its progress as the second half: progress
            // 40 draws 50 + 20 = 70 percent.
            if (activeScreen != null)
                if (progress != -1)
                    drawProgressBar(g, 50 + (progress >> 1));
                else
                    activeScreen.render(g);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void onPointer(int command, int pointerState)
    {
        // While expired, pointer state 3 or game action 53 requests exit; the command still goes
        // to the scene afterwards.
        if (expired && (pointerState == 3 || Screen.gameAction(command) == 53))
        {
            requestExit();
        }

        // Command -12 stores the current time as the reference for onKey's clock check;
        // currentTime stays null until the first onKey call.
        if(command == -12)
        {
            lastTime = currentTime;
        }
        if (activeScreen != null)
            activeScreen.onKey(command, pointerState);
    }

    private Calendar currentTime;
    private Calendar lastTime;
    private static boolean expired = false;

    public final void onEvent(int eventCode, int poiner_id, int poiner_event)
    {
        // Taking the first two arguments as x and y, only input left of a quarter of the width and
        // below the game height requests exit.
        if (expired && eventCode < Screen.getWidth() / 4 && poiner_id > Screen.getHeight())
        {
            requestExit();
        }

        try
        {
            if (activeScreen != null)
                activeScreen.onPointer(eventCode, poiner_id, poiner_event);
        }
        catch(Exception exception)
        {
            System.out.println("DCvDollars pointerEventOccurred(int x, int y, int eventType)");
            exception.printStackTrace();
        }
    }

    public final void handleCommand(int command)
    {
        // Commands are ignored until a scene exists. Codes 0, 1, 5 and 4 mean exit, left soft key,
        // right soft key and interruption.
        if(activeScreen != null)
        {
            if(command == 0)
            {
                Screen.exitGame();
                return;
            }
            if(command == 1)
            {
                activeScreen.onLeftSoft();
                return;
            }
            if(command == 5)
            {
                activeScreen.onRightSoft();
                return;
            }
            if(command == 4)
            {
                activeScreen.onInterrupt();
                return;
            }
        }
    }

    /**
     * Resets the menu only after start-up has finished, because menuScreen is null before then. It
     * then reloads the map data for the new language.
     */
    public final void enter(int language)
    {
        if(startupDone)
            menuScreen.reset();
        Screen.setLanguage(language);
        dataLoaded = false;
        loadLevels();
    }

    public static void drawProgressBar(Graphics g, int nPercent)
    {
        int x = 0;
        int y = 0;
        int w = Screen.getWidth();
        int h = Screen.getHeight();
        g.setClip(x, y, w, h);
        if (Input.isTouchEnabled())
        {
            Dialog2.drawPanel(g, x, y, w, h, 0xa2c4e5, 0x7692ab, 1);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        }
        if(barHeight == 0)
            computeBarLayout();
        // The bar is half the screen width (88/176): 240 pixels give a 120-wide bar at x (240 -
        // 120) >> 1 = 60, since minus binds tighter than shift.
        int barWidth = (Screen.getWidth() * 0x58) / 176;
        int barX = Screen.getWidth() - barWidth >> 1;
        // The fill keeps a 2-pixel margin: 21 percent of 116 gives 24 pixels.
        int fillWidth = (barWidth - 4) * nPercent / 100;
        g.setColor(0xffffff);
        g.fillRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }

    private static void computeBarLayout() {
        // Allows 8 pixels per 208 of screen height, with a 5-pixel minimum: a height of 320 gives
        // 12, and barY (320 - 12) >> 1 = 154.
        barHeight = (Screen.getHeight() << 3) / 208;
        if(barHeight < 5)
            barHeight = 5;
        barY = (Screen.getHeight() - barHeight) >> 1;
    }

    protected final int averageFrameTime()
    {
        int currentFrameTime;
        // A negative average from the superclass falls back to defaultDelay and also calls reset.
        if ((currentFrameTime = super.averageFrameTime()) < 0)
        {
            currentFrameTime = defaultDelay;
            reset();
        }
        return currentFrameTime;
    }

    /**
     * Used as the frame time whenever the measured average is negative.
     */
    public static int defaultDelay = 50;

    public static Font2 getTitleStyle()
    {
        return titleStyle;
    }

    public static Font2 getBodyStyle() {
        return bodyStyle;
    }

    public static Font2 getFooterStyle()
    {
        return buttonStyle;
    }

    public static Font2 getCaptionStyle()
    {
        return captionStyle;
    }
}
