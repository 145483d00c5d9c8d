/**
 * Represents a game world entity with rendering, state management, collision,
 * input handling, and save/restore support.
 */
public final class Actor {

	/**
	 * Kind code fixed by obtain; it picks the per-kind setup in obtain and the branches in update,
	 * handleEvent, canAct and isAttackType.
	 */
	private byte type;
	private int level;
	private int priority;

	/**
	 * Current state. In this class 0 means gone, 2 plays the move animation and then ends, 3
	 * counts remaining down, 4 is a one-tick handoff back to 1, 5 waits and 100 restarts itself
	 * every counter ticks.
	 */
	private byte state;
	/**
	 * Ticks spent in the current state. changeState zeroes it, and so does setActive(true).
	 */
	private int stateTimer;
	/**
	 * Lifetime countdown in ticks. Only values above zero count down, so the -1 set by obtain
	 * means no limit.
	 */
	private int duration;
	/**
	 * Countdown for state 3; changeState(3) refills it from totalTime.
	 */
	private int remaining;

	private int score;
	private int cost;
	private int height;
	private int width;

	private int boundLeft;
	private int boundRight;
	private int boundTop;
	private int totalTime;

	private int capacity;
	private int cooldown;
	private int tint;

	private boolean paused;
	private boolean selectable;
	private boolean active;

	private boolean collidable;
	private boolean interactive;
	private boolean persistent;
	private boolean flipped;

	private float x;
	private float y;
	private int cellX;
	private int cellY;

	private int linkId;
	private int animId;
	private int bonus;
	private int frame;
	private int baseValue;
	private int lane;
	private int targetId;
	private int parent;
	private int phase;
	private int stepIndex;
	private int counter;
	private int direction;
	private int reserve;
	private int count;

	/**
	 * Only the first actionCount slots are valid, and they stay sorted by getCounter ascending.
	 * The draw passes rely on this order to split actions into layers.
	 */
	private TimedAction[] actions;
	private int actionCount;
	/**
	 * One row per animation slot 0 to 7. A missing or empty row, or a row starting with -1, makes
	 * that slot reuse slot 0.
	 */
	private int[][] frameData;

	private SpriteAnimation currentAnim;
	/**
	 * Frame index that draw applies. draw then advances it by pendingTicks and wraps it to the
	 * animation size.
	 */
	private int animFrame;

	/**
	 * Set only by updateView. draw, drawEffects and drawForeground do nothing while it is false.
	 */
	private boolean drawn;

	private SpriteAnimation idleAnim;
	private SpriteAnimation moveAnim;
	private SpriteAnimation deadAnim;
	private SpriteAnimation attackAnim;

	private int handle = -1;
	private int index = -1;

	private Game world;
	private Frame target;
	private boolean loaded;

	/**
	 * Static scratch table used only inside initGraphics. It is cleared before that method
	 * returns, so it keeps no references between calls.
	 */
	private static SpriteAnimation[] sharedAnims = new SpriteAnimation[8];

	/**
	 * True while update advances the actions. addAction pauses any copy it adds during that time.
	 */
	private boolean iterating = false;
	private int pendingTicks;

	private int screenX;
	private int screenY;

	/**
	 * World position saved when a drag starts. Pointer moves are added to it, not to the current
	 * position.
	 */
	private float dragX;
	private float dragY;
	/**
	 * Static, so one drag flag is shared by every actor.
	 */
	private static boolean dragging;

	// --- Private constructor ---

	private Actor() {
		// Starts with four slots; addAction doubles the array when it is full.
		actions = new TimedAction[4];
		actionCount = 0;
	}

	// --- World ---

	public final void setWorld(Game world) {
		this.world = world;
	}

	// --- Graphics ---

	public final boolean isLoaded() {
		return loaded;
	}

	public final void initGraphics() {
		// Once loaded this does nothing. releaseGraphics clears the flag, so new frame data gets
		// built on the next call.
		if (loaded) return;
		if (frameData != null) {
			for (int i = 0; i < 8; i++) {
				// Example: with a two-row frameData, slots 2 to 7 fall to the else branch and
				// share slot 0's animation.
				if (i < frameData.length && frameData[i] != null && frameData[i].length != 0) {
					if (frameData[i][0] == -1) {
						// Slot 0 marked -1 leaves no base animation, and any later slot that falls
						// back to it gets null.
						if (i == 0) sharedAnims[0] = null;
						else sharedAnims[i] = sharedAnims[0];
					} else {
						sharedAnims[i] = null;
						sharedAnims[i] = new SpriteAnimation(frameData[i]);
					}
				} else {
					sharedAnims[i] = sharedAnims[0];
				}
			}
			// Only slots 0, 1, 3 and 4 are kept. They feed selectAnimation's idle, move, attack
			// and dead choices.
			idleAnim = sharedAnims[0];
			moveAnim = sharedAnims[1];
			attackAnim = sharedAnims[3];
			deadAnim = sharedAnims[4];
			// Reselects for the current state, so an actor loaded mid-state shows the right
			// animation.
			currentAnim = selectAnimation(state);
		} else {
			// No frame data: any old animations are dropped. loaded is still set below, so
			// initGraphics will not retry until frame data changes.
			releaseGraphics();
		}
		for (int i = 0; i < sharedAnims.length; i++) sharedAnims[i] = null;
		loaded = true;
	}

