/**
 * Turns map taps and keys into unit selection and tile actions. With no unit selected, a tap on a
 * non-walkable tile above the content line does one of three things: it selects an active unit
 * there and opens its slot screen, it starts a reload on a portal tile, or it removes the tile and
 * spawns a price effect. With a unit selected, events go to the slot screen instead. handleKey
 * turns number key 5 and game key 3 into a synthetic tap or into the static backPressed and
 * menuPressed flags. updateSelection reads those flags each frame, together with the slot screen's
 * tick result, to commit or cancel the selection.
 */
public final class InputController {
    private Actor selectedUnit;  // Reference to selected actor
    private Game view;
    private Camera mapper;  // Screen-to-tile mapping
    private int tileWidth;  // Tile dimensions
    private int tileHeight;
    /**
     * Set by handleKey and cleared by updateSelection when it commits the selection.
     */
    private static boolean backPressed = false;
    private static boolean menuPressed = false;
    /**
     * True while a unit is selected through a tap. It is cleared when the selection is committed
     * or cancelled.
     */
    public static boolean unitMoved = false;

    public InputController(Game gameView) {
        view = gameView;
        mapper = gameView.getCamera();
        tileWidth = 32;
        tileHeight = 32;

        Assets.buildSlotScreens();
    }

    public final void handleEvent(InputEvent event) {
        // Check if unit is selected
        if (selectedUnit == null) {
            // Ignore events below the content area
            if (event.currentY() >= Assets.getContentY()) {
                return;
            }

            switch (event.getEventType()) {
                case 1101:
                    if (event.getEventType() != 1101) {
                        if (event.getEventType() == 1000) {
                            return;
                        }

                        break;
                    }

                    // The screen point is converted to tile coordinates with the fixed 32-pixel
                    // tile size.
                    int tx = mapper.toTileX(event.currentX(), tileWidth);
                    int ty = mapper.toTileY(event.currentY(), tileHeight);

                    // Walkable tiles do nothing. Units, portals and removable tiles are all looked
                    // for only on non-walkable tiles.
                    if (!LevelGrid.isWalkable(tx, ty)) {
                        // Find unit at tile position
                        Actor unit = LevelGrid.unitAt(tx, ty);

                        // Found a unit
                        if (unit != null && unit.isActive()) {
                            // Units with a target, of type 6 or at level 5 cannot be selected
                            if (unit.hasTarget() || unit.getType() == 6 || unit.getLevel() == 5) {
                                setSelectedUnit(null);
                                return;
                            }

                            // Select this unit
                            setSelectedUnit(unit);

                            // Pick the slot screen variant by the unit's level
                            int frame;
                            // Level 3 units use slot screen variant 1, and every other level uses
                            // variant 0.
                            if (unit.getLevel() == 3) {
                                frame = 1;
                            } else {
                                frame = 0;
                            }

                            Assets.setSelectedSlot(frame);
                            Assets.getSelectedSlotScreen().centerOnScreen();

                            // Child 7 of the slot screen is its amount Icon: background, title
                            // bar, message, OK, back, text and image come before it.
                            int value = StateController.scaleValue(selectedUnit.getCapacity(),
                                    selectedUnit.getBoundLeft());
                            ((Icon) ((ContainerNode) Assets.getSelectedSlotScreen()).children[7])
                                    .setValue(value);

                            String name = Assets.getString(unit.getHandle());
                            Assets.getSelectedSlotScreen().messageText.setText(name);
                            unitMoved = true;
                            Assets.setCardVisible(false);
                            // The card and the root are hidden while the slot screen is open, and
                            // updateSelection shows them again.
                            Assets.setRootVisible(false);
                            GameEngine.requestScreenRefresh();
                            return;
                        }

                        // Tiles with opcode 1 are portals
                        int tileX = tx;
                        int tileY = ty;
                        boolean isPortal = false;

                        // The bounds are checked before indexing, so a tap outside the grid
                        // neither reloads nor removes anything.
                        if (LevelGrid.tileGrid != null && tileX < LevelGrid.tileGrid.length
                                && tileY < LevelGrid.tileGrid[tileX].length
                                && LevelGrid.tileGrid[tileX][tileY] != null
                                && LevelGrid.tileGrid[tileX][tileY].getOpcode() == 1) {
                            // The tile column and row are stored as removeRoadX and removeRoadY for the
                            // reload.
                            LevelGrid.removeRoadX = tileX;
                            LevelGrid.removeRoadY = tileY;
                            LevelGrid.removeRoadPending = true;
                            GameEngine.requestReload();
                            isPortal = true;
                        }

                        // Remove tile
                        if (!isPortal) {
                            float worldX = mapper.toWorldX(event.currentX());
                            float worldY = mapper.toWorldY(event.currentY());

                            tileX = tx;
                            tileY = ty;
                            boolean removed = false;

                            if (LevelGrid.tileGrid != null && tileX < LevelGrid.tileGrid.length
                                    && tileY < LevelGrid.tileGrid[tileX].length && LevelGrid.tileGrid[tileX][tileY] != null) {
                                // Road links are counted while the tile is still in the grid.
                                // After that it is recycled, cleared and subtracted from
                                // tileCount.
                                LevelGrid.countRoadLinks(LevelGrid.tileGrid, tileX, tileY, false, false, false);
                                Frame.recycle(LevelGrid.tileGrid[tileX][tileY]);
                                LevelGrid.tileGrid[tileX][tileY] = null;
                                LevelGrid.tileCount--;
                                removed = true;
                            }

                            // The effect shows the plot price at the world point of the tap, and
                            // only when a tile was actually removed.
                            if (removed) {
                                StateController.spawnEffect(StateController.getPlotPrice(), -1, worldX,
                                        worldY, view, false);
                            }
                        } else {
                            // This runs only on the portal path, alongside the reload request.
                            MapLayers.tileRemoved(tx, ty);
                        }
                    }

                    return;
                case 1000:
                    return;
                default:
                    return;
            }

        } else {
            // If unit already selected, pass event to selection slot
            Assets.getSelectedSlotScreen().handleEvent(event);
            return;
        }
    }

