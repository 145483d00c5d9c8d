/*
 * Builds and paints a five-row summary panel in small stages so loading can be spread over many
 * calls. init measures five panel images to size the rows and asks step(true) how many stages
 * exist. Each later step(false) call performs one pending stage (title, layout, caption, labels,
 * two icon sets, value bars) and returns; ready turns true on the call after all are done. paint
 * draws nothing until ready, and updateBars fills the five bars from coins, units, actor
 * capacities and plot value. All state is static, so reset makes layout and caption run again
 * while dispose drops every loaded object.
 */
import javax.microedition.lcdui.Graphics;

public final class GameClock {

    private static int totalYield;

    private static int panelWidth;
    private static int panelHeight;
    private static int rowHeight;

    /**
     * Set only by step once every stage is built; paint returns early until then.
     */
    private static boolean ready = false;
    /**
     * Counts step(false) calls since the last reset or dispose, including the call that sets
     * ready.
     */
    private static int tickCount;
    /**
     * Stage count from step(true) minus one, which is 8 for the stages counted there.
     */
    private static int lastStep;

    /**
     * These flags mark stages that leave no object to test for null; reset clears them so those
     * stages run again while loaded strings, icons and bars are reused.
     */
    private static boolean layoutDone = false;
    private static boolean labelDone = false;
    private static boolean buttonsDone = false;

    private static int rowY;
    private static int rowWidth;
    private static int listHeight;
    private static int itemHeight;

    private static String title;
    private static String caption;
    private static String[] labels;

    private static Sprite[] leftIcons;
    private static Sprite[] rightIcons;

    private static Sampler[] bars;
    private static NumberEncoder labelFont;

    private static Game game;
    
    public static boolean isReady() {
        return ready;
    }
    
    public static int getTickCount() {
        return tickCount;
    }

    public static int getLastStep() {
        return lastStep;
    }

    /**
     * Must run before step(false) and the yield methods: the layout stage reads rowHeight, paint
     * reads panelWidth, and the yield methods read game.
     */
    public static void init(Game game) {
        GameClock.game = game;

        int panelW = 0;
        int panelH = 0;

        panelW = Assets.loadImage(196664).getWidth();
        panelH = Assets.loadImage(196664).getHeight();

        // panelWidth and panelHeight end as the largest width and the largest height over the five
        // right-column images, taken separately, so they may come from different images.
        int altW = Assets.loadImage(196779).getWidth();
        int altH = Assets.loadImage(196779).getHeight();
        
        if (altW > panelW) {
            panelW = altW;
        }
        if (altH > panelH) {
            panelH = altH;
        }

        altW = Assets.loadImage(196741).getWidth();
        altH = Assets.loadImage(196741).getHeight();
        
        if (altW > panelW) {
            panelW = altW;
        }
        if (altH > panelH) {
            panelH = altH;
        }

        altW = Assets.loadImage(196693).getWidth();
        altH = Assets.loadImage(196693).getHeight();
        
        if (altW > panelW) {
            panelW = altW;
        }
        if (altH > panelH) {
            panelH = altH;
        }

        altW = Assets.loadImage(196854).getWidth();
        altH = Assets.loadImage(196854).getHeight();
        
        if (altW > panelW) {
            panelW = altW;
        }
        if (altH > panelH) {
            panelH = altH;
        }
        
        panelWidth = panelW;
        panelHeight = panelH;

        // rowHeight becomes the largest of the tallest panel image, the footer font height and the
        // height of the image used for the first left icon.
        if (panelH > DCmDollars.getFooterStyle().getHeight()) {
            rowHeight = panelH;
        } else {
            rowHeight = DCmDollars.getFooterStyle().getHeight();
        }


        int circleH = Assets.loadImage(196717).getHeight();
        if (circleH > rowHeight) {
            rowHeight = circleH;
        }

        // step(true) only counts stages and builds nothing: 1 for the title, 7 from
        // stepBuild(true) and 1 for the ready stage give 9.
        lastStep = step(true);
        lastStep--;
    }

