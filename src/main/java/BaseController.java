/**
 * Manages one unit being positioned on the level grid before it is placed. spawnUnit builds the
 * selection from a prefab, handleEvent and onInput drag it with positions clamped to the screen
 * and snapped to the grid, and paint draws it tinted by isAreaFree. update turns confirm, clear
 * and menu input into integer result codes. The selection, an optional modal panel and the overlay
 * are shared by these methods, and while a modal panel exists it takes all ticking, painting and
 * input. The static fields let outside code preset the spawn tile or request a placement attempt.
 */
public class BaseController
{
    /**
     * Snap step in world units, derived from one cell via Camera; positions are reduced by their
     * remainder modulo this step.
     */
    private int                       gridX;
    private int                       gridY;
    /**
     * -1 means no preset spawn tile; spawnUnit uses this with pendingTileY and then resets it to
     * -1.
     */
    public static  int                pendingTileX = -1;
    public static  int                pendingTileY;
    /**
     * Button widget anchored under the unit in paint; the tile X of the value its tick returns
     * selects the action in update.
     */
    protected      Widget             overlay;
    /**
     * When non-null it takes over update, paint and handleEvent; it is cleared by clearModal or a
     * menu press.
     */
    protected      Widget             modalPanel;
    /**
     * Draws the placement tiles and holds the optional boundary tiles from setBoundary, which
     * update checks in state 25.
     */
    private        MapLayer           animator;
    private        Actor              selectedUnit;
    private        Game               game;
    private        Camera             camera;
    private        int                cellWidth;
    private        int                cellHeight;
    /**
     * Buff 125, added in update to matching units while the selection has a positive cost.
     */
    private        TimedAction        highlight;
    /**
     * Set by onInput and cleared by update; while it is set, onInput ignores all input.
     */
    public static  boolean            cancelRequested = false;
    /**
     * True from a press that hits the unit until an event of type 1202, 1302 or 1101 arrives.
     */
    private        boolean            dragging        = false;

    public BaseController(Game game)
    {
        this.game = game;
        this.camera = game.getCamera();
        this.cellWidth = 32;
        this.cellHeight = 32;
        this.highlight = BuffManager.findBuff(125);
        this.gridX = (int)Camera.toFloatX(cellWidth);
        this.gridY = (int)Camera.toFloatY(cellHeight);
        overlay = Assets.buildHeaderPair();
        this.modalPanel = null;
        this.animator = new MapLayer(cellWidth, cellHeight);
    }

    public final void clearModal()
    {
        modalPanel = null;
    }

