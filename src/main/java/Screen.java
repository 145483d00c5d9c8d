import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The host facade. It owns the full-screen MIDP canvas, hands its paint to GameMidlet.render and
 * queues key and pointer events that present() delivers to the midlet on the next tick. Below the
 * game area (getHeight()) it draws a strip of two soft keys, left and right.
 *
 * Soft keys come in two families. The game family (setSoftkeys, setKeyState, setMode) shows
 * command ids; pressing one sends the key event (id, 3) and makes id the last key. The menu family
 * (setSoftkey) shows one label text id. A soft key with no game key on it sends command 1 (left)
 * or 5 (right) to handleCommand. A game key takes its slot before the menu key.
 *
 * It also reads the shipped data:
 * - /res/lang.txt: one language a line, "code=label"; the first is the default.
 * - /res/text_CODE.txt: the texts of a language, one a line, "id=text" (UTF-8). A game soft key's
 *   label is text 131072 + command id. Lines that are empty or start with # are skipped.
 * - /res/strings.txt: numbered configuration strings, "id=value".
 * - /res/N: raw resource N; /res/CODE/N, when present, replaces it for language CODE.
 * - /res/N.png: image N.
 * Records are RMS record stores of one record each, named after the record.
 */
public final class Screen {

    /** Height of the soft-key strip below the game area. */
    private static final int SOFTKEY_HEIGHT = 20;
    /** Text id of a game soft key's label is this plus the command id. */
    private static final int COMMAND_LABELS = 131072;

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private static GameMidlet midlet;
    private static Surface surface;
    /**
     * This is not the MIDP canvas; Surface is.
     */
    private static final Canvas canvas = new Canvas();
    private static final GameTimer timer = new GameTimer();
    private static Hud hud;
    private static Font2 font;

    // queued events: {0, keyCode, type} for keys, {1, x, y, type} for pointers, {2, command} for
    // commands
    private static final Vector events = new Vector();

    private static int state;
    private static boolean painting;
    private static boolean hidden;

    // game soft keys per slot (0 left, 1 right), -1 for none
    private static final int[] softKeys = { -1, -1 };
    // menu soft key: label text id, -1 for none, and its slot
    private static int overlayText = -1;
    private static int overlaySlot;
    private static int lastKey = -1;

    private static String[][] languages;
    private static int language;
    private static Hashtable texts;
    private static Hashtable strings;
    private static int soundMode = 3;

    private Screen() {
    }

    /**
     * The MIDP canvas: full screen, forwarding everything to Screen. Its run() is the
     * interruption: command 4, which pauses the game.
     */
    private static final class Surface extends javax.microedition.lcdui.Canvas implements Runnable {

        Surface() {
            setFullScreenMode(true);
        }

        public void run() {
            midlet.handleCommand(4);
        }

        /** Hidden by the platform (a call, another screen): an interruption. */
        protected void hideNotify() {
            // Not at the end, when Screen.dispose has already let the canvas go.
            if (surface == this) {
                // This is set before run() so the next showNotify knows it follows an
                // interruption.
                hidden = true;
                run();
            }
        }

        /** Shown again after being hidden: a resume. */
        protected void showNotify() {
            // Only a show that follows a hide resumes; the first show after setActive does nothing
            // here.
            if (hidden) {
                hidden = false;
                setState(1);
            }
        }

        protected void paint(Graphics g) {
            painting = true;
            try {
                if (midlet != null) {
                    midlet.render(g);
                }
                paintSoftKeys(g);
            } finally {
                painting = false;
            }
        }

        protected void keyPressed(int keyCode) {
            if (keyCode == LEFT_SOFT) {
                pressSoftKey(0);
            } else if (keyCode == RIGHT_SOFT) {
                pressSoftKey(1);
            } else {
                // Soft keys never enter the queue as raw key codes, and keyReleased drops their
                // releases too.
                events.addElement(new int[] { 0, keyCode, 0 });
            }
        }

        protected void keyReleased(int keyCode) {
            if (keyCode != LEFT_SOFT && keyCode != RIGHT_SOFT) {
                events.addElement(new int[] { 0, keyCode, 1 });
            }
        }

