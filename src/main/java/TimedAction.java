/**
 * A buff: a timed action an Actor carries. BuffManager builds one template per action type
 * (107..141); Actor.addAction adds a pooled copy. Its events are run by GameScreen.handleAction
 * with GameScreen.player set by the actor and GameScreen.buff set to this action. The
 * counter is the draw layer, delay 1 marks an effect drawn by the actor, and a duration of -1
 * never runs out.
 */
public final class TimedAction {

    private int actionType;
    private int counter;
    private int duration = -1;
    private int elapsed;
    private int delay;
    private int triggerEventId = -1;
    private int startEventId = -1;
    private int endEventId = -1;
    private int repeatEventId = -1;
    private Sprite target;
    private int slotIndex;
    private boolean finished;
    private boolean paused;

    /**
     * The pool is a stack: obtain pops and recycle pushes. It starts at 32 slots and doubles when
     * full.
     */
    private static TimedAction[] pool;
    private static int poolSize;

    private TimedAction() {
    }

    public static TimedAction obtain() {
        TimedAction action;
        if (poolSize == 0) {
            action = new TimedAction();
        } else {
            poolSize--;
            action = pool[poolSize];
            // Clearing the slot keeps the pool from holding an action that has been handed out.
            pool[poolSize] = null;
        }
        // A pooled action still carries its last user's settings, so every field is reset.
        action.actionType = 0;
        action.counter = 0;
        action.duration = -1;
        action.elapsed = 0;
        action.delay = 0;
        action.triggerEventId = -1;
        action.startEventId = -1;
        action.endEventId = -1;
        action.repeatEventId = -1;
        action.target = null;
        action.slotIndex = 0;
        action.finished = false;
        action.paused = false;
        return action;
    }

    public static void recycle(TimedAction action) {
        if (action == null) {
            return;
        }
        if (pool == null) {
            pool = new TimedAction[32];
        } else if (poolSize == pool.length) {
            TimedAction[] grown = new TimedAction[poolSize << 1];
            System.arraycopy(pool, 0, grown, 0, poolSize);
            pool = grown;
        }
        // The sprite reference is dropped while the action waits in the pool. Recycle each action
        // once: a second push would let two obtain calls return the same object.
        action.target = null;
        pool[poolSize] = action;
        poolSize++;
    }

    /**
     * Copies the template's settings; the copy starts with no time elapsed and not finished.
     */
    public static void copyState(TimedAction src, TimedAction dst) {
        dst.actionType = src.actionType;
        dst.counter = src.counter;
        dst.duration = src.duration;
        dst.delay = src.delay;
        dst.triggerEventId = src.triggerEventId;
        dst.startEventId = src.startEventId;
        dst.endEventId = src.endEventId;
        dst.repeatEventId = src.repeatEventId;
        // The sprite is shared with the template, not copied.
        dst.target = src.target;
        dst.slotIndex = src.slotIndex;
        dst.elapsed = 0;
        dst.finished = false;
        dst.paused = false;
    }

    /**
     * A paused action skips one advance. When the time runs out the trigger event runs first; if
     * it did not restart the time (setElapsed), the end event runs and the action finishes.
     */
    public final void advance(int dt) {
        if (finished) {
            return;
        }
        // A pause skips one whole advance, and that dt is never added later.
        if (paused) {
            paused = false;
            return;
        }
        elapsed += dt;
        // A negative duration, such as the default -1, never runs out.
        if (duration >= 0 && elapsed >= duration) {
            if (triggerEventId != -1) {
                fire(triggerEventId);
            }
            // The trigger runs with GameScreen.buff set to this action. It is checked again
            // because the trigger may have finished the action or reset elapsed.
            if (!finished && duration >= 0 && elapsed >= duration) {
                fireEnd();
                finish();
            }
        }
    }

    private void fire(int eventId) {
        // These statics tell the handler which action, type and sprite it runs for. A nested fire
        // overwrites them.
        GameScreen.buff = this;
        GameScreen.actionType = actionType;
        GameScreen.iconSprite = target;
        GameScreen.handleAction(eventId);
    }

