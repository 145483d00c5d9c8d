/*
 * Runs a scripted, step-by-step level sequence as a static state machine keyed by the byte
 * `state`. setState does the per-state setup: it opens a hint menu, sets the engine flags, marks
 * tiles and moves the cursor, and it records the previous state. update turns buffered key or fire
 * input into one pending step forward. It also runs state 1, a timed status screen that afterwards
 * picks the next state from previousState. Callbacks such as onKey, onEvent, onSlotClicked and
 * onBuildingPlaced move the flow between states. writeState and readState save and restore
 * progress. init must run before update or render, initCursor must run after init, and state 30
 * freezes the whole class.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelFlow
{
    /**
     * Milliseconds spent on the status screen (state 1). Each caller that enters state 1 sets it
     * to 0 first, and the 28 to 30 step also clears it.
     */
    private static int tickCounter = 0;
    /**
     * The actor that the flow selects. It is set by setHero, by initCursor and by onBuildingPlaced
     * for parent id 0. It is then selected in update when the flow reaches state 18.
     */
    private static Actor hero;
    /**
     * Created only in initCursor. The moveCursorTo methods call it without a null check, so
     * initCursor must run before any state or event that moves the cursor.
     */
    private static Actor cursor;
    /**
     * A value of -1 means the flow is suspended, dismissed or completed. update and render do
     * nothing while it holds.
     */
    public static byte state;
    /**
     * Written only when setState actually changes the state. update reads it after the status
     * screen to decide where to go next.
     */
    private static byte previousState;
    /**
     * Resource ids passed to Assets.loadImage in init and to ResourceCache.unload when state 30 is
     * entered. Their index order is the order of icons.
     */
    private static final int[] iconIds = {
        196772, 196646, 196728, 196692, 196821, 196750 };
    /**
     * Indexed like iconIds. render uses index 2, 3 and 5. reset sets it to null, so init must run
     * again before update or render.
     */
    private static Sprite[] icons;
    /**
     * Sizes cached in init, parallel to icons. render asks the sprites for their width directly.
     */
    private static int[] iconWidths;
    private static int[] iconHeights;
    /**
     * String 229, drawn centred while state 1 is showing.
     */
    private static String statusText;
    private static Game game;
    private static Actor townHall;
    /**
     * A value of -1 means no key is buffered. update only acts on key code 1, and it discards any
     * other code after a single frame.
     */
    private static int pendingKey;
    /**
     * Set by onKeyEvent only while the engine has a menu open. It is consumed by the next update.
     */
    private static boolean fireRequested;
    /**
     * dismissed, completed and suspended are each set together with state = -1 and polled through
     * their getters. returnToMenu, enterState23 and resume clear them again.
     */
    private static boolean dismissed;
    private static boolean completed;
    private static boolean suspended;
    /**
     * Set from buffered input. The state table in update acts on it on a later frame and then
     * clears it.
     */
    private static boolean pendingTransition = false;
    /**
     * Its value, 20, equals the number of hint ids that loadHint accepts (0 to 19).
     */
    public static int hintCount = 20;
    /**
     * Together with startRows this makes eight tiles, a 4 by 2 block from column 43 to 46 and row
     * 28 to 29. setStartLayout hands them to setSceneTiles.
     */
    private static final int[] startColumns =
    { 43, 44, 45, 46, 43, 44, 45, 46 };
    private static final int[] startRows =
    { 28, 28, 28, 28, 29, 29, 29, 29 };
    /**
     * The origin equals the first start tile (43, 28).
     */
    private static final int originX = 43;
    private static final int originY = 28;
    /**
     * Two tiles, (48, 32) and (48, 33). They are marked in state 5 and are the slots for
     * onSlotClicked. The first one is also the target of moveCursorToExit and the tile initCursor
     * searches for the hero.
     */
    private static final int[] exitColumns =
    { 48, 48 };
    private static final int[] exitRows =
    { 32, 33 };
    /**
     * Counts clicks in state 7. The second click ends the step. readState rebuilds it from
     * slotFilled.
     */
    private static int clickCount = 0;
    private static boolean[] slotFilled =
    { false, false };
    /**
     * The alternate slot tiles (47, 34) and (48, 34), marked in state 12 and used by
     * onAltSlotClicked in state 14.
     */
    private static final int[] altColumns =
    { 47, 48 };
    private static final int[] altRows =
    { 34, 34 };
    private static int altClickCount = 0;
    private static boolean[] altSlotFilled =
    { false, false };
    /**
     * One tile, (47, 33). It is marked in state 21, it is where moveCursorToEnd goes, and
     * onBuildingPlaced checks it for parent id 27.
     */
    private static final int[] endColumns =
    { 47 };
    private static final int[] endRows =
    { 33 };

    public static void setHero(Actor b)
    {
        hero = b;
    }

    public static Sprite[] getIcons()
    {
        return icons;
    }

    /**
     * Loads one sprite per icon id and caches its size. It must run before update or render touch
     * icons.
     */
    public static void init(Game game)
    {
        LevelFlow.game = game;
        icons = new Sprite[iconIds.length];
        iconWidths = new int[iconIds.length];
        iconHeights = new int[iconIds.length];
        for (int i = 0; i < icons.length; i++)
        {
            // Each loaded sprite is kept in icons at the same index as its id, then measured once.
            icons[i] = Assets.loadImage(iconIds[i]);
            iconWidths[i] = icons[i].getWidth();
            iconHeights[i] = icons[i].getHeight();
        }
        // Loading the status text here means reloadStatusTextNow only has to re-read the one
        // string.
        loadStatusText();
    }

    public static boolean isDismissed()
    {
        return dismissed;
    }

    public static boolean isCompleted()
    {
        return completed;
    }

    public static boolean isSuspended()
    {
        return suspended;
    }

    public static void suspend()
    {
        // Setting state to -1 directly skips setState, so no menu is closed and no previousState
        // is recorded.
        suspended = true;
        state = -1;
    }

    public static void returnToMenu()
    {
        // setState runs first and the flag is cleared after it. setState does not touch dismissed.
        setState((byte) 10, true);
        dismissed = false;
    }

    public static void enterState23()
    {
        setState((byte) 23, true);
        completed = false;
    }

    public static void resume()
    {
        // Entering state 20 turns off camera recentring. The suspended flag is cleared afterwards.
        setState((byte) 20, true);
        suspended = false;
    }

    public static int update(int dt)
    {
        // Nothing advances in state 30 or while the state is -1. Both branches return -1.
        if (!isTransitioning() && state != -1)
        {
            // A frame with buffered input does only this. It consumes the input, maybe sets
            // pendingTransition, and returns before icons animate. The step itself happens on the
            // next frame: a fire on frame N advances on frame N+1.
            if (pendingKey != -1 || fireRequested)
            {
                switch (pendingKey)
                {
                case 1:
                    pendingTransition = true;
                    break;
                default:
                    break;
                }
                if (fireRequested)
                {
                    pendingTransition = true;
                }
                pendingKey = -1;
                fireRequested = false;
                return -1;
            }
            // Each icon advances by the same frame time dt.
            for (int i = 0; i < icons.length; i++)
            {
                icons[i].advance(dt);
            }
            // In states 15, 16 and 17, the hero reaching actor state 4 or 1 makes it the selected
            // unit and jumps straight to state 18.
            if (hero != null && (state == 17 || state == 16 || state == 15)
                    && (hero.getState() == 4 || hero.getState() == 1))
            {
                GameEngine.setSelectedUnit(hero);
                setState((byte) 18, true);
            }
            // Moves from a menu state to its follow-up. States without a case here keep their
            // state, but the pending flag is still cleared.
            if (pendingTransition)
            {
                switch (state)
                {
                case 2:
                    // The town hall is looked up once, here, when leaving state 2, and is kept for
                    // getTownHall until reset.
                    townHall = game.getSpriteList().findById(37);
                    setState((byte) 3, true);
                    break;
                case 3:
                    setState((byte) 4, true);
                    break;
                case 5:
                    setState((byte) 6, true);
                    break;
                case 8:
                    setState((byte) 9, true);
                    break;
                case 12:
                    setState((byte) 13, true);
                    break;
                case 15:
                    // In state 15, 18 and 26 the cursor moves to the first exit tile before the
                    // next state is set. setState's own cursor-action stop therefore runs after
                    // that placement.
                    moveCursorToExit();
                    setState((byte) 16, true);
                    break;
                case 18:
                    moveCursorToExit();
                    setState((byte) 19, true);
                    break;
                case 21:
                    setState((byte) 22, true);
                    break;
                case 26:
                    moveCursorToExit();
                    setState((byte) 27, true);
                    break;
                case 28:
                    // State 28 leads to the end state 30, which freezes the class through
                    // isTransitioning.
                    tickCounter = 0;
                    setState((byte) 30, true);
                    break;
                case 29:
                    if (0 == ((Object[]) null).length)
                    {
                        setState((byte) 30, true);
                    }
                    else
                    {
                        setState((byte) 29, true);
                    }
                    break;
                default:
                    break;
                }
                pendingTransition = false;
            }
            // The status screen only counts time while the engine state is 2. This matches the
            // check in render that draws the text.
            if (state == 1 && GameEngine.getState() == 2)
            {
                // wait about 1.5 seconds in the status screen before moving on
                tickCounter += dt;
                // The counter has to exceed 1499. With dt = 100 per frame, 15 frames give 1500 and
                // the step fires on the 15th frame.
                if (tickCounter > 1499)
                {
                    // changeState(-1) is called before the next state is set, on every exit from
                    // the status screen.
                    StateController.changeState(-1);
                    // previousState is the state that was active before entering 1. For example, a
                    // click count reaching 2 in state 7 leads via state 1 to state 8. A
                    // previousState without a case leaves the flow in state 1, while the counter
                    // keeps running.
                    switch (previousState)
                    {
                    case 4:
                        setState((byte) 5, true);
                        break;
                    case 7:
                        setState((byte) 8, true);
                        break;
                    case 9:
                    case 10:
                    case 11:
                        setState((byte) 12, true);
                        break;
                    case 14:
                        setState((byte) 15, true);
                        break;
                    case 16:
                    case 17:
                        GameEngine.setSelectedUnit(hero);
                        setState((byte) 18, true);
                        break;
                    case 19:
                    case 20:
                        setState((byte) 21, true);
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    {
                        // The buff is attached with duration -1, the same value used for the
                        // cursor's endless lifetime.
                        TimedAction action = BuffManager.findBuff(139);
                        // The buff is looked up by id 139 and added to the hero before the flow
                        // enters state 26.
                        hero.addAction(action).setDuration(-1);
                        setState((byte) 26, true);
                        break;
                    }
                    case 27:
                        setState((byte) 28, true);
                        // The map and menu tile marks set in states 5, 12 and 21 are cleared when
                        // the flow leaves for state 28.
                        StateController.setMapTiles(null, null);
                        StateController.setMenuTiles(null, null);
                        break;
                    }
                    // Input is cleared after the next state has been chosen. Because this runs on
                    // every frame past the threshold, it also runs in the rare case where the flow
                    // stays in state 1.
                    Input.clearInput();
                }
            }
            return -1;
        }
        return -1;
    }

    public static void render(Canvas c)
    {
        // Nothing is drawn in state 30 or while the state is -1.
        if (isTransitioning() || state == -1)
        {
            return;
        }
        // State 1 draws only the status text, and only once the engine state is 2.
        if (state == 1)
        {
            if (GameEngine.getState() != 2)
            {
                return;
            }
            Graphics g = c.getGraphics();
            Font2 font = DCmDollars.getTitleStyle();
            // The text is centred on the screen. The y position is moved up by half the font
            // height, and anchor 17 is Graphics.HCENTER | Graphics.TOP.
            int cx = Screen.getWidth() / 2;
            int cy = Screen.getHeight() / 2 - font.getHeight() / 2;
            font.drawString(g, statusText, cx, cy, 17);
            return;
        }
        Graphics g = c.getGraphics();
        if (isTransitioning())
        {
            return;
        }
        boolean paused = GameEngine.isPaused();
        // The full screen height serves as the bottom edge. Icons are drawn above a panel button.
        int panelH = Screen.getHeight();
        switch (state)
        {
        case 10:
        {
            int lblX = ItemGridScreen.computeDescriptionX();
            int lblY = ItemGridScreen.getDescriptionY();
            icons[2].drawAt(g, lblX, lblY);
            break;
        }
        case 24:
        {
            int lblX = ItemGridScreen.computeDescriptionX();
            int lblY = ItemGridScreen.getDescriptionY();
            icons[2].drawAt(g, lblX, lblY);
            break;
        }
        case 9:
        {
            // Icon 3 is placed at the shop button's x plus half the width of image 196658, and at
            // the screen height minus that image's height. With a 40 by 30 image and a 320 pixel
            // screen it lands at y = 290.
            int bw = ResourceCache.load(196658, true).getWidth();
            int bh = ResourceCache.load(196658, true).getHeight();
            icons[3].drawAt(g, Assets.getShopButton().posX + bw / 2, panelH - bh);
            break;
        }
        case 13:
        {
            int bw = ResourceCache.load(196658, true).getWidth();
            int bh = ResourceCache.load(196658, true).getHeight();
            icons[3].drawAt(g, Assets.getRoadsButton().posX + bw / 2, panelH - bh);
            break;
        }
        case 22:
        {
            int bw = ResourceCache.load(196658, true).getWidth();
            int bh = ResourceCache.load(196658, true).getHeight();
            icons[3].drawAt(g, Assets.getShopButton().posX + bw / 2, panelH - bh);
            break;
        }
        case 20:
        {
            int panelX = StageScreen.getPanelX();
            int panelY = StageScreen.getPanelY();
            // A panel y of 0 is treated as not yet placed, and nothing is drawn.
            if (panelY != 0)
            {
                icons[2].drawAt(g, panelX, panelY);
            }
            break;
        }
        case 23:
        {
            // The frame is skipped until the item grid reports it is ready.
            if (!ItemGridScreen.isReady())
            {
                return;
            }
            int cx = ItemGridScreen.computeCellX();
            int cy = ItemGridScreen.computeCellY();
            Sprite cursorIcon;
            // While the engine is paused, icon 5 is drawn at the cell origin with no offset.
            if (paused)
            {
                cursorIcon = icons[5];
            }
            else
            {
                cursorIcon = icons[3];
                // The icon is raised 10 pixels and centred over the cell using half the difference
                // in widths.
                cy -= 10;
                int offset;
                int cellW = ItemGridScreen.getCellWidth();
                // Both branches give half the absolute width difference. A 24 pixel icon on a 40
                // pixel cell gives offset 8, so cx grows by 12 + 8 = 20. A 50 pixel icon on a 40
                // pixel cell gives offset 5, so cx grows by 25 + 5 = 30.
                if (cursorIcon.getWidth() > cellW)
                {
                    offset = (cursorIcon.getWidth() - cellW) / 2;
                }
                else
                {
                    offset = (cellW - cursorIcon.getWidth()) / 2;
                }
                cx += cursorIcon.getWidth() / 2 + offset;
            }
            cursorIcon.drawAt(g, cx, cy);
            break;
        }
        case 6:
        {
            int bw = ResourceCache.load(196658, true).getWidth();
            int bh = ResourceCache.load(196658, true).getHeight();
            icons[3].drawAt(g, Assets.getPlotsButton().posX + bw / 2, panelH - bh);
            break;
        }
        }
    }

    public static void consumeStatusInput(InputEvent ev)
    {
        if (isTransitioning())
        {
            return;
        }
        switch (state)
        {
        // While the status screen shows, every event passed in is marked consumed.
        case 1:
            ev.consumed = true;
            break;
        }
    }

    public static void onKeyEvent(int keyCode, int eventType, int keyIndex)
    {
        // Event type 3 buffers the key code even when no menu is open. Only type 0 with key index
        // 53 requests fire, and only while a menu is open.
        if (eventType == 3)
        {
            pendingKey = keyCode;
        }
        if (!GameEngine.hasMenu())
        {
            return;
        }
        if (eventType == 0 && keyIndex == 53)
        {
            fireRequested = true;
        }
    }

    public static byte getState()
    {
        return state;
    }

    public static void setState(byte s, boolean immediate)
    {
        // These steps run before the state switch. They close any menu, stop cursor action 141,
        // re-enable camera recentring and set mode 2. Cases that need recentring off must
        // therefore turn it off again.
        GameEngine.closeMenu();
        if (cursor != null)
        {
            cursor.stopAction(141);
        }
        Camera2.recentreEnabled = true;
        GameEngine.setMode(2);
        switch (s)
        {
        case 1:
            GameEngine.requestScreenRefresh();
            break;
        // The menu states are 2, 3, 5, 8, 12, 15, 18, 21, 26 and 28. Each opens a menu with a
        // consecutive pair of strings, 191 and 192 up to 209 and 210. Those are the same text ids
        // loadHint and releaseHints use.
        case 2:
        {
            GameEngine.disableSound(false);
            GameEngine.openMenu(Assets.getString(191), Assets.getString(192), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        case 3:
        {
            GameEngine.disableSound(false);
            GameEngine.openMenu(Assets.getString(193), Assets.getString(194), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        case 4:
            GameEngine.disableSound(false);
            // Entering state 4 calls changeState(-108), then lays out the start tiles and moves
            // the cursor there.
            StateController.changeState(-108);
            setStartLayout();
            moveCursorToStart();
            break;
        case 5:
        {
            GameEngine.openMenu(Assets.getString(195), Assets.getString(196), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, true, false, false);
            // The two exit tiles are marked on the map for the plot-placement steps 6 and 7.
            StateController.setMapTiles(exitColumns, exitRows);
            break;
        }
        case 6:
            GameEngine.setAllFlags(false, false, true, false, false);
            break;
        case 7:
            GameEngine.setAllFlags(false, false, true, false, false);
            // When the first slot is already filled, as after readState restores a half-finished
            // step, the cursor starts at the second slot.
            boolean f0 = slotFilled[0];
            if (1 == 1 && f0)
            {
                moveCursorToSlot(1);
            }
            else
            {
                moveCursorToSlot(0);
            }
            refreshCursor();
            break;
        case 8:
        {
            GameEngine.openMenu(Assets.getString(197), Assets.getString(198), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(true, false, false, false, false);
            break;
        }
        case 9:
            GameEngine.setAllFlags(true, false, false, false, false);
            // States 9, 13, 22 and 27 set StateController.state to 0.
            StateController.state = 0;
            break;
        case 10:
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(true, false, false, false, false);
            break;
        case 11:
            GameEngine.setAllFlags(true, false, false, false, false);
            moveCursorToExit();
            break;
        case 12:
        {
            GameEngine.openMenu(Assets.getString(199), Assets.getString(200), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, true, false, false, false);
            StateController.setMapTiles(altColumns, altRows);
            break;
        }
        case 13:
            GameEngine.setAllFlags(false, true, false, false, false);
            StateController.state = 0;
            break;
        case 14:
            GameEngine.setAllFlags(false, true, false, false, false);
            // This mirrors state 7 for the alternate slots.
            boolean f1 = altSlotFilled[0];
            if (1 == 1 && f1)
            {
                moveCursorToAlt(1);
            }
            else
            {
                moveCursorToAlt(0);
            }
            refreshCursor();
            break;
        case 15:
        {
            GameEngine.openMenu(Assets.getString(201), Assets.getString(202), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        case 16:
            moveCursorToExit();
            break;
        case 17:
            Camera2.recentreEnabled = false;
            break;
        case 18:
        {
            GameEngine.openMenu(Assets.getString(203), Assets.getString(204), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        case 19:
            moveCursorToExit();
            break;
        case 20:
            Camera2.recentreEnabled = false;
            break;
        case 21:
        {
            GameEngine.openMenu(Assets.getString(205), Assets.getString(206), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(true, false, false, false, false);
            // The end tile is marked as a menu tile, not a map tile. update clears both kinds when
            // the flow leaves state 27.
            StateController.setMenuTiles(endColumns, endRows);
            break;
        }
        case 22:
            GameEngine.setAllFlags(true, false, false, false, false);
            StateController.state = 0;
            break;
        case 23:
            Camera2.recentreEnabled = false;
            ItemGridScreen.resetSelection();
            break;
        case 24:
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(true, false, false, false, false);
            break;
        case 25:
            GameEngine.setAllFlags(true, false, false, false, false);
            moveCursorToEnd();
            break;
        case 26:
        {
            GameEngine.openMenu(Assets.getString(207), Assets.getString(208), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        case 27:
            moveCursorToExit();
            StateController.state = 0;
            break;
        case 28:
        {
            GameEngine.openMenu(Assets.getString(209), Assets.getString(210), null, true, false);
            Camera2.recentreEnabled = false;
            GameEngine.setAllFlags(false, false, false, false, false);
            break;
        }
        }
        // Re-entering the same state keeps the older previousState. For example, onEvent re-enters
        // 6, or restartStep re-enters a group head.
        if (state != s)
        {
            previousState = state;
        }
        state = s;
        // State 30 is the end state. It releases the level images, removes all hint texts, shows
        // the card and turns every engine flag on. isTransitioning then stays true, which freezes
        // this class.
        if (state == 30)
        {
            for (int i = 0; i < iconIds.length; i++)
            {
                ResourceCache.unload(iconIds[i]);
            }
            releaseHints();
            Assets.setCardVisible(true);
            GameEngine.setAllFlags(true, true, true, true, true);
        }
        // States 23 and 24 return here without any screen refresh.
        if (state == 23 || state == 24)
        {
            return;
        }
        // An immediate refresh is done now. Otherwise the refresh is only requested, as
        // restartStep, readState and retreat do.
        if (immediate)
        {
            GameEngine.screenRefresh();
        }
        else
        {
            GameEngine.requestScreenRefresh();
        }
    }

    public static void handleEvent(int event)
    {
        // Only the cursor or tile placement of states 4, 7, 11, 14, 19 and 25 is applied again.
        // The state itself does not change.
        switch (event)
        {
        case 4:
            setStartLayout();
            moveCursorToStart();
            break;
        case 7:
            moveCursorToSlot(0);
            break;
        case 11:
            moveCursorToExit();
            break;
        case 14:
            moveCursorToAlt(0);
            break;
        case 19:
            moveCursorToExit();
            break;
        case 25:
            moveCursorToEnd();
            break;
        }
    }

    /**
     * Hint ids 0 to 19 map to text ids 191 to 210, the same ids releaseHints removes. Any other id
     * does nothing.
     */
    public static void loadHint(int hintId)
    {
        if (hintId == 0)
        {
            TextStore.get(192);
        }
        else if (hintId == 1)
        {
            TextStore.get(210);
        }
        else if (hintId == 2)
        {
            TextStore.get(191);
        }
        else if (hintId == 3)
        {
            TextStore.get(193);
        }
        else if (hintId == 4)
        {
            TextStore.get(195);
        }
        else if (hintId == 5)
        {
            TextStore.get(197);
        }
        else if (hintId == 6)
        {
            TextStore.get(199);
        }
        else if (hintId == 7)
        {
            TextStore.get(201);
        }
        else if (hintId == 8)
        {
            TextStore.get(203);
        }
        else if (hintId == 9)
        {
            TextStore.get(205);
        }
        else if (hintId == 10)
        {
            TextStore.get(207);
        }
        else if (hintId == 11)
        {
            TextStore.get(209);
        }
        else if (hintId == 12)
        {
            TextStore.get(194);
        }
        else if (hintId == 13)
        {
            TextStore.get(196);
        }
        else if (hintId == 14)
        {
            TextStore.get(198);
        }
        else if (hintId == 15)
        {
            TextStore.get(200);
        }
        else if (hintId == 16)
        {
            TextStore.get(202);
        }
        else if (hintId == 17)
        {
            TextStore.get(204);
        }
        else if (hintId == 18)
        {
            TextStore.get(206);
        }
        else if (hintId == 19)
        {
            TextStore.get(208);
        }
    }

    /**
     * Drops every hint text this flow uses, with the same ids as loadHint. It is called when state
     * 30 is entered.
     */
    public static void releaseHints()
    {
        TextStore.remove(192, true);
        TextStore.remove(210, true);
        TextStore.remove(191, true);
        TextStore.remove(193, true);
        TextStore.remove(195, true);
        TextStore.remove(197, true);
        TextStore.remove(199, true);
        TextStore.remove(201, true);
        TextStore.remove(203, true);
        TextStore.remove(205, true);
        TextStore.remove(207, true);
        TextStore.remove(209, true);
        TextStore.remove(194, true);
        TextStore.remove(196, true);
        TextStore.remove(198, true);
        TextStore.remove(200, true);
        TextStore.remove(202, true);
        TextStore.remove(204, true);
        TextStore.remove(206, true);
        TextStore.remove(208, true);
    }

    public static void onKey(int key)
    {
        if (isTransitioning())
        {
            return;
        }
        // Each state accepts only the listed keys. For example, in state 10 key 4 goes to state 11
        // and key 3 to state 9. Any other key is ignored.
        switch (state)
        {
        case 2:
            // Key 23 in state 2 returns here, and every other key breaks out. Both paths leave the
            // state unchanged.
            if (key == 23)
            {
                return;
            }
            break;
        case 10:
            if (key == 4)
            {
                setState((byte) 11, true);
                return;
            }
            if (key == 3)
            {
                setState((byte) 9, true);
                return;
            }
            break;
        case 11:
            if (key == 2)
            {
                setState((byte) 8, true);
                return;
            }
            break;
        case 23:
            if (key == 3)
            {
                setState((byte) 22, true);
                return;
            }
            break;
        case 25:
            if (key == 2)
            {
                setState((byte) 21, true);
                return;
            }
            break;
        case 24:
            if (key == 4)
            {
                setState((byte) 25, true);
                return;
            }
            if (key == 3)
            {
                setState((byte) 22, true);
                return;
            }
            break;
        }
    }

    public static void onEvent(int eventCode)
    {
        if (isTransitioning())
        {
            return;
        }
        switch (state)
        {
        case 6:
            // Event 34 turns on animation for all five panel buttons and re-enters state 6.
            // previousState stays as it was.
            if (eventCode == 34)
            {
                Assets.getShopButton().animated = true;
                Assets.getPlotsButton().animated = true;
                Assets.getRoadsButton().animated = true;
                Assets.getSellButton().animated = true;
                Assets.getGoalsButton().animated = true;
                GameEngine.requestScreenRefresh();
                setState((byte) 6, true);
                return;
            }
            if (eventCode == 12)
            {
                setState((byte) 7, true);
                return;
            }
            break;
        case 22:
        case 25:
            // Event 10 in state 22 or 25 marks the flow completed and stops it without going
            // through setState. Every other event in these states is ignored.
            if (eventCode == 10)
            {
                completed = true;
                state = -1;
            }
            return;
        case 13:
            if (eventCode == 14)
            {
                setState((byte) 14, true);
                return;
            }
            break;
        case 14:
            if (eventCode == 15)
            {
                setState((byte) 13, true);
                return;
            }
            break;
        case 7:
            if (eventCode == 13)
            {
                setState((byte) 6, true);
                return;
            }
            break;
        case 9:
        case 11:
            // Event 10 in state 9 or 11 marks the flow dismissed and stops it in the same direct
            // way.
            if (eventCode == 10)
            {
                dismissed = true;
                state = -1;
                return;
            }
            break;
        }
    }

    public static Actor getTownHall()
    {
        // Set only when leaving state 2, and null before that and after reset.
        return townHall;
    }

    public static int getOriginX()
    {
        return originX;
    }

    public static int getOriginY()
    {
        return originY;
    }

    /**
     * setState stops action 141 on every change, so states that want the cursor effect call this
     * afterwards.
     */
    private static void refreshCursor()
    {
        if (cursor != null)
        {
            cursor.addAction(BuffManager.findBuff(141));
        }
    }

    // tiles are 32 pixels wide, so tile coordinates are scaled by 32 (<< 5)
    private static void moveCursorToStart()
    {
        // Places the cursor two tiles right and one tile down from the first start tile. (43 + 2)
        // * 32 = 1440 and (28 + 1) * 32 = 928.
        float cx = startColumns[0] + 2.0F;
        float cy = startRows[0] + 1.0F;
        cursor.setPosition(cx * 32.0F, cy * 32.0F);
        refreshCursor();
    }

    private static void moveCursorToExit()
    {
        // Places the cursor at the corner below and to the right of the first exit tile. (48 + 1)
        // << 5 = 1568 and (32 + 1) << 5 = 1056.
        int cx = exitColumns[0] + 1;
        int cy = exitRows[0] + 1;
        cursor.setPosition(cx << 5, cy << 5);
        refreshCursor();
    }

    private static void moveCursorToEnd()
    {
        // Places the cursor at the centre of the end tile. 47.5 * 32 = 1520 and 33.5 * 32 = 1072.
        float cx = endColumns[0] + 0.5F;
        float cy = endRows[0] + 0.5F;
        cursor.setPosition(cx * 32.0F, cy * 32.0F);
        refreshCursor();
    }

    private static void moveCursorToSlot(int idx)
    {
        // Adding 16 puts the cursor at the tile centre. Slot 0 gives (48 << 5) + 16 = 1552 and (32
        // << 5) + 16 = 1040. Unlike the other moves, this does not refresh the cursor action.
        int col = exitColumns[idx];
        int row = exitRows[idx];
        cursor.setPosition((col << 5) + 16, (row << 5) + 16);
    }

    private static void setStartLayout()
    {
        StateController.setSceneTiles(startColumns, startRows);
    }

    public static void onSlotClicked(int col, int row)
    {
        // Clicks count only in state 7.
        if (state != 7)
        {
            return;
        }
        clickCount++;
        // The second click ends the step at the status screen without marking a slot. Only the
        // first click fills a slot and moves the cursor.
        if (clickCount >= 2)
        {
            Assets.turnOffPlotsButton();
            tickCounter = 0;
            setState((byte) 1, true);
            return;
        }
        int idx = -1;
        // The clicked tile is matched against the two exit tiles. A click on (48, 32) gives idx 0,
        // and the cursor then moves to the first free slot, slot 1 at (48, 33).
        for (int i = 0; i < 2; i++)
        {
            if (col == exitColumns[i] && row == exitRows[i])
            {
                idx = i;
                break;
            }
        }
        slotFilled[idx] = true;
        int freeSlot = -1;
        for (int i = 0; i < 1 + 1; i++)
        {
            if (!slotFilled[i])
            {
                freeSlot = i;
                break;
            }
        }
        moveCursorToSlot(freeSlot);
    }

    public static void retreat()
    {
        if (!isTransitioning())
        {
            // This is the only caller here that enters state 17 with a deferred refresh.
            setState((byte) 17, false);
        }
    }

    public static void confirm()
    {
        if (!isTransitioning())
        {
            // Entering state 16 already moves the cursor to the exit tile, and then the cursor
            // action is added again.
            setState((byte) 16, true);
            refreshCursor();
        }
    }

    public static void onBuildSpedUp()
    {
        if (!isTransitioning())
        {
            // The counter is cleared so the status screen waits its full time before moving on.
            tickCounter = 0;
            setState((byte) 1, true);
        }
    }

    private static void moveCursorToAlt(int idx)
    {
        // Slot 0 gives (47 << 5) + 16 = 1520 and (34 << 5) + 16 = 1104, the tile centre.
        int col = altColumns[idx];
        int row = altRows[idx];
        cursor.setPosition((col << 5) + 16, (row << 5) + 16);
    }

    public static void onAltSlotClicked(int col, int row)
    {
        // This mirrors onSlotClicked for state 14, the alternate tiles and the roads button.
        if (state != 14)
        {
            return;
        }
        altClickCount++;
        if (altClickCount >= 2)
        {
            Assets.turnOffRoadsButton();
            tickCounter = 0;
            setState((byte) 1, true);
            return;
        }
        int idx = -1;
        for (int i = 0; i < 2; i++)
        {
            if (col == altColumns[i] && row == altRows[i])
            {
                idx = i;
                break;
            }
        }
        altSlotFilled[idx] = true;
        int freeSlot = -1;
        for (int i = 0; i < 1 + 1; i++)
        {
            if (!altSlotFilled[i])
            {
                freeSlot = i;
                break;
            }
        }
        moveCursorToAlt(freeSlot);
    }

    public static void onBuildingPlaced(Actor b)
    {
        // The parent id is read before the transition check, so b must not be null even in state
        // 30.
        int parentId = b.getParent();
        if (isTransitioning())
        {
            return;
        }
        // Parent 0 replaces the hero with the placed actor before the status screen.
        if (parentId == 0)
        {
            hero = b;
            tickCounter = 0;
            setState((byte) 1, true);
        }
        else if (parentId == 27)
        {
            int px = b.getCellX();
            int py = b.getCellY();
            boolean matched = false;
            // Parent 27 placed on the end tile (47, 33) goes to the status screen. On any other
            // tile, such as (46, 33), it goes to state 22 instead. Other parent ids than 0, 27 and
            // 37 are ignored.
            for (int i = 0, len = endColumns.length; i < len; i++)
            {
                if (endColumns[i] == px && endRows[i] == py)
                {
                    matched = true;
                    break;
                }
            }
            if (matched)
            {
                tickCounter = 0;
                setState((byte) 1, true);
            }
            else
            {
                setState((byte) 22, true);
            }
        }
        else if (parentId == 37)
        {
            tickCounter = 0;
            setState((byte) 1, true);
        }
    }

    public static void onContractCollected()
    {
        // This step and onContractStarted both send the flow to the status screen, so the next
        // state depends only on previousState.
        if (isTransitioning())
        {
            return;
        }
        tickCounter = 0;
        setState((byte) 1, true);
    }

    public static void onContractStarted()
    {
        if (isTransitioning())
        {
            return;
        }
        tickCounter = 0;
        setState((byte) 1, true);
    }

    public static boolean restartStep(boolean abort)
    {
        // Each group of states maps to its first state, for example 9, 10 or 11 to 8. With abort
        // set, a grouped state returns true and nothing changes. Without it the group head is
        // re-entered with a deferred refresh and the method returns false.
        switch (state)
        {
        case 2:
            if (abort)
            {
                return true;
            }
            setState((byte) 2, false);
            break;
        case 3:
        case 4:
            if (abort)
            {
                return true;
            }
            setState((byte) 3, false);
            break;
        case 5:
        case 6:
        case 7:
            if (abort)
            {
                return true;
            }
            setState((byte) 5, false);
            break;
        case 8:
        case 9:
        case 10:
        case 11:
            if (abort)
            {
                return true;
            }
            setState((byte) 8, false);
            break;
        case 12:
        case 13:
        case 14:
            if (abort)
            {
                return true;
            }
            setState((byte) 12, false);
            break;
        case 15:
        case 16:
        case 17:
            if (abort)
            {
                return true;
            }
            setState((byte) 15, false);
            break;
        case 18:
        case 19:
        case 20:
            if (abort)
            {
                return true;
            }
            setState((byte) 18, false);
            break;
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            if (abort)
            {
                return true;
            }
            setState((byte) 21, false);
            break;
        case 26:
        case 27:
            if (abort)
            {
                return true;
            }
            setState((byte) 26, false);
            break;
        case 28:
            if (abort)
            {
                return true;
            }
            setState((byte) 28, false);
            break;
        default:
            // States outside the groups, such as 1 or 30, report false. Without abort they
            // re-enter their current state.
            if (abort)
            {
                return false;
            }
            setState(state, false);
            break;
        }
        return false;
    }

    /**
     * Creates the looping cursor actor, then takes as hero the parent-0 actor on the first exit
     * tile. init must have set game first.
     */
    public static void initCursor()
    {
        int[][] frames =
        {
            { 196811 }
        };
        // The actor type is 3 and it has a single animation with one frame, image 196811.
        cursor = game.getSpriteList().addNew((byte) 3, frames, game);
        // A duration of -1 keeps the cursor without end; a type 3 actor otherwise lives 20 s.
        cursor.setDuration(-1);
        cursor.setActive(true);
        int len = game.getSpriteList().size;
        // The sprite list is scanned up to its size, and the first parent-0 actor on tile (48, 32)
        // wins. If none matches, hero keeps its earlier value.
        for (int i = 0; i < len; i++)
        {
            Actor b = game.getSpriteList().objects[i];
            if (b.getParent() == 0 && b.getCellX() == exitColumns[0]
                    && b.getCellY() == exitRows[0])
            {
                hero = b;
                break;
            }
        }
    }

    public static boolean isTransitioning()
    {
        // Only the end state 30 counts as transitioning.
        if (state == 30)
        {
            return true;
        }
        return false;
    }

    private static void loadStatusText()
    {
        statusText = Assets.getString(229);
    }

    public static DataBuffer writeState(DataBuffer buf)
    {
        // The layout is one state byte, then two slot flags, then two alternate slot flags.
        // readState must read them back in the same order.
        buf.writeByte(state);
        for (int i = 0; i < 2; i++)
        {
            buf.writeBoolean(slotFilled[i]);
        }
        for (int i = 0; i < 2; i++)
        {
            buf.writeBoolean(altSlotFilled[i]);
        }
        return buf;
    }

    public static DataBuffer readState(DataBuffer buf)
    {
        byte s = buf.readByte();
        // The click counts are rebuilt from the flags. For example, slotFilled {true, false} gives
        // clickCount 1, so the next click in state 7 reaches 2 and ends the step.
        clickCount = 0;
        altClickCount = 0;
        for (int i = 0; i < 2; i++)
        {
            slotFilled[i] = buf.readBoolean();
            if (slotFilled[i])
            {
                clickCount++;
            }
        }
        for (int i = 0; i < 2; i++)
        {
            altSlotFilled[i] = buf.readBoolean();
            if (altSlotFilled[i])
            {
                altClickCount++;
            }
        }
        // A saved state restarts at the head of its group. States 2 to 4 all map to 2, unlike
        // restartStep, which maps 3 and 4 to 3. Each restore uses a deferred refresh.
        if (s == 2)
        {
            setState((byte) 2, false);
        }
        else if (s == 3)
        {
            setState((byte) 2, false);
        }
        else if (s == 4)
        {
            setState((byte) 2, false);
        }
        else if (s == 5)
        {
            setState((byte) 5, false);
        }
        else if (s == 6)
        {
            setState((byte) 5, false);
        }
        else if (s == 7)
        {
            setState((byte) 5, false);
        }
        else if (s == 8)
        {
            setState((byte) 8, false);
        }
        else if (s == 9)
        {
            setState((byte) 8, false);
        }
        else if (s == 10)
        {
            setState((byte) 8, false);
        }
        else if (s == 11)
        {
            setState((byte) 8, false);
        }
        else if (s == 12)
        {
            setState((byte) 12, false);
        }
        else if (s == 13)
        {
            setState((byte) 12, false);
        }
        else if (s == 14)
        {
            setState((byte) 12, false);
        }
        else if (s == 15)
        {
            setState((byte) 15, false);
        }
        else if (s == 16)
        {
            setState((byte) 15, false);
        }
        else if (s == 17)
        {
            setState((byte) 15, false);
        }
        else if (s == 18)
        {
            setState((byte) 18, false);
        }
        else if (s == 19)
        {
            setState((byte) 18, false);
        }
        else if (s == 20)
        {
            setState((byte) 18, false);
        }
        else if (s == 21)
        {
            setState((byte) 21, false);
        }
        else if (s == 22)
        {
            setState((byte) 21, false);
        }
        else if (s == 23)
        {
            setState((byte) 21, false);
        }
        else if (s == 24)
        {
            setState((byte) 21, false);
        }
        else if (s == 25)
        {
            setState((byte) 21, false);
        }
        else if (s == 26)
        {
            setState((byte) 26, false);
        }
        else if (s == 27)
        {
            setState((byte) 26, false);
        }
        else if (s == 28)
        {
            // A saved state 28 jumps straight to the end state, which unloads the icons and
            // removes the hint texts.
            setState((byte) 30, false);
        }
        else
        {
            // Any other value, such as 0, 1, 29, 30 or -1, is restored as it is through setState.
            // That still runs the common setup, and state 30 still releases resources.
            setState(s, false);
        }
        return buf;
    }

    /**
     * Clears the session. hintCount and the constant tile tables keep their values, and the slot flags
     * are cleared in place. pendingKey becomes 0, not -1, so update treats the first frame as
     * buffered input.
     */
    public static void reset()
    {
        state = 0;
        // With game and icons null, init and initCursor must run again before update, render or
        // any cursor move.
        game = null;
        pendingKey = 0;
        fireRequested = false;
        pendingTransition = false;
        previousState = 0;
        tickCounter = 0;
        townHall = null;
        hero = null;
        cursor = null;
        icons = null;
        iconWidths = null;
        iconHeights = null;
        statusText = null;
        clickCount = 0;
        for (int i = 0; i < slotFilled.length; i++)
        {
            slotFilled[i] = false;
        }
        altClickCount = 0;
        for (int i = 0; i < altSlotFilled.length; i++)
        {
            altSlotFilled[i] = false;
        }
    }

    public static void reloadStatusTextNow()
    {
        // Re-reads string 229 so the status text follows the current strings.
        loadStatusText();
    }
}