    /**
     * Returns 0 when nothing happened, no unit is selected or the area is not free, 1 after a paid
     * placement, 2 after deselection, 3 for overlay tile 3 or a menu press that closes the modal
     * panel, and 4 when money falls short and a shortfall menu opens.
     */
    public int update(int frameMillis)
    {
        if (selectedUnit == null)
            return 0;

        Actor unit = selectedUnit;

        BaseController ctrl = this;
        if (unit != null && unit.getCost() > 0)
        {
            Actor speedup;
            // beginSearch followed by repeated findUnitOfType(1) until null walks every match;
            // active units without a target get the highlight buff.
            LevelGrid.beginSearch(unit, false);
            while ((speedup = LevelGrid.findUnitOfType(1)) != null)
            {
                if (speedup.isActive() && !speedup.hasTarget())
                    speedup.addAction(ctrl.highlight);
            }
        }
        // The selection is updated every frame, even while a modal panel is open.
        selectedUnit.update(frameMillis);

        TilePool hit = null;
        if (modalPanel != null)
        {
            modalPanel.tick(frameMillis);
            // The flag is cleared so the same press is not handled again on the next frame.
            if (Assets.menuPressed)
            {
                Assets.menuPressed = false;
                modalPanel = null;
                return 3;
            }
            return 0;
        }

        if (overlay != null)
        {
            hit = overlay.tick(frameMillis);
        }
        // Placement attempt, triggered by overlay tile 4, cancelRequested or backPressed; both
        // flags are cleared first so each request runs once.
        if ((hit != null && hit.getTileX()== 4) || cancelRequested|| Assets.backPressed)
        {
            Assets.backPressed = false;
            cancelRequested = false;
            Actor help = ctrl.selectedUnit;
            int result;
            if (ctrl.isAreaFree())
            {
                // The labelled block lets the boundary check leave with result 2 before any
                // payment.
                placement:
                {
                    // In state 25 with clipping on, the unit's cell must be one of the boundary
                    // tiles, otherwise the selection is dropped.
                    if(LevelFlow.getState()==25
                        ){
                        int cx = help.getCellX();
                        int cy = help.getCellY();
                        if (ctrl.animator.isClipEnabled())
                        {
                            if (!ctrl.animator.containsTile(cx, cy))
                            {
                                ctrl.deselect();
                                result = 2;
                                break placement;
                            }
                        }
                    }
                    // Only when tryPay succeeds is the footprint added and the unit started, put
                    // into the world and placed on layer 0.
                    if (GameConfig.tryPay(help.getCapacity()))
                    {
                        LevelGrid.addUnitFootprint(help, true);
                        help.startTimer();
                        help.setWorld(ctrl.game);
                        MapLayers.placeAt(0, help);
                        // Plays the spend with the capacity as a negative amount, then the
                        // bound-top value; tryPay has taken the capacity, and the bound-top
                        // value is the experience the build earns.
                        StateController.setSpriteFrame(help, -help
                            .getCapacity(), 137);
                        StateController.setSpriteFrame(help,
                            help.getBoundTop(), 136);
                        GameConfig.addBuildExperience(help.getBoundTop());
                        // setSelected(null) stops action 131 on the unit before it is handed to
                        // GameEngine; the local reference keeps it reachable.
                        ctrl.setSelected(null);
                        GameEngine.setSelectedUnit(help);
                        LevelFlow.onBuildingPlaced(help);
                        UpgradeScreen.onEvent(help);
                        result = 1;
                    }
                    else
                    {
                        // The menu gets the shortfall: for example, capacity 150 with money 100
                        // passes 50.
                        ctrl.modalPanel = Assets.buildListMenu(help
                            .getCapacity()
                            - GameConfig.getMoney());
                        result = 4;
                    }
                }
            }
            else
            {
                // While transitioning, a message explains the failure: string 221 for level 3,
                // otherwise 219 if any in-bounds tile reports isTileOpenFor and 220 if none does,
                // formatted with the unit's width and height.
                if (LevelFlow.isTransitioning())
                {
                    String text;
                    if ((help = ctrl.selectedUnit).getLevel() == 3)
                    {
                        text = Assets.getString(221);
                    }
                    else
                    {
                        int sbx = help.getCellX();
                        int sbw = help.getWidth();
                        boolean reason = false;
                        // reason stays false when the footprint leaves tileGrid, so an
                        // out-of-range unit gets string 220.
                        if(sbx >=0 &&(sbx+sbw)<= LevelGrid.tileGrid.length){
                            int sby = help.getCellY();
                            int sbh = help.getHeight();
                            if(sby >=0 &&(sby+sbh)<= LevelGrid.tileGrid[0].length){
                                for (int tx = sbx; tx < (sbx+sbw); tx++)
                                {
                                    for (int ty = sby;
                                         ty < (sby+sbh); ty++)
                                    {
                                        if(!LevelGrid.isTileOpenFor(help,tx,ty))
                                            reason = true;
                                    }
                                }
                            }
                        }
                        text = Assets.formatStrings(Assets.getString(reason ? 219 : 220), new String[]
                            { ("" + help.getWidth()), ("" + help.getHeight())});
                    }
                    GameEngine.startMessage(text);
                }
                else
                {
                    // Outside a transition, state 11 moves to 8 and state 25 to 21; other states
                    // are left as they are.
                    switch (LevelFlow.getState())
                    {
                        case 11:
                            LevelFlow.setState(
                                (byte) 8, true);
                            break;
                        case 25:
                            LevelFlow.setState(
                                (byte) 21, true);
                            break;
                    }
                }
                result = 0;
            }
            // modalPanel was null on entry, so it is non-null here only when the shortfall menu
            // was just opened.
            if (modalPanel != null)
            {
                Camera2.recentreEnabled = false;
            }
            return result;
        }
        // Overlay tile 5 or clearPressed drops the selection and resets the unit.
        if ((hit != null && hit.getTileX()== 5) || Assets.clearPressed)
        {
            Assets.clearPressed = false;
            ctrl.deselect();
            return 2;
        }
        if (hit != null && hit.getTileX()== 3)
        {
            return 3;
        }
        return 0;
    }