    public final void fireStart() {
        if (startEventId != -1) {
            fire(startEventId);
        }
    }

    public final void fireEnd() {
        if (endEventId != -1) {
            fire(endEventId);
        }
    }

    /**
     * Draws the action at (x, y): the repeat event runs there, then the effect sprite is drawn.
     */
    public final void fireRepeat(int x, int y, int frame) {
        // The origin goes through GameScreen, so the sprite is drawn wherever the repeat event
        // leaves it.
        GameScreen.originX = x;
        GameScreen.originY = y;
        if (repeatEventId != -1) {
            fire(repeatEventId);
        }
        if (target != null && delay == 1) {
            target.draw(GameScreen.originX, GameScreen.originY);
        }
    }

    /**
     * A tap on an actor that shows a finished production (action 139, or the ready animations
     * 113..122 of category 2) collects it: the world hears event 1000 and the action ends. A
     * collected contract (139) does not spoil: the building waits for its next contract (138).
     * A tap on a building waiting for a contract (138) opens the contract list; a tap on a
     * spoiled contract (140) clears it first, and the building waits for a new one.
     */
    public final void handleEvent(InputEvent event, Actor actor) {
        if (finished) {
            return;
        }
        // Action 140 also falls into the next check. After it queues a 138 and finishes, it opens
        // the contract list as well.
        if (actionType == 140) {
            actor.addAction(BuffManager.findBuff(138));
            finish();
        }
        if (actionType == 138 || actionType == 140) {
            StateController.applyMove(actor, false);
            event.consumed = true;
            return;
        }
        // Order matters: the sink hears 1000 first, then the tutorial is told, then the building
        // gets a fresh 138.
        if (actionType == 139) {
            actor.getWorld().addToSink(1000, actor);
            // The tutorial's step 27 asks for this collection; it then shows its status screen.
            LevelFlow.onContractCollected();
            event.consumed = true;
            actor.addAction(BuffManager.findBuff(138));
            finish();
            return;
        }
        if (actionType >= 113 && actionType <= 122) {
            // An actor with no world skips the sink, but its action still ends.
            if (actor.getWorld() != null) {
                actor.getWorld().addToSink(1000, actor);
            }
            event.consumed = true;
            // The end event reads GameScreen.player, so it is set to the tapped actor first.
            GameScreen.player = actor;
            fireEnd();
            finish();
        }
    }

    public final void finish() {
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void pause() {
        paused = true;
    }

    public final DataBuffer writeState(DataBuffer out) {
        // Only the running state is saved; the other settings come from the template copy.
        // readState must read the same four values in the same order.
        out.writeInt(duration);
        out.writeInt(elapsed);
        out.writeInt(slotIndex);
        out.writeBoolean(finished);
        return out;
    }

    public final DataBuffer readState(DataBuffer in) {
        duration = in.readInt();
        elapsed = in.readInt();
        slotIndex = in.readInt();
        finished = in.readBoolean();
        return in;
    }

    public final int getActionType() { return actionType; }
    public final void setActionType(int type) { this.actionType = type; }
    public final int getCounter() { return counter; }
    public final void setCounter(int counter) { this.counter = counter; }
    public final int getDuration() { return duration; }
    public final void setDuration(int duration) { this.duration = duration; }
    public final int getElapsed() { return elapsed; }
    public final void setElapsed(int elapsed) { this.elapsed = elapsed; }
    public final int getDelay() { return delay; }
    public final void setDelay(int delay) { this.delay = delay; }
    public final void setTriggerEventId(int id) { this.triggerEventId = id; }
    public final void setStartEventId(int id) { this.startEventId = id; }
    public final void setEndEventId(int id) { this.endEventId = id; }
    public final void setRepeatEventId(int id) { this.repeatEventId = id; }
    public final void setTarget(Sprite target) { this.target = target; }
    public final int getSlotIndex() { return slotIndex; }
    public final void setSlotIndex(int slotIndex) { this.slotIndex = slotIndex; }
}
