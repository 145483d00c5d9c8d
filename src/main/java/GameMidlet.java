/*
 * A MIDlet base that runs the game one frame per call to run, with each run re-posting itself to
 * the display thread through callSerially. startApp posts the first run and, after pauseApp, a
 * resuming run. repaintQueued, changed only under the instance lock, stops startApp from posting
 * while a chain is still alive. Each frame updates an eight-slot frame-time average, adds the
 * latest raw frame time to the Screen timer, and passes the average to onKey. Lifecycle steps call
 * handleCommand with 0 on pause, 1 on resume, 2 on first run, 3 on destroy and 5 when the timer
 * expires.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * Time of the last frame sample, set again on reset and on resume so that the pause is not
     * counted as frame time.
     */
    private long lastTickTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame deltas, indexed by frameIndex.
     */
    private int[] frameTimes;
    /**
     * Sum of the eight deltas, each capped at 500.
     */
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean destroyUnconditional;
    private boolean paused;
    private boolean resumePending;
    private boolean repaintQueued;
    static GameMidlet instance;
    /**
     * When set, the current frame's time is not added to the timer. run clears it after each
     * frame.
     */
    static boolean skipTick;
    /** Set when the closing screen is reached; the scene then ends the MIDlet. */
    boolean closing;
    private boolean inputLocked;

    protected GameMidlet() {
        instance = this;
        Screen.register(this);
    }

    public void run() {
        try {
            try {
                // One-time setup runs inside the first run call on the display thread, not in
                // startApp.
                if (!initialized) {
                    frameTimes = new int[8];
                    reset();
                    Screen.startGame();
                    handleCommand(2);
                    initialized = true;
                }

                if (resumePending) {
                    handleCommand(1);
                    Screen.setState(1);
                    paused = false;
                    resumePending = false;
                    Screen.flushFrame();
                }

                if (!paused && !destroyed) {
                    int deltaAverage = averageFrameTime();
                    if (!skipTick) {
                        GameTimer timer = Screen.getTimer();
                        // averageFrameTime has already stored this frame's delta and advanced
                        // frameIndex, so the previous slot (wrapping 0 to 7) holds the delta just
                        // measured. This delta is uncapped, unlike the average.
                        int prevIdx = this.frameIndex - 1;

                        if (prevIdx < 0) {
                            prevIdx = 7;
                        }

                        int elapsed = frameTimes[prevIdx];
                        // A limit of 0 leaves the timer paused. Going past the limit expires it
                        // once and sends command 5.
                        if (timer.running && timer.limit != 0) {
                            timer.elapsed += elapsed;
                            if (timer.elapsed > timer.limit) {
                                timer.expired = 1;
                                timer.running = false;
                                instance.handleCommand(5);
                            }
                        }
                    }

                    skipTick = false;

                    Screen.present();

                    if (!inputLocked) {
                        onKey(deltaAverage);
                    }

                    Screen.setState(2);
                    Screen.flushFrame();
                }

                Thread.sleep(10L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // The loop continues only by re-posting itself. When it stops, repaintQueued is
            // cleared so that startApp can post a new chain.
            if (!destroyed && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized(this) {
                    repaintQueued = false;
                }
            }
        }

        // A destroy requested by requestExit or destroyApp(false) finishes here, after the frame.
        // destroyApp(true) has already sent command 3, so it is skipped here.
        if (destroyed && !destroyUnconditional) {
            Screen.release();
            Screen.dispose();
            handleCommand(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Screen.release();
        Screen.dispose();
        destroyUnconditional = unconditional;
        destroyed = true;

        if (unconditional) {
            handleCommand(3);
        }
    }

    protected void pauseApp() {
        if (!paused) {
            Screen.suspend();
            Screen.release();
            handleCommand(0);
            Screen.setState(0);
            paused = true;
        }
    }

    /**
     * The first call activates the Screen and starts the loop. Later calls act only after a pause
     * and resume through resumePending in the next run.
     */
    protected void startApp() {
        if (started && paused) {
            lastTickTime = System.currentTimeMillis();
            resumePending = true;

            synchronized(this) {
                if (paused && !repaintQueued) {
                    // Schedule the main loop on the display thread
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else {
            if (!started) {
                Screen.setActive(true);

                synchronized(this) {
                    if (!repaintQueued) {
                        repaintQueued = true;
                        Display.getDisplay(this).callSerially(this);
                    }
                }

                started = true;
            }
        }
    }

    public abstract void render(Graphics g);

    public abstract void onKey(int delta);

    public abstract void onPointer(int keyCode, int type);

    public abstract void onEvent(int x, int y, int type);

    public abstract void handleCommand(int command);

    public final void reset() {
        lastTickTime = System.currentTimeMillis();
        frameIndex = 0;

        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 0;
        }

        frameTimeSum = 0;
    }

    /**
     * Returns the mean of the last eight deltas, each capped at 500. The slot keeps the raw delta
     * and is capped again when it is removed, so the sum stays consistent. For example, right
     * after reset, one 16 ms frame gives 16 >> 3 = 2. A single 3000 ms stall adds only 500.
     */
    protected int averageFrameTime() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTickTime);
        lastTickTime = now;

        frameTimeSum = frameTimeSum - Math.min(frameTimes[frameIndex], 500);
        frameTimeSum = frameTimeSum + Math.min(delta, 500);
        frameTimes[frameIndex] = delta;
        // Addition binds tighter than &, so this is (frameIndex + 1) & 7, which wraps 7 to 0.
        frameIndex = frameIndex + 1 & 7;

        return frameTimeSum >> 3;
    }

    public void paint(Graphics g) {
    }

    /**
     * Returns false only when platformRequest throws. In MIDP, a true result means the MIDlet must
     * exit before the request is handled, so the app is destroyed without the unconditional flag
     * and run finishes the shutdown.
     */
    public static boolean openUrl(String url) {
        boolean opened = true;

        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            opened = false;
        }

        return opened;
    }

    public final void requestExit() {
        destroyed = true;
    }

    /**
     * While locked, run skips onKey, but the frame is still presented and the timer still
     * advances.
     */
    public final void setInputLocked(boolean locked) {
        inputLocked = locked;
        Screen.suspend();
        Screen.release();
    }
}