    /**
     * With isInit false, each call runs the first stage still missing and returns 0, so a fresh
     * build takes nine calls: title and font, six stages in stepBuild, the call that sets
     * buttonsDone, then the call that sets ready.
     */
    public static int step(boolean isInit) {
        if (!isInit) {
            tickCount++;
        }

        int itemsDone = 0;

        if (isInit) {
            itemsDone++;
        } else if (title == null) {
            // labelFont is created with the title, before the bars stage that hands it to each
            // Sampler.
            title = Assets.getString(252);

            labelFont = new NumberEncoder(196777, true);
            return 0;
        }

        if (isInit) {
            itemsDone += stepBuild(true);
        } else if (!buttonsDone) {
            stepBuild(false);
            return 0;
        }

        if (isInit) {
            itemsDone++;
            return itemsDone;
        }

        ready = true;
        return 0;
    }

    /**
     * Every stage returns right after doing its work, so one call never builds two stages; the
     * isInit path adds one per stage, 7 in all.
     */
    private static int stepBuild(boolean isInit) {
        int width = Screen.getWidth();
        int height = Screen.getHeight();
        int itemsDone = 0;
        
        // layout
        if (isInit) {
            itemsDone++;
        } else if (!layoutDone) {
            // Example with a 240x320 screen, rowHeight 30 and a 20 pixel title: rowWidth is 232,
            // listHeight is 170, and rowY is (320 + 10 + 20 - 170) / 2 = 90.
            rowWidth = width * 29 / 30;
            listHeight = rowHeight * 5 + 20;
            rowY = (height + 10 + DCmDollars.getTitleStyle().getHeight() - listHeight) / 2;
            layoutDone = true;
            return 0;
        }

        if (isInit) {
            itemsDone++;
        } else if (!labelDone) {
            // The caption is fetched once per build and is refreshed again by updateBars.
            caption = GameConfig.getLabelText();
            labelDone = true;
            return 0;
        }

        if (isInit) {
            itemsDone++;
        } else if (labels == null) {
            labels = new String[5];

            labels[0] = Assets.getString(256);
            labels[1] = Assets.getString(277);
            labels[2] = Assets.getString(257);
            labels[3] = Assets.getString(258);
            labels[4] = Assets.getString(254);
            return 0;
        }

        // load icons
        if (isInit) {
            itemsDone++;
        } else if (leftIcons == null) {
            leftIcons = new Sprite[5];

            leftIcons[0] = new Sprite();
            Assets.loadImage(196717).copyTo(leftIcons[0]);

            leftIcons[1] = new Sprite();
            Assets.loadImage(196802).copyTo(leftIcons[1]);

            leftIcons[2] = new Sprite();
            Assets.loadImage(196825).copyTo(leftIcons[2]);

            leftIcons[3] = new Sprite();
            Assets.loadImage(196802).copyTo(leftIcons[3]);

            leftIcons[4] = new Sprite();
            Assets.loadImage(196747).copyTo(leftIcons[4]);
            
            // itemHeight comes from the first left icon and sets the row pitch in paint,
            // itemHeight plus 5.
            itemHeight = leftIcons[0].getHeight();
            return 0;
        }

        if (isInit) {
            itemsDone++;
        } else if (rightIcons == null) {
            rightIcons = new Sprite[5];

            rightIcons[0] = new Sprite();
            Assets.loadImage(196664).copyTo(rightIcons[0]);
            
            rightIcons[1] = new Sprite();
            Assets.loadImage(196779).copyTo(rightIcons[1]);
            
            rightIcons[2] = new Sprite();
            Assets.loadImage(196741).copyTo(rightIcons[2]);
            
            rightIcons[3] = new Sprite();
            Assets.loadImage(196693).copyTo(rightIcons[3]);
            
            rightIcons[4] = new Sprite();
            Assets.loadImage(196854).copyTo(rightIcons[4]);

            return 0;
        }

        // build bars
        if (isInit) {
            itemsDone++;
        } else if (bars == null) {
            // Each bar reads labelFont, so this stage relies on the title stage having created it.
            bars = new Sampler[5];
            for (int i = 0; i < bars.length; i++) {
                bars[i] = new Sampler(100, 1);
                bars[i].setAnchor(24);
                bars[i].setSource(labelFont);
            }
            return 0;
        }
        
        if (isInit) {
            itemsDone++;
            return itemsDone;
        }

        // Reaching this point means every stage was already done; the call still returns 0 and
        // step needs one more call to set ready.
        buttonsDone = true;
        return 0;
    }

