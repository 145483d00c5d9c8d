/**
 * Holds the world's sprite list, camera, background overlay and tiled minimap, and runs them
 * through loading, per-frame update, drawing and save and load. Loading goes through step, which
 * is called over and over until isFinished; it moves through the phase, camera and ready fields
 * and through static cursors that persist across calls and across Game objects until resetStage or
 * resetAll clears them. Each update call does one sorting pass over the sprites, ticks them and
 * now and then purges idle ones, and render draws nothing until update has run since the load
 * cleared the list. writeState and readState handle the tile grid and then the sprites, in
 * matching order.
 */
public final class Game {
    /**
     * Treated as tile counts: centerCamera shifts them left by 5, multiplying by 32 to get pixels.
     */
    public static final int mapWidth = ItemIdTable.mapWidth;
    public static final int mapHeight = ItemIdTable.mapHeight;
    private Camera camera;
    private GameEngine eventSink;
    private boolean finished = false;
    private MiniMap minimap;
    private boolean sorted;
    private ObjectList spriteList;
    /**
     * Frame data given to addNew for sprites that have no template of their own.
     */
    private static final int[][] defaultArgs = {{196811}};
    /**
     * Stays 0 until the first step call has emptied the sprite list; after that it is never read
     * again.
     */
    private int phase = 0;
    /**
     * Set once template building or spawn placement has nothing left to do; later step calls then
     * create the overlay and minimap.
     */
    private boolean ready;
    /**
     * The slot being handled in the current template stage; it indexes ItemIdTable.slotTypes.
     */
    private static byte stepIndex;
    /**
     * The template stage, 0 to 12; it reaches 13 when every stage is done.
     */
    private static byte stageIndex;
    /**
     * Next entry of ItemIdTable.spawnTypes to place.
     */
    private static int blockCursor;
    /**
     * Next entry of ItemIdTable.spawnCoords to place; spawns at coordinates are placed before any
     * typed spawn.
     */
    private static int pendingCursor;
    private MapRenderer overlay;

    public Game(GameEngine eventSink) {
        this.eventSink = eventSink;
        this.spriteList = new ObjectList();
    }

    /**
     * Restarts template building at the first slot of stage 0. If it is not called, a new load
     * with buildTemplates set continues from where the last one stopped, and if stage 13 was
     * already reached it goes straight to ready.
     */
    public static void resetStage() {
        stepIndex = 0;
        stageIndex = 0;
    }