	public final void releaseGraphics() {
		if (idleAnim != null) { idleAnim.release(); idleAnim = null; }
		if (moveAnim != null) { moveAnim.release(); moveAnim = null; }
		if (deadAnim != null) { deadAnim.release(); deadAnim = null; }
		if (attackAnim != null) { attackAnim.release(); attackAnim = null; }
		// currentAnim always points at one of the four animations just released, so it is only
		// nulled here.
		currentAnim = null;
		loaded = false;
	}

	// --- State machine ---

	public final void changeState(byte newState) {
		SpriteAnimation anim = selectAnimation(newState);
		// The animation restarts from frame 0 only when the new state uses a different animation.
		// Reentering a state with the same animation keeps playing it.
		if (anim != null && anim != currentAnim) {
			currentAnim = anim;
			if (currentAnim.sprites[currentAnim.spriteIndex] != null) {
				currentAnim.sprites[currentAnim.spriteIndex].setFrame(0);
			}
			animFrame = 0;
			pendingTicks = 0;
		}
		switch (newState) {
		case 3:
			remaining = totalTime;
			break;
		case 0:
			// Sets the field directly rather than through setActive, so the sprite list is not
			// flagged.
			active = false;
			drawn = false;
			break;
		}
		state = newState;
		stateTimer = 0;
	}

	// --- Per-frame logic ---

	public final void update(int ticks) {
		// Inactive actors and actors in state 0 get no logic at all, not even action updates.
		if (!active) return;
		if (state == 0) return;

		// Ensures action 134 while a target id is held, or action 123 for an unlocked kind-5
		// actor. addAction only refreshes the duration of an unfinished action of the same type,
		// so calling this every tick does not grow the list.
		if (hasTarget()) {
			TimedAction action = BuffManager.findBuff(134);
			addAction(action, false);
		} else if (!isLocked() && type == 5) {
			TimedAction action = BuffManager.findBuff(123);
			addAction(action, false);
		}

		int savedTicks = ticks;
		Actor self = this;

		// Actions are not advanced in states 0 and 2. Before each call the shared
		// GameScreen.player is set to this actor, as in every action callback here.
		if (actions != null && !self.isInactive()) {
			self.iterating = true;
			for (int idx = 0; idx < self.actionCount; idx++) {
				TimedAction action = self.actions[idx];
				GameScreen.player = self;
				action.advance(savedTicks);
			}
			// Compacts in place while keeping the sorted order. Example: [A done, B, C] recycles
			// A, then moves B to slot 0 and C to slot 1, leaving a count of 2. idx-- rechecks the
			// slot that was just refilled.
			int removed = 0;
			for (int idx = 0; idx < self.actionCount; idx++) {
				TimedAction action = self.actions[idx];
				if (removed > 0) {
					self.actions[idx] = self.actions[idx + removed];
					self.actions[idx + removed] = null;
					action = self.actions[idx];
				}
				if (action.isFinished()) {
					TimedAction.recycle(action);
					removed++;
					idx--;
					self.actionCount--;
				}
			}
			self.iterating = false;
		}

		// While paused, actions still advance, but the timers and the state logic stop.
		if (paused) return;
		stateTimer += ticks;
		// Kept unscaled because case 3 may multiply ticks by 10, and the lifetime countdown below
		// must not speed up with it.
		int elapsed = ticks;

		// Reselected every tick because in states 1 and 5 the choice depends on baseValue. Unlike
		// changeState, this does not reset the frame.
		currentAnim = selectAnimation(state);

		SpriteAnimation current = currentAnim;

		switch (state) {
		case 100:
			// A counter of 0 or less never repeats. Overshoot carries over: with counter 500 and a
			// timer of 520, the state restarts with a timer of 20.
			if (counter > 0 && stateTimer >= counter) {
				int excess = stateTimer - counter;
				changeState((byte) 100);
				stateTimer = excess;
			}
			break;

		case 2:
			// The timer is compared against the animation size, so the size is counted in ticks. A
			// null animation ends the state at once. Kind 1 goes to sink 11 and stays in state 2;
			// every other kind goes to state 0.
			if (current == null || stateTimer >= current.getCurrentSize()) {
				if (type == 1) {
					world.addToSink(11, this);
				} else {
					changeState((byte) 0);
				}
			}
			break;

		case 3:
			// The countdown runs only during a level transition, and it is decremented only while
			// the actor is locked.
			if (LevelFlow.isTransitioning()) {
				if (isLocked()) {
					if (Input.isFastForward() && GameEngine.isTimeCheatOn()) {
						ticks = (int) (ticks * 10.0f);
					}
					remaining -= ticks;
					int delay = ClickController.getDelayForLevel(GameConfig.getDifficulty());
					int totalSec = totalTime / 1000;
					int remainSec = remaining / 1000;
					// Score is delay times boundRight over 100, times whole minutes, times the
					// fraction of time left. Example: delay 50, boundRight 200, totalTime 120000
					// and remaining 60000 give 100 × 2 × 0.5 = 100. A totalTime under 60000 has
					// zero whole minutes and scores 0.
					score = (int) (delay * boundRight / 100.0f
						* (totalSec / 60)
						* ((float) remainSec / totalSec));
					if (score < 0) score = 0;
				}
				if (remaining <= 0) {
					changeState((byte) 4);
				}
			}
			break;

		case 4:
			// A one-tick handoff. It places the actor on map layer 0, applies the effects for its
			// level and returns to state 1.
			MapLayers.placeAt(0, this);
			if (level == 1) {
				TimedAction action = BuffManager.findBuff(138);
				addAction(action, false);
			}
			if (level == 4) {
				GameClock.addYield(frame);
				GameClock.reset();
			} else if (level == 2) {
				TimedAction action = BuffManager.findBuff(107);
				addAction(action, false);
			}
			changeState((byte) 1);
			break;
		}

		// Lifetime countdown
		if (duration > 0) {
			duration -= elapsed;
			if (duration <= 0) {
				// Kinds 3, 6 and 8 vanish straight to state 0.
				if (type == 3 || type == 6 || type == 8) {
					changeState((byte) 0);
				} else {
					Actor dying = this;
					if (type == 6 || dying.type == 8) {
						new Exception("[ERROR] Trigger cannot use behaviorDie()").printStackTrace();
					} else {
						// Other kinds are sent to sink 3 and unpaused so the state-2 timer can
						// run. State 2 then ends in state 0 or sink 11.
						dying.world.addToSink(3, dying);
						dying.paused = false;
						dying.changeState((byte) 2);
					}
				}
			}
		}
	}