    /**
     * Key code 53 is the number key 5 in MIDP. With no unit selected, that key or game key 3 with
     * keyType 0 acts as a tap at the Camera2 view point. With a unit selected, key 5 only sets
     * backPressed.
     */
    public final void handleKey(int keyType, int gameKey, int rawKey) {
        // Virtual mouse events using keys
        if (gameKey == 0 && rawKey == 53 || gameKey == 3 && keyType == 0) {
            if (selectedUnit == null) {
                InputEvent event = new InputEvent();
                event.setEventType(1101);
                event.addStep(Camera2.getViewX(), Camera2.getViewY());
                handleEvent(event);
            } else if (gameKey == 0 && rawKey == 53) {
                backPressed = true;
            }
        }

        // keyType 2 and 7 for game key 3 set the back and menu flags. updateSelection reads them
        // on its next call.
        if (gameKey == 3) {
            if (keyType == 2) {
                backPressed = true;
            } else if (keyType == 7) {
                menuPressed = true;
            }
        }
    }

    /**
     * Always returns 0. The slot screen is ticked only while a unit is selected. Its action 4 or a
     * back press commits the unit, and its action 6 or a menu press cancels without committing.
     */
    public final int updateSelection(int deltaTime) {
        if (selectedUnit != null) {
            // Level-5 units are deselected
            if (selectedUnit.getLevel() == 5) {
                setSelectedUnit(null);
                return 0;
            }

            boolean refundTime = false;

            // This is decided before the slot screen ticks and before reset, so it reflects the
            // unit's level and state when the frame starts.
            if (selectedUnit.getLevel() == 4 && selectedUnit.getState() != 3) {
                refundTime = true;
            }

            TilePool state = Assets.getSelectedSlotScreen().tick(deltaTime);
            int action = state.getTileX();

            if (action == 4 || backPressed) {
                backPressed = false;
                Assets.backPressed = false;
                unitMoved = false;
                // Committing draws the actor, tells MapLayers it moved, and later removes its
                // footprint and resets it before it is deselected.
                StateController.drawActor(selectedUnit);
                MapLayers.objectMoved(selectedUnit);

                // Adjust the bonus of level-1 actors in the same world
                if (refundTime) {
                    Actor unit = selectedUnit;
                    ObjectList nearby = selectedUnit.getWorld().getSpriteList();

                    // Each level-1 actor in the unit's world has the unit's frame value subtracted
                    // from its bonus.
                    for (int i = nearby.size - 1; i >= 0; i--) {
                        Actor actor = nearby.objects[i];
                        if (actor.getLevel() == 1) {
                            actor.setBonus(actor.getBonus() - unit.getFrame(), false);
                        }
                    }
                }

                selectedUnit.reset();
                LevelGrid.removeUnitFootprint(selectedUnit, true);
                setSelectedUnit(null);

                // Total yield is recomputed after the bonuses have changed and the unit has been
                // deselected.
                if (refundTime) {
                    GameClock.computeTotalYield();
                }

                Assets.setCardVisible(true);
                Assets.setRootVisible(true);
                GameEngine.requestScreenRefresh();
            } else if (action == 6 || menuPressed) {
                menuPressed = false;
                Assets.actionPressed = false;
                unitMoved = false;
                setSelectedUnit(null);
                Assets.setCardVisible(true);
                Assets.setRootVisible(true);
                GameEngine.requestScreenRefresh();
            }
        }

        return 0;
    }

    /**
     * For a locked type-5 unit without a target, this keeps action 125 running. It adds the action
     * when it is missing and, once elapsed passes 50, pulls elapsed back by the duration. For
     * example, elapsed 60 and duration 40 become 20, while elapsed 52 and duration 53 give -1,
     * which is set to 0.
     */
    public final void handleSelection(Canvas g) {
        // Special unit-specific rendering for effect when unit is selected
        if (selectedUnit != null) {
            if (selectedUnit.getLevel() == 5) {
                return;
            }

            if (selectedUnit != null && selectedUnit.getType() == 5 && selectedUnit.isLocked()
                    && !selectedUnit.hasTarget()) {
                TimedAction buff = selectedUnit.findAction(125);
                if (buff != null) {
                    if (buff.getElapsed() > 50) {
                        int newElapsed = buff.getElapsed() - buff.getDuration();
                        if (newElapsed == -1) {
                            newElapsed = 0;
                        }

                        buff.setElapsed(newElapsed);
                        return;
                    }
                } else {
                    selectedUnit.addAction(BuffManager.findBuff(125));
                }
            }
        }
    }

    public final void paint(Canvas g) {
        if (selectedUnit != null) {
            Assets.getSelectedSlotScreen().render(g);
        }
    }

    public final void clearSelection() {
        setSelectedUnit(null);
    }

    /**
     * Action 131 marks the selection. The old unit's action is stopped before the new unit's is
     * added, so reselecting the same unit restarts it, and null only stops it.
     */
    private void setSelectedUnit(Actor unit) {
        // Handle previous unit
        if (selectedUnit != null) {
            selectedUnit.stopAction(131);
        }

        // Handle new unit
        if (unit != null) {
            unit.addAction(BuffManager.findBuff(131));
        }

        selectedUnit = unit;
    }

    protected final Game getView() {
        return view;
    }
}
