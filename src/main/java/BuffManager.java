/**
 * Drives a resumable initialization held entirely in static fields: each advance call with run set
 * does the first unfinished step and returns 0, so a loader calls it repeatedly until isFinished
 * turns true. The steps go in a fixed order: keep the engine, allocate the 35-slot buff table,
 * build 6 and then 29 TimedActions from ItemIdTable, construct the Game, step the Game until it
 * reports finished, then initialize DrawPriority. Count mode walks the same branches but only adds
 * up the steps. After loading, findBuff, prepareObject and tickObjects work on the built table and
 * the Game's sprite list.
 */
public final class BuffManager {
    private static boolean finished = false;

    private static boolean buffPhaseOneDone = false;
    private static boolean buffPhaseTwoDone = false;
    private static int stepCount = 0;
    private static int phaseOneIndex = 0;
    private static int phaseTwoIndex = 0;

    private static TimedAction[] buffSpells;
    private static GameEngine target;
    private static Game game;

    public static boolean isFinished() {
        return finished;
    }

    /**
     * Clears the step flags, indexes, buff table, engine and Game, plus Game's own state, so the
     * next advance calls start again from the first step; stepCount keeps its last value.
     */
    public static void reset() {
        finished = false;
        buffSpells = null;
        buffPhaseOneDone = false;
        buffPhaseTwoDone = false;
        phaseOneIndex = 0;
        phaseTwoIndex = 0;
        game = null;
        target = null;
        Game.resetAll();
    }

    /**
     * Computes and stores the total number of steps initialization performs.
     */
    public static void begin(boolean start) {
        // Count mode only sums the branches, so the null engine is never stored; the total is 1 +
        // 1 + 6 + 29 + 1 + Game.measureCount(true) + 1.
        stepCount = advance(null, true, true);
    }

    public static int getStepCount() {
        return stepCount;
    }

