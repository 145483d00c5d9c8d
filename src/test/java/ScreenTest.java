/*
 * Tests Screen's record and text helpers without running a MIDlet. A class-level setup gives
 * MIDletBridge an emulator whose record stores live in memory, so RMS calls work in a plain JUnit
 * run. One test writes, overwrites and deletes the "settings" record; the other switches the
 * language and reads the same text id in each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class ScreenTest {

    /** RecordStore asks MIDletBridge for the emulator's record store manager; give it one in memory. */
    @BeforeClass
    public static void installRecordStores() {
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }
            public Launcher getLauncher() {
                return null;
            }
            public String getAppProperty(String key) {
                return null;
            }
            // Resources come from the test class path, so any data Screen loads by name is found
            // there.
            public InputStream getResourceAsStream(String name) {
                return ScreenTest.class.getResourceAsStream(name);
            }
            public void notifyDestroyed(MIDletContext context) {
            }
            public void destroyMIDletContext(MIDletContext context) {
            }
            // Every permission check answers 1, whatever is asked.
            public int checkPermission(String permission) {
                return 1;
            }
            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The manager is initialised with this emulator before the bridge is given it, so the
        // first RecordStore call finds a ready store.
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    @Test
    public void recordWrittenReadsBackTheSameAndNullDeletesIt() {
        DataBuffer out = DataBuffer.create();
        out.writeByte(1);
        out.writeByte(3);
        out.writeBoolean(true);
        out.writeInt(123456789);
        Screen.writeRecord("settings", out, 1);

        DataBuffer in = Screen.readRecord("settings");
        // Two bytes, one boolean and one int add up to 7, so the boolean takes one byte and the
        // int four.
        assertEquals(7, in.size());
        assertEquals(1, in.readUnsignedByte());
        assertEquals(3, in.readUnsignedByte());
        assertEquals(true, in.readBoolean());
        assertEquals(123456789, in.readInt());

        DataBuffer again = DataBuffer.create();
        again.writeByte(7);
        // A second write to record 1 replaces the content, so the first byte now reads 7.
        Screen.writeRecord("settings", again, 1);
        assertEquals(7, Screen.readRecord("settings").readUnsignedByte());

        // A null buffer deletes the record, and reading it back then gives null.
        Screen.writeRecord("settings", null, 1);
        assertNull(Screen.readRecord("settings"));
    }

    @Test
    public void textResolvesInTheChosenLanguage() {
        String[][] languages = Screen.getLanguages();
        // Column 1 of each row holds the language code; the row index is what getLanguage returns
        // after selectLanguage.
        assertEquals("en", languages[0][1]);
        assertEquals("de", languages[1][1]);

        Screen.selectLanguage("de");
        assertEquals(1, Screen.getLanguage());
        assertEquals("Zurück", Screen.getText(12));

        Screen.selectLanguage("en");
        assertEquals(0, Screen.getLanguage());
        assertEquals("Back", Screen.getText(12));
    }
}
