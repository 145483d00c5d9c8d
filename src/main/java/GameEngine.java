/*
 * Runs the top level of a Java ME game: it loads a session in many small cooperative steps, then
 * drives each frame's state switching, updates, drawing and input routing. runStep is first called
 * with measureOnly set (through ensureLoadStepCount) to count the steps and fix battleStepBase and
 * sortStep, then called once per loading tick until battleStarted becomes true; only then do
 * updateFrame and render act on the battle. Screens are numbered states: code writes nextState,
 * and the next updateFrame moves it into lastState, runs entry and exit work and returns without
 * ticking that frame. Input handlers only record pendingAction, abortRequested or request flags,
 * which updateFrame consumes later, and one modal Dialog2 at a time lives in activeDialog, sized
 * by layoutMenu and framed by drawFrame. A separate map preview loads cell sprites step by step,
 * builds a road grid and camera, and pans the camera in a looping pattern.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

/**
 * Central game controller that stitches together the major UI screens,
 * battle simulation, persistence hooks, and asset loading pipelines.
 */
public final class GameEngine {
    /**
     * Action id recorded by onInput for kind-3 events, or -1 when none. updateFrame runs its
     * normal per-state tick only while this is -1 and abortRequested is false, and sets it back to
     * -1 after handling an answer.
     */
    private int pendingAction = -1;
    /**
     * Set by onInput when a kind-0 event carries value 53, and cleared by clearAbort, openMenu,
     * clearPendingInput and the answer branch of updateFrame; while set, updateFrame treats the
     * frame as a dialog answer instead of a normal tick.
     */
    private static boolean abortRequested;
    /**
     * The single modal dialog, or null. While it is set, keys in states 2, 26 and 41 to 44 go only
     * to it, onEvent consumes pointer events, and render frames it at menuX and menuY.
     */
    private static Dialog2 activeDialog;
    /**
     * Layout mode read by openMenu (dialog kind 0 or 1 for modes 0 and 1) and by layoutMenu
     * (screen share for modes 0 to 3); it has to be set before openMenu is called, because both
     * read it during that call.
     */
    private static int mode;
    /**
     * Loaded in this order into borderSprites; drawFrame uses index 0 as the top edge, 1 the
     * bottom edge, 2 the left edge, 3 the right edge, 4 the top-left, 5 the top-right, 6 the
     * bottom-left and 7 the bottom-right corner, so the order matters.
     */
    private static final int[] borderSpriteIds = {196906, 196901, 196903, 196907, 196905, 196904, 196902, 196900};
    private static Sprite[] borderSprites;
    private static Sprite backgroundSprite;
    /**
     * Top-left screen position of the active dialog, written by layoutMenu and showOptionsDialog
     * and read by render when it draws the frame and the dialog.
     */
    private static int menuX;
    private static int menuY;
    /**
     * Frame thickness taken from the left-edge and top-edge sprites in the constructor; layoutMenu
     * subtracts each twice from the dialog area so the frame fits around the content.
     */
    private static int borderWidth;
    private static int borderHeight;
    /**
     * Cheat requests set by onInput and applied on the next tick of updateFrame, only while
     * Input.cheatsEnabled() is true.
     */
    private static boolean timeCheatRequested;
    private static boolean timeCheatOn;
    private static boolean moneyCheatRequested;
    /**
     * showMessage and messageTimer keep the cheat notice up until 2000 ms of ticks have been added
     * to the timer.
     */
    private static boolean showMessage;
    private static int messageTimer;
    private static String cheatMoneyMessage;
    private static String cheatTimeOnMessage;
    private static String cheatTimeOffMessage;
    /**
     * Selects the notice text in render: 0 is the money text, 1 time cheat on, 2 time cheat off.
     */
    private static int messageType;
    /**
     * Current screen state; -1 after construction and after resetRun, so no state-specific work
     * runs until a nextState is applied.
     */
    private static int lastState;
    /**
     * Milliseconds ticked since the last state change; every transition sets it back to 0.
     */
    private int frameTime;
    /**
     * Queued state, or -1 when none; updateFrame copies it into lastState at the start of its next
     * call.
     */
    private static int nextState;
    /**
     * Milliseconds banked across calls until at least 16 are available for one tick.
     */
    private int accumulatedTime;
    /**
     * Wall-clock time of the previous normal tick; 0 means there was none, so the caller's delta
     * is used as given.
     */
    private long lastTickMillis;
    /**
     * Milliseconds since the last forced collection or state change, compared against 60000 in
     * updateFrame.
     */
    private int gcTimer;
    /**
     * Actor handed to the stage screen when state 53 finishes loading and passed to
     * StateController.handleSelect in state 28.
     */
    private static Actor selectedUnit;
    static boolean pendingFlag;
    /**
     * Asks updateFrame to call screenRefresh on its next call; in state 15 the flag stays set
     * until that state is left.
     */
    private static boolean needsRedraw;
    /**
     * Requests from other screens to open states 51, 52 and 53 (and 54 through specialRequested);
     * state 2 consumes at most one per tick, in the order 52, 51, 53, 54.
     */
    private static boolean pendingMode51;
    private static boolean pendingMode52;
    private static boolean pendingMode53;
    private static boolean specialRequested;
    /**
     * Set while the startMessage popup is up; in state 2 a confirming action or abort closes it,
     * and screenRefresh shows a single soft key while it is set.
     */
    private static boolean pendingExit;
    /**
     * The running Game, created at loading step battleStepBase and set to null by resetRun.
     */
    private static Game battle;
    private SpriteManager spriteManager;
    private static boolean paused = false;
    /**
     * Set by onAction type 102; while set, onEvent returns before routing pointer events to any
     * state.
     */
    private boolean inputLocked;
    /**
     * Step count from the measuring pass of runStep; 0 means measuring has not run yet.
     */
    private static int loadStepCount;
    /**
     * Step numbers fixed by the measuring pass: battleStepBase is the step that creates the Game
     * and sortStep the step that sorts objects by y; the real pass compares loadStep against them.
     */
    private static int battleStepBase;
    private static int sortStep;
    /**
     * Step numbers fixed during the real pass: endStep once the last text or hint resource is
     * loaded, specialStep when Input.prepare runs.
     */
    private static int endStep;
    private static int specialStep;
    /**
     * Index of the current real loading step; starts at -1 so the first runStep(false) call runs
     * step 0.
     */
    private static int loadStep = -1;
    /**
     * Sub-counters for the map, image and text-resource blocks of runStep; each advances once per
     * step inside its block, and resetRun rewinds them to 0.
     */
    private static int mapLoadPhase;
    private static int assetLoadPhase;
    private static int resourceLoadIndex;
    /**
     * Becomes true once Input.prepare has run during loading; the same step records specialStep.
     */
    private static boolean inputPrepared;
    /**
     * True after the last loading step; from then on getLoadStepTotal returns 0 and onPause pauses
     * the battle instead of resetting the run.
     */
    private static boolean battleStarted;
    /**
     * True when onPause reset the run because loading had not finished; cleared by a later pause
     * after the start and by resetRun.
     */
    private static boolean flagSet;
    /**
     * Milliseconds since the save read by readState, used once as the delta of the next state-2
     * tick so that tick covers the time away; -1 means none.
     */
    private int pendingElapsed = -1;
    private Input input;
    /**
     * Asks the next normal tick of updateFrame to rebuild road links around object 37; set by
     * requestReload and at the end of loading.
     */
    private static boolean needsReload;
    public static boolean overlayHidden = false;
    public static boolean lockedCamera = false;
    /**
     * Cleared by disableSound; set again at the end of loading when the level flow state is above
     * 4 and by controller result 9.
     */
    private static boolean soundOn = true;
    /**
     * When set, the next state-2 key event clears it, and that event is dropped after
     * StateController.dispatchKey if it is the kind-0 value-53 key.
     */
    public static boolean ignoreNextEvent;
    /**
     * Asks the next state-2 tick to open the popup with text 223.
     */
    private static boolean pendingCall;
    /**
     * Map preview state: sprites loaded by loadNextMapSprite, the grid and camera built by
     * setupMap, and the pan offsets driven by updateScroll.
     */
    private static Sprite gridSprite;
    private static Sprite mapBackground;
    private static Camera camera;
    private static Actor cursorUnit;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    /**
     * Camera position right after setupMap snaps it to the cursor; updateScroll adds scrollX and
     * scrollY to it on each tick.
     */
    private static float cameraStartX;
    private static float cameraStartY;
    /**
     * Pan progress: scrollPhase picks one of two eight-leg routes, scrollStep the leg from 1 to 8,
     * and scrollTime the milliseconds spent in the current leg.
     */
    private static int scrollPhase;
    private static int scrollStep;
    private static float scrollX;
    private static float scrollY;
    /**
     * Largest pan offsets per axis, set by setupMap to the start position minus 9 tiles across and
     * minus 11 tiles down.
     */
    private static float scrollRangeX;
    private static float scrollRangeY;
    private static float scrollTime;
    /**
     * Only the first startScroll call rewinds the pan; later calls resume from where stopScroll
     * left it.
     */
    private static boolean scrollResetPending = true;
    private static boolean panning;
    /**
     * Preload counters: mapSpriteStep starts at -1 so the first loadNextMapSprite call is step 0,
     * and the total is filled in by prepareMapSpriteSteps.
     */
    private static int mapSpriteStep;
    private static int mapSpriteTotalSteps;
    private static boolean reachedEnd;
    private static boolean mapReady;
    /**
     * Spare tiles drawn past each side of the view in drawMap so cells only partly on screen still
     * get drawn.
     */
    private static int tileMargin = 2;

    /**
     * Clears the abort flag so subsequent input is treated as a fresh request.
     */
    public static void clearAbort() {
        abortRequested = false;
    }