    /**
     * Runs one init step. In count mode it instead returns the total
     * number of steps.
     */
    public static int advance(GameEngine target, boolean run, boolean count) {
        int steps = 0;

        if (run) {
            if (count) steps++;
            else if (BuffManager.target == null) {
                // The engine given here is the one the Game is built with later; engines passed on
                // later calls are ignored.
                BuffManager.target = target;
                return 0;
            }
        }

        if (run) {
            if (count) steps++;
            else if (buffSpells == null) {
                // One slot per buff: phase one fills indexes 0 to 5, phase two fills 6 to 34.
                buffSpells = new TimedAction[35];
                ItemIdTable.onBuffsAllocated();
                return 0;
            }
        }

        // Phase 1: build the first 6 buff actions
        if (run) {
            if (count) steps += 6;
            else if (!buffPhaseOneDone) {
                int index = phaseOneIndex;
                TimedAction action = TimedAction.obtain();
                // Phase one gives action types 107 to 112; a table value of -1 means the action
                // gets no such event.
                action.setActionType(107 + phaseOneIndex);
                action.setCounter(ItemIdTable.counters[index] + 4);
                action.setDuration(ItemIdTable.durations[index]);
                if (ItemIdTable.triggerEvents[index] != -1) {
                    action.setTriggerEventId(ItemIdTable.triggerEvents[index]);
                }
                if (ItemIdTable.endEvents[index] != -1) {
                    action.setEndEventId(ItemIdTable.endEvents[index]);
                }
                action.setDelay(0);
                buffSpells[index] = action;
                // Each call builds one action; the call for index 5 sets the done flag, so the
                // next call moves on to phase two.
                if (++phaseOneIndex == 6) buffPhaseOneDone = true;
                return 0;
            }
        }

        // Phase 2: build the remaining 29 buff actions
        if (run) {
            if (count) steps += 29;
            else if (!buffPhaseTwoDone) {
                int index = 6 + phaseTwoIndex;
                TimedAction action = TimedAction.obtain();
                // Types continue at 113, so index 6 gets 113 and index 34 gets 141, keeping all 35
                // types distinct for findBuff.
                action.setActionType(113 + phaseTwoIndex);
                action.setDuration(ItemIdTable.durations[index]);
                if (index == 18) {
                    action.setStartEventId(104);
                }
                if (ItemIdTable.endEvents[index] != -1) {
                    action.setEndEventId(ItemIdTable.endEvents[index]);
                }
                if (ItemIdTable.repeatEvents[index] != -1) {
                    action.setRepeatEventId(ItemIdTable.repeatEvents[index]);
                }
                // Without a table resource the action falls back to a fixed resource id.
                if (ItemIdTable.resourceIds[index] != -1) {
                    action.setTarget(ResourceCache.load(ItemIdTable.resourceIds[index], false));
                } else {
                    action.setTarget(ResourceCache.load(196811, false));
                }
                // For slot types 0 to 3 the counter grows by 4 minus the type, e.g. a counters
                // value of 5 with type 1 gives 8; any other type keeps the raw value. Phase one
                // always adds 4.
                byte type = ItemIdTable.slotTypes[index];
                int offset = ItemIdTable.counters[index];
                if (type == 3) ++offset;
                else if (type == 2) offset += 2;
                else if (type == 1) offset += 3;
                else if (type == 0) offset += 4;
                action.setCounter(offset);
                action.setDelay(1);
                buffSpells[index] = action;
                // The action at index 34 ends phase two and notifies ItemIdTable once.
                if (++phaseTwoIndex == 29) {
                    buffPhaseTwoDone = true;
                    ItemIdTable.onBuffsBuilt();
                }
                return 0;
            }
        }

        // Phase 3: construct the game
        if (run) {
            if (count) steps++;
            else if (game == null) {
                // Built with the engine stored by the first step, not this call's argument.
                game = new Game(BuffManager.target);
                ItemIdTable.onGameCreated();
                return 0;
            }

            // Phase 4: load the game one step per call
            if (count) steps += Game.measureCount(true);
            else if (!game.isFinished()) {
                // Each call advances the Game's own loading by one step, so this branch repeats
                // until the Game reports finished, notifying ItemIdTable on that call only.
                game.step(true, true);
                if (game.isFinished()) {
                    ItemIdTable.onGameLoaded();
                }
                return 0;
            }
        }

        // The trailing 1 counts the final call that marks initialization finished.
        if (count) return steps + 1;

        // Reached only after every step is done, or at once when run is false; either way the call
        // returns 0 and marks the manager finished.
        if (run) {
            DrawPriority.init();
        }

        finished = true;
        return 0;
    }

    /**
     * Linear scan of the table that skips empty slots and returns the first action whose type
     * matches, e.g. id 107 gives slot 0; returns null when none matches or before the table
     * exists, printing a warning in that case.
     */
    public static TimedAction findBuff(int id) {
        if (buffSpells != null) {
            for (int index = 0; index < buffSpells.length; ++index) {
                TimedAction action;
                if ((action = buffSpells[index]) != null
                        && id == action.getActionType()) {
                    return action;
                }
            }
        } else {
            System.out.println("WARNING: Finding Buffs when smBuffs == null");
        }

        return null;
    }

    /**
     * Needs the Game from phase three. An actor that is not loaded gets graphics and timer 1,
     * which puts it under tickObjects aging.
     */
    public static Actor prepareObject(int id) {
        Actor actor;
        if ((actor = game.getSpriteList().findById(id)) != null) {
            if (!actor.isLoaded()) {
                actor.initGraphics();
                actor.setTimer(1);
            }
            actor.setPriority(DrawPriority.forType(actor.getType()));
            actor.setSelectable(false);
            return actor;
        } else {
            return null;
        }
    }

    public static void tickObjects(int ticks) {
        ObjectList list = game.getSpriteList();

        for (int index = 0; index < list.size; index++) {
            Actor actor = list.objects[index];
            int timer;
            // Only actors with a positive timer age. The limit is checked before adding, so a
            // timer of 119990 with 20 ticks becomes 120010 and is released, and reset to 0, on the
            // next call.
            if ((timer = actor.getTimer()) > 0) {
                if (timer > 120000) {
                    actor.releaseGraphics();
                    actor.setTimer(0);
                } else {
                    actor.setTimer(timer + ticks);
                }
            }
        }
    }
}