        protected void pointerPressed(int x, int y) {
            events.addElement(new int[] { 1, x, y, 0 });
            // A touch on the strip presses the soft key of its outer quarter.
            if (y > Screen.getHeight()) {
                if (x < getWidth() / 4) {
                    pressSoftKey(0);
                } else if (x >= getWidth() - getWidth() / 4) {
                    pressSoftKey(1);
                }
            }
        }

        protected void pointerReleased(int x, int y) {
            events.addElement(new int[] { 1, x, y, 1 });
        }

        protected void pointerDragged(int x, int y) {
            events.addElement(new int[] { 1, x, y, 2 });
        }
    }

    // ---------------------------------------------------------------- lifecycle

    public static void register(GameMidlet game) {
        midlet = game;
        surface = new Surface();
    }

    public static void setActive(boolean active) {
        if (active) {
            Display.getDisplay(midlet).setCurrent(surface);
        }
    }

    /** First tick: languages, texts and numbered strings. */
    public static void startGame() {
        loadLanguages();
        loadTexts();
        strings = readTable("/res/strings.txt");
    }

    /** Delivers the queued key, pointer and command events to the midlet. */
    public static void present() {
        // This drains until empty, so an event queued by a handler during delivery is delivered in
        // this same call. Vector's methods are synchronized, so input callbacks can add while this
        // runs.
        while (events.size() > 0) {
            // Events are taken from the front, so they reach the midlet in arrival order.
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (e[0] == 0) {
                midlet.onPointer(e[1], e[2]);
            } else if (e[0] == 1) {
                midlet.onEvent(e[1], e[2], e[3]);
            } else {
                midlet.handleCommand(e[1]);
            }
        }
    }

    /**
     * 0 paused, 1 resumed, 2 running. A pause is an interruption, sent on the game's thread. A
     * resume sends key code -12, which makes the time of the last tick before the pause the
     * reference of the midlet's clock check, and brings the screen back.
     */
    public static void setState(int s) {
        state = s;
        if (s == 0) {
            // callSerially runs surface.run(), which is command 4, on the UI thread after pending
            // repaints are serviced. It does not run within this call.
            Display.getDisplay(midlet).callSerially(surface);
        }
        if (s == 1) {
            // The resume signal is queued as a key release, so it reaches the midlet with the
            // other input on the next present().
            events.addElement(new int[] { 0, -12, 1 });
        }
    }

    /** Repaints the screen now; inside a paint it does nothing. */
    public static void flushFrame() {
        // Calling repaint and serviceRepaints from inside paint would re-enter the paint cycle.
        // The painting flag turns a call made during render into nothing.
        if (surface == null || painting) {
            return;
        }
        surface.repaint();
        surface.serviceRepaints();
    }

    public static void refreshLayout() {
        if (surface != null) {
            surface.repaint();
        }
    }

    /** Drops the input not yet delivered. */
    public static void suspend() {
        events.removeAllElements();
    }

    public static void release() {
        events.removeAllElements();
    }

    public static void dispose() {
        events.removeAllElements();
        // After this, hideNotify no longer interrupts, and getWidth and getHeight need a new
        // register().
        surface = null;
    }

    /**
     * Sent on pause and when the clock went back. The midlet keeps running, so this only drops
     * the input not yet delivered.
     */
    public static void exitGame() {
        events.removeAllElements();
    }

    // ---------------------------------------------------------------- size

    public static int getWidth() {
        return surface.getWidth();
    }

    /** Height of the game area, above the soft-key strip. */
    public static int getHeight() {
        // For example, a 320-pixel-high screen leaves 300 for the game.
        return surface.getHeight() - SOFTKEY_HEIGHT;
    }

    public static int width() {
        return getWidth();
    }

    public static int height() {
        return getHeight();
    }

    public static int getScreenWidth() {
        return getWidth();
    }

    public static int getScreenHeight() {
        return getHeight();
    }

    public static int getBottomHeight() {
        return SOFTKEY_HEIGHT;
    }