    /**
     * Draws the placement tiles, then the unit frame tinted inside save and restore, moves the
     * overlay to the unit's bottom centre, and finally draws the modal panel in place of the
     * overlay if one exists.
     */
    public final void paint(Canvas g)
    {
        Actor unit;
        if ((unit = selectedUnit) == null)
            return;

        Actor def = unit;
        drawUnit(g);
        g.save();
        // One colour when the area is free; otherwise the colour alternates every 250 ms over a
        // 500 ms cycle.
        if (this.isAreaFree())
            g.setColor(-9392272);
        else if(System.currentTimeMillis() % 500 < 250L)
            g.setColor(-73441184);
        else
            g.setColor(-73432992);

        Camera cam;
        int ex = (cam = camera)
            .toScreenX(def.getX());
        int ey = cam.toScreenY(def.getY());
        g.setSize(1024, 1024);
        def.getCurrentAnim()
            .drawFrame(ex, ey, 0);
        // For a unit 2 cells wide with 32-pixel cells, half of the converted 64 is added to x,
        // while y gets the full height, so the overlay sits at the bottom edge's centre.
        ex += Camera.toIntX((float) (def.getWidth()
            * cellWidth)) >> 1;
        ey += Camera.toIntY((float) (def.getHeight()
            * cellHeight));
        if (overlay != null)
        {
            overlay.setPosition(ex, ey);
        }
        g.restore();

        if (modalPanel != null)
        {
            modalPanel.render(g);
            return;
        }
        if (overlay != null)
        {
            overlay.render(g);
        }
    }

    /**
     * Levels 1 to 4 map to placement types 3 to 6; any other level passes -1.
     */
    private void drawUnit(Canvas g) {
        MapLayer anim = getAnimator();
        int tile = -1;
        switch(selectedUnit.getLevel()){
            case 1:tile = 3;break;
            case 2:tile = 4;break;
            case 3:tile = 5;break;
            case 4:tile = 6;break;
        }
        anim.setPlacementType(tile);
        getAnimator().render(g, camera, false);
    }

    /**
     * False when the footprint leaves tileGrid (first index x, second y) or when isTileOpenFor is
     * true for any tile; for example cell x 30 with width 3 on a 32-wide grid fails because 33
     * exceeds 32.
     */
    protected boolean isAreaFree()
    {
        Actor sel = selectedUnit;
        int cx = sel.getCellX();
        int w = sel.getWidth();

        if(cx >=0 &&(cx+w)<= LevelGrid.tileGrid.length){
            int cy = sel.getCellY();
            int h = sel.getHeight();
            if(cy >=0 &&(cy+h)<= LevelGrid.tileGrid[0].length){
                for (int tx = cx; tx < (cx+w); tx++)
                {
                    for (int ty = cy;
                         ty < (cy+h);ty++)
                    {
                       if (LevelGrid.isTileOpenFor(sel,
                            tx, ty)) return false;
                    }
                }
            }else{return false;}
        }else{return false;}

        return true;
    }

    /**
     * Draws only the placement tiles, without the unit frame, tint or overlay.
     */
    public final void renderSelected(Canvas g)
    {
        if (selectedUnit == null)
            return;

        drawUnit(g);
    }

    /**
     * The overlay sees every event but does not stop processing; while dragging, end types stop
     * the drag and every other type moves the unit.
     */
    public final void handleEvent(InputEvent event)
    {
        if (modalPanel != null)
        {
            modalPanel.handleEvent(event);
            event.consumed = true;
            return;
        }
        if (overlay != null)
        {
            overlay.handleEvent(event);
        }
        int state;
        if (dragging)
        {
            if ((state = event.getEventType()) == 1202 || state == 1302 || state == 1101)
            {
                dragging = false;
            }
            else
            {
                PointPool currentStep;
                int ax = (currentStep = event.currentStep())
                    .getX();
                int ay = currentStep.getY();
                Actor unit = selectedUnit;

                BaseController ctrl;
                if (unit != null)
                {
                    Camera cam = (ctrl = this).camera;
                    int cw = ctrl.cellWidth;
                    int ch = ctrl.cellHeight;
                    int sw = Screen.getWidth();
                    int sh = Screen.getHeight();
                    // The pointer is clamped to one cell inside each screen edge.
                    ax = Math
                        .min(Math.max(ax, cw), sw - cw);
                    ay = Math
                        .min(Math.max(ay, ch), sh - ch);
                    float fx = cam
                        .toWorldX(ax);
                    float fy = cam
                        .toWorldY(ay);
                    // Shifts by half of all but one cell so the pointer stays over the middle
                    // cell: width 3 with 32-pixel cells gives (96 - 32) >> 1 = 32.
                    fx -= (cw * unit.getWidth() - cw >> 1);
                    fy -= (ch * unit.getHeight() - ch >> 1);
                    // Snapping keeps any fraction: fx 100.7 with gridX 32 loses 100 % 32 = 4 and
                    // becomes 96.7.
                    fx -= (int)fx % ctrl.gridX;
                    fy -= (int)fy % ctrl.gridY;
                    unit.setPosition(fx, fy);
                }
            }
            event.consumed = true;
            return;
        }
        state = event.getEventType();
        Actor unit;
        if (state == 1000 && (unit = selectedUnit) != null)
        {
                if (unit.hitTest(event))
                {
                    dragging = true;
                    event.consumed = true;
                }
        }
    }

