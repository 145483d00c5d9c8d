/**
 * Runs the game's interaction modes as one static state machine: the int state picks which
 * component receives each update, paint, pointer event and key. load() builds the seven components
 * across repeated calls, and only then do the other methods have non-null components to call.
 * changeState maps a request id to a new state, clears selection and press flags first, and
 * refreshes the screen. The public data field carries a shared value, such as a shortfall, from
 * the code that requests a state to the menu that state builds. Purchases go through GameConfig,
 * and their floating effects are drawn by adding frame actions to spawned actors.
 */
public final class StateController {
    private static Game game;
    private static BaseController baseController = null;
    private static InputHandler inputHandler = null;
    private static ClickController clickController = null;
    private static InputController inputController = null;
    private static DialogController dialogScreen = null;
    private static Permissions permissions = null;
    private static ChaseState chaseState = null;
    private static Widget listMenu;
    private static Widget primaryMenu;
    /**
     * 0 is the idle state, where the click controller takes input and pending commands.
     */
    public static int state = 0;
    /**
     * normalPercent and scaledPercent are 0 until load finishes, so spawnEffect and scaleValue
     * scale every value to 0 before then.
     */
    private static int normalPercent;
    private static int scaledPercent;
    /**
     * Set to 3600000 at the end of load and only read back through getTimeout.
     */
    private static int timeout;
    /**
     * For example, handleTap stores cost minus reserve here just before changeState(-103), and
     * buildListMenu(data) reads it.
     */
    public static int data = 0;
    private static boolean loaded = false;
    /**
     * Both are looked up from BuffManager on first use in setSpriteFrame and kept until reset.
     */
    private static TimedAction defaultFrameAction;
    private static TimedAction altFrameAction;