    public static int getBottomReserve() {
        return SOFTKEY_HEIGHT;
    }

    // ---------------------------------------------------------------- drawing

    public static Canvas getCanvas() {
        return canvas;
    }

    public static Canvas acquireCanvas() {
        return canvas;
    }

    public static void resetScreen() {
        canvas.resetState();
    }

    /** The font of the soft-key labels. */
    public static void setFont(Font2 f) {
        font = f;
    }

    private static void paintSoftKeys(Graphics g) {
        int w = surface.getWidth();
        int top = getHeight();
        // render may leave a translation and a clip behind. This resets the origin to the screen
        // corner and clips to the strip, so the labels land below the game area.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, top, w, SOFTKEY_HEIGHT);
        g.setColor(0);
        g.fillRect(0, top, w, SOFTKEY_HEIGHT);
        for (int slot = 0; slot < 2; slot++) {
            String label = null;
            if (softKeys[slot] != -1) {
                label = getText(COMMAND_LABELS + softKeys[slot]);
            } else if (overlayText != -1 && overlaySlot == slot) {
                label = getText(overlayText);
            }
            if (label == null) {
                continue;
            }
            int x = slot == 0 ? 2 : w - 2;
            int anchor = (slot == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP;
            if (font != null) {
                // The label is centred vertically. >> binds looser than -, so this is (20 -
                // height) / 2; a 12-pixel font gives top + 4.
                font.drawString(g, label, x, top + (SOFTKEY_HEIGHT - font.getHeight() >> 1), anchor);
            } else {
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(f);
                g.setColor(0xFFFFFF);
                g.drawString(label, x, top + (SOFTKEY_HEIGHT - f.getHeight() >> 1), anchor);
            }
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * Keypad code of a device key: the digits as they are (48-57), the directions as 2, 8, 4 and 6
     * (50, 56, 52, 54) and fire as 5 (53). Other keys give 0.
     */
    public static int getGameKey(int keyCode) {
        // Digits return before getGameAction is asked, so on a device that maps digit keys to
        // actions they still come back as themselves.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        int action = 0;
        try {
            if (surface != null) {
                action = surface.getGameAction(keyCode);
            }
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        // The name is fully qualified because the simple name Canvas in this file is the game's
        // own class, held in the canvas field.
        case javax.microedition.lcdui.Canvas.UP:
            return 50;
        case javax.microedition.lcdui.Canvas.DOWN:
            return 56;
        case javax.microedition.lcdui.Canvas.LEFT:
            return 52;
        case javax.microedition.lcdui.Canvas.RIGHT:
            return 54;
        case javax.microedition.lcdui.Canvas.FIRE:
            return 53;
        default:
            return 0;
        }
    }

    public static int gameAction(int keyCode) {
        return getGameKey(keyCode);
    }

    /**
     * Slot of a soft-key code: 0 (select) for the left key, 1 for the right key, -1 when it is not
     * shown.
     */
    public static int getKeyAction(int keyCode) {
        for (int slot = 0; slot < 2; slot++) {
            // A menu key only matches in a slot with no game key, the same precedence
            // paintSoftKeys and pressSoftKey use. keyCode is compared with command ids and with
            // the menu key's text id.
            if (softKeys[slot] == keyCode || softKeys[slot] == -1 && overlayText == keyCode && overlaySlot == slot) {
                return slot;
            }
        }
        return -1;
    }

    /** Id of the soft key last pressed. */
    public static int getLastKey() {
        return lastKey;
    }

    public static int getCurrentId() {
        return lastKey;
    }

    /**
     * Only a game key updates lastKey; a menu-key press leaves it as it was.
     */
    private static void pressSoftKey(int slot) {
        if (softKeys[slot] != -1) {
            lastKey = softKeys[slot];
            events.addElement(new int[] { 0, softKeys[slot], 3 });
        } else {
            events.addElement(new int[] { 2, slot == 0 ? 1 : 5 });
        }
    }

    // ---------------------------------------------------------------- soft keys

    /** Menu soft key labelled by a text id; pos 1 puts it left, else right. */
    public static void setSoftkey(int textId, int pos) {
        overlayText = textId;
        // Any pos other than 1 puts the menu key on the right.
        overlaySlot = pos == 1 ? 0 : 1;
    }

    public static void clearOverlay() {
        overlayText = -1;
    }

    public static boolean isSoftkeyVisible() {
        return overlayText != -1;
    }

    /**
     * Game soft key: pos 1 left, 3 right, 0 the left slot when free, else the right.
     */
    public static void setSoftkeys(int id, int pos) {
        int slot;
        if (pos == 1) {
            slot = 0;
        } else if (pos == 3) {
            slot = 1;
        } else {
            // Any pos other than 1 or 3 fills the left slot when it is empty, and otherwise
            // overwrites the right one even if it holds a key. Three pos-0 calls leave the first
            // id on the left and the third on the right.
            slot = softKeys[0] == -1 ? 0 : 1;
        }
        softKeys[slot] = id;
    }

    public static void setKeyState(int id, int pos) {
        setSoftkeys(id, pos);
    }

    public static void setMode(int id, int pos) {
        setSoftkeys(id, pos);
    }

    public static void clearSoftkeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static void clearKeyState() {
        clearSoftkeys();
    }

    public static void reset() {
        clearSoftkeys();
    }

    // ---------------------------------------------------------------- texts and strings

    public static String getText(int id) {
        if (texts == null) {
            loadTexts();
        }
        // This returns null for an id with no line in the current language; paintSoftKeys then
        // leaves that slot blank.
        return (String) texts.get(new Integer(id));
    }

    public static String loadText(int id) {
        return getText(id);
    }

    public static String readText(int id) {
        return getText(id);
    }

    public static String getMessage(int id) {
        return getText(id);
    }

    /** Numbered configuration string, or null when absent. */
    public static String readString(int id) {
        if (strings == null) {
            strings = readTable("/res/strings.txt");
        }
        return (String) strings.get(new Integer(id));
    }

    public static Object getResource(int id) {
        return readString(id);
    }

    public static String getSuffix(int id) {
        return readString(id);
    }

    /** Application property, or null. */
    public static String getSetting(String name) {
        if (midlet == null) {
            return null;
        }
        return midlet.getAppProperty(name);
    }

    /** Puts args[0], args[1], ... in place of the successive %U of s. */
    public static String format(String s, String[] args) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        for (int i = 0; i < args.length; i++) {
            // Markers are matched left to right. Surplus args are ignored and surplus %U stay as
            // written; format("%U of %U", {"3"}) gives "3 of %U".
            int marker = s.indexOf("%U", start);
            if (marker < 0) {
                break;
            }
            result.append(s.substring(start, marker)).append(args[i]);
            start = marker + 2;
        }
        result.append(s.substring(start));
        return result.toString();
    }

    // ---------------------------------------------------------------- resources

    /** Image N, or null when there is none. */
    public static Image loadImage(int id) {
        InputStream in = Screen.class.getResourceAsStream("/res/" + id + ".png");
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Raw bytes of resource N in the current language, or null. */
    public static byte[] readBytes(int id) {
        byte[] data = null;
        if (languages == null) {
            loadLanguages();
        }
        // With an empty lang.txt, only /res/N is read.
        if (languages.length > 0) {
            // The language folder is tried first. The shared file is the fallback when it is
            // absent or unreadable.
            data = read("/res/" + languages[language][1] + "/" + id);
        }
        if (data == null) {
            data = read("/res/" + id);
        }
        return data;
    }

    public static byte[] readResource(int id) {
        return readBytes(id);
    }

    public static DataBuffer openBuffer(int id) {
        byte[] data = readBytes(id);
        return DataBuffer.wrap(data, 0, data.length);
    }

    /**
     * One record of resource 3735570. Nothing in the code reads these back.
     */
    public static void placeEntry(int a, int b, int c) {
    }

    /** Layout of the more-games pages. Nothing in the code reads it back. */
    public static void setupScene(int a, int b, int c) {
    }

    public static void releaseMenuResources() {
    }

    private static byte[] read(String name) {
        InputStream in = Screen.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /** The "key=value" lines of a UTF-8 file, keyed by the number before '='. */
    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        String[][] rows = readLines(name);
        for (int i = 0; i < rows.length; i++) {
            // A key that is not a number makes parseInt throw NumberFormatException out of the
            // load. A repeated id keeps the value of its last line. Only the key is trimmed;
            // values keep any spaces after '='.
            table.put(new Integer(Integer.parseInt(rows[i][0])), rows[i][1]);
        }
        return table;
    }

    private static String[][] readLines(String name) {
        Vector rows = new Vector();
        byte[] data = read(name);
        if (data != null) {
            String s;
            try {
                s = new String(data, "UTF-8");
            } catch (IOException e) {
                s = new String(data);
            }
            int start = 0;
            // A final newline ends the loop without producing an extra empty line.
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end == -1) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                // This accepts CRLF files as well as LF.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // eq > 0 also skips lines without '=' and lines whose key is empty.
                if (line.length() > 0 && line.charAt(0) != '#' && eq > 0) {
                    rows.addElement(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1) });
                }
                start = end + 1;
            }
        }
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    // ---------------------------------------------------------------- language, sound, hud, timer

