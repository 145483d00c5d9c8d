/*
 * Runs a single-instance, all-static screen where the player picks one of 37 items spread over
 * four columns of 17, 10, 7 and 3 entries, and shows the chosen item's sprite, name and details in
 * a central panel. initLayout counts the loading stages, then repeated loadStep calls each do one
 * stage of layout or loading until ready becomes true; release frees everything and clears the
 * stage flags so the next load starts again from layout. Once ready, tick animates sprites and
 * carries out exit or close requests queued by handleKey and handlePointer, and paint draws the
 * cells, panel and item info. The cells stack vertically when GameEngine.isPaused() and sit in a
 * row otherwise, and navigation is free while LevelFlow.isTransitioning() is true but follows
 * LevelFlow's state when it is not.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemGridScreen {
    /**
     * Anchor for the column title: the panel's horizontal centre and its top edge. Every loadStep
     * call past the layout stage refreshes it.
     */
    private static int textX;
    private static int textY;
    /**
     * Top-left of the first of the four column cells; the others follow to the right in the row
     * layout or below it in the paused layout.
     */
    private static int iconStartX;
    private static int iconStartY;
    /**
     * Size of one cell, read from whichever cell image the layout stage chose; cellGap separates
     * cells only in the vertical stack.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    /**
     * Outer panel rectangle framed by titleBanner; the layout stage derives every other position
     * from it.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Centre of the info panel; centerY is the middle of the panel area left below one title-font
     * line.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Widest item sprite plus 10; maxItemHeight is then replaced by panelFrame's height. Both are
     * measured only while either is still zero.
     */
    private static int maxItemWidth;
    private static int maxItemHeight;
    /**
     * Height of the image that also backs priceTag, so labelGap / 2 centres a text line inside a
     * tag.
     */
    private static int labelGap;
    /**
     * Top of the buy or sell tag, computed in the priceTag stage from centerY and maxItemHeight.
     */
    private static int descriptionY;
    /**
     * Current column, 0 to 3; it chooses which of the four parallel arrays paint and the input
     * handlers read.
     */
    private static int selectedIndex;
    /**
     * Row within each column, one entry per column, so switching columns returns to the row last
     * used there.
     */
    private static int[] selectedIndices;
    /**
     * Row count of the current column (17, 10, 7 or 3), set by refreshSelection; rows run from 0
     * to this minus one.
     */
    private static int selectionCount;
    /**
     * True when the selected item's getDirection() is at most GameConfig.getLevel(); it picks the
     * available or unavailable panel in paint and enables pointer actions.
     */
    private static boolean selectedIsAvailable;
    /**
     * Set by a help-icon tap; while it holds, input is limited to closing and paint overlays
     * Assets.paintItemList.
     */
    private static boolean inDetailMode;
    /**
     * The input handlers only raise these two flags; tick carries out the close or exit on its
     * next call.
     */
    private static boolean detailCloseRequested;
    private static boolean exitRequested;
    /**
     * Column titles drawn at the panel top, loaded one per loadStep call.
     */
    private static String headerText0;
    private static String headerText1;
    private static String headerText2;
    private static String headerText3;
    /**
     * Item names per column, sized 17, 10, 7 and 3 and indexed by the column's row.
     */
    private static String[] itemNames0;
    private static String[] itemNames1;
    private static String[] itemNames2;
    private static String[] itemNames3;
    /**
     * Bonus text per item; entries stay null for items not available at the current level.
     */
    private static String[] itemDetails0;
    private static String[] itemDetails1;
    private static String[] itemDetails2;
    private static String[] itemDetails3;
    /**
     * Requirement text per item, filled only for items that are not yet available, the opposite of
     * itemDetails.
     */
    private static String[] itemCosts0;
    private static String[] itemCosts1;
    private static String[] itemCosts2;
    private static String[] itemCosts3;
    /**
     * Tag text under the panel: buyLabel for an available item, sellLabel otherwise.
     */
    private static String buyLabel;
    private static String sellLabel;
    /**
     * Per-item Sampler drawn on the cost bar; null where no button was built.
     */
    private static Sampler[] itemButtons0;
    private static Sampler[] itemButtons1;
    private static Sampler[] itemButtons2;
    private static Sampler[] itemButtons3;
    /**
     * titleOffset is what Assets.storeSliceData returned for titleBanner and is handed back to
     * paintSliceBox.
     */
    private static Sprite titleBanner;
    private static int titleOffset;
    /**
     * panelFrame backs available items and panelFrameAlt unavailable ones, but paint positions the
     * rest of the panel from panelFrame's height and rects in both cases.
     */
    private static Sprite panelFrame;
    private static Sprite panelFrameAlt;
    /**
     * Panel width less 40: the width of the frame and cost bar, centred on centerX.
     */
    private static int panelInnerWidth;
    /**
     * Width of panelFrame's rect 3, used as the inner side margin for bonus text and stats.
     */
    private static int coinOffset;
    /**
     * Item sprites per column, loaded from ItemIdTable.spriteIds at bases 0, 17, 27 and 34.
     */
    private static Sprite[] slotSprites0;
    private static Sprite[] slotSprites1;
    private static Sprite[] slotSprites2;
    private static Sprite[] slotSprites3;
    private static Sprite footerBar;
    private static Sprite moneyIcon;
    private static Sprite costIcon;
    private static Sprite coinIcon;
    private static Sprite priceTag;
    private static Sprite priceTagAlt;
    /**
     * drawSlotButton draws these four glyphs in cells 0 to 3 when the cell is not selected and the
     * four highlights below when it is.
     */
    private static Sprite arrowLeftButton;
    private static Sprite arrowRightButton;
    private static Sprite okButton;
    private static Sprite cancelButton;
    private static Sprite leftHighlight;
    private static Sprite rightHighlight;
    private static Sprite upHighlight;
    private static Sprite downHighlight;
    /**
     * Cell background for unselected cells; selectorIcon replaces it on the selected one.
     */
    private static Sprite itemIcon;
    private static Sprite selectorIcon;
    private static Sprite sellIcon;
    private static Sprite statBar;
    private static Sprite helpIcon;
    /**
     * Width reserved for the three stat frames: twice the width of frame 0 plus separator frame
     * 13.
     */
    private static int statWidth;
    /**
     * Top-left of the help icon, inset 5 pixels from the right of the inner panel width and the
     * top of the frame.
     */
    private static int helpX;
    private static int helpY;
    /**
     * Counts loading calls (not the counting pass) since the last release.
     */
    private static int refreshCount;
    /**
     * Number of stages from the counting pass plus 5, stored by initLayout.
     */
    private static int startOffset;
    /**
     * Actor for the current selection, fetched through BuffManager.prepareObject in
     * refreshSelection.
     */
    private static Actor selectedItem;
    /**
     * ready gates paint and is the last flag loadStep sets; the flags below mark finished stages
     * that have no null field to test.
     */
    private static boolean ready = false;
    private static boolean layoutDone = false;
    private static boolean arrowsSet = false;
    private static boolean namesLoaded = false;
    private static boolean detailsLoaded = false;
    private static boolean buttonsLoaded = false;
    private static boolean pricesLoaded = false;
    private static boolean finished = false;
    /**
     * Asks tick to rebuild the softkeys on its next call.
     */
    private static boolean dirty;
    /**
     * Resets only the column; the per-column rows are kept, unlike resetSelectionIndices.
     */
    public static void resetSelection() {
        selectedIndex = 0;
    }
    public static int getCellWidth() { return cellWidth; }
    public static Actor getSelectedItem() { return selectedItem; }
    /**
     * Turns column and row into a global item number: the bases 0, 17, 27 and 34 are running
     * totals of the column sizes 17, 10 and 7. Column 2, row 3 gives 27 + 3 = 30, the same number
     * prepareObject and ItemIdTable receive for that item during loading.
     */
    public static int getSelectedItemIndex() {
        int base = 0;
        switch (selectedIndex) {
            case 0:
                base = 0;
                break;
            case 1:
                base = 17;
                break;
            case 2:
                base = 27;
                break;
            case 3:
                base = 34;
                break;
            default:
                base = 0;
                break;
        }
        return base + selectedIndices[selectedIndex];
    }
    /**
     * Returns an x one cell-image width right of the icon origin in the paused layout and two
     * widths otherwise; with iconStartX 10 and a 40-pixel image that is 50 or 90. itemIcon must
     * already be loaded.
     */
    public static int computeCellX() {
        boolean detail = GameEngine.isPaused();
        int w = itemIcon.getWidth();
        if (detail) {
            return iconStartX + w;
        }
        return iconStartX + (w << 1);
    }
    /**
     * In the paused layout returns the vertical middle of the third stacked cell: iconStartY 60,
     * image height 40 and gap 5 give 60 + 90 + 20 = 170. Otherwise it returns the top of the row.
     */
    public static int computeCellY() {
        boolean detail = GameEngine.isPaused();
        int h = itemIcon.getHeight();
        if (detail) {
            return iconStartY + 2 * (h + cellGap) + (h / 2);
        }
        return iconStartY;
    }
    /**
     * Left edge of the buy tag as paint draws it: buyLabel's width plus 10, centred on centerX, so
     * a 60-pixel label gives a 70-pixel tag starting at centerX - 35.
     */
    public static int computeDescriptionX() {
        int w = DCmDollars.getBodyStyle().stringWidth(buyLabel) + 10;
        return centerX - w / 2;
    }
    /**
     * Meaningful only after the priceTag stage has run.
     */
    public static int getDescriptionY() { return descriptionY; }
    public static boolean isReady() { return ready; }
    public static int getRefreshCount() { return refreshCount; }
    public static int getStartOffset() { return startOffset; }
    /**
     * Must run before the first paint or input because it allocates selectedIndices; release keeps
     * that array, so rows survive a reload.
     */
    public static void initLayout() {
        int steps = loadStep(true);
        startOffset = steps + 5;
        if (selectedIndices == null) selectedIndices = new int[4];
    }
    // Loads one resource per call and returns 0; with countOnly it only counts the loading steps.
    public static int loadStep(boolean countOnly) {
        // Only real loading calls count; the counting pass leaves refreshCount alone.
        if (!countOnly) refreshCount++;
        int steps = 0;
        // isPaused is read on every call, so the layout, itemIcon and selectorIcon stages each use
        // the value current at their own call.
        boolean detail = GameEngine.isPaused();
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        // In counting mode each stage below just adds one; the counting pass reaches the return
        // after the arrows stage with 33, so initLayout stores 38.
        if (countOnly) {
            steps++;
        } else {
            // Layout stage: runs once per load and returns, so every later stage sees finished
            // geometry.
            if (!layoutDone) {
                int cellW = 0;
                int cellH = 0;
                // The cell size comes from one of two cell images, chosen the same way as
                // itemIcon.
                if (detail) {
                    cellW = Assets.loadImage(196709).getWidth();
                    cellH = Assets.loadImage(196709).getHeight();
                } else {
                    cellW = Assets.loadImage(196888).getWidth();
                    cellH = Assets.loadImage(196888).getHeight();
                }
                cellWidth = cellW;
                cellHeight = cellH;
                cellGap = 5;
                int ox = 0;
                int oy = 0;
                int rx = 0;
                // Paused layout: the cell stack sits at x = panelX - cellWidth + 10, which is 10
                // because panelX equals the cell width, and the panel fills the width to its
                // right.
                if (detail) {
                    panelX = cellW;
                    panelY = 3;
                    panelWidth = screenW - panelX - 20 - Assets.loadImage(196658).getHeight() - 10;
                    panelHeight = screenH - 3 - panelY;
                    rx = panelX - cellWidth + 10;
                    // Free height once four cells and three gaps are removed; half of it offsets
                    // the stack. Panel height 314, panelY 3, cells 40 and gap 5 give 311 - 160 -
                    // 15 = 136 and a base of 3 + 68 = 71, raised to the minimum if that is larger.
                    int yy = (panelHeight - panelY) - (cellH << 2) - (3 * cellGap);
                    int base = panelY + yy / 2;
                    int min = 20 + Assets.loadImage(196671).getHeight();
                    oy = base < min ? min : base;
                } else {
                    // Row layout: the four cells sit below the panel, centred on it. A 240x320
                    // screen, 50x40 cells and an image height of 30 give a panel at 20,40 of
                    // 200x230 and a row at x 20 + (200 - 200) / 2 = 20, y 270.
                    panelX = 20;
                    panelY = Assets.loadImage(196658).getHeight() + 10;
                    panelWidth = screenW - 40;
                    panelHeight = screenH - panelY - cellH - 10;
                    rx = panelX + (panelWidth - (cellW << 2)) / 2;
                    oy = panelY + panelHeight;
                }
                panelInnerWidth = panelWidth - 40;
                centerX = panelX + panelWidth / 2;
                // Title font height 20 with panelY 40 and height 230 gives centerY = 40 + 20 + 105
                // = 165.
                centerY = panelY + DCmDollars.getTitleStyle().getHeight() + (panelHeight - DCmDollars.getTitleStyle().getHeight()) / 2;
                iconStartX = rx;
                iconStartY = oy;
                labelGap = Assets.loadImage(196679).getHeight();
                layoutDone = true;
                return 0;
            }
        }
        // Runs on every call that gets past layout, including the counting pass, where it uses
        // whatever panel values are stored.
        textX = panelX + (panelWidth >> 1);
        textY = panelY;
        if (countOnly) {
            steps++;
        } else if (headerText0 == null) {
            headerText0 = Assets.getString(234);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else {
            if (headerText1 == null) {
                headerText1 = Assets.getString(235);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (headerText2 == null) {
                headerText2 = Assets.getString(236);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (headerText3 == null) {
                headerText3 = Assets.getString(237);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (titleBanner == null) {
                titleBanner = new Sprite();
                Assets.loadImage(196749).copyInto(titleBanner);
                titleOffset = Assets.storeSliceData(titleBanner, false, false, 0);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (panelFrame == null) {
                panelFrame = new Sprite();
                Assets.loadImage(196711).copyInto(panelFrame);
                // Rect 3 of the frame supplies the side margin stored as coinOffset.
                Dimensions d = panelFrame.getRect(3);
                coinOffset = d.width;
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (panelFrameAlt == null) {
                panelFrameAlt = new Sprite();
                Assets.loadImage(196746).copyInto(panelFrameAlt);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            // Item sprites load one column per stage; each row maps into ItemIdTable.spriteIds at
            // the column's base.
            if (slotSprites0 == null) {
                slotSprites0 = new Sprite[17];
                for (int i = 0; i < slotSprites0.length; i++) {
                    slotSprites0[i] = new Sprite();
                    Assets.loadImage(ItemIdTable.spriteIds[i]).copyInto(slotSprites0[i]);
                }
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (slotSprites1 == null) {
                slotSprites1 = new Sprite[10];
                for (int i = 0; i < slotSprites1.length; i++) {
                    slotSprites1[i] = new Sprite();
                    Assets.loadImage(ItemIdTable.spriteIds[i + 17]).copyInto(slotSprites1[i]);
                }
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (slotSprites2 == null) {
                slotSprites2 = new Sprite[7];
                for (int i = 0; i < slotSprites2.length; i++) {
                    slotSprites2[i] = new Sprite();
                    Assets.loadImage(ItemIdTable.spriteIds[i + 27]).copyInto(slotSprites2[i]);
                }
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (slotSprites3 == null) {
                slotSprites3 = new Sprite[3];
                for (int i = 0; i < slotSprites3.length; i++) {
                    slotSprites3[i] = new Sprite();
                    Assets.loadImage(ItemIdTable.spriteIds[i + 34]).copyInto(slotSprites3[i]);
                }
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            // Measuring stage: it needs all four sprite arrays, so it comes after them, and it
            // does not return, so the next stage runs in the same call.
            if (maxItemWidth == 0 || maxItemHeight == 0) {
                for (int i = 0; i < slotSprites0.length; i++) {
                    if (slotSprites0[i].getWidth() > maxItemWidth) maxItemWidth = slotSprites0[i].getWidth();
                    if (slotSprites0[i].getHeight() > maxItemHeight) maxItemHeight = slotSprites0[i].getHeight();
                }
                for (int i = 0; i < slotSprites1.length; i++) {
                    if (slotSprites1[i].getWidth() > maxItemWidth) maxItemWidth = slotSprites1[i].getWidth();
                    if (slotSprites1[i].getHeight() > maxItemHeight) maxItemHeight = slotSprites1[i].getHeight();
                }
                for (int i = 0; i < slotSprites2.length; i++) {
                    if (slotSprites2[i].getWidth() > maxItemWidth) maxItemWidth = slotSprites2[i].getWidth();
                    if (slotSprites2[i].getHeight() > maxItemHeight) maxItemHeight = slotSprites2[i].getHeight();
                }
                for (int i = 0; i < slotSprites3.length; i++) {
                    if (slotSprites3[i].getWidth() > maxItemWidth) maxItemWidth = slotSprites3[i].getWidth();
                    if (slotSprites3[i].getHeight() > maxItemHeight) maxItemHeight = slotSprites3[i].getHeight();
                }
                maxItemWidth += 10;
                // The width keeps 10 pixels of slack, but the height becomes panelFrame's height,
                // which helpY and descriptionY then use.
                maxItemHeight = panelFrame.getHeight();
                Assets.loadImage(196711);
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (moneyIcon == null) {
                moneyIcon = new Sprite();
                Assets.loadImage(196836).copyInto(moneyIcon);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (costIcon == null) {
                costIcon = new Sprite();
                Assets.loadImage(196843).copyInto(costIcon);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (coinIcon == null) {
                coinIcon = new Sprite();
                Assets.loadImage(196813).copyInto(coinIcon);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (footerBar == null) {
                footerBar = new Sprite();
                Assets.loadImage(196832).copyInto(footerBar);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            // Loads both tags and their labels in one stage and does not return. descriptionY =
            // centerY - maxItemHeight / 2 + rect 2's y of image 196753 - tag height, so 165, 100,
            // 80 and 20 give 165 - 50 + 80 - 20 = 175.
            if (priceTag == null) {
                buyLabel = Assets.getString(299);
                sellLabel = Assets.getString(287);
                priceTag = new Sprite();
                Assets.loadImage(196679).copyInto(priceTag);
                priceTagAlt = new Sprite();
                Assets.loadImage(196671).copyInto(priceTagAlt);
                descriptionY = centerY - (maxItemHeight / 2) + Assets.loadImage(196753).getRect(2).y - priceTag.getHeight();
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (arrowLeftButton == null) {
                arrowLeftButton = new Sprite();
                Assets.loadImage(196893).copyInto(arrowLeftButton);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (arrowRightButton == null) {
                arrowRightButton = new Sprite();
                Assets.loadImage(196892).copyInto(arrowRightButton);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (okButton == null) {
                okButton = new Sprite();
                Assets.loadImage(196891).copyInto(okButton);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (cancelButton == null) {
                cancelButton = new Sprite();
                Assets.loadImage(196894).copyInto(cancelButton);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (leftHighlight == null) {
                leftHighlight = new Sprite();
                Assets.loadImage(196897).copyInto(leftHighlight);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (rightHighlight == null) {
                rightHighlight = new Sprite();
                Assets.loadImage(196895).copyInto(rightHighlight);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (upHighlight == null) {
                upHighlight = new Sprite();
                Assets.loadImage(196896).copyInto(upHighlight);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (downHighlight == null) {
                downHighlight = new Sprite();
                Assets.loadImage(196898).copyInto(downHighlight);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            // itemIcon and selectorIcon pick their image by layout, matching the cell size chosen
            // in the layout stage.
            if (itemIcon == null) {
                itemIcon = new Sprite();
                if (detail) {
                    Assets.loadImage(196709).copyInto(itemIcon);
                } else {
                    Assets.loadImage(196888).copyInto(itemIcon);
                }
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            if (selectorIcon == null) {
                selectorIcon = new Sprite();
                if (detail) {
                    Assets.loadImage(196794).copyInto(selectorIcon);
                } else {
                    Assets.loadImage(196886).copyInto(selectorIcon);
                }
                return 0;
            }
        }
        // One counting step for each of the next three stages.
        if (countOnly) {
            steps++;
            steps++;
            steps++;
        } else {
            if (sellIcon == null) {
                sellIcon = new Sprite();
                Assets.loadImage(196720).copyInto(sellIcon);
                return 0;
            }
            if (helpIcon == null) {
                helpIcon = new Sprite();
                Assets.loadImage(196716).copyInto(helpIcon);
                // helpX right-aligns the icon 5 pixels inside the inner panel; helpY sits 5 pixels
                // below the frame's top because maxItemHeight is the frame height.
                helpX = centerX + panelInnerWidth / 2 - 5 - helpIcon.getWidth();
                helpY = centerY - (maxItemHeight / 2) + 5;
                return 0;
            }
            if (statBar == null) {
                statBar = new Sprite();
                Assets.loadImage(196777).copyInto(statBar);
                statBar.setAnimation(0, 1, false);
                // Frame 0 is counted twice for the two value frames, with separator frame 13
                // between them, matching what paint draws.
                statWidth = 2 * statBar.getFrameWidth(0) + statBar.getFrameWidth(13);
                return 0;
            }
        }
        if (countOnly) {
            steps++;
        } else {
            // Arrow widgets are set up only while LevelFlow.isTransitioning(): initArrows for the
            // paused layout, initScrollArrows sized by that frame image's height otherwise. The
            // flag is set either way and the stage falls through.
            if (!arrowsSet) {
                if (LevelFlow.isTransitioning()) {
                    if (detail) {
                        Assets.initArrows(centerX, centerY, maxItemWidth, 0, 0, true);
                    } else {
                        Sprite spr = Assets.loadImage(196711);
                        Assets.initScrollArrows(centerX, centerY, maxItemWidth, spr.getHeight());
                    }
                }
                arrowsSet = true;
            }
        }
        // The counting pass ends here and returns the total.
        if (countOnly) {
            steps++;
            return steps;
        }
        // Names, details, buttons and prices take one call each; the number passed to
        // prepareObject is the column base (17, 27 or 34) plus the row.
        if (!namesLoaded) {
            itemNames0 = new String[17];
            itemNames1 = new String[10];
            itemNames3 = new String[3];
            itemNames2 = new String[7];
            for (int i = 0; i < itemNames0.length; i++) {
                Actor item = BuffManager.prepareObject(i);
                itemNames0[i] = Screen.loadText(item.getHandle());
            }
            for (int i = 0; i < itemNames1.length; i++) {
                Actor item = BuffManager.prepareObject(i + 17);
                itemNames1[i] = Screen.loadText(item.getHandle());
            }
            for (int i = 0; i < itemNames3.length; i++) {
                Actor item = BuffManager.prepareObject(i + 34);
                itemNames3[i] = Screen.loadText(item.getHandle());
            }
            for (int i = 0; i < itemNames2.length; i++) {
                Actor item = BuffManager.prepareObject(i + 27);
                itemNames2[i] = Screen.loadText(item.getHandle());
            }
            namesLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }
        if (!detailsLoaded) {
            itemDetails0 = new String[17];
            itemDetails1 = new String[10];
            itemDetails3 = new String[3];
            itemDetails2 = new String[7];
            for (int i = 0; i < itemDetails0.length; i++) {
                Actor item = BuffManager.prepareObject(i);
                // Bonus text exists only for items available at the current level; the others stay
                // null, and paint then shows the coin alone.
                if (item.getDirection() <= GameConfig.getLevel()) {
                    itemDetails0[i] = "+" + item.getBonus() + " " + Assets.getString(300);
                }
            }
            for (int i = 0; i < itemDetails1.length; i++) {
                Actor item = BuffManager.prepareObject(i + 17);
                if (item.getDirection() <= GameConfig.getLevel()) {
                    itemDetails1[i] = "+" + item.getBonus() + " " + Assets.getString(300);
                }
            }
            for (int i = 0; i < itemDetails3.length; i++) {
                Actor item = BuffManager.prepareObject(i + 34);
                if (item.getDirection() <= GameConfig.getLevel()) {
                    itemDetails3[i] = "+" + item.getBonus() + " " + Assets.getString(300);
                }
            }
            for (int i = 0; i < itemDetails2.length; i++) {
                Actor item = BuffManager.prepareObject(i + 27);
                if (item.getDirection() <= GameConfig.getLevel()) {
                    itemDetails2[i] = "+" + item.getBonus() + " " + Assets.getString(300);
                }
            }
            detailsLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }
        if (!buttonsLoaded) {
            buildButtons();
            buttonsLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }
        if (!pricesLoaded) {
            buildPriceLabels();
            pricesLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }
        // Final stage: pins the column for states 10 and 23 when not transitioning, brings the row
        // back into range, syncs the arrow widget, loads the selected Actor and marks the screen
        // ready.
        if (!finished) {
            if (!LevelFlow.isTransitioning()) {
                switch (LevelFlow.getState()) {
                    case 10:
                    case 23:
                        selectedIndex = 0;
                        break;
                    default:
                        break;
                }
            }
            // A row outside 0 to selectionCount - 1 wraps: below zero to the last row, at or past
            // the count to 0. selectionCount still holds its earlier value here (zero on the first
            // load), so row 0 then counts as out of range and is set to 0 again.
            boolean penalty = false;
            if (selectedIndices[selectedIndex] < 0) {
                penalty = true;
                selectedIndices[selectedIndex] = selectionCount - 1;
            } else if (selectedIndices[selectedIndex] >= selectionCount) {
                penalty = true;
                selectedIndices[selectedIndex] = 0;
            }
            if (selectedIndex > 3) {
                selectedIndex = 0;
            } else if (selectedIndex < 0) {
                selectedIndex = 3;
            }
            if (penalty) syncCursor();
            // refreshSelection then stores the right count for the column and syncs the cursor
            // once more.
            refreshSelection();
            dirty = true;
            finished = true;
            ready = true;
            return 0;
        }
        // After the final stage, calls change nothing but refreshCount and the title anchor.
        return 0;
    }
    /**
     * Drops every string array and releases every sprite, then clears the stage flags and ready so
     * the next loadStep sequence starts from layout. selectedIndices, selectedIndex, maxItemWidth
     * and maxItemHeight are kept; System.gc() asks the VM to reclaim the freed images.
     */
    public static void release() {
        headerText0 = null;
        headerText1 = null;
        headerText2 = null;
        headerText3 = null;
        itemNames0 = null;
        itemNames1 = null;
        itemNames2 = null;
        itemNames3 = null;
        itemDetails0 = null;
        itemDetails1 = null;
        itemDetails2 = null;
        itemDetails3 = null;
        itemButtons0 = null;
        itemButtons1 = null;
        itemButtons2 = null;
        itemButtons3 = null;
        itemCosts0 = null;
        itemCosts1 = null;
        itemCosts2 = null;
        itemCosts3 = null;
        buyLabel = null;
        sellLabel = null;
        if (titleBanner != null) { titleBanner.release(); titleBanner = null; }
        if (panelFrame != null) { panelFrame.release(); panelFrame = null; }
        if (panelFrameAlt != null) { panelFrameAlt.release(); panelFrameAlt = null; }
        if (slotSprites0 != null) {
            for (int i = 0; i < slotSprites0.length; i++) if (slotSprites0[i] != null) { slotSprites0[i].release(); slotSprites0[i] = null; }
            slotSprites0 = null;
        }
        if (slotSprites1 != null) {
            for (int i = 0; i < slotSprites1.length; i++) if (slotSprites1[i] != null) { slotSprites1[i].release(); slotSprites1[i] = null; }
            slotSprites1 = null;
        }
        if (slotSprites2 != null) {
            for (int i = 0; i < slotSprites2.length; i++) if (slotSprites2[i] != null) { slotSprites2[i].release(); slotSprites2[i] = null; }
            slotSprites2 = null;
        }
        if (slotSprites3 != null) {
            for (int i = 0; i < slotSprites3.length; i++) if (slotSprites3[i] != null) { slotSprites3[i].release(); slotSprites3[i] = null; }
            slotSprites3 = null;
        }
        if (moneyIcon != null) { moneyIcon.release(); moneyIcon = null; }
        if (costIcon != null) { costIcon.release(); costIcon = null; }
        if (coinIcon != null) { coinIcon.release(); coinIcon = null; }
        if (footerBar != null) { footerBar.release(); footerBar = null; }
        if (priceTag != null) { priceTag.release(); priceTag = null; }
        if (priceTagAlt != null) { priceTagAlt.release(); priceTagAlt = null; }
        if (arrowLeftButton != null) { arrowLeftButton.release(); arrowLeftButton = null; }
        if (arrowRightButton != null) { arrowRightButton.release(); arrowRightButton = null; }
        if (okButton != null) { okButton.release(); okButton = null; }
        if (cancelButton != null) { cancelButton.release(); cancelButton = null; }
        if (leftHighlight != null) { leftHighlight.release(); leftHighlight = null; }
        if (rightHighlight != null) { rightHighlight.release(); rightHighlight = null; }
        if (upHighlight != null) { upHighlight.release(); upHighlight = null; }
        if (downHighlight != null) { downHighlight.release(); downHighlight = null; }
        if (itemIcon != null) { itemIcon.release(); itemIcon = null; }
        if (selectorIcon != null) { selectorIcon.release(); selectorIcon = null; }
        if (sellIcon != null) { sellIcon.release(); sellIcon = null; }
        if (helpIcon != null) { helpIcon.release(); helpIcon = null; }
        if (statBar != null) { statBar.release(); statBar = null; }
        layoutDone = false;
        arrowsSet = false;
        namesLoaded = false;
        detailsLoaded = false;
        buttonsLoaded = false;
        pricesLoaded = false;
        finished = false;
        ready = false;
        refreshCount = 0;
        System.gc();
    }
    /**
     * Returns every column to row 0 and selects column 0; does nothing to the rows if initLayout
     * has not run.
     */
    public static void resetSelectionIndices() {
        if (selectedIndices != null) {
            for (int i = 0; i < selectedIndices.length; i++) selectedIndices[i] = 0;
        }
        selectedIndex = 0;
    }
    /**
     * Precondition: loading has finished, as the sprites are updated unconditionally. An exit or
     * detail-close request is handled first and ends the call, so nothing animates on that tick.
     */
    public static void tick(int dt) {
        if (exitRequested) {
            exitRequested = false;
            dirty = true;
            GameEngine.closeMenu();
            return;
        }
        if (detailCloseRequested) {
            detailCloseRequested = false;
            inDetailMode = false;
            dirty = true;
            Assets.resetAll();
            return;
        }
        // Softkeys are rebuilt at most once per tick, however many changes set dirty.
        if (dirty) {
            updateSoftkeys();
            dirty = false;
        }
        panelFrame.update(dt);
        panelFrameAlt.update(dt);
        moneyIcon.update(dt);
        footerBar.update(dt);
        coinIcon.update(dt);
        arrowLeftButton.update(dt);
        arrowRightButton.update(dt);
        cancelButton.update(dt);
        leftHighlight.update(dt);
        rightHighlight.update(dt);
        downHighlight.update(dt);
        okButton.update(dt);
        upHighlight.update(dt);
        itemIcon.update(dt);
        selectorIcon.update(dt);
        // Arrow widget timers advance with the same elapsed time as the sprites.
        Assets.tickArrowTimers(dt);
    }
    /**
     * Sets the count for the current column, syncs the arrow widget to it, then reloads the
     * selected Actor and its availability; both input handlers call this after any move.
     */
    private static void refreshSelection() {
        switch (selectedIndex) {
            case 0:
                selectionCount = 17;
                break;
            case 1:
                selectionCount = 10;
                break;
            case 2:
                selectionCount = 7;
                break;
            case 3:
                selectionCount = 3;
                break;
            default:
                break;
        }
        syncCursor();
        selectedItem = BuffManager.prepareObject(getSelectedItemIndex());
        // Same test as the detail, button and price stages, so paint's available block finds their
        // entries filled.
        selectedIsAvailable = selectedItem.getDirection() <= GameConfig.getLevel();
        dirty = true;
    }
    /**
     * The paused layout tracks rows with the top arrow widget and the row layout with the bottom
     * one; the max is the last row, 16 for column 0.
     */
    private static void syncCursor() {
        if (GameEngine.isPaused()) {
            Assets.setTopArrowValue(selectedIndices[selectedIndex]);
            Assets.setTopArrowMax(selectionCount - 1);
        } else {
            Assets.setBottomArrowValue(selectedIndices[selectedIndex]);
            Assets.setBottomArrowMax(selectionCount - 1);
        }
    }
    /**
     * Softkey set 1 while a menu or the item list is open, set 5 otherwise.
     */
    public static void updateSoftkeys() {
        Screen.clearSoftkeys();
        if (GameEngine.hasMenu() || inDetailMode) {
            Screen.setSoftkeys(1, 0);
        } else {
            Screen.setSoftkeys(5, 0);
        }
    }
    /**
     * Each button is a Sampler built from the item's getCapacity() value with anchor 17. Columns
     * 0, 2 and 3 get buttons only for available items; column 1 builds one for every item.
     */
    private static void buildButtons() {
        itemButtons0 = new Sampler[17];
        itemButtons1 = new Sampler[10];
        itemButtons3 = new Sampler[3];
        itemButtons2 = new Sampler[7];
        for (int i = 0; i < itemButtons0.length; i++) {
            Actor item = BuffManager.prepareObject(i);
            if (item.getDirection() <= GameConfig.getLevel()) {
                itemButtons0[i] = new Sampler(item.getCapacity(), 1);
                itemButtons0[i].setAnchor(17);
            }
        }
        for (int i = 0; i < itemButtons1.length; i++) {
            Actor item = BuffManager.prepareObject(i + 17);
            itemButtons1[i] = new Sampler(item.getCapacity(), 1);
            itemButtons1[i].setAnchor(17);
        }
        for (int i = 0; i < itemButtons3.length; i++) {
            Actor item = BuffManager.prepareObject(i + 34);
            if (item.getDirection() <= GameConfig.getLevel()) {
                itemButtons3[i] = new Sampler(item.getCapacity(), 1);
                itemButtons3[i].setAnchor(17);
            }
        }
        for (int i = 0; i < itemButtons2.length; i++) {
            Actor item = BuffManager.prepareObject(i + 27);
            if (item.getDirection() <= GameConfig.getLevel()) {
                itemButtons2[i] = new Sampler(item.getCapacity(), 1);
                itemButtons2[i].setAnchor(17);
            }
        }
    }
    /**
     * String 289 is the pattern; replacePlaceholderInt fills in the item's getDirection() value,
     * the number the availability test compares with the level.
     */
    private static void buildPriceLabels() {
        itemCosts0 = new String[17];
        itemCosts1 = new String[10];
        itemCosts3 = new String[3];
        itemCosts2 = new String[7];
        String pattern = Assets.getString(289);
        for (int i = 0; i < itemCosts0.length; i++) {
            Actor item = BuffManager.prepareObject(i);
            if (item.getDirection() > GameConfig.getLevel()) {
                itemCosts0[i] = Assets.replacePlaceholderInt(pattern, item.getDirection());
            }
        }
        for (int i = 0; i < itemCosts1.length; i++) {
            Actor item = BuffManager.prepareObject(i + 17);
            if (item.getDirection() > GameConfig.getLevel()) {
                itemCosts1[i] = Assets.replacePlaceholderInt(pattern, item.getDirection());
            }
        }
        for (int i = 0; i < itemCosts3.length; i++) {
            Actor item = BuffManager.prepareObject(i + 34);
            if (item.getDirection() > GameConfig.getLevel()) {
                itemCosts3[i] = Assets.replacePlaceholderInt(pattern, item.getDirection());
            }
        }
        for (int i = 0; i < itemCosts2.length; i++) {
            Actor item = BuffManager.prepareObject(i + 27);
            if (item.getDirection() > GameConfig.getLevel()) {
                itemCosts2[i] = Assets.replacePlaceholderInt(pattern, item.getDirection());
            }
        }
    }
    /**
     * Centres a glyph in the cell at (dx, dy): (cellWidth - glyph width) / 2 across, so 50 and 20
     * give +15. The paused layout moves glyphs 3 pixels down, and slots outside 0 to 3 draw
     * nothing.
     */
    private static void drawSlotButton(Graphics g, int dx, int dy, int slot, boolean active) {
        if (GameEngine.isPaused()) dy += 3;
        switch (slot) {
            case 0:
                if (active) {
                    dx += (cellWidth - leftHighlight.getWidth()) / 2;
                    dy += (cellHeight - leftHighlight.getHeight()) / 2;
                    leftHighlight.draw(g, dx, dy);
                } else {
                    dx += (cellWidth - arrowLeftButton.getWidth()) / 2;
                    dy += (cellHeight - arrowLeftButton.getHeight()) / 2;
                    arrowLeftButton.draw(g, dx, dy);
                }
                break;
            case 1:
                if (active) {
                    dx += (cellWidth - rightHighlight.getWidth()) / 2;
                    dy += (cellHeight - rightHighlight.getHeight()) / 2;
                    rightHighlight.draw(g, dx, dy);
                } else {
                    dx += (cellWidth - arrowRightButton.getWidth()) / 2;
                    dy += (cellHeight - arrowRightButton.getHeight()) / 2;
                    arrowRightButton.draw(g, dx, dy);
                }
                break;
            case 2:
                if (active) {
                    dx += (cellWidth - upHighlight.getWidth()) / 2;
                    dy += (cellHeight - upHighlight.getHeight()) / 2;
                    upHighlight.draw(g, dx, dy);
                } else {
                    dx += (cellWidth - okButton.getWidth()) / 2;
                    dy += (cellHeight - okButton.getHeight()) / 2;
                    okButton.draw(g, dx, dy);
                }
                break;
            case 3:
                if (active) {
                    dx += (cellWidth - downHighlight.getWidth()) / 2;
                    dy += (cellHeight - downHighlight.getHeight()) / 2;
                    downHighlight.draw(g, dx, dy);
                } else {
                    dx += (cellWidth - cancelButton.getWidth()) / 2;
                    dy += (cellHeight - cancelButton.getHeight()) / 2;
                    cancelButton.draw(g, dx, dy);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Draws nothing until ready. The cells come first, then the panel box, frame, item sprite,
     * column title and name, then the available or unavailable block, and last the arrow widgets
     * and, in detail mode, the item list on top.
     */
    public static void paint(Canvas canvas) {
        if (!ready) return;
        Graphics g = canvas.getGraphics();
        boolean detail = GameEngine.isPaused();
        int ox = 0;
        int oy = 0;
        if (detail) {
            int dx = iconStartX;
            int dy = iconStartY;
            // Unselected cells shift right by the selector's extra width, so both images share a
            // right edge.
            int adjustX = selectorIcon.getWidth() - itemIcon.getWidth();
            for (int i = 0; i < 4; i++) {
                boolean selected = false;
                dx = iconStartX;
                dy = iconStartY + i * (cellHeight + cellGap);
                if (selectedIndex == i) {
                    selected = true;
                }
                if (selected) selectorIcon.draw(g, dx, dy); else itemIcon.draw(g, dx + adjustX, dy);
                drawSlotButton(g, dx, dy, i, selected);
            }
        } else {
            int dx = iconStartX;
            int dy = iconStartY;
            for (int i = 0; i < 4; i++) {
                boolean selected = false;
                dx = iconStartX + i * cellWidth;
                dy = iconStartY;
                if (selectedIndex == i) {
                    selected = true;
                }
                if (selected) selectorIcon.draw(g, dx, dy); else itemIcon.draw(g, dx, dy);
                drawSlotButton(g, dx, dy, i, selected);
            }
        }
        // Drawn after the cells, covering the panel rectangle.
        Assets.paintSliceBox(canvas, titleBanner, false, titleOffset, panelX, panelY, panelWidth, panelHeight);
        if (selectedIsAvailable) {
            Assets.paintNineSlice(panelFrame, centerX - panelInnerWidth / 2, centerY - panelFrame.getHeight() / 2, panelInnerWidth);
        } else {
            Assets.paintNineSlice(panelFrameAlt, centerX - panelInnerWidth / 2, centerY - panelFrameAlt.getHeight() / 2, panelInnerWidth);
        }
        // Every per-column array below is read at the current column's row.
        int idx = selectedIndices[selectedIndex];
        Sprite sp = null;
        switch (selectedIndex) {
            case 0:
                sp = slotSprites0[idx];
                break;
            case 1:
                sp = slotSprites1[idx];
                break;
            case 2:
                sp = slotSprites2[idx];
                break;
            case 3:
                sp = slotSprites3[idx];
                break;
            default:
                break;
        }
        int spriteX = 0;
        // Centring uses rect 0's width when the sprite has one, otherwise the full image width.
        if (sp.getRect(0) != null) {
            Dimensions d = sp.getRect(0);
            spriteX = centerX - d.width / 2;
        } else {
            spriteX = centerX - sp.getWidth() / 2;
        }
        // The sprite sits below the frame top by rect 4's height, or rect 2's when rect 4 is
        // absent.
        Dimensions fb = panelFrame.getRect(4);
        if (fb == null) fb = panelFrame.getRect(2);
        int spriteY = centerY - panelFrame.getHeight() / 2;
        sp.draw(g, spriteX, spriteY + fb.height);
        Font2 font = DCmDollars.getTitleStyle();
        String txt = null;
        switch (selectedIndex) {
            case 0:
                txt = headerText0;
                break;
            case 1:
                txt = headerText1;
                break;
            case 2:
                txt = headerText2;
                break;
            case 3:
                txt = headerText3;
                break;
            default:
                break;
        }
        if (txt != null) {
            font.drawString(g, txt, textX, textY + 5, 17);
        }
        switch (selectedIndex) {
            case 0:
                txt = itemNames0[selectedIndices[selectedIndex]];
                break;
            case 1:
                txt = itemNames1[selectedIndices[selectedIndex]];
                break;
            case 2:
                txt = itemNames2[selectedIndices[selectedIndex]];
                break;
            case 3:
                txt = itemNames3[selectedIndices[selectedIndex]];
                break;
            default:
                break;
        }
        Font2 font1 = DCmDollars.getBodyStyle();
        // The name sits one body-font line above the bottom of the frame's rect-2 margin.
        fb = panelFrame.getRect(2);
        int marginY = fb.height;
        int labelX = centerX;
        int labelY = centerY - panelFrame.getHeight() / 2 + marginY - font1.getHeight();
        if (txt != null) {
            font1.drawString(g, txt, labelX, labelY, 17);
        }
        if (selectedIsAvailable) {
            Font2 font2 = DCmDollars.getBodyStyle();
            switch (selectedIndex) {
                case 0:
                    txt = itemDetails0[selectedIndices[selectedIndex]];
                    break;
                case 1:
                    txt = itemDetails1[selectedIndices[selectedIndex]];
                    break;
                case 2:
                    txt = itemDetails2[selectedIndices[selectedIndex]];
                    break;
                case 3:
                    txt = itemDetails3[selectedIndices[selectedIndex]];
                    break;
                default:
                    break;
            }
            // The help icon shows only in free navigation, the only mode where tapping it acts.
            if (LevelFlow.isTransitioning()) {
                helpIcon.draw(g, helpX, helpY);
            }
            if (txt != null) {
                // With text, the coin is drawn at the text's horizontal middle: left margin plus
                // coinOffset plus half the string width, while the text starts at that margin.
                int costX = centerX - panelInnerWidth / 2 + coinOffset + font2.stringWidth(txt) / 2;
                int iconY = centerY - panelFrame.getHeight() / 2 + marginY + 10 + coinIcon.getHeight() / 2;
                coinIcon.draw(g, costX, iconY);
                // These locals shadow the static textX and textY, which remain the title anchor.
                int textY = iconY - font2.getHeight() / 2;
                int textX = centerX - panelInnerWidth / 2 + coinOffset;
                font2.drawString(g, txt, textX, textY, 20);
            } else {
                // Without bonus text, the coin sits half its width inside the same margin on the
                // same row.
                int iconX = centerX - panelInnerWidth / 2 + coinOffset + coinIcon.getWidth() / 2;
                int iconY = centerY - panelFrame.getHeight() / 2 + marginY + 10 + coinIcon.getHeight() / 2;
                coinIcon.draw(g, iconX, iconY);
            }
            // Stats are right-aligned: the block ends coinOffset inside the inner panel's right
            // edge, sellIcon sits 5 pixels left of it, and both centre on the coin row.
            int sellX = centerX + panelInnerWidth / 2 - coinOffset - statWidth - 5 - sellIcon.getWidth();
            int sellY = centerY - panelFrame.getHeight() / 2 + marginY + 10 + coinIcon.getHeight() / 2 - sellIcon.getHeight() / 2;
            sellIcon.draw(g, sellX, sellY);
            int statX = centerX + panelInnerWidth / 2 - coinOffset - statWidth;
            int statY = centerY - panelFrame.getHeight() / 2 + marginY + 10 + coinIcon.getHeight() / 2 - statBar.getFrameHeight(0) / 2;
            // Three frames: one picked by selectedItem.getWidth(), separator 13, one picked by
            // selectedItem.getHeight(); statX advances by the width of each frame drawn.
            statBar.setFrame(selectedItem.getWidth());
            statBar.draw(g, statX, statY);
            statX += statBar.getFrameWidth(selectedItem.getWidth());
            statBar.setFrame(13);
            statBar.draw(g, statX, statY);
            statX += statBar.getFrameWidth(13);
            statBar.setFrame(selectedItem.getHeight());
            statBar.draw(g, statX, statY);
            int labelX2 = centerX - panelInnerWidth / 2;
            // Cost bar: its bottom is 30 pixels plus labelGap above the frame bottom, 5 lower in
            // the paused layout, and gy below is that same bottom edge.
            int labelY2 = centerY + panelFrame.getHeight() / 2 - 30 - labelGap - costIcon.getHeight();
            if (detail) labelY2 += 5;
            Assets.paintNineSlice(costIcon, labelX2, labelY2, panelInnerWidth);
            Sampler btn = null;
            switch (selectedIndex) {
                case 0:
                    btn = itemButtons0[selectedIndices[selectedIndex]];
                    break;
                case 1:
                    btn = itemButtons1[selectedIndices[selectedIndex]];
                    break;
                case 2:
                    btn = itemButtons2[selectedIndices[selectedIndex]];
                    break;
                case 3:
                    btn = itemButtons3[selectedIndices[selectedIndex]];
                    break;
                default:
                    break;
            }
            int gx = 0;
            int gy = centerY + panelFrame.getHeight() / 2 - 30 - labelGap;
            if (detail) gy += 5;
            int iconY2 = gy - costIcon.getHeight() / 2;
            // The footer bar is drawn at centerX on the cost bar's vertical middle.
            footerBar.draw(g, centerX, iconY2);
            if (btn != null) {
                // The price is drawn at the origin set here, centred vertically on the cost bar row.
                btn.setPosition(centerX, gy - costIcon.getHeight() / 2 - btn.source.getHeightLimit() / 2);
                btn.evaluate(-1, -1);
            }
            Font2 font3 = DCmDollars.getBodyStyle();
            // Buy tag: label width plus 10, centred, at descriptionY, the same formula as
            // computeDescriptionX.
            int tw = font3.stringWidth(buyLabel) + 10;
            int tx = centerX - tw / 2;
            int ty = descriptionY;
            Assets.paintNineSlice(priceTag, tx, ty, tw);
            int textX2 = centerX;
            int textY2 = ty + labelGap / 2 - font3.getHeight() / 2;
            font3.drawString(g, buyLabel, textX2, textY2, 17);
        } else {
            // Unavailable item: the money icon centres on the panel, using rect 0's size when
            // present.
            Dimensions mb = moneyIcon.getRect(0);
            int moneyX = 0;
            int moneyY = 0;
            if (mb == null) {
                moneyX = centerX - (moneyIcon.getWidth() >> 1);
                moneyY = centerY - (moneyIcon.getHeight() >> 1);
            } else {
                moneyX = centerX - (mb.width >> 1);
                moneyY = centerY - (mb.height >> 1);
            }
            moneyIcon.draw(g, moneyX, moneyY);
            Font2 font4 = DCmDollars.getBodyStyle();
            int tw = font4.stringWidth(sellLabel) + 10;
            int tx = centerX - tw / 2;
            int ty = descriptionY;
            Assets.paintNineSlice(priceTagAlt, tx, ty, tw);
            int textX3 = centerX;
            int textY3 = ty + labelGap / 2 - font4.getHeight() / 2;
            font4.drawString(g, sellLabel, textX3, textY3, 17);
            switch (selectedIndex) {
                case 0:
                    txt = itemCosts0[selectedIndices[selectedIndex]];
                    break;
                case 1:
                    txt = itemCosts1[selectedIndices[selectedIndex]];
                    break;
                case 2:
                    txt = itemCosts2[selectedIndices[selectedIndex]];
                    break;
                case 3:
                    txt = itemCosts3[selectedIndices[selectedIndex]];
                    break;
                default:
                    break;
            }
            // The requirement text sits one body line above the tag.
            if (txt != null) {
                Font2 font5 = DCmDollars.getBodyStyle();
                font5.drawString(g, txt, centerX, descriptionY - font5.getHeight(), 17);
            }
        }
        Assets.paintArrows(canvas);
        if (inDetailMode) Assets.paintItemList(canvas);
    }
    /**
     * Only records requests or moves the selection; exit and close take effect in tick. With a
     * menu open only type 1 code 3 counts, and in detail mode type 1 code 3 or key 53 closes the
     * list. Everything else needs code 0.
     */
    public static void handleKey(int type, int code, int key) {
        boolean moved = false;
        if (GameEngine.hasMenu()) {
            if (code == 3 && type == 1) { exitRequested = true; return; }
            return;
        }
        if (inDetailMode && !detailCloseRequested) {
            if ((code == 3 && type == 1) || (code == 0 && key == 53)) { detailCloseRequested = true; return; }
            return;
        }
        if (code != 0) return;
        boolean detail = GameEngine.isPaused();
        // Keys 52 and 54 change the row in the paused layout and the column in the row layout,
        // both with the top arrow; keys 50 and 56 do the opposite with the bottom arrow. Rows stop
        // at the ends and need free navigation; columns wrap from 3 to 0 and back.
        if (key == 52) {
            if (detail) {
                if (LevelFlow.isTransitioning()) {
                    if (selectedIndices[selectedIndex] > 0) { selectedIndices[selectedIndex]--; Assets.decrementTopArrow(); moved = true; }
                } else return;
            } else {
                // Outside free navigation the column follows LevelFlow's state: 10 ignores the
                // key, 23 jumps to column 2 and sets state 0x18 (24), 24 jumps to column 0 and
                // sets 0x17 (23); other states keep the column but still move the arrow.
                if (LevelFlow.isTransitioning()) {
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = 3;
                } else {
                    switch (LevelFlow.getState()) {
                        case 10: return;
                        case 23:
                            selectedIndex = 2;
                            LevelFlow.setState(((byte) 0x18), true);
                            break;
                        case 24:
                            selectedIndex = 0;
                            LevelFlow.setState(((byte) 0x17), true);
                            break;
                        default:
                            break;
                    }
                }
                Assets.decrementTopArrow();
                moved = true;
            }
        } else if (key == 54) {
            if (detail) {
                if (LevelFlow.isTransitioning()) {
                    if (selectedIndices[selectedIndex] < selectionCount - 1) { selectedIndices[selectedIndex]++; Assets.incrementTopArrow(); moved = true; }
                } else return;
            } else {
                if (LevelFlow.isTransitioning()) {
                    selectedIndex++;
                    if (selectedIndex > 3) selectedIndex = 0;
                } else {
                    switch (LevelFlow.getState()) {
                        case 10: return;
                        case 23:
                            selectedIndex = 2;
                            LevelFlow.setState(((byte) 0x18), true);
                            break;
                        case 24:
                            selectedIndex = 0;
                            LevelFlow.setState(((byte) 0x17), true);
                            break;
                        default:
                            break;
                    }
                }
                Assets.incrementTopArrow();
                moved = true;
            }
        } else if (key == 50) {
            if (detail) {
                if (LevelFlow.isTransitioning()) {
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = 3;
                } else {
                    switch (LevelFlow.getState()) {
                        case 10: return;
                        case 23:
                            selectedIndex = 2;
                            LevelFlow.setState(((byte) 0x18), true);
                            break;
                        case 24:
                            selectedIndex = 0;
                            LevelFlow.setState(((byte) 0x17), true);
                            break;
                        default:
                            break;
                    }
                }
                Assets.decrementBottomArrow();
                moved = true;
            } else {
                if (LevelFlow.isTransitioning()) {
                    if (selectedIndices[selectedIndex] > 0) { selectedIndices[selectedIndex]--; Assets.decrementBottomArrow(); moved = true; }
                } else return;
            }
        } else if (key == 56) {
            if (detail) {
                if (LevelFlow.isTransitioning()) {
                    selectedIndex++;
                    if (selectedIndex > 3) selectedIndex = 0;
                } else {
                    switch (LevelFlow.getState()) {
                        case 10: return;
                        case 23:
                            selectedIndex = 2;
                            LevelFlow.setState(((byte) 0x18), true);
                            break;
                        case 24:
                            selectedIndex = 0;
                            LevelFlow.setState(((byte) 0x17), true);
                            break;
                        default:
                            break;
                    }
                }
                Assets.incrementBottomArrow();
                moved = true;
            } else {
                if (LevelFlow.isTransitioning()) {
                    if (selectedIndices[selectedIndex] < selectionCount - 1) { selectedIndices[selectedIndex]++; Assets.incrementBottomArrow(); moved = true; }
                } else return;
            }
        }
        // refreshSelection reloads the count, cursor and item for the new position.
        if (moved) refreshSelection();
    }
    /**
     * Ignored while the item list is open unless a close is already pending; an event already
     * marked consumed is also skipped.
     */
    public static void handlePointer(InputEvent ev, GameEngine engine) {
        boolean moved = false;
        if (inDetailMode && !detailCloseRequested) return;
        if (!ev.consumed) {
            int tx = ev.currentX();
            int ty = ev.currentY();
            int pt = ev.getEventType();
            // Events 1000, 1101 and 1302 are handled, but arrow and cell hits only on 1000.
            if (pt == 1000 || pt == 1101 || pt == 1302) {
                if (pt == 1000) {
                    int arrowHit = Assets.hitTestArrow(tx, ty);
                    if (arrowHit != 0) {
                        switch (arrowHit) {
                            case 1:
                                // Arrow hits 1 to 4 reuse the key path as keys 54, 52, 50 and 56.
                                handleKey(0, 0, 54);
                                break;
                            case 2:
                                handleKey(0, 0, 52);
                                break;
                            case 3:
                                handleKey(0, 0, 50);
                                break;
                            case 4:
                                handleKey(0, 0, 56);
                                break;
                            default:
                                break;
                        }
                        ev.consumed = true;
                        return;
                    }
                    int touchX = tx;
                    int touchY = ty;
                    int slot = -1;
                    boolean detail = GameEngine.isPaused();
                    // Cells are hit-tested where paint draws unselected cells; in the paused
                    // layout every test uses x = iconStartX + adjustX with the cell's own y.
                    if (detail) {
                        int dx = iconStartX;
                        int dy = iconStartY;
                        int adjustX = selectorIcon.getWidth() - itemIcon.getWidth();
                        for (int i = 0; i < 4; i++) {
                            int checkX = dx + adjustX;
                            if (Assets.hitTestSprite(itemIcon, checkX, iconStartY + i * (cellHeight + cellGap), touchX, touchY)) {
                                slot = i;
                                break;
                            }
                        }
                    } else {
                        int dx = iconStartX;
                        int dy = iconStartY;
                        for (int i = 0; i < 4; i++) {
                            int checkX = iconStartX + i * cellWidth;
                            if (Assets.hitTestSprite(itemIcon, checkX, dy, touchX, touchY)) {
                                slot = i;
                                break;
                            }
                        }
                    }
                    if (slot != -1) {
                        if (LevelFlow.isTransitioning()) {
                            // A tap jumps straight to the tapped column and steps the top arrow
                            // one notch toward it, whatever the distance.
                            if (selectedIndex < slot) { selectedIndex = slot; Assets.incrementTopArrow(); }
                            else if (selectedIndex > slot) { selectedIndex = slot; Assets.decrementTopArrow(); }
                            moved = true;
                        } else {
                            // Outside free navigation a tap only takes the expected column: 2 in
                            // state 23, 0 in state 24, with the same state switch as the keys.
                            switch (LevelFlow.getState()) {
                                case 10: return;
                                case 23:
                                    if (slot == 2) { selectedIndex = 2; moved = true; LevelFlow.setState(((byte) 0x18), true); }
                                    break;
                                case 24:
                                    if (slot == 0) { selectedIndex = 0; moved = true; LevelFlow.setState(((byte) 0x17), true); }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (moved) refreshSelection();
                        ev.consumed = true;
                        return;
                    }
                }
                // bx holds the y and by the x, and containsPoint receives them as by, bx, so it is
                // given the touch x then y.
                int bx = ty;
                int by = tx;
                int action = 0;
                if (selectedIsAvailable) {
                    Font2 price = DCmDollars.getBodyStyle();
                    int pw = price.stringWidth(buyLabel) + 10;
                    int ph = priceTag.getHeight();
                    int px = centerX - pw / 2;
                    // Buy area: the tag width from buyLabel and the tag height, with its top 20
                    // pixels plus labelGap above the frame bottom.
                    int py = centerY + panelFrame.getHeight() / 2 - 20 - labelGap;
                    if (Assets.containsPoint(px, py, pw, ph, by, bx)) {
                        action = 2;
                    } else if (!inDetailMode) {
                        int iw = helpIcon.getWidth() + 10;
                        int ih = helpIcon.getHeight() + 10;
                        if (Assets.containsPoint(helpX - 5, helpY - 5, iw, ih, by, bx)) {
                            action = 1;
                        }
                    }
                }
                if (action == 0) return;
                // Buy acts on events 1101 and 1302 through engine.onInput(20, 3, 0), in free
                // navigation or in states 10 and 24; help acts on press, only in free navigation,
                // opening the item list for the selected item.
                if (pt != 1000 && action == 2) {
                    if (LevelFlow.isTransitioning()) {
                        engine.onInput(20, 3, 0);
                    } else {
                        switch (LevelFlow.getState()) {
                            case 10:
                            case 24:
                                engine.onInput(20, 3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (pt == 1000) {
                    if (action == 1 && LevelFlow.isTransitioning()) {
                        Assets.setupItems(selectedItem);
                        inDetailMode = true;
                        dirty = true;
                    }
                }
                // The event is consumed whenever a target was hit, even if the state let nothing
                // happen.
                ev.consumed = true;
            }
        }
    }
}