    /**
     * Clears every component and flag so the next load() calls rebuild everything from scratch;
     * Permissions.clearFlags() also clears that class's own static state.
     */
    public static void reset() {
        baseController = null;
        inputHandler = null;
        clickController = null;
        inputController = null;
        dialogScreen = null;
        permissions = null;
        Permissions.clearFlags();
        chaseState = null;
        listMenu = null;
        primaryMenu = null;
        loaded = false;
        // state is zeroed directly, not through changeState, because changeState would call into
        // the controllers that were just nulled.
        state = 0;
        normalPercent = 0;
        scaledPercent = 0;
        timeout = 0;
        data = 0;
        defaultFrameAction = null;
        altFrameAction = null;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    // Creates one component per call so loading can be spread over several frames.
    public static void load(Game g) {
        // Each call creates only the first null component, in a fixed order, and returns. The
        // seven components therefore take seven calls, and the eighth call sets the percentages
        // and timeout, stores the game and sets loaded.
        if (loaded) {
            return;
        }
        if (baseController == null) {
            baseController = new BaseController(g);
            return;
        }
        if (chaseState == null) {
            chaseState = new ChaseState(g);
            return;
        }
        if (inputHandler == null) {
            inputHandler = new InputHandler(g);
            return;
        }
        if (clickController == null) {
            clickController = new ClickController(g);
            return;
        }
        if (inputController == null) {
            inputController = new InputController(g);
            return;
        }
        if (dialogScreen == null) {
            dialogScreen = new DialogController(g);
            return;
        }
        if (permissions == null) {
            permissions = new Permissions(g);
            return;
        }
        normalPercent = 100;
        scaledPercent = 80;
        timeout = 3600000;
        GameConfig.init();
        InputHandler.resetLimit();
        // game is only assigned here, and update's state 10 uses it to spawn the cost effect.
        game = g;
        loaded = true;
    }

    public static void changeState(int sceneId) {
        // Each transition starts by dropping any click target, selection and pending back or menu
        // press, whatever the target state.
        clickController.clearTarget();
        inputController.clearSelection();
        Assets.backPressed = false;
        Assets.menuPressed = false;
        // Any id without its own assignment below leaves the state at 0.
        int stateId = 0;
        switch (sceneId) {
            // -109 first sets data to one unit value, then continues into -112 and opens the
            // primary menu with that value.
            case -109:
                data = GameConfig.getUnitValue();
                // falls through
            case -112:
                Camera2.recentreEnabled = false;
                primaryMenu = Assets.buildPrimaryMenu();
                showPurchaseNotice();
                stateId = 17;
                break;
            case -110:
                Camera2.recentreEnabled = false;
                listMenu = Assets.buildConfirmMenu();
                showPurchaseNotice();
                stateId = 16;
                break;
            // -108 starts the chase before entering state 13.
            case -108:
                chaseState.startChase();
                stateId = 13;
                break;
            // -105 opens state 10 only while LevelFlow is transitioning; otherwise it falls back
            // to 0.
            case -105:
                if (LevelFlow.isTransitioning()) {
                    stateId = 10;
                }
                break;
            case -104:
                Camera2.recentreEnabled = false;
                stateId = 9;
                break;
            case -103:
                Camera2.recentreEnabled = false;
                listMenu = Assets.buildListMenu(data);
                showPurchaseNotice();
                if (sceneId == -103) {
                    stateId = 8;
                    break;
                }
                stateId = 14;
                break;
            // -101 spawns the unit for the item chosen in ItemGridScreen, then closes the modal.
            case -101:
                baseController.spawnUnit(ItemGridScreen.getSelectedItemIndex());
                baseController.clearModal();
                stateId = 2;
                break;
            case -100:
                baseController.deselect();
                stateId = 6;
                LevelFlow.retreat();
                break;
            // Positive ids come in pairs: 12, 14 and 16 open states 4, 3 and 5.
            case 12:
                inputHandler.setMode(2);
                stateId = 4;
                break;
            // 13 returns to 0 only from state 4; from any other state it keeps the current state.
            // 15 and 17 treat states 3 and 5 the same way.
            case 13:
                if (state != 4) {
                    stateId = state;
                }
                break;
            case 14:
                inputHandler.setMode(1);
                stateId = 3;
                break;
            case 15:
                if (state != 3) {
                    stateId = state;
                }
                break;
            case 16:
                stateId = 5;
                break;
            case 17:
                if (state != 5) {
                    stateId = state;
                }
                break;
            // Covers -1 and every unlisted id. During a level transition it also closes the other
            // panels and sends message 1004.
            default:
                if (LevelFlow.isTransitioning()) {
                    GameEngine.closeOtherPanels(-1);
                    dialogScreen.game.addToSink(1004, null);
                }
                break;
        }
        state = stateId;
        // The camera re-centres only on entering state 0 with no menu open and no click target.
        if (stateId == 0 && !GameEngine.hasMenu() && !clickController.hasTarget()) {
            Camera2.recentreEnabled = true;
        }
        GameEngine.requestScreenRefresh();
    }

    /**
     * Charges the cost of the stage chosen in StageScreen for the selected actor and returns true
     * on success. On failure it returns false and opens the list menu, first adding a 138 action
     * unless free is set or one is already present.
     */
    public static boolean handleSelect(Actor selected, boolean free) {
        int idx = StageScreen.getSelectedIndex();
        int cost = StageScreen.computeCost(idx, selected.getLinkId());
        Assets.backPressed = false;
        if (GameConfig.tryPay(cost)) {
            selected.setAnimId(idx);
            selected.stopAction(138);
            TimedAction action;

            // An existing 111 action is restarted instead of a second one being added.
            if ((action = selected.findAction(111)) != null) {
                action.setElapsed(0);
            } else {
                action = selected.addAction(BuffManager.findBuff(111));
            }
            // Duration -1 outside a transition means no end; update only treats an action with a
            // positive duration as finished.
            if (!LevelFlow.isTransitioning()) {
                action.setDuration(-1);
            } else {
                action.setDuration(StageScreen.getDurationMillis(idx));
            }

            MapLayers.placeAt(3, selected);

            // The negative cost is stored as the slot index of a frame 137 action on the actor.
            setSpriteFrame(selected, -cost, 137);

            UpgradeScreen.tryUnlock(5);
            UpgradeScreen.tryUnlock(6);
            checkUpgrades();
            LevelFlow.onContractStarted();
            if (LevelFlow.isTransitioning()) {
                Input.refresh();
            }
            return true;
        }
        if (!free) {
            // i stays 1 only if no existing action has type 138, so repeated failures add at most
            // one.
            int i = 1;
            TimedAction arr[];

            if ((arr = selected.getActions()) != null) {
                for (int n = 0; n < arr.length; n++) {
                    if (arr[n] != null && arr[n].getActionType() == 138) {
                        i = 0;
                        break;
                    }
                }
            }
            if (i != 0) {
                selected.addAction(BuffManager.findBuff(138));
            }
        }
        changeState(-103);
        return false;
    }

    /**
     * Always returns true. If the actor's capacity can be placed it spawns the unit via -101;
     * otherwise it opens a menu with the shortfall.
     */
    public static boolean handleTap(Actor actor) {
        int cost = actor.getCapacity();
        if (GameConfig.canPlace(cost)) {
            changeState(-101);
            if (!LevelFlow.isTransitioning()) {
                // Outside a transition, LevelFlow moves to state 25 when already past 21, else to
                // 11.
                if (LevelFlow.state > 21) {
                    LevelFlow.setState((byte) 25, true);
                } else {
                    LevelFlow.setState((byte) 11, true);
                }
            }
            Camera2.recentreEnabled = true;
            return true;
        }
        // With cost 500 and reserve 320, data becomes 180.
        data = cost - GameConfig.getReserve();
        // Below level 2 the primary menu opens instead of the list menu.
        if (GameConfig.getDisplayLevel() < 2) {
            changeState(-112);
        } else {
            changeState(-103);
        }
        return true;
    }

    /**
     * Returns 0 unless a state handler reports a result: 1 or 2 from state 2, 2 or 19 from the
     * menus, 9 or 10 from the chase.
     */
    public static int update(int key) {
        if (state == 6) {
            // In state 6 the dialog closes by itself once the selected actor's remaining time
            // reaches 0.
            if (dialogScreen.selected.getRemaining() <= 0) {
                dialogScreen.selected = null;
                changeState(-1);
                return 0;
            }
        } else {
            Actor selection;
            // In the idle state, a targeted actor of level 1 or 2 is tracked through its 111 or
            // 108 action respectively.
            if (state == 0 && clickController.hasTarget() && ((selection = clickController.getSelection()).getLevel() == 1 || selection.getLevel() == 2)) {
                TimedAction t = null;
                int lvl = selection.getLevel();
                switch (lvl) {
                    case 1:
                        t = selection.findAction(111);
                        break;
                    case 2:
                        t = selection.findAction(108);
                        break;
                }
                // The target is dropped when its action is missing, or finished: with duration
                // 5000 and elapsed 5000 it closes, while duration -1 never does.
                if (t == null || (t != null && t.getDuration() > 0 && t.getElapsed() >= t.getDuration())) {
                    dialogScreen.selected = null;
                    clickController.clearTarget();
                    changeState(-1);
                    return 0;
                }
            }
        }
        switch (state) {
            case 2: {
                BaseController title = baseController;
                int s = title.update(key);
                // Result 1 returns 1 unless a special screen was requested, in which case it falls
                // through to return 0. Results 2 and 4 return 2, and all others 0.
                if (s == 1) {
                    Assets.backPressed = false;
                    checkUpgrades();
                    if (LevelFlow.isTransitioning()) {
                        Input.refresh();
                    }
                    if (GameEngine.isSpecialRequested()) {
                        break;
                    }
                    return 1;
                }
                if (s != 2 && s != 4) {
                    break;
                }
                return 2;
            }
            case 5:
                inputController.updateSelection(key);
                break;
            // Key 6 or an action press closes the dialog and confirms. Key 4 or a back press pays
            // the actor's score to finish it at once.
            case 6: {
                Actor selected = dialogScreen.selected;
                int score = selected.getScore();
                Assets.scrollCursorIcon(score);
                key = dialogScreen.tick(key);
                if (key == 6 || Assets.actionPressed) {
                    Assets.actionPressed = false;
                    dialogScreen.selected = null;
                    changeState(-1);
                    LevelFlow.confirm();
                } else {
                    if (key == 4 || Assets.backPressed) {
                        Assets.backPressed = false;
                        // On success the actor resumes with no time remaining, gets state 4
                        // outside a transition and moves to layer 0.
                        if (GameConfig.tryPay(score)) {
                            selected.setPaused(false);
                            selected.resetRemaining(0);
                            if (!LevelFlow.isTransitioning()) {
                                selected.changeState((byte) 4);
                            }
                            MapLayers.placeAt(0, selected);
                            changeState(-1);
                            UpgradeScreen.tryUnlock(100);
                            LevelFlow.onBuildSpedUp();
                            checkUpgrades();
                        } else {
                            // If payment fails, the shortfall goes into data for the list menu
                            // that opens next.
                            data = score - GameConfig.getReserve();
                            changeState(-103);
                            LevelFlow.confirm();
                        }
                    }
                }
                break;
            }
            // tileX -1 means nothing was picked; the menu only acts on a pick or a pending action
            // or back press.
            case 8:
            case 14: {
                Widget list = listMenu;
                TilePool pick = list.tick(key);
                if (pick.getTileX() != -1 || Assets.actionPressed || Assets.backPressed) {
                    dialogScreen.game.addToSink(1004, null);
                    // Picking 3 exchanges tileY stars and, if they can be afforded, pays out tileY
                    // times the unit value.
                    if (pick.getTileX() == 3 && !Assets.actionPressed) {
                        int tval = pick.getTileY();
                        Assets.backPressed = false;
                        boolean afford = GameConfig.tryExchangeStars(tval);
                        if (afford) {
                            showPurchaseNotice();
                            GameConfig.payOut(tval * GameConfig.getUnitValue());
                            ContainerNode gp = (ContainerNode) listMenu;
                            // The effect is centred on the second to last child of the grid; this
                            // cast assumes the list menu is a ContainerNode.
                            Widget w = gp.children[gp.childCount - 2];
                            SpriteManager.getInstance().spawn(0, w.posX + (w.getWidth() >> 1), w.posY + (w.height >> 1));
                        }
                        // State 8 always closes after a purchase attempt. State 14 stays open on
                        // success and reopens through -103 on failure.
                        if (state == 8) {
                            listMenu = null;
                            changeState(-1);
                            return 2;
                        }
                        if (!afford) {
                            changeState(-103);
                        }
                        return 0;
                    }
                    if (Assets.backPressed) {
                    }
                    // 19 and back presses return 19 without changing the state.
                    if (pick.getTileX() == 19 || Assets.backPressed) {
                        Assets.backPressed = false;
                        return 19;
                    }
                    listMenu = null;
                    changeState(-1);
                    Assets.actionPressed = false;
                    return 2;
                }
                break;
            }
            case 9:
                // permissions.handleTap returns -1 when nothing happened. 2 opens the list menu
                // with the remaining cost, 3 opens the confirm menu with data 1, and any other
                // value closes.
                key = permissions.handleTap(key);
                if (key != -1) {
                    if (key == 2) {
                        data = permissions.getCostRemaining();
                        changeState(-103);
                    } else if (key == 3) {
                        data = 1;
                        changeState(-110);
                    } else {
                        changeState(-1);
                    }
                    checkUpgrades();
                }
                break;
            case 10: {
                Actor selected = dialogScreen.selected;
                key = dialogScreen.tick(key);
                // Key 6 or an action press goes straight to the closing steps after this block.
                // Any key other than 4 without a back press leaves the dialog open.
                if (key != 6 && !Assets.actionPressed) {
                    if (key == 4 || Assets.backPressed) {
                        Assets.backPressed = false;
                        // The actor's target id serves as the price here.
                        int cost = selected.getTargetId();
                        if (GameConfig.tryPay(cost)) {
                            int animId[][] = new int[][]{{196811}};
                            Actor spawn = game.getSpriteList().addNew((byte) 3, animId, game);
                            spawn.setDuration(3000);
                            // width << 5 >> 1 equals width * 16, so an actor of width 4 puts the
                            // effect 64 units right of its screen x.
                            int x = selected.getScreenX() + ((selected.getWidth() << 5) >> 1);
                            spawn.setPosition(game.getCamera().toWorldX(x), selected.getY());
                            spawn.setActive(true);
                            spawn.updateView(game.getCamera());
                            setSpriteFrame(spawn, -cost, 137);
                            selected.stopAction(134);
                            // After payment, a level 1 actor gets a 138 action and a level 2 actor
                            // a 107 action. Its target id is then cleared to -1.
                            if (selected.getLevel() == 1) {
                                selected.addAction(BuffManager.findBuff(138));
                            } else if (selected.getLevel() == 2) {
                                selected.addAction(BuffManager.findBuff(107));
                            }
                            UpgradeScreen.onEvent(selected);
                            MapLayers.placeAt(0, selected);
                            selected.setTargetId(-1);
                            checkUpgrades();
                            changeState(-1);
                        } else {
                            data = cost - GameConfig.getReserve();
                            changeState(-103);
                        }
                    } else {
                        break;
                    }
                    break;
                }

                Assets.actionPressed = false;
                dialogScreen.selected = null;
                changeState(-1);
                break;
            }
            case 13:
                key = chaseState.update(key);
                // A chase result of 1 returns 9, and 2, 3 or 4 return 10.
                if (key == 1) {
                    return 9;
                }
                if (key == 2 || key == 3 || key == 4) {
                    return 10;
                }
                break;
            // Unlike states 8 and 14, this menu has no purchase choice: 19 or back returns 19, and
            // anything else closes and returns 2.
            case 16: {
                Widget tile = listMenu;
                TilePool result = tile.tick(key);
                if (result.getTileX() != -1 || Assets.backPressed || Assets.actionPressed) {
                    if (result.getTileX() == 19 || Assets.backPressed) {
                        Assets.backPressed = false;
                        dialogScreen.game.addToSink(1004, null);
                        return 19;
                    }
                    Assets.actionPressed = false;
                    changeState(-1);
                    return 2;
                }
                break;
            }
            case 17: {
                Widget scene = primaryMenu;
                TilePool choice = scene.tick(key);
                if (choice.getTileX() != -1 || Assets.backPressed || Assets.actionPressed) {

                    dialogScreen.game.addToSink(1004, null);
                    // Because && binds tighter than ||, a back press also takes this branch and
                    // exchanges choice.getTileY() stars.
                    if (choice.getTileX() == 3 && !Assets.actionPressed || Assets.backPressed) {
                        int tval = choice.getTileY();
                        boolean afford = GameConfig.tryExchangeStars(tval);
                        if (afford) {
                            showPurchaseNotice();
                            GameConfig.payOut(tval * GameConfig.getUnitValue());
                            ContainerNode gp = (ContainerNode) primaryMenu;
                            Widget w = gp.children[gp.childCount - 2];
                            SpriteManager.getInstance().spawn(0, w.posX + (w.getWidth() >> 1), w.posY + (w.height >> 1));
                        }
                        if (!afford) {
                            changeState(-103);
                        }
                        Assets.backPressed = false;
                        checkUpgrades();
                        return 0;
                    }
                    if (choice.getTileX() == 19 || Assets.backPressed) {
                        Assets.backPressed = false;
                        return 19;
                    }
                    listMenu = null;
                    changeState(-1);
                    Assets.actionPressed = false;
                    return 2;
                }
                break;
            }
            default:
                // In the idle and other unlisted states, a pending command of 7 closes whatever is
                // open.
                if (clickController.takePendingCommand(key) == 7) {
                    changeState(-1);
                }
                break;
        }
        return 0;
    }

    public static void paint(Canvas canvas) {

        // States 0, 6, 10 and any other unlisted state draw nothing in this pass.
        switch (state) {
            case 2:
                BaseController tface = baseController;
                tface.paint(canvas);
                return;
            case 3:
            case 4:
                InputHandler map = inputHandler;
                map.draw(canvas);
                return;
            case 5:
                InputController jp = inputController;
                jp.handleSelection(canvas);
                return;
            case 8:
            case 14:
            case 16:
                Widget gp = listMenu;
                gp.render(canvas);
                return;
            case 9:
                Permissions shop = permissions;
                shop.paint(canvas);
                return;
            case 13:
                ChaseState ivme = chaseState;
                ivme.paint(canvas);
                return;
            case 17:
                // While the level is below 2, each paint in state 17 switches to the list menu,
                // even without input.
                primaryMenu.render(canvas);
                // Painting re-checks the level, switching away from the primary menu while it
                // is below 2, even with no input.
                if (GameConfig.getDisplayLevel() < 2) changeState(-103);
                return;
            default:

                return;
        }
    }

    public static void paintOverlay(Canvas canvas) {
        // Only states 5, 6 and 10 replace the click controller's overlay; every other state draws
        // it.
        switch (state) {
            case 5:
                inputController.paint(canvas);
                return;
            case 6:
            case 10:
                DialogController dialog = dialogScreen;
                if (dialog.panel != null) {
                    dialog.panel.render(canvas);
                }
                return;
        }
        ClickController battle = clickController;
        battle.draw(canvas, true);
    }

    public static void paintBackground(Canvas canvas) {
        // Only states 2, 3, 4 and 13 draw a background layer; the rest draw nothing.
        switch (state) {
            case 2:
                BaseController tface = baseController;
                tface.renderSelected(canvas);
                return;
            case 3:
            case 4:
                InputHandler map = inputHandler;
                map.renderOverlay(canvas);
                return;
            case 13:
                ChaseState ivme = chaseState;
                ivme.paintBackground(canvas);
                return;
        }

    }

    private static void showPurchaseNotice() {
        // Sends message 1003 with no payload through the game's sink, alongside the 1004 messages
        // sent when menus close.
        dialogScreen.game.addToSink(1003, null);
    }

    public static void setMapTiles(int[] x, int[] y) {
        inputHandler.setPoints(x, y);
    }

    public static void setSceneTiles(int[] x, int[] y) {
        chaseState.setTiles(x, y);
    }

    public static void setMenuTiles(int[] x, int[] y) {
        baseController.setBoundary(x, y);
    }

    public static void dispatchPointer(InputEvent ev) {
        switch (state) {
            case 2:
                BaseController tface = baseController;
                tface.handleEvent(ev);
                return;
            case 3:
            case 4:
                InputHandler map = StateController.inputHandler;
                map.handleClick(ev);
                return;
            case 5:
                InputController jp = inputController;
                jp.handleEvent(ev);
                return;
            case 6:
            case 10:
                DialogController dialog = StateController.dialogScreen;
                Widget panel = null;
                Widget p = null;
                if ((panel = dialog.panel) != null) {
                    p = panel;
                    int cx = ev.currentX();
                    int cy = ev.currentY();
                    // Edges count as inside: a panel at posX 10 with width 100 covers x from 10 to
                    // 110.
                    boolean insideX = cx >= panel.posX && cx <= panel.posX + p.getWidth();
                    boolean insideY = cy >= panel.posY && cy <= panel.posY + panel.height;
                    boolean out = !(insideX && insideY);
                    boolean val = false;
                    // Only event type 1101 outside the panel closes the dialog.
                    if (out && ev.getEventType() == 1101) {
                        val = true;
                    }
                    if (val) {
                        changeState(-1);
                    }
                }
                // dialogScreen.panel is read again after any close, so the panel still gets the
                // event if it remains set.
                dialog = StateController.dialogScreen;
                if (dialog.panel != null) {
                    dialog.panel.handleEvent(ev);
                }
                return;
            case 8:
            case 14:
            case 16:
                Widget w = listMenu;
                w.handleEvent(ev);
                // Menu states mark every pointer event consumed, whether or not the menu used it.
                ev.consumed = true;
                return;
            case 9:
                permissions.onEvent(ev);
                return;
            case 13:
                ChaseState ivme = chaseState;
                ivme.handleEvent(ev);
                return;
            case 17:
                w = primaryMenu;
                w.handleEvent(ev);
                ev.consumed = true;
                return;
            default:
                clickController.onInput(ev, true);
                return;
        }
    }

    public static void dispatchKey(int key, int p1, int p2) {
        switch (state) {
            case 2:
                BaseController tface = baseController;
                tface.onInput(key, p1, p2);
                break;
            case 3:
            case 4:
                // In states 3 and 4, p1 0 with p2 53, or p1 3 with key 22 or 20, becomes a 1101
                // pointer event at the camera's view position. It goes back through
                // dispatchPointer, which routes it to the input handler.
                if ((p1 == 0 && p2 == 53) || p1 == 3 && (key == 22 || key == 20)) {
                    InputEvent e_ = new InputEvent();
                    e_.setEventType(1101);
                    e_.addStep(Camera2.getViewX(), Camera2.getViewY());
                    dispatchPointer(e_);
                }
                return;
            case 5:
                InputController jp = inputController;
                jp.handleKey(key, p1, p2);
                return;
            case 6:
            case 10:
                Assets.handleKeyPress(key, p1, p2);
                return;
            case 8:
            case 14:
            case 16:
                return;
            case 9:
                Permissions.toggleMode(p1, p2);
                return;
            case 13:
                ChaseState ivme = chaseState;
                ivme.handleKey(key, p1, p2);
                return;
            case 17:
                return;
            default:
                // In the idle state the same p2 53 key sends a 1101 event straight to the click
                // controller, but only while recentring is enabled.
                if (p1 == 0 && (p2 == 53 && Camera2.recentreEnabled)) {
                    InputEvent e_ = new InputEvent();
                    e_.setEventType(1101);
                    e_.addStep(Camera2.getViewX(), Camera2.getViewY());
                    clickController.onInput(e_, true);
                }
                break;
        }
    }

    /**
     * A negative value is replaced by baseVal units before scaling. With baseVal 3, unit value 50
     * and 80 percent, -1 gives 150 and then 120; the multiply runs before the divide, so fractions
     * are truncated.
     */
    public static int scaleValue(int val, int baseVal) {
        if (val < 0) {
            val = baseVal * GameConfig.getUnitValue();
        }
        return val * scaledPercent / 100;
    }

    public static void spawnEffect(int val, int uv, float ax, float ay, Game g, boolean scale) {
        // A zero value spawns nothing and pays nothing.
        if (val == 0) {
            return;
        }
        if (val < 0) {
            val = uv * GameConfig.getUnitValue();
        }

        // scale picks the 80 percent factor; otherwise the 100 percent factor is used, both set by
        // load.
        if (scale) {
            val = (val * scaledPercent / 100);
        } else {
            val = (val * normalPercent / 100);
        }

        int animId[][] = new int[][]{{196811}};
        Actor spawn = g.getSpriteList().addNew((byte) 3, animId, g);
        spawn.setDuration(3000);
        spawn.setPosition(ax, ay);
        spawn.setActive(true);
        // The view camera is taken from inputController, so this needs load to have run.
        spawn.updateView(inputController.getView().getCamera());
        setSpriteFrame(spawn, val, 137);
        // The value shown on the effect is the same scaled amount that is paid out.
        GameConfig.payOut(val);
    }

    public static void drawActor(Actor actor) {
        if (actor == null) {
            return;
        }
        Game g = actor.getWorld();
        // Anchors the effect at the horizontal centre (width times 16) and bottom (height times
        // 32) of the actor, converted to float units by Camera.
        float ax = actor.getX() + Camera.toFloatX(actor.getWidth() << 5 >> 1);
        float ay = actor.getY() + Camera.toFloatY(actor.getHeight() << 5);
        // Capacity is the amount, and getBoundLeft gives the unit count used when capacity is
        // negative.
        spawnEffect(actor.getCapacity(), actor.getBoundLeft(), ax, ay, g, true);
    }

    public static int getPlotPrice() {
        return InputHandler.getLimit();
    }

    public static void refreshMenu() {
        clickController.clearTarget();
    }

    public static void clearDialog() {
        dialogScreen.selected = null;
    }

    public static void openDialog(Widget panel, Actor selected, int dialogId, int mode) {
        // Repeating the same actor with the current mode closes the dialog; anything else opens
        // it.
        Actor s = dialogScreen == null ? null : dialogScreen.selected;
        if (s == selected && mode == state) {
            changeState(-1);
            dialogScreen.selected = null;
        } else {
            dialogScreen.selected = selected;
            dialogScreen.panel = panel;
            changeState(mode);
        }
    }

    public static void selectMenuItem(int code) {
        permissions.setCurrentId(code);
        // -104 moves to state 9 for the item set just before.
        changeState(-104);
        Assets.backPressed = false;
        Assets.actionPressed = false;
        GameEngine.requestScreenRefresh();
    }

    public static void applyMove(Actor a, boolean use) {
        GameEngine.setSelectedUnit(a);
        GameEngine.setPendingFlag(use);
        GameEngine.requestMode53();
    }

    public static int getTimeout() {
        return timeout;
    }

    public static int getCurrentState() {
        return state;
    }

    public static void setSpriteFrame(Actor a, int param, int animId) {
        TimedAction action = null;
        // animId 136 uses the cached 136 action; any other value uses the cached 137 action.
        switch (animId) {
            case 136:
                if (altFrameAction == null) {
                    altFrameAction = BuffManager.findBuff(136);
                }
                action = altFrameAction;
                break;
            default:
                if (defaultFrameAction == null) {
                    defaultFrameAction = BuffManager.findBuff(137);
                }
                action = defaultFrameAction;
                break;
        }
        // param is stored as the slot index on the action returned by addAction.
        a.addAction(action).setSlotIndex(param);
    }

    public static DataBuffer filterIn(DataBuffer input) {
        // Before load finishes, the buffer passes through unchanged after a console message.
        if (!loaded) {
            System.out.println("ToolBox: not loaded yet!");
            return input;
        }
        return permissions.save(input);
    }

    public static DataBuffer filterOut(DataBuffer output) {
        // A null buffer is returned as is; any other buffer goes through permissions.load, which
        // needs load to have run.
        if (output != null) {
            output = permissions.load(output);
        }
        return output;
    }

    public static void checkUpgrades() {
        if (UpgradeScreen.hasGoalToCollect()) {
            Assets.setTooltipShown(true);
        }
    }
}