    private static void loadLanguages() {
        String[][] rows = readLines("/res/lang.txt");
        languages = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // lang.txt lines are "code=label", but each row is stored the other way round as
            // {label, code}, so index 1 is the code everywhere.
            languages[i] = new String[] { rows[i][1], rows[i][0] };
        }
    }

    private static void loadTexts() {
        if (languages == null) {
            loadLanguages();
        }
        texts = readTable("/res/text_" + languages[language][1] + ".txt");
    }

    /** The languages, one row {label, code} each. */
    public static String[][] getLanguages() {
        if (languages == null) {
            loadLanguages();
        }
        return languages;
    }

    /** Index of the current language. */
    public static int getLanguage() {
        return language;
    }

    public static void setLanguage(int index) {
        if (languages == null) {
            loadLanguages();
        }
        language = index;
        // Texts reload at once, so soft-key labels change on the next paint.
        loadTexts();
    }

    /** Switches the texts to the language of this code. */
    public static void selectLanguage(String code) {
        String[][] names = getLanguages();
        for (int i = 0; i < names.length; i++) {
            // An unknown code leaves the language unchanged.
            if (names[i][1].equals(code)) {
                setLanguage(i);
                return;
            }
        }
    }

    public static int getSoundMode() {
        return soundMode;
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    public static Hud getHud() {
        if (hud == null) {
            hud = new Hud();
        }
        return hud;
    }

    public static GameTimer getTimer() {
        return timer;
    }

    // ---------------------------------------------------------------- records

    /** The record as a reading buffer, or null when there is none. */
    public static DataBuffer readRecord(String name) {
        RecordStore store = null;
        try {
            // A missing store throws RecordStoreNotFoundException here, which is caught below and
            // gives null.
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Record ids need not start at 1, so the first id comes from an enumeration.
            byte[] data = store.getRecord(records.nextRecordId());
            records.destroy();
            // getRecord returns null for a zero-length record, which then reads as an empty
            // buffer.
            if (data == null) {
                data = new byte[0];
            }
            return DataBuffer.wrap(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            // This runs on every return above, so each open is matched by a close.
            closeStore(store);
        }
    }

    /**
     * Stores the bytes written to data as the record; null deletes the record. The flag (0 for
     * the game save, 1 for settings) changes nothing here.
     */
    public static void writeRecord(String name, DataBuffer data, int flag) {
        if (data == null) {
            try {
                // This deletes the whole store. A store that does not exist throws, and that is
                // ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            return;
        }
        byte[] bytes = data.buffer.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // A new or emptied store gets its one record added; otherwise the first record is
                // overwritten, so the store keeps a single record.
                store.addRecord(bytes, 0, bytes.length);
            } else {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
                records.destroy();
            }
        } catch (Exception e) {
            // Failures are printed, not thrown, so the caller cannot tell the record was not
            // written.
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