    /**
     * Checks whether a modal menu is currently on screen.
     */
    public static boolean hasMenu() {
        if (activeDialog != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the default layout mode used to open subsequent menus.
     */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Reports whether the time cheat is currently switched on.
     */
    public static boolean isTimeCheatOn() {
        return timeCheatOn;
    }

    /**
     * Reports the engine's most recent logical state.
     */
    public static int getState() {
        return lastState;
    }

    /**
     * Forces the engine into state 2 (main gameplay) without processing input.
     */
    public static void setStateTwo() {
        lastState = 2;
    }

    /**
     * Returns the next state the engine will transition to, if not -1.
     */
    public static int getNextState() {
        return nextState;
    }

    /**
     * Provides the unit currently controlled or inspected by the player.
     */
    public static Actor getSelectedUnit() {
        return selectedUnit;
    }

    /**
     * Tracks which unit the player most recently acted on.
     */
    public static void setSelectedUnit(Actor unit) {
        selectedUnit = unit;
    }

    /**
     * Stores the flag passed on to the state controller when a stage closes.
     */
    public static void setPendingFlag(boolean flag) {
        pendingFlag = flag;
    }

    /**
     * Requests that the soft-key hints be refreshed on the next frame.
     */
    public static void requestScreenRefresh() {
        needsRedraw = true;
    }

    /**
     * Queues the switch to state 51.
     */
    public static void requestMode51(boolean flag) {
        pendingMode51 = true;
    }

    /**
     * Queues the switch to state 52.
     */
    public static void requestMode52(boolean flag) {
        pendingMode52 = true;
    }

    /**
     * Queues the switch to state 53.
     */
    public static void requestMode53() {
        pendingMode53 = true;
    }

    /**
     * Indicates whether the switch to state 54 is pending.
     */
    public static boolean isSpecialRequested() {
        return specialRequested;
    }

    /**
     * Displays a blocking informational popup and switches to a message state.
     */
    public static void startMessage(String text) {
        // Mode 3 makes openMenu build a kind-3 dialog without an icon, sized by the mode-3 rules
        // of layoutMenu; the text becomes the only row and there is no title.
        mode = 3;
        openMenu(null, text, null, false, false);
        // pendingExit makes the next confirming action or abort in state 2 close this popup; the
        // soft keys are replaced by the single key set below.
        pendingExit = true;
        Screen.clearSoftkeys();
        Screen.setSoftkeys(1, 1);
    }

    /**
     * Sets the paused flag.
     */
    public static void pause() {
        paused = true;
    }

    /**
     * Checks whether the engine is currently paused.
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * Indicates whether the run was reset while the battle was not yet started.
     */
    public static boolean isFlagSet() {
        return flagSet;
    }

    /**
     * Caches references to the input helper and loads the dialog frame sprites.
     */
    public GameEngine(Input input) {
        this.input = input;
        // Runtime state is reset first, then lastState is set to -1 so updateFrame does no state
        // work until a state is queued.
        RuntimeState.reset();
        lastState = -1;
        Assets2.setFont(DCmDollars.getBodyStyle());
        Assets2.addResource(new NumberEncoder(196777, true));
        spriteManager = SpriteManager.getInstance();
        // The sprites keep the index order of borderSpriteIds, which drawFrame relies on for its
        // edge and corner roles.
        borderSprites = new Sprite[borderSpriteIds.length];
        for (int index = 0; index < borderSpriteIds.length; index++) {
            borderSprites[index] = Assets.loadImage(borderSpriteIds[index]);
        }
        // Width comes from the left-edge sprite at index 2 and height from the top-edge sprite at
        // index 0.
        borderWidth = borderSprites[2].getBorderWidth();
        borderHeight = borderSprites[0].getBorderHeight();
        backgroundSprite = new Sprite(ResourceCache.load(196899, true));
        cheatMoneyMessage = "Money cheat used";
        cheatTimeOnMessage = "Time cheat activated";
        cheatTimeOffMessage = "Time cheat deactivated";
        ItemIdTable.init();
        // The engine starts paused, which also makes layoutMenu give mode-3 dialogs the taller
        // 8/10 screen height.
        paused = true;
    }

    /**
     * Lazily computes the number of loading steps.
     */
    public final void ensureLoadStepCount() {
        // Measuring must run before the first runStep(false), because only that pass sets
        // battleStepBase and sortStep; a result of 0 would make the next call measure again.
        if (loadStepCount == 0) {
            loadStepCount = runStep(true);
        }
    }

    /**
     * Indicates whether the engine has completed battle bootstrapping.
     */
    public static boolean isBattleStarted() {
        return battleStarted;
    }

    /**
     * Estimates the total number of steps required before the battle can be
     * entered.
     */
    public static int getLoadStepTotal() {
        // Adds five steps to the measured count while loading is still going and reports 0 once
        // the battle has started; a measured count of 40 gives 45.
        int progress = 0;
        if (!battleStarted) {
            progress = 0 + loadStepCount;
            progress += 5;
        }
        return progress;
    }

    /**
     * Starts the buff manager preparation and returns its step count.
     */
    public static int startBuffPreparation() {
        BuffManager.begin(true);
        return BuffManager.getStepCount();
    }

    /**
     * Advances the buff manager preparation while it is unfinished.
     */
    public final void ensureLoaded() {
        // Advances the buff preparation once per call, passing this engine to it, and does nothing
        // once it reports finished.
        if (!BuffManager.isFinished()) {
            BuffManager.advance(this, true, false);
        }
    }

    /**
     * Runs initialization steps for a fresh battle. When {@code measureOnly}
     * is set, the method counts expected cooperative steps instead of acting
     * on them, allowing the caller to prepare loading UI.
     */
    public final int runStep(boolean measureOnly) {
        // Every block below has two roles: with measureOnly it adds its step count and falls
        // through, so the final return gives the total; otherwise it runs only when loadStep falls
        // in its range and returns 0, leaving later blocks to later calls.
        int count = 0;
        if (!measureOnly) {
            // Each real call moves on by one step; resetRun puts loadStep back to -1 so loading
            // can start over.
            loadStep++;
        }
        int step = loadStep;
        if (measureOnly) {
            count++;
        } else if (step == 0) {
            paused = true;
            GameConfig.init();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == 1) {
            DataBuffer data;
            // Step 1 reads the saved config from the record named gamedata when one exists; any
            // exception while parsing is ignored and loading goes on with the config set up in
            // step 0.
            if ((data = Screen.readRecord("gamedata")) != null) {
                try {
                    GameConfig.read(data);
                } catch (Exception e1) {
                }
            }
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == 2) {
            UpgradeScreen.init();
            return 0;
        }
        if (measureOnly) {
            // Steps 3 to 9 are the seven map steps. The count here is 1 + 1 + 1 + 7 = 10, so
            // battleStepBase is 10 and the Game is created at step 10.
            count += 7;
            battleStepBase = count;
        } else if (step >= 3 && step < 10) {
            // mapLoadPhase, not the step number, chooses the work, so the seven calls run phases 0
            // to 6 in order.
            switch (mapLoadPhase) {
                case 0:
                    ItemIdTable.loadTiles();
                    break;
                case 1: {
                    // The unit grid uses the Game map size while the tile grids below use the
                    // ItemIdTable size; grids that already exist are kept.
                    int width = Game.mapWidth;
                    int height = Game.mapHeight;
                    if (LevelGrid.unitGrid == null) {
                        LevelGrid.unitGrid = new Actor[width][height];
                    }
                    break;
                }
                case 2: {
                    int cols = ItemIdTable.width;
                    int rows = ItemIdTable.height;
                    if (LevelGrid.tileGrid == null) {
                        LevelGrid.tileGrid = new Frame[cols][rows];
                    }
                    if (LevelGrid.wallSprite == null) {
                        LevelGrid.wallSprite = ResourceCache.load(196858, false);
                    }
                    if (LevelGrid.roadSprite == null) {
                        LevelGrid.roadSprite = ResourceCache.load(196845, false);
                    }
                    if (LevelGrid.bridgeSprite == null) {
                        LevelGrid.bridgeSprite = ResourceCache.load(196674, false);
                    }
                    // Every road (terrain 1) is placed before any factory (terrain 2), each scan
                    // going over the whole map row by row.
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            if (ItemIdTable.getTerrain(col, row) == 1) {
                                LevelGrid.placeRoad(col, row);
                            }
                        }
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            if (ItemIdTable.getTerrain(col, row) == 2) {
                                LevelGrid.placeFactory(col, row);
                            }
                        }
                    }
                    break;
                }
                case 3:
                    if (LevelGrid.forestSprite == null) {
                        LevelGrid.forestSprite = ResourceCache.load(196828, false);
                    }
                    if (LevelGrid.mountainSprite == null) {
                        LevelGrid.mountainSprite = ResourceCache.load(196846, false);
                    }
                    break;
                case 4:
                    ItemIdTable.loadObjects();
                    break;
                case 5:
                    ItemIdTable.loadDecor();
                    break;
                case 6: {
                    int cols = ItemIdTable.width;
                    int rows = ItemIdTable.height;
                    // A cell is blocked when its tile has a sprite or an overlay; only tiles with
                    // neither stay free.
                    if (LevelGrid.blockedGrid == null) {
                        LevelGrid.blockedGrid = new boolean[cols][rows];
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            int tile;
                            if (ItemIdTable.getTileSprite(tile = ItemIdTable.getTile(col, row)) == -1 && ItemIdTable.getTileOverlay(tile) == -1) {
                                LevelGrid.blockedGrid[col][row] = false;
                            } else {
                                LevelGrid.blockedGrid[col][row] = true;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            mapLoadPhase++;
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == battleStepBase) {
            // A new Game replaces any earlier one, and runtime state is reset again after its
            // constructor has run.
            battle = new Game(this);
            RuntimeState.reset();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == battleStepBase + 1) {
            // Objects are built and placed at step battleStepBase + 1, once the Game exists to
            // hold them.
            ItemIdTable.buildObjects();
            ItemIdTable.placeObjects();
            return 0;
        }
        if (measureOnly) {
            // The measure pass reserves the Game's own load-step count. The real pass calls
            // step twice per step until isFinished, so it may finish in fewer steps than were
            // reserved.
            count += Game.measureCount(false);
        } else if (!battle.isFinished()) {
            // Two battle steps run per loading step; this block keeps returning 0 until
            // battle.isFinished() is true.
            for (int i = 0; i < 2; i++) {
                battle.step(false, true);
            }
            return 0;
        }
        // When the battle finished before its reserved steps ran out, the remaining steps up to
        // sortStep do nothing, so later step numbers stay as measured.
        if (!measureOnly && step < sortStep) {
            return 0;
        }
        if (measureOnly) {
            count++;
            // The count before the Game block is 12, so sortStep is 12 plus the Game's measured
            // count plus 1; with 20 Game steps, sorting happens at step 33.
            sortStep = count;
        } else if (step == sortStep) {
            // Orders the objects by their y position
            ObjectList objects = battle.getSpriteList();
            // Sorts by y by swapping an out-of-order pair and stepping i back by two (not below
            // -1), so the loop's i++ rechecks the earlier pair. For y values 5, 3, 1 the list
            // becomes 3, 5, 1, then 3, 1, 5, then 1, 3, 5.
            for (int i = 0; i < objects.size - 1; i++) {
                Actor current = objects.objects[i];
                Actor next;
                if ((next = objects.objects[i + 1]).getY() < current.getY()) {
                    objects.objects[i] = next;
                    objects.objects[i + 1] = current;
                    i -= 2;
                    if (i < -1) {
                        i = -1;
                    }
                }
            }
            return 0;
        }
        if (measureOnly) {
            count += 3;
        } else if (step >= sortStep + 1 && step <= sortStep + 1 + 3) {
            // Steps sortStep + 1 to sortStep + 4 pick their image by assetLoadPhase; phases 1 to 3
            // each load one image and any other phase loads none.
            switch (assetLoadPhase) {
                case 1:
                    Assets.loadImage(196740);
                    break;
                case 2:
                    Assets.loadImage(196777);
                    break;
                case 3:
                    Assets.loadImage(196860);
                    break;
                default:
                    break;
            }
            assetLoadPhase++;
            return 0;
        }
        if (measureOnly) {
            count += 1 + LevelFlow.hintCount;
        } else if (step > sortStep + 1 + 3 && step <= sortStep + 1 + 3 + 1 + LevelFlow.hintCount) {
            // Index 0 is the shared text block and 1..hintCount the level parts, as in
            // loadAllResources.
            stepFrame(resourceLoadIndex);
            // After the last index (1 + hintCount calls), endStep is set to the step right after
            // this block; with hintCount 2 the block runs at sortStep + 5 to sortStep + 7 and
            // endStep is sortStep + 8.
            if (++resourceLoadIndex == 1 + LevelFlow.hintCount) {
                endStep = sortStep + 1 + 3 + 1 + LevelFlow.hintCount + 1;
            }
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep) {
            Model model;
            (model = ResourceCache.load(196811, false).getModel()).load();
            model.bind();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 1) {
            // Steps endStep + 1 to endStep + 9 each run one fixed setup call, in this order, after
            // the model is bound.
            GameClock.init(battle);
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 2) {
            ItemGridScreen.initLayout();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 3) {
            StageScreen.consumePendingStep();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 4) {
            Assets.initLayout();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 5) {
            MapLayers.init(battle);
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 6) {
            LevelFlow.init(battle);
            LevelFlow.initCursor();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 7) {
            Assets.initIcons();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 8) {
            Assets.initButtons();
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == endStep + 9) {
            // The cursor and marker sprites are stored in the last two slice slots, count - 2 and
            // count - 1.
            GameScreen.cursorFrame = Assets.storeSliceData(GameScreen.cursorSprite = ResourceCache.load(196675, true), false, true, Assets.getSliceSlotCount() - 2);
            GameScreen.markerFrame = Assets.storeSliceData(GameScreen.markerSprite = ResourceCache.load(196783, true), false, true, Assets.getSliceSlotCount() - 1);
            return 0;
        }
        if (measureOnly) {
            count += 8;
        } else if (!StateController.isLoaded()) {
            StateController.load(battle);
            return 0;
        }
        if (measureOnly) {
            count += 3;
        } else if (!MapLayer.isLoaded()) {
            MapLayer.loadAssets();
            return 0;
        }
        if (measureOnly) {
            count += 3;
        } else if (!Assets.isLoaded()) {
            Assets.loadNext(false);
            return 0;
        }
        if (measureOnly) {
            count += 2;
        } else if (!inputPrepared) {
            Input.prepare();
            specialStep = step + 1;
            inputPrepared = true;
            return 0;
        }
        if (measureOnly) {
            count++;
        } else if (step == specialStep) {
            // At specialStep the total yield is computed and the bonus recounted for every active
            // level-1 object; there is no return, so the same call also runs the final block
            // below.
            GameClock.computeTotalYield();
            ObjectList objects = battle.getSpriteList();
            Actor[] items;
            if ((items = objects.objects) != null) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].isActive() && items[i].getLevel() == 1) {
                        LevelGrid.recountBonus(items[i]);
                    }
                }
            }
        }
        if (measureOnly) {
            count++;
            // The measuring pass ends here with the total; the real pass goes on to finish
            // loading.
            return count;
        }
        NumberEncoder.purge();
        // Drops cache entries that are no longer referenced
        for (int i = 0; i < ResourceCache.ids.length; i++) {
            if (ResourceCache.sprites[i] != null) {
                for (int j = 0; j < ResourceCache.sprites[i].length; j++) {
                    // A slot whose count is 0 or below has its sprite released, and both the
                    // sprite and the count are cleared so the count does not stay negative.
                    if (ResourceCache.refCounts[i][j] <= 0) {
                        if (ResourceCache.sprites[i][j] != null) {
                            ResourceCache.sprites[i][j].release();
                        }
                        ResourceCache.sprites[i][j] = null;
                        ResourceCache.refCounts[i][j] = 0;
                    }
                }
            }
        }
        battle.setView(GameConfig.getView());
        GameClock.computeTotalYield();
        Assets.countSummarySteps();
        Assets.refreshCounters();
        // Start coordinates are shifted left by 5, that is multiplied by 32; a start at tile (3,
        // 4) puts the view at (96, 128).
        GameConfig.getView().setPosition(GameConfig.getStartX() << 5, GameConfig.getStartY() << 5);
        if (LevelFlow.getState() > 4) {
            soundOn = true;
        }
        // Picks the first level-1 object that is not destroyed as the hero; with none, the hero is
        // set to null.
        if (!LevelFlow.isTransitioning()) {
            ObjectList objects = battle.getSpriteList();
            int i = 0;
            while (true) {
                Actor candidate;
                if (i < objects.size) {
                    if (objects.objects[i].getLevel() != 1 || objects.objects[i].isDestroyed()) {
                        i++;
                        continue;
                    }
                    candidate = objects.objects[i];
                } else {
                    candidate = null;
                }
                LevelFlow.setHero(candidate);
                break;
            }
        }
        ItemIdTable.finishLoad();
        battle.start();
        GameConfig.setFollow(false);
        GameScreen.game = battle;
        // The overlay renderer is set only if none exists yet, so a later load keeps the first
        // one.
        if (GameScreen.overlayRenderer == null) {
            GameScreen.overlayRenderer = Assets2.getEncoder();
        }
        Camera2.attachView(battle.getCamera());
        Screen.refreshLayout();
        // The star store asked for from the main menu (state 25, before this load) is shown first.
        if (nextState != 25) {
            nextState = 2;
        }
        if (LevelFlow.isTransitioning()) {
            Assets.setHintVisible(UpgradeScreen.hasGoalToCollect());
        }
        // needsReload makes the first normal tick rebuild the road links, and gcTimer restarts the
        // collection timer.
        needsReload = true;
        gcTimer = 0;
        // From here on onPause pauses the battle instead of resetting the run, and
        // getLoadStepTotal returns 0.
        battleStarted = true;
        return 0;
    }

    /**
     * Loads every text and level resource in one go.
     */
    public static void loadAllResources() {
        int i = 0;
        while (true) {
            // Resource 0 is the shared text block. Level parts 1..hintCount are loaded only while the
            // level flow is not complete.
            int i3 = 1;
            if (!LevelFlow.isTransitioning()) {
                i3 = 1 + LevelFlow.hintCount;
            }
            // For hintCount 3 with the level parts included, the loop calls i = 0 to 3 and stops
            // at i = 4.
            if (i >= i3) {
                return;
            }
            stepFrame(i);
            i++;
        }
    }

    private static void stepFrame(int i) {
        // Index i loads hint i - 1, so index 1 is hint 0; the hint is skipped while
        // isTransitioning is true, matching loadAllResources and releaseResources.
        if (i == 0) {
            TextStore.get(242);
            return;
        }
        if (!LevelFlow.isTransitioning()) {
            LevelFlow.loadHint(i - 1);
        }
    }

    /**
     * Releases the shared text block and the level resources.
     */
    public static void releaseResources() {
        // Releases what loadAllResources loaded, under the same isTransitioning condition.
        TextStore.remove(242, true);
        if (!LevelFlow.isTransitioning()) {
            LevelFlow.releaseHints();
        }
    }

    /**
     * Marks the road links around the cursor object for rebuilding.
     */
    public static void requestReload() {
        needsReload = true;
    }

    /**
     * Forces the engine to transition to the specified state number.
     */
    public static void setNextState(int value) {
        nextState = value;
    }

    /**
     * Writes the session data and the current time into the buffer returned by
     * the config writer.
     */
    public final DataBuffer writeState(DataBuffer data) {
        // The save is written in this order: config, then the high and
        // low 32-bit halves of the current time, then upgrades, then level flow, then the battle.
        // readState must read in exactly the same order.
        DataBuffer result = GameConfig.write(data);
        if (battle != null) {
            // The sprite list gets the config view before the battle writes, and the battle's view
            // is set again afterwards.
            battle.getSpriteList().setView(GameConfig.getView());
            DataBuffer writer = result;
            long currentTimeMillis;
            // The time is split into two ints: the high half by shifting right 32 bits and the low
            // half by the int cast, which keeps the bottom 32 bits.
            int high = (int) ((currentTimeMillis = System.currentTimeMillis()) >> 32);
            int low = (int) currentTimeMillis;
            writer.writeInt(high);
            writer.writeInt(low);
            // Upgrades write first and their buffer is handed on to the level flow and then to the
            // battle, so each writer appends after the previous one.
            DataBuffer written = LevelFlow.writeState(UpgradeScreen.writeState(writer));
            result = battle.writeState(written);
            battle.setView(GameConfig.getView());
        }
        return result;
    }

    /**
     * Reads the session data back and records how much time has passed since
     * it was written, capped at two weeks.
     */
    public final DataBuffer readState(DataBuffer data) {
        // Without a battle only the config is read, so the time and the later sections are left
        // unread.
        DataBuffer result = GameConfig.read(data);
        if (battle != null) {
            battle.getSpriteList().setView(GameConfig.getView());
            if (result != null) {
                // Rebuilds the time from the two ints, masking each to 32 unsigned bits so a half
                // with its top bit set does not sign-extend; a low int of -1 becomes 4294967295.
                long stamp = (result.readInt() & 0xffffffffL) << 32 | result.readInt() & 0xffffffffL;
                long elapsed;
                // A stamp in the future gives 0 and anything over 1209600000 ms (14 days) is
                // capped, so the int cast below cannot overflow.
                if ((elapsed = System.currentTimeMillis() - stamp) < 0L) {
                    pendingElapsed = 0;
                } else if (elapsed > 1209600000L) {
                    pendingElapsed = 1209600000;
                } else {
                    pendingElapsed = (int) elapsed;
                }
                // When GameConfig.read returned null, the time, upgrades and level flow are
                // skipped and null goes to the battle reader.
                result = LevelFlow.readState(UpgradeScreen.readState(result));
            }
            result = battle.readState(result);
            battle.setView(GameConfig.getView());
        }
        return result;
    }

    /**
     * Executes behaviour bound to a specific engine command ID. Some commands
     * replace the ID with 0 before it is passed on to the state controller.
     */
    public final void handleCommand(int i) {
        // Every command except -110 ends at StateController.changeState with its id, or with 0 for
        // commands 10 and 19, after any local work below.
        switch (i) {
            case -112: {
                nextState = 2;
                StateController.changeState(-112);
                break;
            }
            case -110: {
                ObjectList objects = battle.getSpriteList();
                Actor target = null;
                // Scans the object list from the start and stops only when it finds an object with
                // level 5.
                int i4 = 0;
                while (target == null) {
                    Actor candidate;
                    if ((candidate = objects.objects[i4]).getLevel() == 5) {
                        target = candidate;
                    }
                    i4++;
                }
                // Centres on the middle of the object's footprint. For example, an object 2 tiles
                // wide at x = 100 gives 100 + 64 / 2 = 132. The view follows the focus actor, so
                // that is what moves.
                GameConfig.getFocusActor().setPosition(target.getX() + (target.getWidth() << 5) / 2, target.getY() + (target.getHeight() << 5) / 2);
                // The command returns here without reaching the state controller.
                return;
            }
            case -103:
                // Stores the coin shortfall on the controller before the command is passed on.
                StateController.data = GameConfig.getMissingCoins();
                break;
            default:
                switch (i) {
                    case 8: {
                        nextState = 16;
                        break;
                    }
                    case 10: {
                        // Queues the state-51 item-grid loader and passes 0, not 10, to the
                        // controller.
                        nextState = 51;
                        i = 0;
                        break;
                    }
                    case 12:
                        closeOtherPanels(i);
                        break;
                    case 13:
                    case 15:
                    case 17: {
                        nextState = 2;
                        break;
                    }
                    case 14:
                        closeOtherPanels(i);
                        break;
                    case 16:
                        closeOtherPanels(i);
                        break;
                    case 18:
                        // Command 18 ends the turn through resetTurnState, which queues state 26
                        // itself.
                        resetTurnState();
                        break;
                    case 19: {
                        closeOtherPanels(i);
                        // Opens the store (state 25) with recentring off and lockedCamera set, and
                        // passes 0 to the controller.
                        Camera2.recentreEnabled = false;
                        nextState = 25;
                        lockedCamera = true;
                        i = 0;
                        break;
                    }
                    case 34:
                        Camera2.recentreEnabled = false;
                        // Hides all five overlay panels and stops camera recentring; command 35
                        // undoes both.
                        overlayHidden = true;
                        Assets.getFirstPanel().visible = false;
                        Assets.getThirdPanel().visible = false;
                        Assets.getSecondPanel().visible = false;
                        Assets.getFourthPanel().visible = false;
                        Assets.getFifthPanel().visible = false;
                        break;
                    case 35:
                        Camera2.recentreEnabled = true;
                        overlayHidden = false;
                        // overlayHidden was just cleared, so this hides the hint whenever
                        // isTransitioning is true and a goal is waiting.
                        if (LevelFlow.isTransitioning() && !overlayHidden) {
                            if (UpgradeScreen.hasGoalToCollect()) {
                                Assets.setHintVisible(false);
                            }
                        }
                        Assets.getFirstPanel().visible = true;
                        Assets.getThirdPanel().visible = true;
                        Assets.getSecondPanel().visible = true;
                        Assets.getFourthPanel().visible = true;
                        Assets.getFifthPanel().visible = true;
                        break;
                    default: {
                        // Any other command returns to state 2 before it is passed to the
                        // controller.
                        nextState = 2;
                        break;
                    }
                }
        }
        StateController.changeState(i);
    }

    /**
     * Ends the player's turn, sums the object values and opens state 26.
     */
    private void resetTurnState() {
        // Hides the card and root bars and closes every panel, since 18 matches none of the codes
        // that keep a panel open.
        Assets.setCardVisible(false);
        Assets.setRootVisible(false);
        closeOtherPanels(18);
        ObjectList objects = battle.getSpriteList();
        int sumA = 0;
        int sumB = 0;
        Actor actor = null;
        // Walks objects from last to first; levels 1, 2 and 4 add their effective value only while
        // getAnimId() is -1, and level 3 always adds. Two idle level-1 objects worth 10 and one
        // level-3 object worth 5 give 25.
        for (int index = objects.size - 1; index >= 0; index--) {
            switch ((actor = objects.objects[index]).getLevel()) {
                case 1:
                case 2:
                case 4:
                    if (actor.getAnimId() == -1) {
                        sumA += actor.getEffectiveValue();
                    }
                    if (actor.getTargetId() != -1) {
                    }
                    break;
                case 3:
                    sumB += actor.getEffectiveValue();
                    break;
                default:
                    break;
            }
        }
        // The combined sum decides which late items unlock, then the lists are refreshed and the
        // upgrade screen updated with 0 ms.
        UpgradeScreen.unlockLateItems(sumA + sumB);
        UpgradeScreen.refreshLists();
        UpgradeScreen.update(0);
        // State 26 is entered on the next updateFrame, whose entry step resets the upgrade screen
        // and its dialog.
        nextState = 26;
        Camera2.recentreEnabled = false;
    }

    /**
     * Closes every panel except the one tied to the given command code.
     */
    public static void closeOtherPanels(int code) {
        // The panel that matches the code stays open: 16 keeps the sell panel, 12 the plots panel
        // and 14 the roads panel. Any other code closes all three.
        if (code != 16) {
            Assets.turnOffSellButton();
        }
        if (code != 12) {
            Assets.turnOffPlotsButton();
        }
        if (code != 14) {
            Assets.turnOffRoadsButton();
        }
    }

    /**
     * Main frame tick; executes input sequencing, state transitions, and
     * per-state updates while honouring delta time scaling.
     */
    public final int updateFrame(int delta) {
        // Each call does one of three things: applies a queued transition and returns, runs a
        // normal tick when no dialog answer is waiting, or handles the waiting answer for the
        // current state. A nonzero return is a code for the caller.
        Input.setActive(true);
        Input.setTutorial(LevelFlow.isTransitioning());
        if (nextState != -1) {
            // While isTransitioning is false, entering state 29 or 28 first moves the level flow
            // back to the menu, into state 23 or out of suspension, depending on its status.
            if (!LevelFlow.isTransitioning()) {
                if (LevelFlow.isDismissed() && nextState == 29) {
                    LevelFlow.returnToMenu();
                } else if (LevelFlow.isCompleted() && nextState == 29) {
                    LevelFlow.enterState23();
                } else if (LevelFlow.isSuspended() && nextState == 28) {
                    LevelFlow.resume();
                }
            }
            // Leaving the summary screen (state 27) always resets its load state.
            if (lastState == 27) {
                Assets.resetLoadState();
            }
            // The old state and the target are kept so the exit cleanup below can tell which
            // screen is being left and where to.
            int previousState = lastState;
            int previousNext = nextState;
            frameTime = 0;
            gcTimer = 0;
            switch (nextState) {
                case 2:
                    // Entry work: state 2 turns camera follow on and updates the hint, 25 starts
                    // the store, 26 resets the upgrade screen and its dialog.
                    GameConfig.setFollow(true);
                    Assets.setHintVisible(UpgradeScreen.hasGoalToCollect());
                    break;
                case 25:
                    IntroScreen.getInstance().start();
                    break;
                case 26:
                    UpgradeScreen.setState(0);
                    UpgradeScreen.resetDialog();
                    break;
                default:
                    break;
            }
            lastState = nextState;
            nextState = -1;
            // Loader states 51 to 54 start with no soft keys; 51 also prepares the item grid it is
            // about to load.
            if (lastState == 53 || lastState == 52 || lastState == 51 || lastState == 54) {
                Screen.clearSoftkeys();
                if (lastState == 51) {
                    ItemIdTable.prepareItemGrid();
                }
            }
            if (battle != null) {
                // Any answer still waiting from the old screen is dropped so it does not act on
                // the new one.
                clearPendingInput();
            }
            Input.reset();
            screenRefresh();
            // Exit cleanup is skipped when the next state is the screen's own loader (28 to 53, 29
            // to 51, 30 to 52), as reenterState queues when rebuilding the same screen; leaving 26
            // cleans up unless 26 is queued again.
            if (previousState == 28 && previousNext != 53) {
                Assets.resetStage();
                Assets.deactivateArrows();
            } else if (previousState == 29 && previousNext != 51) {
                Assets.releaseItemGrid();
                Assets.deactivateArrows();
            } else if (previousState == 26 && previousNext != 26) {
                Assets.deactivateArrows();
            } else if (previousState == 30 && previousNext != 52) {
                Assets.resetClock();
            } else if ((previousState == 42 || previousState == 44) && previousNext == 15) {
                // Help and "Leave without saving?" lead back to the pause menu, which may resume
                // the city: their dialog closes then.
                closeMenu();
                if (!LevelFlow.isTransitioning()) {
                    LevelFlow.restartStep(false);
                }
            }
            // No tick runs on a transition frame.
            return 0;
        }
        // State 15 is skipped here, so a redraw request waits until that state is left.
        if (needsRedraw && lastState != 15) {
            screenRefresh();
            needsRedraw = false;
        }
        // Normal tick, run only while no dialog answer or abort is waiting.
        if (pendingAction == -1 && !abortRequested) {
            if (needsReload) {
                needsReload = false;
                // For a pending road removal, a road tile (opcode 1) has its link count taken
                // before it is unlinked and recycled, and tryRoadPath uses that count to rework
                // its neighbours; the tile is then cleared from the grid.
                if (LevelGrid.removeRoadPending) {
                    LevelGrid.removeRoadPending = false;
                    int row = LevelGrid.removeRoadX;
                    int column = LevelGrid.removeRoadY;
                    // InputController stores the tile x in removeRoadX and the tile y in removeRoadY,
                    // so this indexes tileGrid as [x][y] like the rest of the code.
                    if (LevelGrid.tileGrid[row][column] != null && LevelGrid.tileGrid[row][column].getOpcode() == 1) {
                        int a1 = LevelGrid.countRoadLinks(LevelGrid.tileGrid, row, column, false, true, false);
                        LevelGrid.linkRoad(row, column, -1);
                        Frame.recycle(LevelGrid.tileGrid[row][column]);
                        LevelGrid.tryRoadPath(row, column, a1, true);
                    }
                    LevelGrid.tileGrid[row][column].setOpcode((byte) 0);
                    LevelGrid.tileGrid[row][column] = null;
                }
                // An object with id 37 is required: getSprite's result is dereferenced without a
                // null check.
                Actor cursor = battle.getSprite(37);
                // Every road tile on the grid is unlinked with -1 first.
                for (int i = 0; i < LevelGrid.tileGrid.length; i++) {
                    for (int j = 0; j < LevelGrid.tileGrid[0].length; j++) {
                        if (LevelGrid.tileGrid[i][j] != null && LevelGrid.tileGrid[i][j].getOpcode() == 1) {
                            LevelGrid.linkRoad(i, j, -1);
                        }
                    }
                }
                LevelGrid.selectedUnit = cursor;
                int startRow = cursor.getCellX();
                int startColumn = cursor.getCellY();
                int footW = cursor.getWidth();
                int footH = cursor.getHeight();
                // Then roads in the ring one tile around the cursor's footprint that are reachable
                // from it are linked with 0 and assigned to the cursor. A 2 by 2 footprint at cell
                // (5, 5) scans cells 4 to 7 on both axes; cells off the grid are skipped.
                for (int i = startRow - 1; i < startRow + footW + 1; i++) {
                    for (int j = startColumn - 1; j < startColumn + footH + 1; j++) {
                        if (i >= 0 && j >= 0 && i <= LevelGrid.tileGrid.length - 1 && j <= LevelGrid.tileGrid[0].length - 1 && LevelGrid.tileGrid[i][j] != null && LevelGrid.tileGrid[i][j].getOpcode() == 1 && LevelGrid.canReachFrom(i, j, LevelGrid.selectedUnit)) {
                            LevelGrid.linkRoad(i, j, 0);
                            cursor.assignTarget(LevelGrid.tileGrid[i][j]);
                        }
                    }
                }
                // The same tiles are connected in a second pass, run only after the first pass has
                // linked all of them.
                for (int i = startRow - 1; i < startRow + footW + 1; i++) {
                    for (int j = startColumn - 1; j < startColumn + footH + 1; j++) {
                        if (i >= 0 && j >= 0 && i <= LevelGrid.tileGrid.length - 1 && j <= LevelGrid.tileGrid[0].length - 1 && LevelGrid.tileGrid[i][j] != null && LevelGrid.tileGrid[i][j].getOpcode() == 1 && LevelGrid.canReachFrom(i, j, LevelGrid.selectedUnit)) {
                            LevelGrid.connectRoads(LevelGrid.tileGrid, i, j, LevelGrid.tileGrid[i][j].getIndex());
                        }
                    }
                }
            }
            // After the first tick the caller's delta is replaced by wall-clock time: more than 14
            // days is capped, and a clock that went backwards uses DCmDollars.defaultDelay.
            long currentTimeMillis = System.currentTimeMillis();
            if (this.lastTickMillis != 0L) {
                long elapsed;
                if ((elapsed = currentTimeMillis - this.lastTickMillis) > 1209600000L) {
                    delta = 1209600000;
                } else if (elapsed < 0L) {
                    delta = DCmDollars.defaultDelay;
                } else {
                    delta = (int) elapsed;
                }
            }
            this.lastTickMillis = currentTimeMillis;
            this.accumulatedTime += delta;
            // Time is banked until at least 16 ms are available; two calls of 10 ms give no tick
            // and then one tick of 20 ms.
            if (this.accumulatedTime < 16) {
                return 0;
            }
            int i2 = this.accumulatedTime;
            this.accumulatedTime = 0;
            gcTimer += i2;
            // After 60000 ms of ticks in a started game with isTransitioning true, caches are
            // released and a collection requested, except in the dialog states 41 to 44.
            if (lastState != 41 && lastState != 42 && lastState != 43 && lastState != 44 && battleStarted && LevelFlow.isTransitioning() && gcTimer > 60000) {
                Input.releaseCaches();
                gcTimer = 0;
                System.gc();
            }
            frameTime += i2;
            if (activeDialog != null) {
                // The dialog and its frame sprites animate only while a dialog is open.
                activeDialog.getLinks(i2);
                for (int i3 = 0; i3 < borderSprites.length; i3++) {
                    if (borderSprites[i3] != null) {
                        borderSprites[i3].update(i2);
                    }
                }
            }
            if (Input.cheatsEnabled()) {
                if (timeCheatRequested) {
                    // Each time-cheat key press flips timeCheatOn. Message type 1 means on and 2
                    // means off. The message stays up for 2000 ms.
                    if (timeCheatOn = !timeCheatOn) {
                        messageType = 1;
                    } else {
                        messageType = 2;
                    }
                    showMessage = true;
                    messageTimer = 0;
                    timeCheatRequested = false;
                }
                if (moneyCheatRequested) {
                    GameConfig.addExperience(100);
                    GameConfig.addMoney(5000);
                    messageType = 0;
                    showMessage = true;
                    messageTimer = 0;
                    moneyCheatRequested = false;
                }
                if (showMessage && (messageTimer += i2) >= 2000) {
                    showMessage = false;
                }
            }
            // The overlay screens 26 to 30 keep the battle simulation running underneath; state 2
            // updates it in its own branch.
            switch (lastState) {
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    battle.update(i2);
                    break;
                default:
                    break;
            }
            switch (lastState) {
                case 2: {
                    // At most one request is acted on per tick, in the order 52, 51, 53, 54 and
                    // then the popup; each queues its state and returns before the battle updates.
                    if (pendingMode52) {
                        pendingMode52 = false;
                        nextState = 52;
                        return 0;
                    }
                    if (pendingMode51) {
                        pendingMode51 = false;
                        nextState = 51;
                        return 0;
                    }
                    if (pendingMode53) {
                        pendingMode53 = false;
                        nextState = 53;
                        return 0;
                    }
                    if (specialRequested) {
                        specialRequested = false;
                        nextState = 54;
                        return 0;
                    }
                    if (pendingCall) {
                        pendingCall = false;
                        startMessage(Assets.getString(223));
                        return 0;
                    }
                    // The time since the save replaces this tick's delta once; a save written
                    // three hours earlier gives one 10800000 ms update.
                    if (pendingElapsed > -1) {
                        i2 = pendingElapsed;
                        pendingElapsed = -1;
                    }
                    battle.update(i2);
                    BuffManager.tickObjects(i2);
                    int actionResult;
                    // A nonzero controller result is handled: 9 turns sound on, 4 shows the bars,
                    // 1, 2, 3 and 5 reset the controller, and 19 and -112 go through
                    // handleCommand. Every nonzero result then reaches LevelFlow.onKey.
                    if ((actionResult = StateController.update(i2)) != 0) {
                        if (actionResult == 9) {
                            soundOn = true;
                        } else if (actionResult == 4) {
                            Assets.setCardVisible(true);
                            Assets.setRootVisible(true);
                        } else if (actionResult != 1 && actionResult != 3 && actionResult != 5) {
                            if (actionResult == 2) {
                                resetController();
                            } else if (actionResult == 19) {
                                handleCommand(19);
                            } else if (actionResult == -112) {
                                handleCommand(-112);
                            }
                        } else {
                            resetController();
                        }
                        LevelFlow.onKey(actionResult);
                        // Results 3 and 4 release the item grid; 7 and 8 end selection and
                        // placement, reset the controller to -1 and reset the stage.
                        if (actionResult != 3 && actionResult != 4) {
                            if (actionResult == 8 || actionResult == 7) {
                                Assets.selectionActive = false;
                                Assets.placementActive = false;
                                StateController.changeState(-1);
                                Assets.resetStage();
                            }
                        } else {
                            Assets.releaseItemGrid();
                        }
                    }
                    GameScreen.cursorSprite.update(i2);
                    GameScreen.markerSprite.update(i2);
                    spriteManager.advance(i2);
                    if (Assets.hasTooltip()) {
                        Assets.updateTooltip(i2);
                    }
                    TilePool tile;
                    // The top bar is asked first; the bottom bar is ticked only when the top bar
                    // gives no tile or one with x -1.
                    if ((tile = Assets.getTopBar().tick(i2)) == null || tile.getTileX() == -1) {
                        tile = Assets.getBottomBar().tick(i2);
                    }
                    if (tile != null && tile.getTileX() != -1) {
                        LevelFlow.onEvent(tile.getTileX());
                        // During level-flow steps 3 to 7, command 10 goes only to
                        // LevelFlow.onEvent and is not passed on to handleCommand.
                        if (LevelFlow.getState() != 3 && LevelFlow.getState() != 4 && LevelFlow.getState() != 6 && LevelFlow.getState() != 5 && LevelFlow.getState() != 7) {
                            handleCommand(tile.getTileX());
                        } else if (tile.getTileX() != 10) {
                            handleCommand(tile.getTileX());
                        }
                    }
                    LevelFlow.update(i2);
                    break;
                }
                case 3: {
                    // State 3 returns code 1 to the caller and queues a return to state 2; state
                    // 16 does the same with code 2.
                    nextState = 2;
                    return 1;
                }
                case 15: {
                    // State 15 refreshes the menu, resets the controller to -1 and goes back to
                    // state 2 after one tick.
                    StateController.refreshMenu();
                    StateController.changeState(-1);
                    nextState = 2;
                    break;
                }
                case 16: {
                    nextState = 2;
                    return 2;
                }
                case 25:
                    IntroScreen.getInstance().update(i2);
                    // Result 1 from the store returns to state 2 and releases input caches.
                    if (IntroScreen.getInstance().getResult() == 1) {
                        nextState = 2;
                        Input.releaseCaches();
                        Camera2.recentreEnabled = true;
                    }
                    break;
                case 26:
                    BuffManager.tickObjects(i2);
                    spriteManager.advance(i2);
                    UpgradeScreen.update(i2);
                    break;
                case 27:
                    Assets.updateSummary(i2);
                    break;
                case 28:
                    StageScreen.updateSlots(i2);
                    LevelFlow.update(i2);
                    break;
                case 29:
                    ItemGridScreen.tick(i2);
                    LevelFlow.update(i2);
                    break;
                case 51:
                    // Loader states 51 to 54 advance their loader once per tick and, when it
                    // reports ready, hide the bars and queue the screen they load: 51 to 29, 52 to
                    // 30, 53 to 28 and 54 to 27.
                    Assets.loadItemGrid();
                    // The item grid counts as ready only when its refresh count has also reached
                    // its start offset.
                    if (ItemGridScreen.isReady() && ItemGridScreen.getRefreshCount() >= ItemGridScreen.getStartOffset()) {
                        ItemIdTable.finishItemGrid();
                        // The card bar is hidden only while paused; the root bar always is.
                        if (paused) {
                            Assets.setCardVisible(false);
                        }
                        Assets.setRootVisible(false);
                        nextState = 29;
                        Camera2.recentreEnabled = false;
                        pendingMode51 = false;
                    }
                    return 0;
                case 52:
                    Assets.loadClock(battle);
                    if (GameClock.isReady()) {
                        Assets.setCardVisible(false);
                        Assets.setRootVisible(false);
                        nextState = 30;
                        Camera2.recentreEnabled = false;
                        pendingMode52 = false;
                    }
                    return 0;
                case 53:
                    Assets.loadStage();
                    if (StageScreen.isReady()) {
                        Assets.setCardVisible(false);
                        Assets.setRootVisible(false);
                        // The selected unit is handed to the stage screen and sent to its world
                        // with code 1003 before state 28 is queued.
                        Assets.setStageActor(selectedUnit);
                        nextState = 28;
                        needsRedraw = true;
                        selectedUnit.getWorld().addToSink(1003, selectedUnit);
                        Camera2.recentreEnabled = false;
                    }
                    return 0;
                case 54:
                    Assets.loadSummary(false);
                    if (Assets.isSummaryLoaded()) {
                        Assets.setCardVisible(false);
                        Assets.setRootVisible(false);
                        UpgradeScreen.promoteWaiting();
                        nextState = 27;
                        Camera2.recentreEnabled = false;
                        specialRequested = false;
                    }
                    return 0;
                default:
                    break;
            }
            return 0;
        }
        // Answer handling: from here on pendingAction or abortRequested is set.
        if (lastState == 27) {
            // In the summary, action 1 or abort returns to state 2; any other answer is dropped.
            if (pendingAction == 1 || abortRequested) {
                StateController.refreshMenu();
                StateController.changeState(-1);
                Camera2.recentreEnabled = true;
                nextState = 2;
            }
            abortRequested = false;
            pendingAction = -1;
            return 0;
        }
        // In state 2 a confirming answer closes the startMessage popup; the controller is reset
        // unless it is in state 2, where only recentring and a redraw are restored.
        if (lastState == 2 && pendingExit && (pendingAction == 1 || abortRequested)) {
            closeMenu();
            if (StateController.getCurrentState() != 2) {
                resetController();
            } else {
                Camera2.recentreEnabled = true;
                needsRedraw = true;
            }
            pendingExit = false;
            pendingAction = -1;
            abortRequested = false;
        }
        switch (lastState) {
            case 26:
                // Upgrade screen: action 1, or abort with a dialog open, closes the dialog; action
                // 5 with no dialog leaves for state 2 only when the upgrade screen is at state 0.
                if (pendingAction == 1 || (abortRequested && activeDialog != null)) {
                    closeMenu();
                    UpgradeScreen.clearSelect();
                    UpgradeScreen.requestRedraw();
                } else if (pendingAction == 5 && activeDialog == null) {
                    if (UpgradeScreen.getState() == 0) {
                        Assets.setCardVisible(true);
                        Assets.setRootVisible(true);
                        Camera2.recentreEnabled = true;
                        nextState = 2;
                    }
                }
                break;
            case 28:
                // Stage screen: action 0 or abort leaves only when handleSelect accepts; action 5
                // always leaves, first moving the level flow to 19 when isTransitioning is false.
                if (pendingAction == 0 || pendingAction == 5 || abortRequested) {
                    int handled = 0;
                    if (pendingAction == 0 || abortRequested) {
                        if (StateController.handleSelect(selectedUnit, pendingFlag)) {
                            handled = 1;
                        }
                    } else if (pendingAction == 5) {
                        if (!LevelFlow.isTransitioning()) {
                            LevelFlow.setState((byte) 19, true);
                        }
                        StateController.refreshMenu();
                        handled = 1;
                    }
                    if (handled != 0) {
                        Assets.setCardVisible(true);
                        Assets.setRootVisible(true);
                        StateController.refreshMenu();
                        Camera2.recentreEnabled = true;
                        nextState = 2;
                    }
                }
                break;
            case 29:
                if (pendingAction == 20 || pendingAction == 5 || abortRequested) {
                    int handled = 0;
                    // Item grid: action 20, or abort while the last key was 20, taps the selected
                    // item; action 5 leaves and may step the level flow back (10 or 11 to 9, 23 to
                    // 25 to 22).
                    if (pendingAction == 20 || (abortRequested && Screen.getLastKey() == 20)) {
                        StateController.handleTap(ItemGridScreen.getSelectedItem());
                        handled = 1;
                    } else if (pendingAction == 5) {
                        if (!LevelFlow.isTransitioning()) {
                            switch (LevelFlow.getState()) {
                                case 10:
                                case 11:
                                    LevelFlow.setState((byte) 9, true);
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                    LevelFlow.setState((byte) 22, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        handled = 1;
                    }
                    if (handled != 0) {
                        Assets.setCardVisible(true);
                        Assets.setRootVisible(true);
                        Camera2.recentreEnabled = true;
                        nextState = 2;
                    }
                }
                break;
            case 30:
                if (pendingAction == 5) {
                    Assets.setCardVisible(true);
                    Assets.setRootVisible(true);
                    StateController.refreshMenu();
                    Camera2.recentreEnabled = true;
                    nextState = 2;
                }
                break;
            case 41:
            case 42:
                // Dialog states give their answer to the caller as a code: 41 and 42 return 5 for
                // action 5, 43 returns 24 or 25, and 44 returns 17 or 18.
                if (pendingAction == 5) {
                    pendingAction = -1;
                    return 5;
                }
                break;
            case 43:
                if (pendingAction == 2 || abortRequested) {
                    pendingAction = -1;
                    abortRequested = false;
                    return 24;
                }
                if (pendingAction == 7) {
                    needsRedraw = true;
                    pendingAction = -1;
                    return 25;
                }
                break;
            case 44:
                if (pendingAction == 2 || abortRequested) {
                    pendingAction = -1;
                    abortRequested = false;
                    return 17;
                }
                if (pendingAction == 7) {
                    needsRedraw = true;
                    pendingAction = -1;
                    return 18;
                }
                break;
            default:
                break;
        }
        // Any answer not taken above is dropped here.
        pendingAction = -1;
        abortRequested = false;
        return 0;
    }

    /**
     * Updates the hint visibility from the upgrade completion state.
     */
    public static void refreshOverlay() {
        Assets.setHintVisible(UpgradeScreen.hasGoalToCollect());
    }

    /**
     * Sets every overlay panel on or off in one call.
     */
    public static void setAllFlags(boolean a, boolean b, boolean c, boolean d, boolean e) {
        // Flags a to e go to the first to fifth panel in that order; this sets enabled, separate
        // from the visible flags set by handleCommand.
        Assets.getFirstPanel().setEnabled(a);
        Assets.getSecondPanel().setEnabled(b);
        Assets.getThirdPanel().setEnabled(c);
        Assets.getFourthPanel().setEnabled(d);
        Assets.getFifthPanel().setEnabled(e);
    }

    /**
     * Resets the state controller and shows the bars again.
     */
    private static void resetController() {
        // The card bar comes back only when isTransitioning is true; the root bar always does, and
        // the controller returns to state 0.
        if (LevelFlow.isTransitioning()) {
            Assets.setCardVisible(true);
        }
        Assets.setRootVisible(true);
        StateController.changeState(0);
        Assets.selectionActive = false;
        Camera2.recentreEnabled = true;
        needsRedraw = true;
    }

    /** Clears the sound flag. */
    public static void disableSound(boolean flag) {
        soundOn = false;
    }

    /**
     * Returns the sound flag.
     */
    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Composites the current screen to the provided render context.
     */
    public final void render(Canvas canvas) {
        // Only the current state is drawn; states 41 to 44 return early, and every other state
        // ends by resetting the canvas mode and scale.
        Graphics graphics = canvas.getGraphics();
        switch (lastState) {
            case 2:
            case 15:
            case 16:
                // When the backdrop is drawn the map is hidden, so the battle is not rendered and
                // drawOverlay is told so; otherwise the battle is drawn first and the bars go on
                // top.
                if (drawBackdrop(graphics)) {
                    StateController.paint(canvas);
                    drawOverlay(canvas, true);
                    StateController.paintOverlay(canvas);
                } else {
                    battle.render(canvas, true);
                    StateController.paint(canvas);
                    drawOverlay(canvas, false);
                    StateController.paintOverlay(canvas);
                }
                LevelFlow.render(canvas);
                spriteManager.draw();
                if (activeDialog != null) {
                    // The frame is drawn before the dialog content, at the position layoutMenu
                    // computed.
                    drawFrame(graphics, menuX, menuY, activeDialog.width, activeDialog.height, activeDialog.width, activeDialog.height);
                    activeDialog.paint(graphics, menuX, menuY);
                }
                if (showMessage) {
                    String text = null;
                    switch (messageType) {
                        case 0:
                            text = cheatMoneyMessage;
                            break;
                        case 1:
                            text = cheatTimeOnMessage;
                            break;
                        case 2:
                            text = cheatTimeOffMessage;
                            break;
                        default:
                            break;
                    }
                    if (text != null) {
                        // The notice sits at the left edge with its top one font height above the
                        // middle of the bottom area; with a 320 screen, 40 bottom and 16 font that
                        // is y = 284. Anchor 20 is TOP | LEFT in MIDP Graphics.
                        DCmDollars.getBodyStyle().drawString(graphics, text, 0, Screen.getHeight() - Screen.getBottomHeight() / 2 - DCmDollars.getBodyStyle().getHeight(), 20);
                    }
                }
                break;
            case 25:
                drawBackdrop(graphics);
                IntroScreen.getInstance().paint(canvas);
                break;
            case 26:
                drawBackdrop(graphics);
                UpgradeScreen.render(canvas);
                if (activeDialog != null) {
                    drawFrame(graphics, menuX, menuY, activeDialog.width, activeDialog.height, activeDialog.width, activeDialog.height);
                    activeDialog.paint(graphics, menuX, menuY);
                }
                break;
            case 27:
                Assets.drawSummary(graphics);
                break;
            case 28:
                drawBackdrop(graphics);
                StageScreen.paintScreen(canvas);
                LevelFlow.render(canvas);
                if (activeDialog != null) {
                    drawFrame(graphics, menuX, menuY, activeDialog.width, activeDialog.height, activeDialog.width, activeDialog.height);
                    activeDialog.paint(graphics, menuX, menuY);
                }
                break;
            case 29:
                drawBackdrop(graphics);
                ItemGridScreen.paint(canvas);
                drawOverlay(canvas, true);
                LevelFlow.render(canvas);
                if (activeDialog != null) {
                    drawFrame(graphics, menuX, menuY, activeDialog.width, activeDialog.height, activeDialog.width, activeDialog.height);
                    activeDialog.paint(graphics, menuX, menuY);
                }
                break;
            case 30:
                drawBackdrop(graphics);
                GameClock.paint(canvas);
                break;
            case 41:
            case 42:
            case 43:
            case 44: {
                // Each dialog state shows its own title text before the dialog: 41 uses 25, 42
                // uses 28, 43 uses 27 and 44 uses 26.
                int titleIndex = 0;
                switch (lastState) {
                    case 41:
                        titleIndex = 25;
                        break;
                    case 42:
                        titleIndex = 28;
                        break;
                    case 43:
                        titleIndex = 27;
                        break;
                    case 44:
                        titleIndex = 26;
                        break;
                    default:
                        break;
                }
                Input.drawTitle(graphics, titleIndex);
                if (activeDialog != null) {
                    drawFrame(graphics, menuX, menuY, activeDialog.width, activeDialog.height, activeDialog.width, activeDialog.height);
                    activeDialog.paint(graphics, menuX, menuY);
                }
                // Returns before the canvas reset at the end.
                return;
            }
            case 51: {
                // Loading screens show percent done with loaded clamped to total; 3 of 8 gives 300
                // / 8 = 37.
                int loaded = ItemGridScreen.getRefreshCount();
                int total = ItemGridScreen.getStartOffset();
                if (loaded > total) {
                    loaded = total;
                }
                int progressPercent = loaded * 100 / total;
                input.paintLoading(graphics, progressPercent);
                break;
            }
            case 52: {
                int loaded = GameClock.getTickCount();
                int total = GameClock.getLastStep();
                if (loaded > total) {
                    loaded = total;
                }
                int progressPercent = loaded * 100 / total;
                input.paintLoading(graphics, progressPercent);
                break;
            }
            case 53: {
                int loaded = StageScreen.getStepCount();
                int total = StageScreen.getPendingSteps();
                if (loaded > total) {
                    loaded = total;
                }
                int progressPercent = loaded * 100 / total;
                input.paintLoading(graphics, progressPercent);
                break;
            }
            case 54: {
                int loaded = Assets.getSummaryProgress();
                int total = Assets.getSummaryTotal();
                if (loaded > total) {
                    loaded = total;
                }
                int progressPercent = loaded * 100 / total;
                input.paintLoading(graphics, progressPercent);
                break;
            }
            default:
                break;
        }
        Screen.getCanvas().setMode(0);
        Screen.getCanvas().setScale(1024, 1024);
    }

    /** Draws the solid background for screens that hide the map. */
    private static boolean drawBackdrop(Graphics graphics) {
        boolean filled = false;
        // States 25, 26, 28, 29 and 30 always get the solid fill, states 2, 15 and 16 only when
        // the controller is in state 8, 16 or 17, and other states never. The result tells render
        // whether the map is hidden.
        if (lastState != 26 && lastState != 25 && lastState != 28 && lastState != 29 && lastState != 30) {
            if (lastState == 2 || lastState == 16 || lastState == 15) {
                switch (StateController.getCurrentState()) {
                    case 8:
                    case 16:
                    case 17:
                        filled = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            filled = true;
        }
        if (filled) {
            graphics.setColor(10667237);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        }
        return filled;
    }

    /** Renders the bars and tooltip over the play area. */
    private static void drawOverlay(Canvas canvas, boolean backdropShown) {
        // With the backdrop shown, only the item bar is drawn, and only in state 29 with
        // isTransitioning true. Without it, the top bar (only when isTransitioning), the bottom
        // bar and any tooltip are drawn.
        if (backdropShown && LevelFlow.isTransitioning() && lastState == 29) {
            Assets.getItemBar().render(canvas);
            return;
        }
        if (!backdropShown) {
            if (LevelFlow.isTransitioning()) {
                Assets.getTopBar().render(canvas);
            }
            Assets.getBottomBar().render(canvas);
            if (Assets.hasTooltip()) {
                Assets.drawTooltip(canvas.getGraphics());
            }
        }
    }

    /** Routes player input into the active screen handler. */
    public final void onInput(int action, int kind, int value) {
        // Kind 3 records the action as the dialog answer and kind 0 with value 53 raises abort, in
        // every state, before any routing.
        if (kind == 3) {
            this.pendingAction = action;
        }
        if (kind == 0 && value == 53) {
            abortRequested = true;
        }
        switch (lastState) {
            case 2:
                // In state 2 every key reaches Assets and the level flow first; an open dialog
                // then takes the key and nothing else sees it.
                Assets.handleKeyPress(action, kind, value);
                LevelFlow.onKeyEvent(action, kind, value);
                if (activeDialog != null) {
                    activeDialog.handleKey(action, kind);
                    return;
                }
                StateController.dispatchKey(action, kind, value);
                // ignoreNextEvent is cleared by the first key after it is set; only when that key
                // is the abort key are the shortcuts below skipped.
                if (ignoreNextEvent) {
                    ignoreNextEvent = false;
                    if (kind == 0 && value == 53) {
                        return;
                    }
                }
                if (kind == 3) {
                    // Action 9 opens state 16. Action 47 closes whichever panel the controller has
                    // open (state 4, 3 or 5) through commands 13, 15 or 17.
                    if (action == 9) {
                        nextState = 16;
                    } else if (action == 47) {
                        if (StateController.getCurrentState() == 4) {
                            Camera2.recentreEnabled = false;
                            closeOtherPanels(13);
                            handleCommand(13);
                            StateController.changeState(13);
                            StateController.state = 0;
                            restoreInput();
                            Camera2.updateState();
                        } else if (StateController.getCurrentState() == 3) {
                            Camera2.recentreEnabled = false;
                            closeOtherPanels(15);
                            handleCommand(15);
                            StateController.changeState(15);
                            StateController.state = 0;
                            restoreInput();
                            Camera2.updateState();
                        } else if (StateController.getCurrentState() == 5) {
                            Camera2.recentreEnabled = false;
                            closeOtherPanels(17);
                            handleCommand(17);
                            StateController.changeState(17);
                            StateController.state = 0;
                            restoreInput();
                            Camera2.updateState();
                        }
                    }
                }
                // With cheats enabled, kind-0 key 35 asks for money and 42 toggles the time cheat;
                // every kind-0 key returns here.
                if (kind == 0 && Input.cheatsEnabled()) {
                    switch (action) {
                        case 35:
                            moneyCheatRequested = true;
                            break;
                        case 42:
                            timeCheatRequested = true;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 25:
                IntroScreen.getInstance().handleKey(action, kind);
                return;
            case 26:
                if (activeDialog != null) {
                    activeDialog.handleKey(action, kind);
                    return;
                }
                UpgradeScreen.handleKey(action, kind, value);
                return;
            case 28:
                StageScreen.handleKey(action, kind, value);
                return;
            case 29:
                // Item grid keys then leave the switch, like states without a key handler.
                ItemGridScreen.handleKey(action, kind, value);
                break;
            case 41:
            case 42:
            case 43:
            case 44:
                if (activeDialog != null) {
                    activeDialog.handleKey(action, kind);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Resets the run if the battle has not started, else pauses the battle. */
    public static void onPause() {
        // Before the battle has started a pause throws the run away so loading begins again, and
        // flagSet records that.
        if (!battleStarted) {
            resetRun();
            flagSet = true;
            return;
        }
        // paused is set before the dialogs are laid out again, so mode-3 dialogs take 8/10 of the
        // screen height.
        paused = true;
        battle.pause();
        Assets.pauseHud();
        if (!LevelFlow.isTransitioning()) {
            // While isTransitioning is false the level flow is sent an event with its own current
            // state.
            LevelFlow.handleEvent(LevelFlow.getState());
        }
        if (lastState == 26) {
            // Both the upgrade dialog and the engine dialog are laid out again; layoutMenu ignores
            // null.
            layoutMenu(UpgradeScreen.getDialog());
        }
        layoutMenu(activeDialog);
        flagSet = false;
    }

    /** Brings the controls back after a pause. */
    public final void onResume() {
        // Any answer made before the pause is dropped, along with a waiting popup exit.
        clearPendingInput();
        pendingExit = false;
        GameMidlet.instance.reset();
        // With isTransitioning true, control and the hint come back at once; recentring resumes
        // only if no dialog is open.
        if (LevelFlow.isTransitioning()) {
            restoreController();
            if (activeDialog == null) {
                Camera2.recentreEnabled = true;
            }
            Assets.setHintVisible(UpgradeScreen.hasGoalToCollect());
            return;
        }
        // Otherwise restartStep(true) decides whether to force state 2 with all panels disabled
        // and the plots, roads and sell buttons off; restartStep(false) runs in either case.
        if (LevelFlow.restartStep(true)) {
            lastState = 2;
            restoreController();
            setAllFlags(false, false, false, false, false);
            Assets.turnOffPlotsButton();
            Assets.turnOffRoadsButton();
            Assets.turnOffSellButton();
        }
        LevelFlow.restartStep(false);
    }

    /** Restores controller defaults so the player can continue. */
    private static void restoreController() {
        StateController.refreshMenu();
        StateController.changeState(-1);
        restoreInput();
    }

    /** Opens the state 41 dialog with two buttons. */
    public final void showAbortDialog(boolean confirm) {
        // Mode 0 gives a kind-0 dialog in 29/30 by 9/10 of the screen; the confirm flag picks text
        // 19 or 18 for the first row, and text 24 becomes the second row.
        nextState = 41;
        mode = 0;
        String title = TextStore.get(39);
        String body = TextStore.get(24);
        String button;
        if (confirm) {
            button = TextStore.get(19);
        } else {
            button = TextStore.get(18);
        }
        openMenu(title, button, body, false, false);
    }

    /** Opens the state 43 prompt. */
    public final void showPrompt() {
        // Mode 1 gives a kind-1 dialog with title 22 and one row; showAlternatePrompt differs only
        // in state 44 and text 17.
        nextState = 43;
        mode = 1;
        openMenu(TextStore.get(22), TextStore.get(37), null, false, false);
    }

    /** Opens the state 44 prompt. */
    public final void showAlternatePrompt() {
        nextState = 44;
        mode = 1;
        openMenu(TextStore.get(22), TextStore.get(17), null, false, false);
    }

    /** Displays the four-option dialog of state 42. */
    public final void showOptionsDialog() {
        // Builds a four-item dialog directly instead of through openMenu, then sizes it with the
        // same mode-0 rules as layoutMenu; closeMenu first disposes any dialog already open.
        nextState = 42;
        mode = 0;
        closeMenu();
        (activeDialog = new Dialog2()).init(1, 4, 0);
        activeDialog.setStyle(2);
        activeDialog.scrollable = false;
        activeDialog.setTitle(TextStore.get(38), null, 3);
        activeDialog.addItem(0, 1, TextStore.get(187), null, 0);
        activeDialog.addItem(1, 1, TextStore.get(188), null, 0);
        activeDialog.addItem(2, 1, TextStore.get(189), null, 0);
        activeDialog.addItem(3, 1, TextStore.get(190), null, 0);
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        int areaW = Screen.getWidth() * 29 / 30;
        int areaH = screenH * 9 / 10;
        int innerW = areaW - 2 * borderWidth;
        int innerH = areaH - 2 * borderHeight;
        menuX = (screenW >> 1) - (innerW >> 1);
        int fitH;
        // The dialog keeps its measured height unless that exceeds the inner area, and is centred
        // on both axes.
        if ((fitH = activeDialog.measureHeight(innerW, innerH)) > innerH) {
            fitH = innerH;
        }
        activeDialog.setSize(innerW, fitH, false);
        menuY = (Screen.getHeight() >> 1) - (fitH >> 1);
    }

    /** Reloads the screen that is currently shown. */
    public final void reenterState() {
        // Rebuilds the screen in view by queueing its loader: 27 to 54, 28 to 53, 29 to 51, 30 to
        // 52; dialog states 41 to 44 go to state 15, and state 26 reruns the end-of-turn setup
        // directly. Without a battle nothing happens.
        if (battle != null) {
            if (!LevelFlow.isTransitioning()) {
                Assets.setCardVisible(false);
                byte savedState;
                // A level flow state of 0 is restored as 2.
                if ((savedState = LevelFlow.getState()) == 0) {
                    savedState = 2;
                }
                LevelFlow.setState(savedState, false);
            }
            switch (lastState) {
                case 26:
                    UpgradeScreen.refreshLists();
                    resetTurnState();
                    break;
                case 27: {
                    nextState = 54;
                    break;
                }
                case 28: {
                    nextState = 53;
                    break;
                }
                case 29: {
                    nextState = 51;
                    break;
                }
                case 30: {
                    nextState = 52;
                    break;
                }
                case 41:
                case 42:
                case 43:
                case 44: {
                    nextState = 15;
                    break;
                }
                default:
                    break;
            }
            needsRedraw = true;
        }
    }

    /** Clears the pending dialog action and the abort flag. */
    private void clearPendingInput() {
        pendingAction = -1;
        abortRequested = false;
    }

    /**
     * Builds a dialog populated with the supplied text blocks. When
     * {@code unused} is set the dialog is returned instead of being shown.
     */
    public static Dialog2 openMenu(String top, String middle, String bottom, boolean hasIcon, boolean unused) {
        // Abort and recentring are cleared and the current dialog closed before the new one is
        // built, also when the new dialog is only returned.
        abortRequested = false;
        Camera2.recentreEnabled = false;
        closeMenu();
        // The frame sprites restart their animation for the new dialog.
        if (borderSprites != null) {
            for (int index = 0; index < borderSprites.length; index++) {
                if (borderSprites[index] != null) {
                    borderSprites[index].setAnimation(0, -1, false);
                }
            }
        }
        Dialog2 dialog = new Dialog2();
        // One row for the middle text, plus one when there is bottom text.
        int rows = 1;
        if (bottom != null) {
            rows++;
        }
        int slot = 0;
        int kind;
        // Dialog kind: mode 0 gives 0, mode 1 gives 1, and any other mode gives 2 with an icon and
        // 3 without.
        if (mode == 0) {
            kind = 0;
        } else if (mode == 1) {
            kind = 1;
        } else if (hasIcon) {
            kind = 2;
        } else {
            kind = 3;
        }
        dialog.init(1, rows, kind);
        dialog.setStyle(2);
        dialog.scrollable = false;
        if (top != null) {
            dialog.setTitle(top, null, 1);
        }
        Sprite icon = null;
        if (hasIcon) {
            icon = new Sprite();
            Assets.loadImage(196837).copyTo(icon);
        }
        dialog.addSpriteItem(0, 1, middle, icon, 0);
        if (bottom != null) {
            dialog.addItem(1, 1, bottom, null, 0);
        }
        layoutMenu(dialog);
        // With the last argument set the laid-out dialog is returned and activeDialog stays null;
        // otherwise it becomes the active dialog and null is returned.
        if (unused) {
            return dialog;
        }
        activeDialog = dialog;
        return null;
    }

    /** Sizes and positions a dialog so it fits the current screen. */
    private static void layoutMenu(Dialog2 dialog) {
        if (dialog == null) {
            return;
        }
        // Scroll is rewound on every layout.
        dialog.scroll = 0;
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        int areaW = 0;
        int areaH = 0;
        // The dialog area is a share of the screen picked by mode; mode 3 is taller while paused.
        switch (mode) {
            case 0:
            case 1:
                areaW = Screen.getWidth() * 29 / 30;
                areaH = screenH * 9 / 10;
                break;
            case 2:
                areaW = Screen.getWidth() * 9 / 10;
                areaH = (screenH << 3) / 10;
                break;
            case 3:
                areaW = (Screen.getWidth() << 3) / 10;
                if (paused) {
                    areaH = (screenH << 3) / 10;
                    break;
                }
                areaH = screenH * 6 / 10;
                break;
            default:
                break;
        }
        // Example, mode 3 on a 240 by 320 screen, not paused, 8-pixel borders: area 192 by 192,
        // inner 176 by 176, menuX = 120 - 88 = 32; a measured height of 100 gives menuY = 160 - 50
        // = 110.
        int innerW = areaW - 2 * borderWidth;
        int innerH = areaH - 2 * borderHeight;
        menuX = (screenW >> 1) - (innerW >> 1);
        int fitH;
        if ((fitH = dialog.measureHeight(innerW, innerH)) > innerH) {
            fitH = innerH;
        }
        dialog.setSize(innerW, fitH, false);
        menuY = (Screen.getHeight() >> 1) - (fitH >> 1);
    }

    /** Paints the framed backdrop used by modal dialogs. */
    public static void drawFrame(Graphics graphics, int x, int y, int outlineWidth, int outlineHeight, int width, int height) {
        // The caller's clip is saved here and restored after the edges, because each edge draws
        // inside its own clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Background tiles fill the area row by row inside a clip, so tiles that overhang stop at
        // its edge; drawX restarts at x for each row, and zero-sized tiles skip the fill.
        if (backgroundSprite != null) {
            graphics.setClip(x, y, width, height);
            int tileW = backgroundSprite.getWidth();
            int tileH = backgroundSprite.getHeight();
            int drawX = x;
            int drawY = y;
            if (tileW > 0 && tileH > 0) {
                for (; drawY < y + height; drawY += tileH) {
                    for (; drawX < x + width; drawX += tileW) {
                        backgroundSprite.draw(drawX, drawY);
                    }
                    drawX = x;
                }
            }
        } else {
            Dialog2.drawPanel(graphics, x, y, width, height, 773349, 7770795, 1);
        }
        if (borderSprites != null) {
            int topFlag = 0;
            int bottomFlag = 0;
            int leftFlag = 0;
            int rightFlag = 0;
            int cornerW = borderSprites[4].getWidth();
            int cornerH = borderSprites[4].getHeight();
            int topW = borderSprites[0].getWidth();
            int topH = borderSprites[0].getHeight();
            // Each edge clip starts after its corner (corner size minus the corner's offset) and
            // is shortened by twice that, so the corners drawn later are not overlapped; the top
            // edge tiles across the width.
            graphics.setClip(x + (cornerW - borderSprites[4].getOffsetX()), y - borderSprites[0].getOffsetY(), width - 2 * (cornerW - borderSprites[4].getOffsetX()), topH);
            for (int offset = 0; offset < width; offset += topW) {
                topFlag = 1;
                borderSprites[0].draw(x + offset, y);
            }
            int rightW = borderSprites[3].getWidth();
            int rightH = borderSprites[3].getHeight();
            graphics.setClip(x + width - borderSprites[3].getOffsetX(), y + (cornerH - borderSprites[5].getOffsetY()), rightW, height - 2 * (cornerH - borderSprites[5].getOffsetY()));
            for (int offset = 0; offset < height; offset += rightH) {
                rightFlag = 1;
                borderSprites[3].draw(x + width, y + offset);
            }
            int bottomCornerW = borderSprites[7].getWidth();
            int bottomW = borderSprites[1].getWidth();
            int bottomH = borderSprites[1].getHeight();
            graphics.setClip(x + (bottomCornerW - borderSprites[4].getOffsetX()), y + height, width - 2 * (bottomCornerW - borderSprites[4].getOffsetX()), bottomH);
            for (int offset = 0; offset < width; offset += bottomW) {
                bottomFlag = 1;
                borderSprites[1].draw(graphics, x + offset, y + height);
            }
            int leftCornerH = borderSprites[4].getHeight();
            int leftW = borderSprites[2].getWidth();
            int leftH = borderSprites[2].getHeight();
            graphics.setClip(x - borderSprites[2].getOffsetX(), y + (leftCornerH - borderSprites[4].getOffsetY()), leftW, height - 2 * (leftCornerH - borderSprites[4].getOffsetY()));
            for (int offset = 0; offset < height; offset += leftH) {
                leftFlag = 1;
                borderSprites[2].draw(x, y + offset);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Corners are drawn with the full clip restored, and only if at least one edge loop
            // ran, which needs a positive width or height.
            if (topFlag != 0 || bottomFlag != 0 || leftFlag != 0 || rightFlag != 0) {
                borderSprites[4].draw(x, y);
                borderSprites[5].draw(x + width, y);
                borderSprites[7].draw(x + width, y + height);
                borderSprites[6].draw(x, y + height);
                return;
            }
        } else {
            // Without frame sprites, two outline rectangles use the outline size instead of the
            // fill size.
            graphics.setColor(3818641);
            graphics.drawRect(x - 2, y - 2, outlineWidth + 3, outlineHeight + 3);
            graphics.drawRect(x - 1, y - 1, outlineWidth + 1, outlineHeight + 1);
        }
    }

    /** Tears down the active menu and frees its resources. */
    public static void closeMenu() {
        if (activeDialog != null) {
            activeDialog.dispose();
            activeDialog = null;
        }
    }

    /** Lays the active dialog out again for the current screen size. */
    public static void updateLayout() {
        layoutMenu(activeDialog);
    }

    /** Reports whether the map's top bar is shown, which it is in state 2 once the level flow is complete. */
    public static boolean hasTopBar() {
        return lastState == 2 && LevelFlow.isTransitioning();
    }

    /** Rewinds the scroll position of the current dialog. */
    public static void resetMenuScroll() {
        if (activeDialog != null) {
            activeDialog.scroll = 0;
        }
    }

    /** Flags the message with text 223 to show during gameplay. */
    public static void requestCallMessage() {
        pendingCall = true;
    }

    /** Clears exit confirmation flags and closes overlays. */
    public static void closeMessage() {
        closeMenu();
        pendingExit = false;
    }

    /** Restores player control after overlays close. */
    private static void restoreInput() {
        if (LevelFlow.isTransitioning()) {
            Camera2.recentreEnabled = true;
        }
        Assets.setRootVisible(true);
        if (LevelFlow.isTransitioning()) {
            Assets.setCardVisible(true);
        } else {
            Assets.setCardVisible(false);
        }
        needsRedraw = true;
    }

    /** Chooses which soft keys to show based on the current state. */
    public static void screenRefresh() {
        // Soft keys are cleared, then chosen in this order: fixed keys per overlay state, the
        // single popup key while pendingExit is set outside loader and dialog states, keys from
        // the level flow state when isTransitioning is false, and finally keys by controller state
        // in state 2.
        Screen.clearSoftkeys();
        switch (lastState) {
            case 25:
                IntroScreen.getInstance().updateSoftKeys();
                return;
            case 26:
                if (activeDialog != null) {
                    Screen.setSoftkeys(1, 0);
                    return;
                }
                UpgradeScreen.applyKeyState();
                return;
            case 27:
                Screen.setSoftkeys(1, 0);
                return;
            case 28:
                if (activeDialog != null) {
                    Screen.setSoftkeys(1, 0);
                    return;
                }
                Screen.setSoftkeys(5, 0);
                return;
            case 29:
                ItemGridScreen.updateSoftkeys();
                return;
            case 30:
                Screen.setSoftkeys(5, 0);
                return;
            case 41:
            case 42:
                Screen.setSoftkeys(5, 0);
                return;
            case 43:
            case 44:
                Screen.setSoftkeys(2, 0);
                Screen.setSoftkeys(7, 0);
                return;
            default:
                break;
        }
        if (lastState != 41 && lastState != 42 && lastState != 43 && lastState != 44 && lastState != 51 && lastState != 53 && lastState != 27 && lastState != 30 && pendingExit) {
            Screen.setSoftkeys(1, 0);
            return;
        }
        if (!LevelFlow.isTransitioning() && (lastState == 2 || lastState == 29 || lastState == 28)) {
            byte levelState;
            // Level flow state 1 leaves no soft keys; the first group shows one key, and the
            // second group shows a pair, with state 16 depending on whether the controller is in
            // state 6.
            switch (levelState = LevelFlow.getState()) {
                case 1:
                    return;
                case 2:
                case 3:
                case 5:
                case 8:
                case 12:
                case 15:
                case 18:
                case 21:
                case 26:
                case 28:
                case 29:
                    Screen.setSoftkeys(1, 0);
                    return;
                case 4:
                case 6:
                case 7:
                case 9:
                case 13:
                case 14:
                case 16:
                case 19:
                case 22:
                case 27:
                    // Only some states in this group set keys; 7 and 14 leave none.
                    if (levelState == 4 || levelState == 6 || levelState == 9 || levelState == 13 || levelState == 19 || levelState == 22 || levelState == 27) {
                        Screen.setSoftkeys(9, 3);
                    }
                    if (levelState == 16) {
                        if (StateController.getCurrentState() == 6) {
                            Screen.setSoftkeys(2, 0);
                            Screen.setSoftkeys(7, 0);
                            return;
                        }
                        Screen.setSoftkeys(9, 3);
                    }
                    return;
                default:
                    break;
            }
        }
        switch (lastState) {
            case 2:
                // In state 2 the keys follow the controller: 4, 3 and 5 show key 47, 10 and 6
                // none, 8, 16 and 14 show 43 and 5, 17 shows 5 plus 42 from two stars up, 9 shows
                // 20 and 5, 0 shows 9, and 2 none.
                if (StateController.getCurrentState() != 4 && StateController.getCurrentState() != 3 && StateController.getCurrentState() != 5) {
                    if (StateController.getCurrentState() != 10 && StateController.getCurrentState() != 6) {
                        if (StateController.getCurrentState() != 8 && StateController.getCurrentState() != 16 && StateController.getCurrentState() != 14) {
                            if (StateController.getCurrentState() == 17) {
                                if (GameConfig.getStarCount() >= 2) {
                                    Screen.setSoftkeys(42, 1);
                                }
                                Screen.setSoftkeys(5, 0);
                                return;
                            }
                            if (StateController.getCurrentState() == 2) {
                                return;
                            }
                            if (StateController.getCurrentState() == 9) {
                                Screen.setSoftkeys(20, 1);
                                Screen.setSoftkeys(5, 3);
                                return;
                            }
                            if (StateController.getCurrentState() == 0) {
                                Screen.setSoftkeys(9, 0);
                            }
                            break;
                        }
                        Screen.setSoftkeys(43, 1);
                        Screen.setSoftkeys(5, 3);
                        return;
                    }
                    return;
                }
                if (StateController.getCurrentState() == 5) {
                    // In controller state 5, once ItemUse.done is set no key is shown and
                    // recentring is turned off.
                    if (ItemUse.done) {
                        Camera2.recentreEnabled = false;
                        return;
                    }
                    Screen.setSoftkeys(47, 0);
                    Camera2.recentreEnabled = true;
                    return;
                }
                Screen.setSoftkeys(47, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Processes actions reported by objects and screens.
     */
    public final void onAction(int type, Actor actor) {
        switch (type) {
            case 12:
                GameConfig.setFollow(false);
                return;
            case 13:
                GameConfig.setFollow(true);
                break;
            case 14:
                // Type 14 unlocks one item by the actor's parent: 0 gives 23, 1 gives 24, 2 gives
                // 25, 15 gives 27 and 10 gives 26, when the score reaches 100 times that item's
                // price; a price of 5 needs a score of 500.
                if (actor.getParent() == 0 && actor.getScore() >= UpgradeScreen.getPrice(23) * 100) {
                    UpgradeScreen.tryUnlock(23);
                    return;
                }
                if (actor.getParent() == 1 && actor.getScore() >= UpgradeScreen.getPrice(24) * 100) {
                    UpgradeScreen.tryUnlock(24);
                    return;
                }
                if (actor.getParent() == 2 && actor.getScore() >= UpgradeScreen.getPrice(25) * 100) {
                    UpgradeScreen.tryUnlock(25);
                    return;
                }
                if (actor.getParent() == 15 && actor.getScore() >= UpgradeScreen.getPrice(27) * 100) {
                    UpgradeScreen.tryUnlock(27);
                    return;
                }
                if (actor.getParent() == 10 && actor.getScore() >= UpgradeScreen.getPrice(26) * 100) {
                    UpgradeScreen.tryUnlock(26);
                    return;
                }
                break;
            case 101:
                return;
            case 102:
                // Type 102 locks pointer input; see onEvent.
                inputLocked = true;
                return;
            case 103:
                return;
            case 1000:
                // A shop (level 2) has no contract row: it takes in what its collect dialog
                // shows, its value for each resident of the working businesses around it.
                if (actor.getLevel() == 2) {
                    LevelGrid.beginSearch(actor, false);
                    GameConfig.addMoney(actor.getEffectiveValue() * LevelGrid.sumUnitCosts(1, false));
                    return;
                }
                // Other collecting objects pay their stage yield and give experience equal to
                // their slot count.
                GameConfig.addMoney(StageScreen.getYield(actor));
                GameConfig.addExperience(StageScreen.getSlotCount(actor));
                return;
            case 1001:
                // Selling pays price times count and then empties the stock; price 20 and count 3
                // pay 60.
                GameConfig.addMoney(actor.getPrice() * actor.getCount());
                actor.setCount(0);
                return;
            case 1002:
                // Type 1002 makes the next state-2 tick open state 54.
                specialRequested = true;
                return;
            case 1003:
                Assets.setCardVisible(false);
                Assets.setRootVisible(false);
                return;
            case 1004:
                Assets.setCardVisible(true);
                Assets.setRootVisible(true);
                return;
            default:
                break;
        }
    }

    /** Relays pointer input to the active dialog and the intro screen. */
    public static void forwardKey(int action, int kind, int value) {
        // A pointer event goes to the dialog if one is open and also to the store in state 25, so
        // both can receive the same event.
        if (activeDialog != null) {
            activeDialog.handlePointer(action, kind, value);
        }
        if (lastState == 25) {
            IntroScreen.getInstance().handlePointer(action, kind, value);
        }
    }

    /** Forwards pointer events to whichever screen currently owns input. */
    public final void onEvent(InputEvent event) {
        // The store draws no engine dialog, so it takes the events even while one is open.
        if (lastState == 25) {
            IntroScreen.getInstance().handleEvent(event);
            return;
        }
        // An open dialog takes the event by marking it consumed, so no screen below it reacts.
        if (activeDialog != null) {
            event.consumed = true;
            return;
        }
        int screenH = Screen.getHeight();
        // Points at or below the screen height are consumed and go nowhere.
        if (event.currentY() >= screenH) {
            event.consumed = true;
            return;
        }
        if (inputLocked) {
            return;
        }
        switch (lastState) {
            case 2:
            case 15: {
                // The level flow status and the controller see the event first; the top bar is
                // skipped in controller states 4 and 3, while the bottom bar and the config always
                // get it.
                LevelFlow.consumeStatusInput(event);
                StateController.dispatchPointer(event);
                int stateCode;
                if ((stateCode = StateController.getCurrentState()) != 4 && stateCode != 3) {
                    Assets.getTopBar().handleEvent(event);
                }
                Assets.getBottomBar().handleEvent(event);
                GameConfig.handleEvent(event);
                return;
            }
            case 26:
                if (activeDialog == null) {
                    UpgradeScreen.onPointer(event);
                    return;
                }
                break;
            case 28:
                StageScreen.handleCommand(event, this);
                return;
            case 29:
                ItemGridScreen.handlePointer(event, this);
                break;
            default:
                break;
        }
    }

    /** Saves the game configuration. */
    public static void flushConfig() {
        GameConfig.save();
    }

    /**
     * Starts the game from the main menu: clears the current run. A saved city is kept, and the
     * load reads it back; only the new-game confirmation (actions 10, 11, 21, 22, 24) drops it.
     */
    public final void startNewGame() {
        resetRun();
    }

    /** Completely clears the current run. */
    public static void resetRun() {
        // Rewinds every load counter, so the next runStep(false) starts again from step 0.
        // loadStepCount is kept, because the measured count does not change.
        battle = null;
        inputPrepared = false;
        battleStarted = false;
        flagSet = false;
        loadStep = -1;
        mapLoadPhase = 0;
        assetLoadPhase = 0;
        resourceLoadIndex = 0;
        // The config step counter, level flow, controller, grids and map sprites are reset, so the
        // null checks in runStep load them again.
        GameConfig.stepCounter = 0;
        LevelFlow.reset();
        StateController.reset();
        LevelGrid.selectedUnit = null;
        LevelGrid.unitGrid = null;
        LevelGrid.tileGrid = null;
        LevelGrid.blockedGrid = null;
        LevelGrid.wallSprite = null;
        LevelGrid.roadSprite = null;
        LevelGrid.bridgeSprite = null;
        LevelGrid.forestSprite = null;
        LevelGrid.mountainSprite = null;
        LevelGrid.tileCount = 0;
        Game.resetAll();
        StageScreen.reset();
        ItemGridScreen.resetSelectionIndices();
        UpgradeScreen.reset();
        Assets.resetAll();
        // lastState goes back to -1, so no screen is active until a state is queued.
        lastState = -1;
    }

    /** Releases the intro screen. */
    public static void releaseIntro() {
        IntroScreen.getInstance();
        IntroScreen.release();
    }

    /** True while the camera pan animation runs. */
    public static boolean isPanning() {
        return panning;
    }

    /**
     * Starts the camera pan, resetting it the first time.
     */
    public static void startScroll() {
        // The reset starts phase 0, leg 1, at offset zero.
        if (scrollResetPending) {
            scrollX = 0.0F;
            scrollY = 0.0F;
            scrollTime = 0.0F;
            scrollStep = 1;
            scrollPhase = 0;
            scrollResetPending = false;
        }
        panning = true;
    }

    /** Stops the camera pan. */
    public static void stopScroll() {
        panning = false;
    }

    /** Indicates that every map sprite has been loaded. */
    public static boolean isReady() {
        return reachedEnd;
    }

    /** Reports whether the map and camera setup has finished. */
    public static boolean isCameraReady() {
        return mapReady;
    }

    /** Getter for the total number of preload steps. */
    public static int getMapSpriteTotalSteps() {
        return mapSpriteTotalSteps;
    }

    /**
     * Counts the preload steps: two overlay sprites, one per map cell sprite,
     * and one more.
     */
    public static void prepareMapSpriteSteps() {
        // Two steps for the grid and background sprites, one per layout cell whose value is
        // neither 0 nor 1, and one more; three such cells give 6.
        int total = 0;
        total += 2;
        for (int row = 0; row < ItemIdTable.layout.length; row++) {
            for (int col = 0; col < ItemIdTable.layout[row].length; col++) {
                if (ItemIdTable.getLayoutCell(col, row) != 1 && ItemIdTable.getLayoutCell(col, row) != 0) {
                    total++;
                }
            }
        }
        total++;
        // Starting at -1 makes the first loadNextMapSprite call step 0.
        mapSpriteStep = -1;
        mapSpriteTotalSteps = total;
    }

    /** Advances the preload sequence by one item. */
    public static void loadNextMapSprite() {
        // Step 0 loads the grid sprite and step 1 the background; each step k from 2 loads the (k
        // - 2)th layout cell that is neither 0 nor 1, counted row by row.
        if (++mapSpriteStep == 0) {
            gridSprite = new Sprite(ResourceCache.load(196885, false));
            return;
        }
        if (mapSpriteStep == 1) {
            (mapBackground = new Sprite(ResourceCache.load(196707, false))).setAnimation(0, -1, false);
            return;
        }
        int index = 0;
        for (int row = 0; row < ItemIdTable.layout.length; row++) {
            for (int col = 0; col < ItemIdTable.layout[row].length; col++) {
                if (ItemIdTable.getLayoutCell(col, row) != 1 && ItemIdTable.getLayoutCell(col, row) != 0) {
                    // index counts qualifying cells from 0, so the first cell where it reaches
                    // step - 2 is exactly the (step - 2)th one.
                    if (mapSpriteStep - 2 <= index) {
                        ResourceCache.load(ItemIdTable.getLayoutCell(col, row), false);
                        // The last cell loads at step total - 2; with 3 cells (total 6), steps 2,
                        // 3 and 4 load them and step 4 marks the map ready.
                        if (mapSpriteStep == mapSpriteTotalSteps - 2) {
                            reachedEnd = true;
                        }
                        return;
                    }
                    index++;
                }
            }
        }
    }

    /** Builds the road grid, the cursor object and the camera for the map. */
    public static void setupMap() {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        // roadGrid is indexed [column][row]: its first size is a layout row's length and its
        // second the number of rows.
        int length = ItemIdTable.layout[0].length;
        int length1 = ItemIdTable.layout.length;
        if (LevelGrid.roadGrid == null) {
            LevelGrid.roadGrid = new Frame[length][length1];
        }
        if (LevelGrid.wallSprite == null) {
            LevelGrid.wallSprite = ResourceCache.load(196858, false);
        }
        for (int row = 0; row < length1; row++) {
            for (int col = 0; col < length; col++) {
                // Each layout cell with value 1 gets a wall frame if it has none, then is
                // connected to its neighbours when countRoadLinks returns something other than -1.
                if (ItemIdTable.getLayoutCell(col, row) == 1) {
                    int r = row;
                    int c = col;
                    if (LevelGrid.roadGrid[c][r] == null) {
                        LevelGrid.roadGrid[c][r] = Frame.obtain(LevelGrid.wallSprite);
                    }
                    int a1;
                    if ((a1 = LevelGrid.countRoadLinks(LevelGrid.roadGrid, c, r, true, true, true)) != -1) {
                        LevelGrid.connectRoads(LevelGrid.roadGrid, c, r, a1);
                    }
                }
            }
        }
        // The preview uses a fixed 15 by 15 grid of 32-pixel tiles, 480 pixels each way.
        tileWidth = 32;
        tileHeight = 32;
        mapColumns = 15;
        mapRows = 15;
        // The cursor actor copies the state of prepared object 38, and the camera is centred on
        // the screen.
        cursorUnit = Actor.obtain((byte) 1);
        Actor cursorActor = BuffManager.prepareObject(38);
        Actor.copyState(cursorActor, cursorUnit);
        (camera = new Camera()).setCenter(screenW, screenH);
        int mapW = mapColumns * tileWidth;
        int mapH = mapRows * tileHeight;
        int screenW2 = Screen.getWidth();
        int screenH2 = Screen.getHeight();
        // The cursor starts past the map's far corner by half a screen less half a tile; on a 240
        // by 320 screen that is screen point (584, 624), converted to world units.
        cursorUnit.setPosition(camera.toWorldX(mapW + (screenW2 >> 1) - (tileWidth >> 1)), camera.toWorldY(mapH + (screenH2 >> 1) - (tileHeight >> 1)));
        camera.setTarget(cursorUnit);
        // Once the camera snaps to the cursor, its position becomes the pan origin, and the ranges
        // are that origin minus 288 across and minus 352 down.
        camera.snap(true);
        cameraStartX = camera.getX();
        cameraStartY = camera.getY();
        scrollRangeX = cameraStartX - 9 * tileWidth;
        scrollRangeY = cameraStartY - 11 * tileHeight;
        mapReady = true;
    }

    /**
     * Performs the animated pan over the map; each leg takes nine seconds.
     */
    public static void updateScroll(int i) {
        // Nothing moves while the map is hidden; the background animates whenever the map is
        // visible, and the pan only while panning is true.
        if (Input.isMapVisible()) {
            if (mapBackground != null) {
                mapBackground.update(i);
            }
            if (panning) {
                scrollTime += i;
                // Each leg moves the offset linearly by a full range over 9000 ms of scrollTime
                // and is clamped to its target; the leg ends when the clamped value equals the
                // target, then scrollTime restarts. With a range of 200, 4500 ms into leg 1 the x
                // offset is -100.
                switch (scrollPhase) {
                    case 0:
                        // Phase 0 goes from (0, 0) to (-Rx, -Ry), (0, -Ry), (Rx, -Ry), (0, 0),
                        // (-Rx, Ry), (0, Ry), (Rx, Ry) and back to (0, 0), with Rx and Ry the
                        // scroll ranges; then phase 1 starts.
                        switch (scrollStep) {
                            case 1: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = dx;
                                scrollY = dy;
                                if (scrollX < -scrollRangeX) {
                                    scrollX = -scrollRangeX;
                                }
                                if (scrollY < -scrollRangeY) {
                                    scrollY = -scrollRangeY;
                                }
                                if (scrollX == -scrollRangeX && scrollY == -scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 2: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                if ((scrollX = -scrollRangeX + dx) > 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollX == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 3: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                scrollX = dx;
                                if (dx > scrollRangeX) {
                                    scrollX = scrollRangeX;
                                }
                                if (scrollX == scrollRangeX) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 4: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                scrollX = scrollRangeX + dx;
                                scrollY = -scrollRangeY + dy;
                                if (scrollX < 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollY > 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollX == 0.0F && scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 5: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                scrollX = dx;
                                scrollY = dy;
                                if (scrollX < -scrollRangeX) {
                                    scrollX = -scrollRangeX;
                                }
                                if (scrollY > scrollRangeY) {
                                    scrollY = scrollRangeY;
                                }
                                if (scrollX == -scrollRangeX && scrollY == scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 6: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                if ((scrollX = -scrollRangeX + dx) > 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollX == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 7: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                scrollX = dx;
                                if (dx > scrollRangeX) {
                                    scrollX = scrollRangeX;
                                }
                                if (scrollX == scrollRangeX) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 8: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = scrollRangeX + dx;
                                scrollY = scrollRangeY + dy;
                                if (scrollX < 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollY < 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollX == 0.0F && scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep = 1;
                                    scrollPhase = 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Phase 1 goes to (-Rx, -Ry), (-Rx, 0), (-Rx, Ry), (0, 0), (Rx, -Ry), (Rx,
                        // 0), (Rx, Ry) and (0, 0), then returns to phase 0, so the pan loops.
                        switch (scrollStep) {
                            case 1: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = dx;
                                scrollY = dy;
                                if (scrollX < -scrollRangeX) {
                                    scrollX = -scrollRangeX;
                                }
                                if (scrollY < -scrollRangeY) {
                                    scrollY = -scrollRangeY;
                                }
                                if (scrollX == -scrollRangeX && scrollY == -scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 2: {
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                if ((scrollY = -scrollRangeY + dy) > 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 3: {
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                scrollY = dy;
                                if (dy > scrollRangeY) {
                                    scrollY = scrollRangeY;
                                }
                                if (scrollY == scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 4: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = -scrollRangeX + dx;
                                scrollY = scrollRangeY + dy;
                                if (scrollX > 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollY < 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollX == 0.0F && scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 5: {
                                float dx = scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = dx;
                                scrollY = dy;
                                if (scrollX > scrollRangeX) {
                                    scrollX = scrollRangeX;
                                }
                                if (scrollY < -scrollRangeY) {
                                    scrollY = -scrollRangeY;
                                }
                                if (scrollX == scrollRangeX && scrollY == -scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 6: {
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                if ((scrollY = -scrollRangeY + dy) > 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 7: {
                                float dy = scrollRangeY * scrollTime / 9000.0F;
                                scrollY = dy;
                                if (dy > scrollRangeY) {
                                    scrollY = scrollRangeY;
                                }
                                if (scrollY == scrollRangeY) {
                                    scrollTime = 0.0F;
                                    scrollStep++;
                                }
                                break;
                            }
                            case 8: {
                                float dx = -scrollRangeX * scrollTime / 9000.0F;
                                float dy = -scrollRangeY * scrollTime / 9000.0F;
                                scrollX = scrollRangeX + dx;
                                scrollY = scrollRangeY + dy;
                                if (scrollX < 0.0F) {
                                    scrollX = 0.0F;
                                }
                                if (scrollY < 0.0F) {
                                    scrollY = 0.0F;
                                }
                                if (scrollX == 0.0F && scrollY == 0.0F) {
                                    scrollTime = 0.0F;
                                    scrollStep = 1;
                                    scrollPhase = 0;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The camera is placed at the origin plus the offset and then advanced by the same
                // tick.
                if (camera != null) {
                    camera.setPosition(cameraStartX + scrollX, cameraStartY + scrollY);
                }
                if (camera != null) {
                    camera.advance(i, true);
                }
            }
        }
    }

    /**
     * Draws the tiled map background, roads and map cell sprites while the map
     * is visible.
     */
    public static boolean drawMap(Graphics graphics, boolean flag) {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        // Returns false without drawing when the map is hidden.
        if (Input.isMapVisible()) {
            if (mapBackground != null) {
                // The background tile covers the whole screen from the top-left corner.
                int tileW = mapBackground.getWidth();
                int tileH = mapBackground.getHeight();
                for (int y = 0; y < screenH; y += tileH) {
                    for (int x = 0; x < screenW; x += tileW) {
                        mapBackground.draw(graphics, x, y);
                    }
                }
            }
            int viewW = Screen.getWidth();
            int viewH = Screen.getHeight();
            float tileWf = tileWidth;
            float tileHf = tileHeight;
            float viewLeft = camera.toWorldX(0);
            float viewTop = camera.toWorldY(0);
            float viewRight = Camera.toFloatX(viewW);
            float viewBottom = Camera.toFloatY(viewH);
            // Visible tile range with tileMargin spare tiles on each side: a view left edge at
            // world x 100 gives first column 100 / 32 - 2 = 1, and a viewRight of 240 gives 240 /
            // 32 + 4 = 11 columns.
            int firstCol = (int) (viewLeft / tileWf) - tileMargin;
            int firstRow = (int) (viewTop / tileHf) - tileMargin;
            int colCount = (int) (viewRight / tileWf) + 2 * tileMargin;
            int rowCount = (int) (viewBottom / tileHf) + 2 * tileMargin;
            // Each tile's left and top come from the previous tile's right and bottom boundary, so
            // each screen boundary is computed once per loop.
            int prevX = camera.toScreenX(0.0F);
            int prevY = camera.toScreenY(0.0F);
            float worldX = firstCol * tileWf;
            for (int i = 0; i < colCount; i++) {
                int col = firstCol + i;
                int lastX = prevX;
                worldX += tileWf;
                prevX = camera.toScreenX(worldX);
                float worldY = firstRow * tileHf;
                for (int j = 0; j < rowCount; j++) {
                    int row = firstRow + j;
                    int lastY = prevY;
                    worldY += tileHf;
                    prevY = camera.toScreenY(worldY);
                    int cellRow = row;
                    int cellCol = col;
                    int drawY = lastY;
                    int drawX = lastX;
                    Frame[][] grid = LevelGrid.roadGrid;
                    // Road frames are drawn only for cells inside the grid that hold one.
                    if (0 <= cellCol && cellCol < grid.length && 0 <= cellRow && cellRow < grid[0].length && grid != null && grid[cellCol][cellRow] != null) {
                        grid[cellCol][cellRow].apply(drawX, drawY, cellCol, cellRow, true);
                    }
                }
            }
            int fillX = camera.toScreenX(0.0F);
            int fillY = camera.toScreenY(0.0F);
            // Layout cell sprites use a wider margin of tileMargin + 3 = 5 tiles and are fetched
            // from the cache each frame; cells with value 0 or 1 get no sprite.
            int pad = tileMargin + 3;
            int startCol = firstCol - pad;
            int startRow;
            float worldYs = (startRow = firstRow - pad) * tileHf;
            for (int j = 0; j < rowCount + (pad << 1); j++) {
                int row = startRow + j;
                int lastY = fillY;
                worldYs += tileHf;
                fillY = camera.toScreenY(worldYs);
                float worldXs = startCol * tileWf;
                for (int i = 0; i < colCount + (pad << 1); i++) {
                    int col = startCol + i;
                    int lastX = fillX;
                    worldXs += tileWf;
                    fillX = camera.toScreenX(worldXs);
                    int rowIdx = row;
                    int colIdx = col;
                    int drawY = lastY;
                    int drawX = lastX;
                    Sprite tile;
                    if (colIdx >= 0 && rowIdx >= 0 && colIdx < ItemIdTable.layout[0].length && rowIdx < ItemIdTable.layout.length && ItemIdTable.getLayoutCell(colIdx, rowIdx) != 1 && ItemIdTable.getLayoutCell(colIdx, rowIdx) != 0 && (tile = ResourceCache.load(ItemIdTable.getLayoutCell(colIdx, rowIdx), true)) != null) {
                        tile.draw(drawX, drawY);
                    }
                }
            }
            // The grid sprite is tiled over the whole screen only when flag is false.
            if (!flag) {
                int offX = gridSprite.getOffsetX();
                int offY = gridSprite.getOffsetY();
                for (int y = 0; y < screenH; y += gridSprite.getHeight()) {
                    for (int x = 0; x < screenW; x += gridSprite.getWidth()) {
                        gridSprite.draw(graphics, x + offX, y + offY);
                    }
                }
            }
            return true;
        }
        return false;
    }
}