    /**
     * Event type 22, or key 53 with param 0, requests a placement attempt on the next update; any
     * other param 0 input simulates press 1000 then 1200 at the Camera2 view point, and a nonzero
     * param sends 1201 then 1202, which ends a drag.
     */
    public final void onInput(int eventType, int param, int keyCode)
    {
        if (cancelRequested)
            return;

        if (eventType == 22)
        {
            cancelRequested = true;
        }
        else if (param == 0 && keyCode == 53)
        {
            cancelRequested = true;
        }
        else if (param == 0)
        {
            InputEvent evt = new InputEvent();
            evt.setEventType(1000);
            evt.addStep(Camera2.getViewX(), Camera2
                .getViewY());
            // Press 1000 starts a drag only when it hits the unit; 1200 is not an end type, so it
            // then moves the unit to the view point.
            handleEvent(evt);
            evt.setEventType(1200);
            evt.addStep(Camera2.getViewX(), Camera2
                .getViewY());
            handleEvent(evt);
        }
        else
        {
            InputEvent event;
            (event = new InputEvent())
                .setEventType(1201);
            event.addStep(Camera2.getViewX(), Camera2
                .getViewY());
            handleEvent(event);
            event.setEventType(1202);
            event.addStep(Camera2.getViewX(), Camera2
                .getViewY());
            handleEvent(event);
        }
    }

    /**
     * Creates the selected unit from prefab prefabId; nothing changes when no prefab is found.
     */
    public final void spawnUnit(int prefabId)
    {
        Actor prefab;
        if ((prefab = BuffManager.prepareObject(prefabId)) == null)
            return;

        Actor sel;
        // Selecting first attaches buff 131 to the pooled actor before the prefab state is copied
        // onto it.
        setSelected(sel = Actor.obtain((byte) 5));
        Actor.copyState(prefab, sel);
        Camera cam = camera;
        // Without a preset tile the unit is centred on screen and snapped; for example screen
        // width 480 and a 2-cell unit give screen x 240 - 32 = 208.
        if (pendingTileX == -1)
        {
            float fx = cam.toWorldX(
                (Screen.getWidth() >> 1)
                    - (sel.getWidth() * cellWidth >> 1));
            float fy = cam.toWorldY(
                (Screen.getHeight() >> 1)
                    - (sel.getHeight() * cellHeight >> 1));
            fx -= (int)fx % gridX;
            fy -= (int)fy % gridY;
            sel.setPosition(fx, fy);
        }
        else
        {
            // A preset tile is scaled by cell size and not snapped, then consumed.
            sel.setPosition(pendingTileX * cellWidth,
                pendingTileY * cellHeight);
            pendingTileX = -1;
        }
        // A stale back press is cleared so the new unit does not trigger a placement attempt right
        // away.
        Assets.backPressed = false;
        sel.startWaiting();
        sel.setWorld(game);
        if (!LevelFlow.isTransitioning())
        {
            // Outside a transition, level 1 units start paused and have their score calculated.
            if (sel.getLevel() == 1)
            {
                sel.setPaused(true);
                sel.calculateScore();
            }
        }
    }

    /**
     * The unit is reset before setSelected stops its action 131.
     */
    public final void deselect()
    {
        if (selectedUnit != null)
            selectedUnit.reset();
        setSelected(null);
    }

    /**
     * A null tx turns boundary clipping off; the arrays feed the state-25 check in update.
     */
    public final void setBoundary(int[] tx, int[] ty)
    {
        getAnimator().setClipEnabled(tx != null);
        getAnimator().setTiles(tx, ty);
    }

    protected MapLayer getAnimator()
    {
        return this.animator;
    }

    /**
     * The previous unit stops action 131 and the new one gets buff 131, so only the current
     * selection holds that action.
     */
    protected final void setSelected(Actor unit)
    {
        if (selectedUnit != null)
        {
            selectedUnit.stopAction(
                131);
        }
        if (unit != null)
        {
            unit.addAction(BuffManager.findBuff(131));
        }
        selectedUnit = unit;
    }

    protected final Game getGame()
    {
        return game;
    }

    protected final Actor getSelectedUnit()
    {
        return selectedUnit;
    }

    protected final Camera getCamera()
    {
        return camera;
    }

    protected final int getCellWidth()
    {
        return cellWidth;
    }

    protected final int getCellHeight()
    {
        return cellHeight;
    }
}