    /**
     * Rows start at rowY with rightX as their left edge and step down by itemHeight plus 5; inside
     * each row the icon is centred 10 plus half of panelWidth in, the label starts 20 plus
     * panelWidth in, and the bar sits 10 in from the right end.
     */
    public static void paint(Canvas canvas) {
        if (!ready) {
            return;
        }

        int rightX, rightY;
        int leftX, leftY;
        int iconX, iconY;
        int labelX, barX;
        int barBuf, barCount;
        Font2 font;

        DCmDollars.getTitleStyle().drawText(canvas.getGraphics(), title, Screen.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
        
        Graphics graphics = canvas.getGraphics();

        // barCount first holds the screen width for centring the caption and is later reused as
        // each row's y.
        barCount = Screen.getWidth();

        boolean paused = GameEngine.isPaused();

        rightX = (Screen.getWidth() - rowWidth) / 2;
        rightY = rowY;

        font = DCmDollars.getBodyStyle();
        // When not paused the caption sits 10 pixels higher above the first row.
        font.drawText(graphics, caption, barCount / 2, (paused) ? (rowY - font.getHeight()) : (rowY - 10 - font.getHeight()), Graphics.TOP | Graphics.HCENTER);

        leftX = rightX;
        leftY = rightY;
        
        if (leftIcons != null) {
            for (int i = 0; i < leftIcons.length; i++) {
                Assets.paintNineSlice(leftIcons[i], leftX, leftY, rowWidth);
                leftY += itemHeight + 5;
            }
        }

        iconX = leftX + 10 + panelWidth / 2;
        iconY = rightY + itemHeight / 2;
        
        if (rightIcons != null) {
            for (int i = 0; i < rightIcons.length; i++) {
                rightIcons[i].draw(graphics, iconX, iconY);
                iconY += itemHeight + 5;
            }
        }

        font = DCmDollars.getCaptionStyle();
        barBuf = font.getHeight();

        labelX = rightX + 20 + panelWidth;

        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                // Each label is centred on its row: row 2 with itemHeight 30 and font height 12
                // gives rowY + 15 + 70 - 6, that is rowY + 79.
                barCount = rightY + itemHeight / 2 + i * (itemHeight + 5) - barBuf / 2;
                font.drawText(graphics, labels[i], labelX, barCount, Graphics.TOP | Graphics.LEFT);
            }
        }

        barX = rightX + rowWidth - 10;

