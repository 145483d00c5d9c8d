/*
 * Builds and draws a screen that shows one of nine table rows at a time, with a name, three
 * labelled numbers, a cost badge, a duration badge and a button. advance must be called repeatedly
 * until isReady is true: the first call measures images and allocates arrays, the next nine each
 * build one row's labels, one call sets up the selection arrows, and the last sets ready.
 * paintScreen draws nothing before that. handleKey and handleCommand move selectedIndex or report
 * a button press, and the row accessors derive cost, yield and duration from the same two tables.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen
{
    /**
     * Each row feeds one slot. Column 0 sets the timer label and getSlotCount, column 1 is a
     * duration in seconds, column 2 is the cost base, column 3 is the yield base, column 4 is a
     * string key, column 5 is the slot image id, and column 6 is returned by getSlotLimit.
     */
    private static int[][] levelTable = {
        {1, 3 * 60, 12 * 3, 100 * 3 + 50, 266, 196751, 196857},
        {3, 30 * 60, 25 * 8, 100 * 12 + 30, 267, 196807, 196731},
        {7, 60 * 60, 20 * 15, 100 * 15 + 70, 268, 196824, 196830},
        {15, 4 * 60 * 60, 25 * 17, 100 * 43, 269, 196875, 196814},
        {20, 8 * 60 * 60, 25 * 20, 100 * 58, 270, 196848, 196738},
        {25, 12 * 60 * 60, 25 * 60, 100 * 85, 271, 196859, 196870},
        {30, 24 * 60 * 60, 25 * 80, 100 * 120, 272, 196793, 196680},
        {40, 48 * 60 * 60, 100 * 25, 100 * 170, 273, 196800, 196884},
        {50, 72 * 60 * 60, 30 * 100, 100 * 207, 274, 196815, 196765},
    };

    /**
     * Indexed by an actor's link id. Column 0 is shown in the icon row and returned by
     * getLevelCost, column 1 is a percent multiplier for cost, and column 2 is a percent
     * multiplier for yield.
     */
    private static final short[][] waveTable = {
        {3, 250, 100},
        {4, 250, 115},
        {5, 270, 280},
        {6, 270, 300},
        {5, 270, 395},
        {6, 70, 410},
        {8, 330, 270},
        {9, 330, 275},
        {20, 290, 355},
        {28, 290, 480},
        {25, 290, 400},
        {30, 290, 500},
        {6, 290, 600},
        {7, 290, 680},
        {35, 300, 440},
        {50, 300, 900},
        {5, 300, 1450},
    };

    private static boolean ready;
    private static boolean initialized;
    private static boolean levelsBuilt;
    private static boolean bonusShown;
    /**
     * Set when a menu is open and game action 3 arrives with type 1. The next updateSlots then
     * closes the menu instead of animating.
     */
    private static boolean skipNextInput;

    /**
     * Counts non-preview advance calls only. A preview call adds 0.
     */
    private static int stepCount;
    /**
     * Set by consumePendingStep to one less than the preview total, so 11 while the table has nine
     * rows.
     */
    private static int pendingSteps;
    /**
     * The next levelTable row that advance will build. It runs from 0 to levelTable.length - 1.
     */
    private static int buildIndex;

    /**
     * Index of the row shown on screen, kept between 0 and 8 by handleKey. Neither reset nor
     * softReset clears it; only clearSelection does.
     */
    private static int selectedIndex;

    private static String label1;
    private static String label2;
    private static String label3;
    private static String buttonText;
    private static NumberEncoder fontHolder;
    private static Sprite titleBar;
    private static Sprite costPanel;
    private static Sprite yieldPanel;
    private static Sprite priceBadge;
    private static Sprite durationBadge;
    private static Sprite footerPanel;
    private static String titleText;
    private static String[] slotNames;
    private static Sampler[] slotLabels;
    private static Sampler[] timerLabels;
    private static Sampler[] iconLabels;
    private static Sampler[] valueLabels;
    /**
     * Duration of each row after it is reduced to one unit. slotUnits holds 0 for days, 1 for
     * hours and 2 for minutes, and both are passed to NumberEncoder.drawTimeLabel.
     */
    private static int[] slotValues;
    private static int[] slotUnits;

    private static int panelWidth;
    private static int panelHeight;
    private static int maxIconWidth;
    private static int maxTextHeight;
    /**
     * Height of each of the three label rows: the tallest of the three icon images or the footer
     * font, whichever is larger.
     */
    private static int rowGap;
    private static int slotOffsetX;
    private static int slotOffsetY;
    private static int headerOffset;
    private static int footerOffset;
    private static int slotSpacingX;
    private static int slotSpacingY;
    private static int panelInnerWidth;
    private static int panelInnerHeight;
    private static int titleWidth;

    private static Sprite pendingPanel;
    private static Sprite[] slots;

    public static boolean isReady()
    {
        return ready;
    }

    public static int getStepCount()
    {
        return stepCount;
    }

    public static int getPendingSteps()
    {
        return pendingSteps;
    }

    public static void consumePendingStep()
    {
        // The preview total is 1 + 9 + 1 + 1 = 12, so this stores 11.
        pendingSteps = advance(true);
        pendingSteps--;
    }

    // Loads the screen one step per call; with preview set, returns the total number of steps instead.
    public static int advance(boolean preview)
    {
        int cost = preview ? 0 : 1;
        stepCount += cost;

        int total = 0;
        if (preview)
        {
            total += 1;
        }
        else if (!initialized)
        {
            // maxIconWidth and maxTextHeight end up as the largest width and height among the
            // three icon images drawn in the left column.
            maxIconWidth = Assets.loadImage(196685).getWidth();
            maxTextHeight = Assets.loadImage(196685).getHeight();

            int t1w = Assets.loadImage(196644).getWidth();
            int t1h = Assets.loadImage(196644).getHeight();
            if (t1w > maxIconWidth)
            {
                maxIconWidth = t1w;
            }
            if (t1h > maxTextHeight)
            {
                maxTextHeight = t1h;
            }

            int t2w = Assets.loadImage(196754).getWidth();
            int t2h = Assets.loadImage(196754).getHeight();
            if (t2w > maxIconWidth)
            {
                maxIconWidth = t2w;
            }
            if (t2h > maxTextHeight)
            {
                maxTextHeight = t2h;
            }

            if (maxTextHeight > DCmDollars.getFooterStyle().getHeight())
            {
                rowGap = maxTextHeight;
            }
            else
            {
                rowGap = DCmDollars.getFooterStyle().getHeight();
            }
            panelWidth = Assets.loadImage(196824).getWidth();
            panelHeight = Assets.loadImage(196824).getHeight();

            // Dimension entries 2 to 5 of the panel image are optional. A missing slotOffsetY
            // falls back to slotOffsetX, slotSpacingX to slotOffsetX, and slotSpacingY to
            // slotOffsetY. A zero offset then takes the spacing value.
            Dimensions dimCx = Assets.loadImage(196824).getDimension(2);
            if (dimCx != null)
            {
                slotOffsetX = Assets.loadImage(196824).getDimension(2).x;
            }
            slotOffsetY = slotOffsetX;

            Dimensions dimCy = Assets.loadImage(196824).getDimension(3);
            if (dimCy != null)
            {
                slotOffsetY = dimCy.x;
            }
            slotSpacingX = slotOffsetX;

            Dimensions dimX = Assets.loadImage(196824).getDimension(4);
            if (dimX != null)
            {
                slotSpacingX = dimX.x;
            }
            slotSpacingY = slotOffsetY;

            Dimensions dimY = Assets.loadImage(196824).getDimension(5);
            if (dimY != null)
            {
                slotSpacingY = dimY.x;
            }

            if (slotOffsetX == 0)
            {
                slotOffsetX = slotSpacingX;
            }
            if (slotOffsetY == 0)
            {
                slotOffsetY = slotSpacingY;
            }
            // Entries 0 and 1 are read without a null check, so the panel image must supply both.
            // headerOffset is a distance from the top; footerOffset is a distance from the bottom.
            headerOffset = Assets.loadImage(196824).getDimension(0).y;
            footerOffset = panelHeight - Assets.loadImage(196824).getDimension(1).y;
            label1 = Assets.getString(292);
            label2 = Assets.getString(300);
            label3 = Assets.getString(301);
            fontHolder = new NumberEncoder(196740, true);

            slots = new Sprite[levelTable.length];
            for (int i = 0; i < slots.length; i++)
            {
                slots[i] = Assets.loadImage(levelTable[i][5]);
            }

            titleBar = new Sprite();
            Assets.loadImage(196685).copyTo(titleBar);
            costPanel = new Sprite();
            Assets.loadImage(196644).copyTo(costPanel);
            yieldPanel = new Sprite();
            Assets.loadImage(196754).copyTo(yieldPanel);
            priceBadge = new Sprite();
            Assets.loadImage(196832).copyTo(priceBadge);
            durationBadge = new Sprite();
            Assets.loadImage(196780).copyTo(durationBadge);

            // The badge strip is as wide and as tall as the larger of the two badges, and it
            // reserves that space at the panel's bottom.
            if (priceBadge.getWidth() > durationBadge.getWidth())
            {
                panelInnerWidth = priceBadge.getWidth();
            }
            else
            {
                panelInnerWidth = durationBadge.getWidth();
            }
            if (priceBadge.getHeight() > durationBadge.getHeight())
            {
                panelInnerHeight = priceBadge.getHeight();
            }
            else
            {
                panelInnerHeight = durationBadge.getHeight();
            }

            buttonText = Assets.getString(264);
            titleWidth = DCmDollars.getBodyStyle().stringWidth(buttonText);
            // The button is the text width plus 20 pixels. getPanelX and the hit test use the same
            // width.
            titleWidth += 20;

            footerPanel = new Sprite();
            Assets.loadImage(196840).copyTo(footerPanel);
            titleText = Assets.getString(263);

            // Sized 9 to match the nine rows of levelTable. Each later phase writes one index of
            // these arrays.
            slotNames = new String[9];
            slotLabels = new Sampler[9];
            timerLabels = new Sampler[9];
            iconLabels = new Sampler[9];
            valueLabels = new Sampler[9];
            slotValues = new int[9];
            slotUnits = new int[9];

            initialized = true;
            return 0;
        }

        if (preview)
        {
            total += levelTable.length;
        }
        else if (!levelsBuilt)
        {
            // Builds one row per call. The icon and cost values start from wave row 0, and
            // refreshSlots later replaces them for a given actor.
            int i = buildIndex;
            int level = levelTable[i][0];
            short clevel = waveTable[0][0];
            int nameKey = levelTable[i][4];
            int slotCost = computeCost(i, 0);
            int minutes = levelTable[i][1] / 60;
            slotNames[i] = Assets.getString(nameKey);
            slotLabels[i] = new Sampler(0, 1);
            slotLabels[i].setSource(fontHolder);
            // 24 is Graphics.TOP | RIGHT. The value labels are drawn at the panel's right inset in
            // paintScreen.
            slotLabels[i].setAnchor(24);
            timerLabels[i] = new Sampler(level, 0);
            timerLabels[i].setSource(fontHolder);
            timerLabels[i].setAnchor(24);
            iconLabels[i] = new Sampler(clevel, 0);
            iconLabels[i].setSource(fontHolder);
            iconLabels[i].setAnchor(24);
            valueLabels[i] = new Sampler(slotCost, 1);
            valueLabels[i].setSource(Assets.getSharedDigits());
            valueLabels[i].setAnchor(17);

            // Reduces seconds to the largest whole unit. Example: row 3 has 14400 seconds, which
            // is 240 minutes; that is over 59, so it stores 4 with unit 1. Row 6 has 1440 minutes,
            // which is over 1439, so it stores 1 with unit 0.
            if (minutes > 1439)
            {
                int days = minutes / 1440;
                slotValues[i] = days;
                slotUnits[i] = 0;
            }
            else if (minutes > 59)
            {
                int hours = minutes / 60;
                slotValues[i] = hours;
                slotUnits[i] = 1;
            }
            else
            {
                slotValues[i] = minutes;
                slotUnits[i] = 2;
            }
            // levelsBuilt is set on the last row, so the next call moves on to the arrow phase.
            if (i == levelTable.length - 1)
            {
                levelsBuilt = true;
            }
            buildIndex++;
            return 0;
        }

        if (preview)
        {
            total += 1;
        }
        else if (!bonusShown)
        {
            bonusShown = true;
            // Arrows are set up only while LevelFlow reports a transition. handleKey ignores left
            // and right input at other times.
            if (LevelFlow.isTransitioning())
            {
                int cx = Screen.getWidth() / 2;
                int cy = Screen.getHeight() / 2;
                Assets.initArrows(cx, cy, panelWidth, selectedIndex, 8, false);
            }
            return 0;
        }

        if (preview)
        {
            return total + 1;
        }
        // The final phase can run again after ready is set. The null check keeps pendingPanel from
        // being loaded twice.
        if (!LevelFlow.isTransitioning() && pendingPanel == null)
        {
            pendingPanel = Assets.loadImage(196692);
        }
        ready = true;
        return 0;
    }

    public static void reset()
    {
        // Drops every loaded image, string and label array, then asks the VM to collect. The next
        // advance calls must rebuild everything.
        label1 = null;
        label2 = null;
        label3 = null;
        buttonText = null;
        fontHolder = null;
        slots = null;
        titleBar = null;
        costPanel = null;
        yieldPanel = null;
        priceBadge = null;
        durationBadge = null;
        footerPanel = null;
        titleText = null;
        slotNames = null;
        slotLabels = null;
        timerLabels = null;
        iconLabels = null;
        valueLabels = null;
        slotValues = null;
        slotUnits = null;
        pendingPanel = null;
        initialized = false;
        levelsBuilt = false;
        bonusShown = false;
        buildIndex = 0;
        stepCount = 0;
        ready = false;
        System.gc();
    }

    /**
     * Clears only the phase flags and pendingPanel. The next advance calls run init and the row
     * builds again, which replaces the arrays.
     */
    public static void softReset()
    {
        pendingPanel = null;
        initialized = false;
        levelsBuilt = false;
        bonusShown = false;
        buildIndex = 0;
        stepCount = 0;
        ready = false;
    }

    /**
     * Recomputes yield, wave value and cost for all nine rows, using the actor's link id as the
     * waveTable row. The label arrays must already exist, so the init phase must have run.
     */
    public static void refreshSlots(Actor actor)
    {
        int linkId = actor.getLinkId();

        for (int i = 0; i < levelTable.length; i++)
        {
            int yield = computeYield(i, linkId, actor.getBonus());
            slotLabels[i].setValue(yield);
            short s = waveTable[linkId][0];
            iconLabels[i].setValue(s);
            int cost = computeCost(i, linkId);
            valueLabels[i].setValue(cost);
        }
    }

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    public static void clearSelection()
    {
        selectedIndex = 0;
    }

    public static void updateSlots(int dt)
    {
        // Skips one frame of animation and closes the menu that handleKey flagged.
        if (skipNextInput)
        {
            skipNextInput = false;
            GameEngine.closeMenu();
            GameEngine.requestScreenRefresh();
            return;
        }

        slots[selectedIndex].update(dt);
        titleBar.update(dt);
        costPanel.update(dt);
        yieldPanel.update(dt);
        priceBadge.update(dt);
        durationBadge.update(dt);

        Assets.tickArrowTimers(dt);
    }

    public static void paintScreen(Canvas canvas)
    {
        if (!ready)
        {
            return;
        }

        // Anchor 17 is Graphics.HCENTER | TOP, so the title is centred 10 pixels from the top.
        DCmDollars.getTitleStyle().drawText(canvas.getGraphics(), titleText, Screen.getWidth() / 2, 10, 17);

        Graphics g = canvas.getGraphics();
        int sw = Screen.getWidth();
        int sh = Screen.getHeight();
        int panelX = (sw - panelWidth) / 2;
        // The panel is centred on screen and then moved 20 pixels down, below the title.
        // handleCommand and getPanelY use the same offset.
        int panelY = (sh - panelHeight) / 2;
        panelY += 20;

        // The button height is the larger of the body font height and the footer image height.
        int footerH = DCmDollars.getBodyStyle().getHeight();
        if (footerH <= footerPanel.getHeight())
        {
            footerH = footerPanel.getHeight();
        }

        slots[selectedIndex].drawAt(g, panelX, panelY);

        int labelY = panelY + headerOffset;
        Font2 f = DCmDollars.getBodyStyle();
        f.drawText(g, slotNames[selectedIndex], sw / 2, labelY, 17);

        int gaps = 3 * rowGap;
        labelY = panelY + headerOffset + f.getHeight();
        // Vertical space left after the header, footer inset, badge strip, button, name line and
        // three rows; half of it goes above the rows so they sit centred. Example: 200 - 20 - 10 -
        // 30 - 20 - 12 - 3 × 16 = 60, so slack is 30.
        int remainingH = panelHeight - headerOffset - footerOffset - panelInnerHeight - footerH - f.getHeight();
        remainingH -= gaps;

        int slack = remainingH / 2;
        int labelX = panelX + slotOffsetX;
        labelY = labelY + slack;
        // Each icon is centred in its rowGap-high row, and the offset is then taken back so labelY
        // stays on row boundaries. After the third row it returns to the first row's top.
        labelY += (rowGap - titleBar.getHeight()) / 2;
        titleBar.drawAt(g, labelX, labelY);
        labelY = labelY - (rowGap - titleBar.getHeight()) / 2;

        labelY += rowGap;
        labelY = labelY + (rowGap - costPanel.getHeight()) / 2;
        costPanel.drawAt(g, labelX, labelY);
        labelY = labelY - (rowGap - costPanel.getHeight()) / 2;

        labelY += rowGap;
        labelY = labelY + (rowGap - yieldPanel.getHeight()) / 2;
        yieldPanel.drawAt(g, labelX, labelY);
        labelY = labelY - (rowGap - yieldPanel.getHeight()) / 2;
        labelY -= 2 * rowGap;

        f = DCmDollars.getFooterStyle();
        int asc = f.getHeight();

        // The label column starts right of the widest icon plus one and a half times the left
        // inset. Anchor 20 is Graphics.TOP | LEFT.
        int textX = panelX + (3 * slotOffsetX) / 2 + maxIconWidth;
        int textY = labelY + (rowGap - asc) / 2;
        f.drawText(g, label1, textX, textY, 20);
        textY = textY + rowGap;
        f.drawText(g, label2, textX, textY, 20);
        textY = textY + rowGap;
        f.drawText(g, label3, textX, textY, 20);

        // The value column is right-aligned at the panel's right inset. Its three rows show yield,
        // the column-0 level and the wave value, each centred by its source's height limit.
        textX = panelX + panelWidth - slotOffsetY;
        textY = labelY + (rowGap - slotLabels[selectedIndex].source.getHeightLimit()) / 2;
        slotLabels[selectedIndex].evaluate(textX, textY);
        textY = textY - (rowGap - slotLabels[selectedIndex].source.getHeightLimit()) / 2;

        textY = textY + rowGap;
        textY = textY + (rowGap - timerLabels[selectedIndex].source.getHeightLimit()) / 2;
        timerLabels[selectedIndex].evaluate(textX, textY);
        textY = textY - (rowGap - timerLabels[selectedIndex].source.getHeightLimit()) / 2;

        textY = textY + rowGap;
        textY = textY + (rowGap - iconLabels[selectedIndex].source.getHeightLimit()) / 2;
        iconLabels[selectedIndex].evaluate(textX, textY);
        textY = textY - (rowGap - iconLabels[selectedIndex].source.getHeightLimit()) / 2;

        // The price badge and its value label sit at the same point, centred on the badge strip.
        labelX = panelX + slotSpacingX + slotSpacingX / 2;
        labelX = labelX + panelInnerWidth / 2;
        labelY = panelY + panelHeight - footerOffset - panelInnerHeight / 2;
        priceBadge.drawAt(g, labelX, labelY);

        textY = labelY - valueLabels[selectedIndex].source.getHeightLimit() / 2;
        valueLabels[selectedIndex].evaluate(labelX, textY);

        f = DCmDollars.getBodyStyle();
        // The duration badge is centred in the strip's right part, and drawTimeLabel draws the
        // unit text at the badge centre.
        labelX = panelX + panelWidth - slotSpacingY;
        labelX = labelX - panelInnerWidth / 2;
        labelX = labelX - durationBadge.getWidth() / 2;
        labelY = panelY + panelHeight - footerOffset;
        labelY = labelY - panelInnerHeight / 2;
        labelY = labelY - durationBadge.getHeight() / 2;
        durationBadge.drawAt(g, labelX, labelY);

        textX = labelX + durationBadge.getWidth() / 2;
        textY = labelY + durationBadge.getHeight() / 2;
        NumberEncoder.drawTimeLabel(g, slotValues[selectedIndex], slotUnits[selectedIndex], textX, textY, 17, f);

        f = DCmDollars.getBodyStyle();
        int areaW = titleWidth;
        int areaH = footerH;
        labelX = panelX + panelWidth / 2;
        labelX = labelX - areaW / 2;
        // The button sits 5 pixels above the badge strip. getPanelY and the hit test in
        // handleCommand repeat this arithmetic.
        labelY = panelY + panelHeight - footerOffset;
        labelY = labelY - panelInnerHeight;
        labelY = labelY - 5;
        labelY = labelY - areaH;

        Assets.paintNineSlice(footerPanel, labelX, labelY, areaW);
        textX = labelX + areaW / 2;
        // The text is centred on the footer image; when the font is taller, the text moves up by
        // half the difference.
        if (f.getHeight() > footerPanel.getHeight())
        {
            textY = labelY - (f.getHeight() - footerPanel.getHeight()) / 2;
        }
        else
        {
            textY = labelY + (footerPanel.getHeight() - f.getHeight()) / 2;
        }
        f.drawText(g, buttonText, textX, textY, 17);

        Assets.paintArrows(canvas);
    }

    public static void handleKey(int type, int gameAction, int keyCode)
    {
        // While a menu is open, other input is dropped and only game action 3 with type 1 is noted
        // for updateSlots.
        if (GameEngine.hasMenu())
        {
            if (gameAction == 3 && type == 1)
            {
                skipNextInput = true;
            }
        }
        else if (gameAction == 0)
        {
            if (LevelFlow.isTransitioning())
            {
                // 52 and 54 are the MIDP codes for keys 4 and 6. They move the selection and the
                // top arrow together, and stop at 0 and 8.
                if (keyCode == 52)
                {
                    if (selectedIndex > 0)
                    {
                        Assets.decrementTopArrow();
                        selectedIndex--;
                    }
                }
                else if (keyCode == 54)
                {
                    if (selectedIndex + 1 < 9)
                    {
                        Assets.incrementTopArrow();
                        selectedIndex++;
                    }
                }
            }
        }
    }

    public static void handleCommand(InputEvent evt, GameEngine instance)
    {
        if (evt.consumed)
        {
            return;
        }
        int x = evt.currentX();
        int y = evt.currentY();
        int code = evt.getEventType();
        switch (code)
        {
            case 1000:
                // Arrow 1 maps to key 6, which moves forward, and arrow 2 maps to key 4. handleKey
                // still applies the transition check to them.
                int arrow = Assets.hitTestArrow(x, y);
                if (arrow != 0)
                {
                    if (arrow == 1)
                    {
                        handleKey(0, 0, 54);
                    }
                    else if (arrow == 2)
                    {
                        handleKey(0, 0, 52);
                    }
                    evt.consumed = true;
                    return;
                }
                break;
            case 1101:
            case 1302:
                // Only value 2 is ever assigned, so any button hit sends the same event.
                int button = 0;
                int sw = Screen.getWidth();
                int sh = Screen.getHeight();
                int panelX = (sw - panelWidth) / 2;
                int panelY = (sh - panelHeight) / 2 + 20;
                // The hit rectangle is the button as paintScreen draws it: the panel 20 pixels
                // below centre, the button 5 pixels above the badge strip, with the same footer
                // height rule as getPanelY. A hit is reported to the engine as game action 3.
                if (panelX <= x && x < panelX + panelWidth && panelY <= y && y < panelY + panelHeight)
                {
                    Font2 f = DCmDollars.getBodyStyle();
                    int areaW = titleWidth;
                    int areaH = f.getHeight();
                    if (areaH <= footerPanel.getHeight())
                    {
                        areaH = footerPanel.getHeight();
                    }
                    if (Assets.containsPoint(panelX + panelWidth / 2 - areaW / 2, panelY + panelHeight - footerOffset - panelInnerHeight - 5 - areaH, areaW, areaH, x, y))
                    {
                        button = 2;
                    }
                }
                if (button != 0)
                {
                    instance.onInput(0, 3, 0);
                    evt.consumed = true;
                    return;
                }
                break;
        }
    }

    public static final int getLevelCost(Actor actor)
    {
        int linkId = actor.getLinkId();
        // The result is column 0 of the waveTable row for the actor's link id, which is also the
        // value shown in the icon row.
        return waveTable[linkId][0];
    }

    public static final String getSlotName(int index)
    {
        return TextStore.get(levelTable[index][4]);
    }

    public static final int getSlotLimit(int index)
    {
        return levelTable[index][6];
    }

    public static final int getYield(Actor actor)
    {
        int bonus;
        // The actor's bonus counts only when its level is 1. The anim id picks the levelTable row.
        if (actor.getLevel() == 1)
        {
            bonus = actor.getBonus();
        }
        else
        {
            bonus = 0;
        }

        return computeYield(actor.getAnimId(), actor.getLinkId(), bonus);
    }

    private static int computeYield(int level, int wave, int bonus)
    {
        // Uses long because the second multiplication can exceed int. Example: row 8 with wave 16
        // gives 20700 × 1450 / 100 = 300150, and 300150 × 10000 is over 2^31. With no bonus, row 0
        // and wave 0 give 350 × 100 / 100 = 350, and a bonus of 10000 doubles it to 700.
        long time = levelTable[level][3];
        int growth = waveTable[wave][2];
        time = time * growth / 100;
        time = time * (bonus + 10000) / 10000;
        return (int) time;
    }

    public static final int computeCost(int level, int wave)
    {
        // Cost is the base times a percent, truncated. Example: row 0 and wave 0 give 36 × 250 /
        // 100 = 90.
        long hunk = levelTable[level][2];
        long multiplier = waveTable[wave][1];

        return (int) (hunk * multiplier / 100);
    }

    public static final int getSlotCount(Actor actor)
    {
        int level = actor.getAnimId();
        return levelTable[level][0];
    }

    public static final int getDurationFor(Actor actor)
    {
        int level = actor.getAnimId();
        return getDurationMillis(level);
    }

    public static final int getDurationMillis(int level)
    {
        // Column 1 is in seconds, so row 0 gives 180 × 1000 = 180000 milliseconds.
        int seconds = levelTable[level][1];
        return seconds * 1000;
    }

    /**
     * Left edge of the button, which is centred on screen like the panel.
     */
    public static int getPanelX()
    {
        return (Screen.getWidth() - titleWidth) / 2;
    }

    public static int getPanelY()
    {
        // Returns the button's top edge with the same arithmetic as paintScreen, or 0 before the
        // init phase has loaded the footer image.
        if (footerPanel != null)
        {
            int footerH = DCmDollars.getBodyStyle().getHeight();
            if (footerH <= footerPanel.getHeight())
            {
                footerH = footerPanel.getHeight();
            }
            return (Screen.getHeight() - panelHeight) / 2 + 20 + panelHeight - footerOffset - panelInnerHeight - 5 - footerH;
        }
        return 0;
    }
}