    /**
     * Also rewinds both spawn cursors, so a spawn load places every coordinate and type again.
     */
    public static void resetAll() {
        resetStage();
        blockCursor = 0;
        pendingCursor = 0;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Sums a count from the table sizes, reading each array between its begin and end call.
     * Extended: 4 + 13 × slotTypes.length + 3, e.g. 10 slot types gives 137. Otherwise 4 +
     * spawnCoords.length + 3 + spawnTypes.length + 3, halved with integer division, e.g. 5
     * coordinates and 8 types give 23 / 2 = 11.
     */
    public static int measureCount(boolean extended) {
		int count = 0;
		if (extended) {
			ItemIdTable.beginMeasureSlots();
			count += 4;
			
			count += 13 * ItemIdTable.slotTypes.length;
			ItemIdTable.endMeasureSlots();
		} else {
			ItemIdTable.beginMeasureSpawns();
			count += 4;
			count += ItemIdTable.spawnCoords.length;
			ItemIdTable.endMeasureSpawns();
			count += 3;
			ItemIdTable.beginMeasureTypes();
			count += ItemIdTable.spawnTypes.length;
			ItemIdTable.endMeasureTypes();
		}
		count += 3;
		if (!extended) {
			count /= 2;
		}
		return count;
	}
    
    /**
     * Loading is a state machine: each call does one small piece of work and usually returns, so
     * the caller keeps calling until isFinished. The order is: clear the list, create the camera,
     * then build templates (buildTemplates true) or place spawns (false), then the overlay, the
     * minimap, and finish.
     */
    public final void step(boolean buildTemplates, boolean currentPhase) {
        // the first call only clears the sprite list
        if (this.phase == 0) {
            // Stops render drawing until update has reordered the emptied and refilled list.
            sorted = false;
            ObjectList spriteList = this.spriteList;
            for (int i = 0; i < spriteList.size; i++) {
                // Each actor goes back to Actor.recycle and its slot is nulled, so no stale
                // reference stays past the new size of 0.
                Actor.recycle(spriteList.objects[i]);
                spriteList.objects[i] = null;
            }
            spriteList.size = 0;
            // Later calls take the ready branch, so this clearing runs only once per Game.
            this.phase++;
        } else if (!ready) {
            // Creating the camera takes a whole call; load work starts on the next one. It is
            // GameConfig's view, so the controllers made during the load see through it too.
            if (camera == null) {
                camera = GameConfig.getView();
                // The view is centred using the full screen width and height.
                camera.setCenter(Screen.width(), Screen.height());
                return;
            } else if (buildTemplates) {
                // Each call handles one slot for one stage, so a full build takes 13 ×
                // slotTypes.length calls. Stage 0 creates the placed sprites, and stages 1 to 12
                // each copy one table column into the BuffManager templates.
                if (stageIndex < 13) {
                    byte resourceId = ItemIdTable.slotTypes[stepIndex];
                    // Category by resource id; see categoryOf, e.g. 20 gives 2 and 38 gives 0.
                    int currentLevel = categoryOf(resourceId);
                    // Category 0 (id 38) becomes a type 1 sprite with its phase reset to 1, and
                    // every other id becomes type 5. Either way it is tagged with its id and
                    // category, announced to the event sink with action 5, given a draw priority
                    // by type and given a footprint.
                    if (stageIndex == 0) {
                        Actor mainSprite;
                        if (currentLevel == 0) {
							(mainSprite = this.spriteList.addNew((byte) 1, defaultArgs, this))
										.resetPhase(1);
						} else {
                            mainSprite = this.spriteList.addNew((byte) 5, defaultArgs, this);
                        }
						mainSprite.setParent(resourceId);
                        mainSprite.setLevel(currentLevel);
                        this.eventSink.onAction(5, mainSprite);
                        mainSprite.setPriority(DrawPriority.forType(mainSprite.getType()));
						LevelGrid.addUnitFootprint(mainSprite, false);
                        // For category 0 the BuffManager template also gets buff 112, cost 5 and a
                        // non-interactive, selectable setup.
                        if (currentLevel == 0) {
                            (mainSprite = BuffManager.prepareObject(resourceId)).addAction(BuffManager.findBuff(112));
                            mainSprite.setCost(5);
                            mainSprite.setActive(true);
                            mainSprite.setCollidable(true);
                            mainSprite.setInteractive(false);
                            mainSprite.setSelectable(true);
                            mainSprite.resetStep(-1);
                        }
                    } else if (currentLevel != 0) {
                        Actor templateSprite;
						if ((templateSprite = BuffManager.prepareObject(resourceId)) != null) {
                            switch (stageIndex) {
                                case 1:
                                    templateSprite.setWidth(ItemIdTable.sizes[resourceId][0]);
                                    templateSprite.setHeight(ItemIdTable.sizes[resourceId][1]);
                                    break;
                                case 2:
									templateSprite.setBoundTop(ItemIdTable.buildExperience[resourceId]);
                                    break;
                                case 3:
                                    templateSprite.setDirection(ItemIdTable.unlockLevels[resourceId]);
                                    break;
                                case 4:
                                    templateSprite.setCapacity(ItemIdTable.prices[resourceId]);
                                    break;
								case 5:
                                    // Stored multiplied by 1000, e.g. 30 becomes 30000.
                                    templateSprite.setTotalTime(ItemIdTable.totalTimes[resourceId] * 1000);
                                    break;
								case 6:
									templateSprite.setBoundRight(ItemIdTable.scoreFactors[resourceId]);
									break;                                
								case 7:
									// Some tables are shorter than the id range; ids past their
									// end keep the template's existing value.
									if (resourceId < ItemIdTable.linkIds.length) {
										templateSprite.setLinkId(ItemIdTable.linkIds[resourceId]);
									}
									break;
								case 8:
                                    if (resourceId < ItemIdTable.radii.length) {
										templateSprite.setCost(ItemIdTable.radii[resourceId]);
                                    }
                                    break;
                                case 9:
									if (resourceId < ItemIdTable.baseValues.length) {
										templateSprite.setBaseValue(ItemIdTable.baseValues[resourceId]);
										// Categories 3 and 4 also use the base value as their
										// frame.
										if (currentLevel == 3 || currentLevel == 4) {
											templateSprite.setFrame(ItemIdTable.baseValues[resourceId]);
										}
									}
                                    break;
                                case 10:
                                    if (resourceId < ItemIdTable.collectIntervals.length) {
										// Stored multiplied by 1000, as the total time is.
										templateSprite.setLane(ItemIdTable.collectIntervals[resourceId] * 1000);
                                    }
                                    break;
                                case 11:
                                    // Four frame rows: the first three share the sprite id and the
                                    // fourth uses the alternate id. initGraphics then builds
                                    // graphics from them.
                                    templateSprite.setFrameData(new int[][]{
										{ItemIdTable.spriteIds[resourceId]},
										{ItemIdTable.spriteIds[resourceId]},
                                        {ItemIdTable.spriteIds[resourceId]},
                                        {ItemIdTable.altSpriteIds[resourceId]}
									});
                                    templateSprite.initGraphics();
                                    break;
                                case 12:
                                    if (resourceId < ItemIdTable.nameTextIds.length) {
										templateSprite.setHandle(ItemIdTable.nameTextIds[resourceId]);
                                    }
									templateSprite.resetIndex(-1);
                                    break;
                                default:
                                    break;
                            }
                            boolean collidable = true;
                            switch (currentLevel) {
                                case 6:
									collidable = false;
                                    break;
                                default:
                                    break;
                            }
                            // These flags are set again in every stage 1 to 12, so the template
                            // ends with them whatever an earlier stage did.
                            templateSprite.setActive (true);
                            templateSprite.setCollidable (collidable);
                            templateSprite.setInteractive (true);
                            templateSprite.setSelectable (true);
							templateSprite.resetStep (-1);
                        }
                    }
                    // After the last slot the stage advances and the loader for the new stage
                    // runs, ready for the next call. Passing stage 12 calls loadGroupTail.
                    stepIndex++;
                    if (stepIndex == ItemIdTable.slotTypes.length) {
                        stepIndex = 0;
                        stageIndex++;
                        switch (stageIndex) {
                            case 1:
                                ItemIdTable.loadGroup1();
                                break;
                            case 2:
                                ItemIdTable.loadGroup2A();
                                ItemIdTable.loadGroup2B();
                                break;
                            case 3:
                                ItemIdTable.loadGroup3A();
                                ItemIdTable.loadGroup3B();
                                break;
                            case 4:
                                ItemIdTable.loadGroup4A();
                                ItemIdTable.loadGroup4B();
                                break;
                            case 5:
                                ItemIdTable.loadGroup5A();
                                ItemIdTable.loadGroup5B();
                                break;
                            case 6:
                                ItemIdTable.loadGroup6A();
                                ItemIdTable.loadGroup6B();
                                break;
                            case 7:
                                ItemIdTable.loadGroup7A();
                                ItemIdTable.loadGroup7B();
                                break;
                            case 8:
                                ItemIdTable.loadGroup8A();
                                ItemIdTable.loadGroup8B();
                                break;
                            case 9:
                                ItemIdTable.loadGroup9A();
                                ItemIdTable.loadGroup9B();
                                break;
                            case 10:
                                ItemIdTable.loadGroup10A();
                                ItemIdTable.loadGroup10B();
                                break; 
                            case 11:
                                ItemIdTable.loadGroup11A();
                                ItemIdTable.loadGroup11B();
                                break;          
                            case 12:
                                ItemIdTable.loadGroup12A();
                                ItemIdTable.loadGroup12B();
                                break;
                            default:
                                ItemIdTable.loadGroupTail();
                                break;
                        }
                    }
                    // While stages remain, the call ends here. Once stageIndex reaches 13 it falls
                    // through and sets ready in the same call.
                    if (stageIndex < 13) {
                        return;
                    }
                }
            } else {
                // Spawn load: one placement per call. First every coordinate spawn, with id 64 +
                // index and level 6, then every typed spawn, with the category of its id.
                // endMeasure runs right after the last entry of each array.
                if (ItemIdTable.spawnCoords != null && pendingCursor < ItemIdTable.spawnCoords.length) {
                    placeSprite(64 + pendingCursor, 6, pendingCursor);
                    pendingCursor++;
                    if (pendingCursor == ItemIdTable.spawnCoords.length) {
                        ItemIdTable.endMeasureSpawns();
                    }
                    return;
                } else {
                    if (ItemIdTable.spawnTypes != null && blockCursor < ItemIdTable.spawnTypes.length) {
                        byte resourceId = ItemIdTable.spawnTypes[blockCursor];
                        int level = categoryOf(resourceId);
                        placeSprite(resourceId, level, blockCursor);
                        blockCursor++;
                        if (blockCursor == ItemIdTable.spawnTypes.length) {
                            ItemIdTable.endMeasureTypes();
                        }
                        return;
                    }
                }
            }
            // Reached only when the template stages or both spawn arrays are used up; a null array
            // counts as used up.
            this.ready = true;
        } else {
            // One call each creates the overlay and then the minimap, and a third sets finished.
            if (this.overlay == null) {
                this.overlay = new Cursor();
            }
            else if (this.minimap == null) {
                this.minimap = new MiniMap(ResourceCache.load(196707, true));
                this.minimap.resize(Screen.width(), Screen.height());
            } else {
                this.finished = true;
            }
        }
    }
    
    /**
     * Maps resource ids to categories: 0 to 16 give 1, 17 to 26 give 2, 27 to 33 give 3, 34 to 36
     * give 4, 37 gives 5, and 38 gives 0. Any other id, e.g. 64, gives -1.
     */
    private static int categoryOf(int resourceId) {
        int result = -1;
        if (resourceId >= 0 && resourceId <= 16) {
            result = 1;
        } else if (resourceId >= 17 && resourceId <= 26) {
		   result = 2;
        } else if (resourceId >= 27 && resourceId <= 33) {
            result = 3;
        } else if (resourceId >= 34 && resourceId <= 36) {
            result = 4;
        } else if (resourceId == 37) {
            result = 5;
        } else if (resourceId == 38) {
            result = 0;
        }
        return result;
    }
    
    /**
     * Builds and places one sprite. Level 6 makes a non-collidable type 6 sprite at
     * spawnCoords[index] with buff 135. Any other level makes a type 5 sprite from the BuffManager
     * template's frames and copies fields from it by level, positioned from unitOffsets[index].
     * Fields not copied keep the defaults below, e.g. lane 60 and base value 500.
     */
    private void placeSprite(int resourceId, int level, int index) {
        Actor srcSprite = null;
		Actor buffSprite = null;
        int argX = 0;
		int argY = 0;
        boolean collidable = true;
		int targetId = -1;
        int cost = 0;
        int frame = 0;
        int width = -1;
        int height = -1;
		int boundTop = 0;
        int totalTime = -1;
        int capacity = 0;
		int boundRight = 0;
        int direction = -1;
        int lane = 60;
        int baseValue = 500;
		int linkId = -1;
        int handle = -1;
        int attackType = -1;
        if (level == 6) {
            // The byte cast keeps tile coordinates in -128 to 127.
            argX = (byte) ItemIdTable.spawnCoords[index][0];
            argY = (byte) ItemIdTable.spawnCoords[index][1];
            collidable = false;
            attackType = 135;
            buffSprite = this.spriteList.addNew((byte) 6, defaultArgs, this);
            buffSprite.resetCounter(0);
			buffSprite.resetPhase(1);
        } else {
            srcSprite = BuffManager.prepareObject(resourceId);
            argX = (byte) ItemIdTable.unitOffsets[index][0];
            argY = (byte) ItemIdTable.unitOffsets[index][1];
			height = srcSprite.getHeight();
            width = srcSprite.getWidth();
            totalTime = srcSprite.getTotalTime();
            capacity = srcSprite.getCapacity();
            int[][] frameData = srcSprite.getFrameData();
			handle = srcSprite.getHandle();
            direction = srcSprite.getDirection();
			// Each case copies only the fields for its level. Level 3 falls into the empty
			// default, and levels 4 and 5 copy nothing beyond the common fields.
			switch (level) {
                case 1:
                    boundTop = srcSprite.getBoundTop();
					boundRight = srcSprite.getBoundRight();
					linkId = srcSprite.getLinkId();
					// Target ids are indexed by spawn position, not by resource id.
					targetId = ItemIdTable.targetIds[index];
					break;
				case 2:
                    boundTop = srcSprite.getBoundTop();
					boundRight = srcSprite.getBoundRight();
					cost = srcSprite.getCost();
					baseValue = srcSprite.getEffectiveValue();
                    lane = srcSprite.getLane();
                    targetId = ItemIdTable.targetIds[index];
					break;
                case 3:
                    boundTop = srcSprite.getBoundTop();
                    cost = srcSprite.getCost();
                    frame = srcSprite.getEffectiveValue();
				default:
					break;
            }
            buffSprite = this.spriteList.addNew((byte) 5, frameData, this);
        }
        if (buffSprite != null) {
            buffSprite.setLevel(level);
            buffSprite.setParent(resourceId);
            buffSprite.resetStep(-1);
            buffSprite.setActive(true);
            buffSprite.setCollidable(collidable);
            buffSprite.setInteractive(true);
            buffSprite.setSelectable(true);
            buffSprite.setHeight(height);
            buffSprite.setWidth(width);
            buffSprite.setCost(cost);
            buffSprite.setFrame(frame);
            buffSprite.setBoundTop(boundTop);
            buffSprite.setTotalTime(totalTime);
            buffSprite.setCapacity(capacity);
            buffSprite.setBoundRight(boundRight);
            buffSprite.setDirection(direction);
            buffSprite.setLane(lane);
            buffSprite.setBaseValue(baseValue);
            buffSprite.setLinkId(linkId);
            buffSprite.setTargetId(targetId);
            if (attackType != -1) {
                buffSprite.addAction(BuffManager.findBuff(attackType));
            }
            buffSprite.setHandle(handle);
            buffSprite.resetIndex(-1);
            // The event sink learns of the sprite before it is positioned and given a footprint.
            this.eventSink.onAction(5, buffSprite);
            // A sprite is moved only when its tile coordinates are not both -1. Each tile step is
            // 32 units converted through Camera, e.g. offset (3, 4) gives 3 × toFloatX(32) and 4 ×
            // toFloatY(32).
            if (argX != -1 || argY != -1) {
                buffSprite.setPosition(argX * Camera.toFloatX(32), argY * Camera.toFloatY(32));
            }
            buffSprite.setPriority(DrawPriority.forType(buffSprite.getType()));
			// The footprint is added and then occupied, so the grid records this sprite's cells.
			LevelGrid.addUnitFootprint(buffSprite, true);
			LevelGrid.occupyFootprint(buffSprite);
		}
	}

    /**
     * Makes the current actor the camera target, snaps to it, and, while that target holds, clamps
     * the view between half a screen from the map's near edge and one screen short of its far
     * edge.
     */
    public final void centerCamera() {
        Actor focusSprite;
        if ((focusSprite = GameConfig.getCurrentActor()) != null) {
            focusSprite.setStateRun((byte) 1);
            this.camera.setTarget(focusSprite);
            this.camera.snap(false);
            // Bounds are set only if the camera kept the target it was given.
            if (this.camera.getTarget() != null) {
                this.camera.advance(0, false);
                int cameraWidth = Screen.width();
                int cameraHeight = Screen.height();
                int centerX = cameraWidth >> 1;
                int centerY = cameraHeight >> 1;
                float minX = Camera.toFloatX(centerX);
                float minY = Camera.toFloatY(centerY);
                // E.g. mapWidth 40 and a screen 800 wide: 40 × 32 − 800 = 480 before conversion.
                float maxX = Camera.toFloatX((mapWidth << 5) - cameraWidth);
                float maxY = Camera.toFloatY((mapHeight << 5) - cameraHeight);
                this.camera.setBounds(minX, minY, maxX, maxY);
            }
        }
    }
    
    public final void update(int elapsed) {
        ObjectList spriteList;
        int depth = 0;
        Actor srcSprite = null;
        Actor buffSprite = null;
        spriteList = this.spriteList;
        // One bubble-sort pass per frame. Adjacent non-idle sprites swap when the later one has a
        // smaller y, or the same y within 0.0001 and a smaller x, so the draw order settles over
        // several frames rather than in one call.
        for (depth = 0; depth < spriteList.size - 1; depth++) {
			srcSprite = spriteList.objects[depth];
            buffSprite = spriteList.objects[depth + 1];
            if (!srcSprite.isIdle() && !buffSprite.isIdle()) {
                float srcY = buffSprite.getY();
                float srcX = buffSprite.getX();
				float dstY = srcSprite.getY();
                float dstX = srcSprite.getX();
                if (srcY < dstY || Math.abs(srcY - dstY) < 0.0001F && srcX < dstX) {
                    spriteList.objects[depth] = buffSprite;
                    spriteList.objects[depth + 1] = srcSprite;
                }
            }
        }
        // Allows render to draw from now on.
        this.sorted = true;
        // Keeps the full elapsed time, which the halving below overwrites.
        depth = elapsed;
        // Long frames are split: while elapsed is over 1000 it is halved and another pass runs.
        // E.g. 3000 gives passes of 1500, 750 and 750, which sum back to 3000, while 1000 or less
        // gives a single pass.
        for (boolean running = true; running; ) {
            int i;
            if (elapsed > 1000) {
                elapsed /= 2;
            } else {
                running = false;
            }
            for (i = 0; i < this.spriteList.size; i++) {
                if ((srcSprite = this.spriteList.objects[i]).getState() != 0) {
                    // While the engine is in state 28, the selected unit is left out of updates.
                    if (GameEngine.getState() != 28 || srcSprite != GameEngine.getSelectedUnit()) {
                        srcSprite.update(elapsed);
                    }
                }
            }
        }
        elapsed = depth;
        spriteList = this.spriteList;
        // About once per 1000 ms of accumulated time, sprites that are idle and not selectable are
        // removed. Each kept sprite is pulled down from deleteCount places later, and each removed
        // one is swapped toward the tail. E.g. [A, B, C] with B removable: B drops out, size
        // becomes 2, index 1 is checked again, C moves to index 1 and B to index 2.
        if ((spriteList.purgeTimer += elapsed) >= 1000) {
            spriteList.purgeTimer = 0;
            int deleteCount = 0;
            for (int i = 0; i < spriteList.size; i++) {
                srcSprite = spriteList.objects[i];
                if (deleteCount > 0) {
					spriteList.objects[i] = spriteList.objects[i + deleteCount];
                    spriteList.objects[i + deleteCount] = srcSprite;
                    srcSprite = spriteList.objects[i];
				}
                if (!srcSprite.isSelectable () && srcSprite.isIdle ()) {
                    deleteCount++;
                    i--;
                    spriteList.size--;
                }
            }
            // Everything past the new size, removed actors included, is recycled and nulled.
            for (int i = spriteList.size; i < spriteList.objects.length; i++) {
                if ((srcSprite = spriteList.objects[i]) != null) {
                    Actor.recycle(srcSprite);
                    spriteList.objects[i] = null;
                }
            }
        }
        spriteList = this.spriteList;
        for (int idx = 0; idx < spriteList.size; idx++) {
            // Pending ticks get the whole elapsed time, not the halved passes.
            spriteList.objects[idx].addPendingTicks(elapsed);
        }
        this.camera.advance(elapsed, false);
    }

    public final void render(Canvas canvas, boolean hinted) {
        if (!this.sorted) {
            return;
        }
        int minX = 0;
        int minY = 0;
        MiniMap tempSprite = null;
        int cameraWidth = Screen.width();
        int cameraHeight = Screen.height();
        // The screen position of the world origin becomes the minimap's tiling offset.
        minX = this.camera.toScreenX(0.0F);
        minY = this.camera.toScreenY(0.0F);
        tempSprite = this.minimap;
        tempSprite.offsetX = minX;
        tempSprite.offsetY = minY;
        tempSprite = this.minimap;
        if (tempSprite.tileSprite != null) {
            Clip.beginClip(canvas);
            Clip.clipRect(canvas, 0, 0, tempSprite.width, tempSprite.height);
            int tw = tempSprite.tileSprite.getWidth();
            int th = tempSprite.tileSprite.getHeight();
            int toX = tempSprite.tileSprite.getOriginX();
            int toY = tempSprite.tileSprite.getOriginY();
            // The start is moved to at most 0 so tiling covers the left and top edges. E.g. offset
            // 70 with a 64-wide tile gives 6, then −58. A negative offset such as −70 gives −6 and
            // is kept.
            int sx = tempSprite.offsetX % tw;
            int sy = tempSprite.offsetY % th;
            if (sx > 0) {
                sx -= tw;
            }
            if (sy > 0) {
                sy -= th;
            }
            // tile the background over the clipped area
            for (int drawY = sy; drawY < tempSprite.height; drawY += th) {
                for (int drawX = sx; drawX < tempSprite.width; drawX += tw) {
                    tempSprite.tileSprite.draw(drawX + toX, drawY + toY);
                }
            }
            Clip.endClip(canvas);
        }
        this.overlay.render(canvas, this.camera, true);
        StateController.paintBackground(canvas);
        ObjectList spriteList = this.spriteList;
        Camera camera = this.camera;
        boolean soundOn = GameEngine.isSoundOn();
        Actor tempSprite2;
        boolean redraw = false;
        // A full view refresh happens when the list is marked changed, or when the camera has
        // moved more than 12 (approximate distance) from where the last full refresh left it.
        if (spriteList.changed || TrigMath.approxDistance((int)(camera.getX()), (int)(camera.getY()), (int)(spriteList.posX), (int)(spriteList.posY)) > 12) {
            redraw = true;
        }
        for (int index = 0; index < spriteList.size; index++) {
            if ((tempSprite2 = spriteList.objects[index]) != null) {
                int type = tempSprite2.getParent();
                // Sprites tagged 37 are drawn only while sound is on; all others are always drawn.
                if (soundOn && type == 37 || type != 37) {
                    if (redraw) {
                        tempSprite2.updateView(camera);
                    } else if (spriteList.refreshCounter++ % 10 == 0) {
                        if (tempSprite2.isDrawn()) {
                            tempSprite2.computeScreenPos(camera);
                        } else if (tempSprite2.isCollidable()) {
                            tempSprite2.updateView(camera);
                        }
                    } else if (tempSprite2.isDrawn()) {
                        tempSprite2.computeScreenPos(camera);
                    }
                    tempSprite2.drawEffects();
                    tempSprite2.draw(canvas);
                }
            }
        }
        // Foregrounds are drawn in a second pass, so each lies over every sprite body.
        for (int index = 0; index < spriteList.size; index++) {
            if ((tempSprite2 = spriteList.objects[index]) != null) {
                int type = tempSprite2.getParent();
                if (soundOn && type == 37 || type != 37) {
                    tempSprite2.drawForeground();
                }
            }
        }
        // Records where the full refresh happened, so the distance check measures from here.
        if (redraw) {
            spriteList.posX = camera.getX();
            spriteList.posY = camera.getY();
            spriteList.changed = false;
        }
        // Resets the canvas state, size and colour after the frame.
        canvas.setState(0);
        canvas.setSize(1024, 1024);
        canvas.setColor(-8355712);
    }

    public final Actor addSprite(Actor sprite) {
        return this.spriteList.add(sprite, this);
    }

    public final Actor getSprite(int id) {
        return this.spriteList.findById(id);
    }

    public final Camera getCamera() {
        return this.camera;
    }

    /**
     * The game is seen through the given view from now on (GameConfig's view, whose position is
     * saved with the profile).
     */
    public final void setView(Camera view) {
        // A null view leaves the current camera in place.
        if (view != null) {
            this.camera = view;
        }
    }

    /**
     * Starts play: the view follows an invisible anchor actor that dragging moves, placed on the
     * profile's start tile, and is kept inside the map.
     */
    public final void start() {
        // A type 1 actor tagged 38, which is category 0, placed at the start tile times 32.
        Actor anchor = Actor.obtain((byte) 1);
        anchor.setWorld(this);
        anchor.setParent(38);
        anchor.setPosition(GameConfig.getStartX() << 5, GameConfig.getStartY() << 5);
        // A tap leaves the actors' shared drag flag set; the end of a drag clears it, so the first
        // drag on a city loaded again starts from this anchor's own position.
        InputEvent dragEnd = new InputEvent();
        dragEnd.setEventType(1202);
        anchor.handleEvent(dragEnd);
        GameConfig.setFocusActor(anchor);
        centerCamera();
    }

    /** After a pause every object refreshes its view in full. */
    public final void pause() {
        this.spriteList.changed = true;
    }

    public final void addToSink(int type, Actor object) {
        this.eventSink.onAction(type, object);
    }

    public final ObjectList getSpriteList() {
        return this.spriteList;
    }
    
    /**
     * Layout: grid columns, grid rows, the count of opcode 2 tiles and the count of nonzero tiles;
     * then, for each nonzero tile, row, column, a wall flag (opcode 1) and the tile's own data;
     * then filterIn; then the count of attack-type sprites and, for each, its priority, selectable
     * flag, parent id and own state.
     */
    public final DataBuffer writeState(DataBuffer out) {
        int markerCount = 0;
        int nonzeroCount = 0;
        int othersCount = 0;
        out.writeByte(LevelGrid.tileGrid[0].length);
        out.writeByte(LevelGrid.tileGrid.length);
        for (int i = 0; i < LevelGrid.tileGrid[0].length; i++) {
            for (int k = 0; k < LevelGrid.tileGrid.length; k++) {
                // Null tiles and opcode 0 tiles are neither counted nor written.
                if (LevelGrid.tileGrid[k][i] != null && LevelGrid.tileGrid[k][i].getOpcode() != 0) {
                    if (LevelGrid.tileGrid[k][i].getOpcode() == 2) {
                        markerCount++;
                    }
                    nonzeroCount++;
                }
            }
        }
        out.writeInt(markerCount);
        out.writeInt(nonzeroCount);
        for (int i = 0; i < LevelGrid.tileGrid[0].length; i++) {
            for (int k = 0; k < LevelGrid.tileGrid.length; k++) {
                if (LevelGrid.tileGrid[k][i] != null && LevelGrid.tileGrid[k][i].getOpcode() != 0) {
                    out.writeByte(k);
                    out.writeByte(i);
                    out.writeBoolean(LevelGrid.tileGrid[k][i].getOpcode() == 1);
                    out = LevelGrid.tileGrid[k][i].writeTo(out);
                }
            }
        }
        // Everything after the grid goes into the buffer filterIn returns.
        DataBuffer altBuffer = StateController.filterIn(out);
        ObjectList spriteList = this.spriteList;
        DataBuffer buffer = altBuffer;
        Actor tempSprite = null;
        for (int i = 0; i < spriteList.size; i++) {
            tempSprite = spriteList.objects[i];
            // Only attack-type sprites are saved. They are counted first so readState knows how
            // many records follow.
            if (tempSprite.isAttackType()) {
                othersCount++;
            }
        }
        buffer.writeInt(othersCount);
        for (int i = 0; i < spriteList.size; i++) {
            if ((tempSprite = spriteList.objects[i]).isAttackType()) {
                buffer.writeInt(tempSprite.getPriority());
                buffer.writeBoolean(tempSprite.isSelectable());
                buffer.writeInt(tempSprite.getParent());
                buffer = tempSprite.writeState(buffer);
            }
        }
        return buffer;
    }

    public final DataBuffer readState(DataBuffer in) {
        Actor buffSprite = null;
        DataBuffer altBuffer = in;
        // With a null buffer the grid is left as it is and only the sprite records are read, from
        // whatever filterOut returns.
        if (in != null) {
            int width = altBuffer.readByte();
            int height = altBuffer.readByte();
            // Receives the opcode 2 tile count that writeState wrote first.
            LevelGrid.tileCount = altBuffer.readInt();
            int count = altBuffer.readInt();
            // Old frames are recycled before the grid is replaced with the saved size.
            if (LevelGrid.tileGrid != null) {
                for (int i = 0; i < LevelGrid.tileGrid[0].length; i++) {
                    for (int k = 0; k < LevelGrid.tileGrid.length; k++) {
                        if (LevelGrid.tileGrid[k][i] != null) {
                            Frame.recycle(LevelGrid.tileGrid[k][i]);
                            LevelGrid.tileGrid[k][i] = null;
                        }
                    }
                }
            }
            // Rows × columns, empty except for the tiles read below.
            LevelGrid.tileGrid = new Frame[height][width];
            for (int i = 0; i < count; i++) {
                int k = altBuffer.readByte();
                int column = altBuffer.readByte();
                boolean hasWall = altBuffer.readBoolean();
                byte type = 0;
                // The wall flag picks the frame: true gives a wall frame with opcode 1, false a
                // road frame with opcode 2.
                if (hasWall) {
                    type = (byte)1;
                    LevelGrid.tileGrid[k][column] = Frame.obtain(LevelGrid.wallSprite);
                } else {
                    type = (byte)2;
                    LevelGrid.tileGrid[k][column] = Frame.obtain(LevelGrid.roadSprite);
                }
                LevelGrid.tileGrid[k][column].setOpcode(type);
                altBuffer = LevelGrid.tileGrid[k][column].readFrom(altBuffer);
            }
        }
        DataBuffer out = StateController.filterOut(altBuffer);
        ObjectList spriteList = this.spriteList;
        Game container = this;
        DataBuffer buffer = out;
        Actor tempSprite = null;
        int priority = 0;
        boolean hasSpecial = false;
        Game self;
        int spriteCount = buffer.readInt();
        for (int i = 0; i < spriteCount; i++) {
            priority = buffer.readInt();
            hasSpecial = buffer.readBoolean();
            int type = buffer.readInt();
            // A selectable record restores the first existing sprite with the same priority. A
            // non-selectable one builds a new sprite by copying the template for its type, adds it
            // to the list and then reads its state into it.
            if (hasSpecial) {
                int p = priority;
                Actor r = null;
                ObjectList list = spriteList;
                for (int index = 0; index < list.size; index++) {
                    if (list.objects[index].getPriority() == p) {
                        r = list.objects[index];
                        break;
                    }
                }
                tempSprite = r;
                if (tempSprite != null) {
                    DrawPriority.registerId(priority);
                    buffer = tempSprite.readState(buffer);
                    // Action 131 is stopped after each load.
                    tempSprite.stopAction(131);
                    // An existing sprite takes up grid cells only if active and not idle; a new
                    // one needs only to be active. Otherwise its footprint is removed.
                    if (tempSprite.isActive() && !tempSprite.isIdle()) {
						LevelGrid.addUnitFootprint(tempSprite, false);
						LevelGrid.occupyFootprint(tempSprite);
					} else {
						LevelGrid.removeUnitFootprint(tempSprite, false);
                    }
                } else {
                    // No sprite has this priority: its state is read into a scratch sprite so
                    // that the records after it stay aligned.
                    tempSprite = Actor.obtain((byte) 0);
                    tempSprite.setWorld(container);
                    buffer = tempSprite.readState(buffer);
                    Actor.recycle(tempSprite);
                }
            } else {
                buffSprite = BuffManager.prepareObject(type);
                self = container;
                Actor template = buffSprite;
                ObjectList targetList = spriteList;
                if (template == null) {
                    tempSprite = null;
                } else {
                    tempSprite = Actor.obtain(template.getType());
                    Actor.copyState(template, tempSprite);
                    tempSprite.setWorld(self);
                    targetList.add(tempSprite, self);
                }
                buffSprite = tempSprite;
                buffSprite.setPriority(priority);
                buffSprite.setSelectable(hasSpecial);
                DrawPriority.registerId(priority);
                buffer = buffSprite.readState(buffer);
                buffSprite.stopAction(131);
                if (buffSprite.isActive()) {
					LevelGrid.addUnitFootprint(buffSprite, false);
					LevelGrid.occupyFootprint(buffSprite);
				} else {
					LevelGrid.removeUnitFootprint(buffSprite, false);
                }
            }
        }
        return buffer;
    }

    /**
     * Screen size changes reach the camera and minimap first, and then every sprite refreshes its
     * view through the resized camera.
     */
    public final void resize() {
        this.camera.resize(Screen.width(), Screen.height());
        this.minimap.resize(Screen.width(), Screen.height());
        ObjectList spriteList = this.spriteList;
        Camera camera = this.camera;
        for (int i = 0; i < spriteList.size; i++) {
            Actor tempSprite;
            if ((tempSprite = spriteList.objects[i]) != null) {
                tempSprite.updateView(camera);
            }
        }
    }
}