	/**
	 * Buffered ticks are spent by draw to advance animFrame. They are dropped while inactive.
	 */
	public final void addPendingTicks(int ticks) {
		if (!active) return;
		pendingTicks += ticks;
	}

	public final void updateView(Camera camera) {
		// drawn is cleared first, so an actor that is skipped here is not drawn this frame.
		drawn = false;
		if (state == 0 || !active) return;
		if (currentAnim == null) return;
		computeScreenPos(camera);
		drawn = true;
	}

	public final void computeScreenPos(Camera camera) {
		screenX = camera.toScreenX(x);
		screenY = camera.toScreenY(y);
	}

	public final int getScreenX() {
		return screenX;
	}

	public final void drawEffects() {
		// Fires effects at the raw screen position, with no centring offset. The loop returns at
		// the first delay-1 action whose counter is outside 0, so only earlier ones fire.
		if (!drawn || actionCount == 0 || state == 5) return;
		if (actions != null && !isInactive()) {
			for (int i = 0; i < actionCount; i++) {
				TimedAction action;
				if ((action = actions[i]).getDelay() == 1) {
					if (action.getCounter() < 0 || action.getCounter() >= 1) return;
					GameScreen.player = this;
					action.fireRepeat(screenX, screenY, frame);
				}
			}
		}
	}

	public final void draw(Canvas canvas) {
		if (!drawn) return;
		SpriteAnimation anim = currentAnim;
		int x = screenX;
		int y = screenY;
		// width << 5 >> 1 is half of width × 32, the cell size used by setX. Example: a width of 3
		// gives 96 >> 1 = 48 before camera scaling.
		int offX = Camera.toIntX((float) (width << 5 >> 1));
		int offY = Camera.toIntY((float) (height << 5 >> 1));
		Actor self = this;
		SpriteAnimation anim1;
		if ((anim1 = currentAnim) != null) {
			// The frame is applied before advancing. Example: size 10, animFrame 8 and 5 pending
			// ticks show frame 8 and store 13 % 10 = 3.
			int frameIdx = self.animFrame;
			if (anim1.sprites[anim1.spriteIndex] != null) {
				anim1.sprites[anim1.spriteIndex].applyFrame(frameIdx);
			}
			self.animFrame += self.pendingTicks;
			self.animFrame %= anim1.getCurrentSize();
			self.pendingTicks = 0;
		}
		// idx is shared by both passes. The first pass fires counter-1 actions and breaks at the
		// first counter of 2 or more. The second pass resumes there and fires counter-2 actions.
		// Counter-0 actions are skipped; drawEffects fires those with delay 1.
		int idx = 0;
		if (actions != null && actionCount > 0 && !isInactive() && state != 5) {
			for (idx = 0; idx < actionCount; idx++) {
				TimedAction action;
				if ((action = actions[idx]).getCounter() >= 1) {
					if (action.getCounter() >= 2) break;
					GameScreen.player = this;
					action.fireRepeat(x + offX, y + offY, frame);
				}
			}
		}
		// Canvas settings are saved up front and restored only if the tint or a counter-2 action
		// may have changed them.
		boolean needsRestore = false;
		int translateX = canvas.getTranslateX();
		int translateY = canvas.getTranslateY();
		int color = canvas.getColor();
		int clipWidth = canvas.getScaleX();
		int clipHeight = canvas.getScaleY();
		// This value is the default set by obtain, and draw treats it as no tint.
		if (tint != -8355712) {
			needsRestore = true;
			canvas.setColor(tint);
		}
		if (actions != null && actionCount > 0 && !isInactive() && state != 5) {
			TimedAction action;
			for (; idx < actionCount && (action = actions[idx]).getCounter() >= 2 && action.getCounter() < 3; idx++) {
				needsRestore = true;
				GameScreen.player = this;
				action.fireRepeat(x + offX, y + offY, frame);
			}
		}
		anim.drawFrame(x, y, frame);
		if (needsRestore) {
			canvas.setTranslate(translateX, translateY);
			canvas.setColor(color);
			canvas.setClip(clipWidth, clipHeight);
		}
	}