        if (bars != null) {
            for (int i = 0; i < bars.length; i++) {
                barCount = rightY + itemHeight / 2 + i * (itemHeight + 5) - labelFont.getHeightLimit() / 2;
                bars[i].evaluate(barX, barCount);
            }
        }
    }

    /**
     * Loaded objects stay, so after reset step needs only four calls to be ready again: layout,
     * caption, the buttonsDone call and the ready call.
     */
    public static void reset() {
        layoutDone = false;
        labelDone = false;
        buttonsDone = false;
        rowY = 0;
        tickCount = 0;
        ready = false;
    }
    
    /**
     * Unlike reset, this drops every loaded object, so the next build runs all nine stages; icons
     * are released before their references are cleared.
     */
    public static void dispose() {
        title = null;
        caption = null;
        labels = null;

        labelFont = null;

        if (bars != null) {
            for (int i = 0; i < bars.length; i++) {
                if (bars[i] != null) {
                    bars[i] = null;
                }
            }
            bars = null;
        }

        if (leftIcons != null) {
            for (int i = 0; i < leftIcons.length; i++) {
                if (leftIcons[i] != null) {
                    leftIcons[i].release();
                    leftIcons[i] = null;
                }
            }
            leftIcons = null;
        }

        if (rightIcons != null) {
            for (int i = 0; i < rightIcons.length; i++) {
                if (rightIcons[i] != null) {
                    rightIcons[i].release();
                    rightIcons[i] = null;
                }
            }
            rightIcons = null;
        }

        layoutDone = false;
        labelDone = false;
        buttonsDone = false;
        rowY = 0;
        tickCount = 0;
        ready = false;

        System.gc();
    }

    /**
     * Sums getFrame over level 4 actors in state 4 or 1 and stores it for getTotalYield, which
     * keeps that value until this runs again.
     */
    public static void computeTotalYield() {
        int total = 0;
        ObjectList sprites = game.getSpriteList();
        Actor obj;
        for (int i = sprites.size - 1; i >= 0; i--) {
            obj = sprites.objects[i];
            if (obj.getLevel() == 4 && (obj.getState() == 4 || obj.getState() == 1)) {
                total += obj.getFrame();
            }
        }
        totalYield = total;
    }

    public static int getTotalYield() {
        return totalYield;
    }

    /**
     * Only level 1 actors get the added bonus; every other actor is skipped.
     */
    public static void addYield(int num) {
        ObjectList sprites = game.getSpriteList();
        Actor obj;
        for (int i = sprites.size - 1; i >= 0; i--) {
            obj = sprites.objects[i];
            if (obj.getLevel() != 1) {
                continue;
            }
            obj.setBonus(obj.getBonus() + num, false);
        }
    }
    
    /**
     * bars must already exist, so this is valid only after the bars stage. Rows: 0 coins, 1 unit
     * count times unit price, 2 capacities of level 1, 2 and 4 actors, 3 plot value, 4 the sum of
     * the other four.
     */
    public static void updateBars(ObjectList sprites) {
        String label = GameConfig.getLabelText();
        caption = label;
        
        int buildingsValue = 0;
        
        System.out.println("getPlotCount() " + LevelGrid.tileCount);
        // This starts from tileCount times the plot price, and level 3 capacities are added on top.
        int plotsValue = LevelGrid.tileCount * StateController.getPlotPrice();

        Actor obj;

        for (int i = sprites.size - 1; i >= 0; i--) {
            obj = sprites.objects[i];

            switch (obj.getLevel()) {
                
                case 1:
                case 2:
                case 4: {
                    // A level 1, 2 or 4 actor counts once if it is not idle and either has an
                    // animation id or has no target; idle actors never count.
                    if (obj.getAnimId() != -1 && !obj.isIdle()) {
                        buildingsValue += obj.getCapacity();
                    } else if (!obj.hasTarget() && !obj.isIdle()) {
                        buildingsValue += obj.getCapacity();
                    }
                    if (obj.getAnimId() != -1) {
                    }
                    break;
                }
                    
                case 3: {
                    plotsValue += obj.getCapacity();
                    break;
                }
                
                default: {
                    break;
                }
            }
        }
        
        int coins = GameConfig.getCoinBalance();
        int starsValue = GameConfig.getUnitCount() * GameConfig.getUnitPrice();
        
        bars[0].setValue(coins);
        bars[1].setValue(starsValue);
        bars[2].setValue(buildingsValue);
        bars[3].setValue(plotsValue);
        // Example: coins 500, three units at 100, buildings 200 and plots 400 give a total of
        // 1400.
        bars[4].setValue(coins + starsValue + buildingsValue + plotsValue);
    }

}