	public final void drawForeground() {
		if (!drawn) return;
		int x = screenX;
		int y = screenY;
		int offX = Camera.toIntX((float) (width << 5 >> 1));
		int offY = Camera.toIntY((float) (height << 5 >> 1));
		if (actions != null && !isInactive() && state != 5) {
			for (int idx = 0; idx < actionCount; idx++) {
				// Counter 3 and above draw after the body. Action 123 is hidden while a target id
				// is held.
				if (actions[idx].getCounter() >= 3) {
					if (hasTarget() && actions[idx].getActionType() == 123) continue;
					GameScreen.player = this;
					actions[idx].fireRepeat(x + offX, y + offY, frame);
				}
			}
		}
	}

	// --- State transitions ---

	public final void startTimer() {
		changeState((byte) 3);
	}

	public final void startWaiting() {
		changeState((byte) 5);
	}

	// --- Input handling ---

	public final void handleEvent(InputEvent event) {
		// States 0 and 2 ignore input.
		if (isInactive()) return;
		switch (type) {
		case 5:
			switch (event.getEventType()) {
			// Passes the event to each action in list order until one consumes it.
			case 1101:
				if (actions != null) {
					for (int i = 0; i < actionCount; i++) {
						if (actions[i] != null) {
							actions[i].handleEvent(event, this);
							if (event.consumed) break;
						}
					}
				}
				break;
			case 1000:
				break;
			}
			break;

		case 1: {
			Camera camera = world.getCamera();
			switch (event.getEventType()) {
			case 1000:
				// Snaps the actor to the camera while the camera is still moving toward its
				// target.
				if (!camera.isAtTarget()) {
					setPosition(camera.getX(), camera.getY());
				}
				if (!dragging) {
					dragX = x;
					dragY = y;
					dragging = true;
				}
				break;
			case 1300:
				break;
			case 1200:
			case 1201:
			case 1203:
			case 1301: {
				if (!dragging) {
					dragX = x;
					dragY = y;
					dragging = true;
				}
				// Move by the offset between the first and the latest pointer step
				PointPool last = event.stepAt(event.steps.size() - 1);
				float lastX = camera.toScreenX(last.getX());
				float lastY = camera.toScreenY(last.getY());
				PointPool first = event.stepAt(0);
				float firstX = camera.toScreenX(first.getX());
				float firstY = camera.toScreenY(first.getY());
				setPosition(dragX + (firstX - lastX), dragY + (firstY - lastY));
				event.consumed = true;
				break;
			}
			case 1101:
				changeState((byte) 1);
				break;
			case 1202:
			case 1302:
				dragging = false;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Hit box around the screen position, shifted by the sprite offset. The left and top edges are
	 * exclusive and the right and bottom inclusive. Example: base 100, offset 16 and width 32
	 * accept x in (84, 116]. It needs world to be set.
	 */
	public final boolean hitTest(InputEvent event) {
		SpriteAnimation anim;
		if ((anim = currentAnim) == null) return false;
		Camera camera = world.getCamera();
		int eventX = event.currentX();
		int eventY = event.currentY();
		int baseX = (int) camera.toScreenX(x);
		int baseY = (int) camera.toScreenY(y);
		if (eventX > baseX - anim.sprites[anim.spriteIndex].getOffsetX()
			&& eventY > baseY - anim.sprites[anim.spriteIndex].getOffsetY()
			&& eventX <= baseX + (anim.sprites[anim.spriteIndex].getWidth()
				- anim.sprites[anim.spriteIndex].getOffsetX())
			&& eventY <= baseY + (anim.sprites[anim.spriteIndex].getHeight()
				- anim.sprites[anim.spriteIndex].getOffsetY())) {
			return true;
		}
		return false;
	}

	/**
	 * States 0 and 2: actions are neither advanced nor drawn, and input is ignored.
	 */
	private boolean isInactive() {
		if (state != 2 && state != 0) return false;
		return true;
	}

	// --- Lifecycle ---

	public final void reset() {
		changeState((byte) 0);
	}

	public final boolean isIdle() {
		if (state == 0) return true;
		return false;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final boolean isDrawn() {
		return drawn;
	}

	// --- Actions ---

	public final TimedAction addAction(TimedAction action) {
		return addAction(action, false);
	}

	/**
	 * The argument acts as a template. A pooled copy is stored and returned, unless an unfinished
	 * action of the same type already exists. In that case only its duration is refreshed, and
	 * returnOriginal picks whether the template or the existing action is returned.
	 */
	public final TimedAction addAction(TimedAction action, boolean returnOriginal) {
		if (action == null) return null;
		TimedAction action1 = action;
		Actor self = this;
		// Adding type 135 also adds or stops type 133, depending on whether the parent's
		// permission index is unlockable.
		if (action1.getActionType() == 135) {
			if (Permissions.isUnlockable(Permissions.toIndex(self.parent))) {
				self.addAction(BuffManager.findBuff(133), false);
			} else {
				self.stopAction(133);
			}
		}
		if (actions == null) {
			actions = new TimedAction[4];
			actionCount = 0;
		} else {
			for (int i = 0; i < actionCount; i++) {
				TimedAction existing;
				if (!(existing = actions[i]).isFinished()
					&& existing.getActionType() == action.getActionType()) {
					existing.setDuration(action.getDuration());
					if (returnOriginal) return action;
					return existing;
				}
			}
		}
		TimedAction copy = TimedAction.obtain();
		TimedAction.copyState(action, copy);
		// Copies added while update walks the list start paused.
		if (iterating) {
			copy.pause();
		}
		if (actions.length == actionCount) {
			int newCap = actionCount << 1;
			TimedAction[] grown = new TimedAction[newCap];
			System.arraycopy(actions, 0, grown, 0, actionCount);
			actions = grown;
		}
		actions[actionCount] = copy;
		int i;
		// Stable insertion by counter: an equal counter goes after the existing ones. Example:
		// inserting counter 2 into [0, 2, 3] gives [0, 2, 2new, 3].
		for (i = actionCount - 1; i >= 0 && copy.getCounter() < actions[i].getCounter(); i--) {
			actions[i + 1] = actions[i];
			actions[i] = copy;
		}
		actionCount++;
		GameScreen.player = this;
		copy.fireStart();
		return copy;
	}

	/**
	 * Ends only the first unfinished action of that type. It stays in the array until the next
	 * update compacts it out.
	 */
	public final void stopAction(int actionType) {
		if (actions == null) return;
		for (int i = 0; i < actionCount; i++) {
			TimedAction action;
			if ((action = actions[i]).getActionType() == actionType && !action.isFinished()) {
				GameScreen.player = this;
				action.fireEnd();
				action.finish();
				return;
			}
		}
	}

	/**
	 * Returns the first match even if it has finished, or null.
	 */
	public final TimedAction findAction(int actionType) {
		for (int i = 0; i < actionCount; i++) {
			TimedAction action;
			if ((action = actions[i]).getActionType() == actionType) {
				return action;
			}
		}
		return null;
	}

	// --- Property accessors ---

	public final byte getType() { return type; }
	public final int getLevel() { return level; }
	public final void setLevel(int level) { this.level = level; }
	public final void setPriority(int priority) { this.priority = priority; }
	public final int getPriority() { return priority; }
	public final void setStateRun(byte value) {
		state = 1;
	}
	public final byte getState() { return state; }
	public final int getTimer() { return stateTimer; }
	public final void setTimer(int timer) { this.stateTimer = timer; }
	public final void setDuration(int duration) { this.duration = duration; }
	public final int getCost() { return cost; }
	public final void setCost(int cost) { this.cost = cost; }
	public final int getHeight() { return height; }
	public final void setHeight(int height) { this.height = height; }
	public final int getWidth() { return width; }
	public final void setWidth(int width) { this.width = width; }
	public final int getBoundLeft() { return boundLeft; }
	public final int getBoundRight() { return boundRight; }
	public final int getBoundTop() { return boundTop; }
	public final void setBoundRight(int boundRight) { this.boundRight = boundRight; }
	public final void setBoundTop(int boundTop) { this.boundTop = boundTop; }
	public final int getTotalTime() { return totalTime; }
	public final void setTotalTime(int totalTime) { this.totalTime = totalTime; }
	public final int getRemaining() { return remaining; }
	public final void resetRemaining(int ignored) {
		remaining = 0;
	}
	public final int getScore() { return score; }
	public final int getCapacity() { return capacity; }
	public final void setCapacity(int capacity) { this.capacity = capacity; }

	public final void calculateScore() {
		int delay = ClickController.getDelayForLevel(GameConfig.getDifficulty());
		int totalSec = totalTime / 1000;
		// Same formula as state 3 with all time remaining, so the ratio is 1 for a nonzero
		// totalSec. Example: delay 50, boundRight 200 and totalTime 120000 give 200.
		score = (int) (delay * boundRight / 100.0f
			* (totalSec / 60)
			* ((float) totalSec / totalSec));
		if (score < 0) score = 0;
	}

	public final int getCooldown() { return cooldown; }
	public final void setCooldown(int cooldown) { this.cooldown = cooldown; }
	public final int getLinkId() { return linkId; }
	public final void setTint(int tint) { this.tint = tint; }
	public final int getAnimId() { return animId; }
	public final void setLinkId(int linkId) { this.linkId = linkId; }
	public final int getCellY() { return cellY; }
	public final void setAnimId(int animId) { this.animId = animId; }
	public final int getCellX() { return cellX; }
	public final int getBonus() { return bonus; }

	public final void setBonus(int bonus, boolean notifyWorld) {
		this.bonus = bonus;
		if (notifyWorld) {
			// Notifying the world needs world to be set.
			world.addToSink(14, this);
		}
	}

	public final int getFrame() { return frame; }
	public final void setFrame(int frame) { this.frame = frame; }

	public final int getEffectiveValue() {
		if (level == 1) {
			// Bonus is in hundredths of a percent, applied only at level 1. Example: 5000 with a
			// bonus of 2500 gives 5000 × 12500 / 10000 = 6250. The product is an int, so it
			// overflows once baseValue × (10000 + bonus) passes Integer.MAX_VALUE.
			return baseValue * (10000 + bonus) / 10000;
		}
		return baseValue;
	}

	public final void setBaseValue(int baseValue) { this.baseValue = baseValue; }
	public final int getLane() { return lane; }
	public final void setLane(int lane) { this.lane = lane; }

	public final boolean hasTarget() {
		// obtain sets -1, so a fresh actor has no target.
		if (targetId > 0) return true;
		return false;
	}

	public final int getTargetId() { return targetId; }
	public final void setTargetId(int targetId) { this.targetId = targetId; }
	public final int getParent() { return parent; }
	public final void setParent(int parent) { this.parent = parent; }
	public final void resetPhase(int ignored) {
		phase = 1;
	}
	public final void resetStep(int ignored) {
		stepIndex = -1;
	}
	public final void resetCounter(int ignored) {
		counter = 0;
	}
	public final int getDirection() { return direction; }
	public final void setDirection(int direction) { this.direction = direction; }
	public final TimedAction[] getActions() { return actions; }
	public final int[][] getFrameData() { return frameData; }

	public final void setFrameData(int[][] frameData) {
		// A different array releases the old animations, so initGraphics must be called again to
		// see the new data.
		if (frameData != this.frameData) {
			releaseGraphics();
			this.frameData = frameData;
		}
	}

	public final SpriteAnimation getCurrentAnim() { return currentAnim; }
	public final void setHandle(int handle) { this.handle = handle; }
	public final int getHandle() { return handle; }
	public final void resetIndex(int ignored) {
		index = -1;
	}
	public final Game getWorld() { return world; }

	/** An actor in state 0 is gone from play. */
	public final boolean isDestroyed() { return state == 0; }

	/** Value of one item of the actor's stack when it is sold. */
	public final int getPrice() { return getEffectiveValue(); }
	public final int getCount() { return count; }
	public final void setCount(int count) { this.count = count; }

	/**
	 * Sets how many times the actor's animations play; -1 loops them without end.
	 */
	public final void setLoopCount(int loops) {
		// Does nothing before initGraphics has built the animations.
		SpriteAnimation[] anims = { idleAnim, moveAnim, attackAnim, deadAnim };
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] != null) {
				for (int j = 0; j < anims[i].sprites.length; j++) {
					if (anims[i].sprites[j] != null) {
						anims[i].sprites[j].setMode(loops);
					}
				}
			}
		}
	}

	public final boolean assignTarget(Frame target) {
		// Returns true if the actor is already locked or the new frame has an index above -1.
		// Otherwise it drops any held target and re-adds action 123. It returns false without
		// adding 123 when nothing was held.
		if (isLocked()) {
			stopAction(123);
			return true;
		}
		if (target.getIndex() > -1) {
			this.target = target;
			stopAction(123);
			return true;
		}
		if (this.target != null) {
			this.target = null;
			addAction(BuffManager.findBuff(123), false);
		}
		return false;
	}

	public final boolean isLocked() {
		// Locked means holding a frame with an index above -1, or being unable to act (kind 3, or
		// level 3 or 5).
		if ((target == null || target.getIndex() <= -1) && canAct()) {
			return false;
		}
		return true;
	}

	public final boolean canAct() {
		if (type == 3) return false;
		switch (level) {
		case 3:
		case 5:
			return false;
		default:
			return true;
		}
	}

	// --- State copy/save/restore ---

	public static final Actor copyState(Actor source, Actor dest) {
		// Graphics are built first, and pending MathUtil work is drained before any fields are
		// copied.
		dest.setFrameData(source.frameData);
		dest.initGraphics();
		while (MathUtil.pendingCount() > 0) {
			MathUtil.drainOne();
		}
		byte type = source.type;
		dest.type = type;
		int level = source.level;
		dest.level = level;
		byte state = source.state;
		// Assigned directly, so none of changeState's resets run on dest.
		dest.state = state;
		int stateTimer = source.stateTimer;
		dest.stateTimer = stateTimer;
		int duration = source.duration;
		dest.duration = duration;
		int remaining = source.remaining;
		dest.remaining = remaining;
		boolean paused = source.paused;
		dest.paused = paused;
		int cost = source.cost;
		dest.cost = cost;
		int height = source.height;
		dest.height = height;
		int width = source.width;
		dest.width = width;
		int boundLeft = source.boundLeft;
		dest.boundLeft = boundLeft;
		int boundRight = source.boundRight;
		dest.boundRight = boundRight;
		int boundTop = source.boundTop;
		dest.boundTop = boundTop;
		int totalTime = source.totalTime;
		dest.totalTime = totalTime;
		int capacity = source.capacity;
		dest.capacity = capacity;
		int cooldown = source.cooldown;
		dest.cooldown = cooldown;
		int tint = source.tint;
		dest.tint = tint;
		boolean selectable = source.selectable;
		dest.selectable = selectable;
		// setActive reaches dest.world whenever the flag changes, so dest needs a world then.
		dest.setActive(source.active);
		dest.setCollidable(source.collidable);
		dest.setInteractive(source.interactive);
		boolean persistent = source.persistent;
		dest.persistent = persistent;
		boolean flipped = source.flipped;
		dest.flipped = flipped;
		dest.setPosition(source.x, source.y);
		int linkId = source.linkId;
		dest.linkId = linkId;
		int animId = source.animId;
		dest.animId = animId;
		int cellX = source.cellX;
		int cellY = source.cellY;
		int cellXCopy = cellX;
		Actor dest2 = dest;
		// Overwrites the cells that setPosition just derived, using the source's stored cells.
		dest.cellX = cellXCopy;
		dest2.cellY = cellY;
		int frame = source.frame;
		dest.frame = frame;
		int lane = source.lane;
		dest.lane = lane;
		// Copies the effective value, which folds in source's bonus. Score, bonus, count, target
		// and animFrame keep dest's own values.
		int baseValue = source.getEffectiveValue();
		dest.baseValue = baseValue;
		int targetId = source.targetId;
		dest.targetId = targetId;
		int parent = source.parent;
		dest.parent = parent;
		int phase = source.phase;
		dest.phase = phase;
		int stepIndex = source.stepIndex;
		dest.stepIndex = stepIndex;
		int counter = source.counter;
		dest.counter = counter;
		int direction = source.direction;
		dest.direction = direction;
		int reserve = source.reserve;
		dest.reserve = reserve;
		TimedAction[] actions;
		if ((actions = source.actions) != null) {
			for (int i = 0; i < source.actionCount; i++) {
				// Each action goes through addAction, so dest gets copies, merged with any
				// unfinished actions of the same type it already holds.
				dest.addAction(actions[i], false);
			}
		}
		int handle = source.handle;
		dest.handle = handle;
		int index = source.index;
		dest.index = index;
		int priority = source.priority;
		dest.priority = priority;
		return dest;
	}

	/**
	 * Field order must match readState exactly. Positions are saved as fixed point × 256: x 12.5
	 * becomes 3200, and anything finer than 1/256 is truncated.
	 */
	public final DataBuffer writeState(DataBuffer buffer) {
		buffer.writeBoolean(active);
		buffer.writeByte(state);
		buffer.writeInt(stateTimer);
		buffer.writeInt(animFrame);
		buffer.writeInt(duration);
		buffer.writeInt(remaining);
		buffer.writeInt((int) (x * 256.0f));
		buffer.writeInt((int) (y * 256.0f));
		// Without either format flag, the id is written as a byte, so values outside the byte
		// range wrap. The flags must be the same when reading.
		if (Input.compactSaveFormat || Input.wideSaveFormat) {
			buffer.writeInt(animId);
		} else {
			buffer.writeByte(animId);
		}
		buffer.writeInt(bonus);
		buffer.writeInt(score);
		// The target id follows only when the flag is true; any id of 0 or less comes back as 0.
		buffer.writeBoolean(targetId > 0);
		if (targetId > 0) {
			buffer.writeInt(targetId);
		}
		buffer.writeInt(frame);
		buffer.writeInt(baseValue);
		buffer.writeInt(lane);
		buffer.writeInt(boundTop);
		buffer.writeInt(cooldown);
		if (Input.compactSaveFormat || Input.wideSaveFormat) {
			buffer.writeInt(linkId);
		} else {
			buffer.writeByte(linkId);
		}
		buffer.writeBoolean(paused);
		boolean hasActions = actions != null;
		buffer.writeBoolean(hasActions);
		if (hasActions) {
			if (Input.compactSaveFormat || Input.wideSaveFormat) {
				buffer.writeInt(actionCount);
			} else {
				buffer.writeByte(actionCount);
			}
			for (int i = 0; i < actionCount; i++) {
				buffer.writeInt(actions[i].getActionType());
				// Each action is written as its type followed by its own state.
				buffer = actions[i].writeState(buffer);
			}
		}
		return buffer;
	}

	public final DataBuffer readState(DataBuffer buffer) {
		setActive(buffer.readBoolean());
		// changeState zeroes the timer and may force active off, so the saved timer is read after
		// it.
		changeState(buffer.readByte());
		stateTimer = buffer.readInt();
		animFrame = buffer.readInt();
		pendingTicks = 0;
		duration = buffer.readInt();
		remaining = buffer.readInt();
		setPosition(buffer.readInt() / 256.0f, buffer.readInt() / 256.0f);
		if (Input.compactSaveFormat || Input.wideSaveFormat) {
			animId = buffer.readInt();
		} else {
			animId = buffer.readByte();
		}
		setBonus(buffer.readInt(), false);
		score = buffer.readInt();
		if (buffer.readBoolean()) {
			targetId = buffer.readInt();
		} else {
			targetId = 0;
		}
		frame = buffer.readInt();
		baseValue = buffer.readInt();
		lane = buffer.readInt();
		boundTop = buffer.readInt();
		cooldown = buffer.readInt();
		if (Input.compactSaveFormat || Input.wideSaveFormat) {
			linkId = buffer.readInt();
		} else {
			linkId = buffer.readByte();
		}
		paused = buffer.readBoolean();
		if (buffer.readBoolean()) {
			Actor actor = this;
			if (actions != null) {
				for (int i = 0; i < actor.actionCount; i++) {
					TimedAction action;
					// Ends every current action except one whose type equals parent. Those ended
					// here cannot be merged by addAction below.
					if ((action = actor.actions[i]).getActionType() != actor.parent) {
						GameScreen.player = actor;
						action.fireEnd();
						action.finish();
					}
				}
			}
			int count;
			if (Input.compactSaveFormat || Input.wideSaveFormat) {
				count = buffer.readInt();
			} else {
				count = buffer.readByte();
			}
			for (int i = 0; i < count; i++) {
				int actionType = buffer.readInt();
				TimedAction action;
				if ((action = BuffManager.findBuff(actionType)) != null) {
					// Restores into the stored copy that addAction returns. An unknown type is
					// still read into a temporary pooled action and then discarded, so the stream
					// stays aligned.
					buffer = addAction(action, false).readState(buffer);
				} else {
					TimedAction fresh;
					buffer = (fresh = TimedAction.obtain()).readState(buffer);
					TimedAction.recycle(fresh);
				}
			}
		}
		// Mirrors update: action 134 is kept only while a target id is held.
		if (!hasTarget()) {
			stopAction(134);
		}
		return buffer;
	}

	public final boolean isAttackType() {
		if (type == 5 || type == 1 || type == 6 || type == 7) return true;
		return false;
	}

	// --- Private helpers ---

	private SpriteAnimation selectAnimation(int i) {
		switch (i) {
		case 1:
		case 5:
			// The switch is at baseValue 6000: 5999 shows idle and 6000 shows dead.
			if (baseValue < 6000) return idleAnim;
			return deadAnim;
		case 3:
		case 4:
			return attackAnim;
		case 2:
			return moveAnim;
		default:
			// States 0, 100 and any others use the idle animation.
			return idleAnim;
		}
	}

	// --- Pool ---

	private static Actor[] pool;
	private static int poolSize = 0;

	public static Actor obtain(byte type) {
		Actor actor;
		// Reuse is last in, first out; a new Actor is made only when the pool is empty.
		if (poolSize == 0) {
			actor = new Actor();
		} else {
			poolSize--;
			actor = pool[poolSize];
			pool[poolSize] = null;
		}
		byte kind = type;
		Actor actor1 = actor;
		actor.type = kind;
		actor1.level = -1;
		actor1.priority = 0;
		actor1.score = 0;
		actor1.state = 0;
		// state is zeroed first, then moved to 1. A reused actor's animations were released by
		// recycle, so no frame reset happens here.
		actor1.changeState((byte) 1);
		actor1.duration = -1;
		actor1.remaining = -1;
		actor1.paused = false;
		actor1.cost = 0;
		actor1.height = 0;
		actor1.width = 0;
		actor1.boundLeft = 0;
		actor1.boundRight = 0;
		actor1.boundTop = 0;
		actor1.totalTime = 0;
		actor1.capacity = 281600;
		actor1.cooldown = 0;
		actor1.tint = -8355712;
		actor1.selectable = false;
		actor1.active = true;
		actor1.collidable = true;
		actor1.interactive = true;
		actor1.persistent = false;
		actor1.flipped = false;
		actor1.x = 0.0f;
		actor1.y = 0.0f;
		actor1.linkId = -1;
		actor1.animId = -1;
		actor1.cellX = 0;
		actor1.cellY = 0;
		actor1.frame = 0;
		actor1.baseValue = 0;
		actor1.bonus = 0;
		actor1.lane = -1;
		actor1.targetId = -1;
		actor1.target = null;
		actor1.parent = -1;
		actor1.phase = 0;
		actor1.stepIndex = -1;
		actor1.counter = 0;
		actor1.direction = 1;
		actor1.reserve = 0;
		// Leftover actions from the previous use are recycled.
		if (actor1.actions != null) {
			for (int i = 0; i < actor1.actionCount; i++) {
				TimedAction.recycle(actor1.actions[i]);
				actor1.actions[i] = null;
			}
			actor1.actionCount = 0;
		} else if (kind == 1 || kind == 5 || kind == 3) {
			actor1.actions = new TimedAction[4];
			actor1.actionCount = 0;
		}
		actor1.animFrame = 0;
		actor1.drawn = false;
		// frameData, handle and index keep their previous values. world is cleared, so setWorld
		// must be called before setActive, input or hitTest.
		actor1.world = null;
		switch (kind) {
		case 3:
			// Kind 3 lasts 20000 ticks; update then sends it straight to state 0.
			actor1.duration = 20000;
			actor1.interactive = false;
			actor1.persistent = true;
			break;
		case 5:
			actor1.collidable = false;
			break;
		case 6:
		case 7:
			actor1.collidable = false;
			actor1.persistent = true;
			// Kinds 6 and 7 start in the self-repeating state 100.
			actor1.changeState((byte) 100);
			break;
		case 8:
			actor1.collidable = false;
			actor1.persistent = true;
			actor1.interactive = false;
			actor1.active = false;
			break;
		}
		return actor;
	}

	/**
	 * Pool starts at 32 and doubles when full. Each actor must be recycled once per obtain; the
	 * pool does not check, and a duplicate entry would be handed out twice.
	 */
	public static void recycle(Actor actor) {
		if (actor == null) return;
		if (pool == null) {
			pool = new Actor[32];
		} else if (poolSize == pool.length) {
			int length = pool.length;
			int newLength = length << 1;
			Actor[] grown = new Actor[newLength];
			System.arraycopy(pool, 0, grown, 0, length);
			pool = grown;
		}
		actor.releaseGraphics();
		actor.world = null;
		pool[poolSize] = actor;
		poolSize++;
	}

	// --- Flags and position ---

	public final void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			// Turning on restarts the state timer. Any change flags the world's sprite list, so
			// world must be set.
			if (active) stateTimer = 0;
			world.getSpriteList().changed = true;
		}
	}

	public final boolean isCollidable() {
		return collidable;
	}

	public final void setCollidable(boolean collidable) {
		if (this.collidable != collidable) {
			this.collidable = collidable;
		}
	}

	public final void setInteractive(boolean interactive) {
		if (this.interactive != interactive) {
			this.interactive = interactive;
		}
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final void setPosition(float x, float y) {
		setX(x);
		setY(y);
	}

	public final void setX(float x) {
		this.x = x;
		// The cell is x / 32 truncated toward zero: x 70 gives cell 2, and x −10 gives cell 0, not
		// −1.
		cellX = (int) (x / 32);
	}

	public final void setY(float y) {
		this.y = y;
		cellY = (int) (y / 32);
	}

	public final boolean isSelectable() { return selectable; }
	public final void setSelectable(boolean selectable) { this.selectable = selectable; }
	public final boolean isActive() { return active; }
}
