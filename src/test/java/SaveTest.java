/*
 * Checks that the game's preferences persist in record 1 of the ppmaniaPrefs file record store.
 * Each test starts the game, drives it with key presses through Emu, exits it, and reads or
 * rewrites the record between starts. Byte 0 of the record is checked against the wrapping byte
 * sum of the bytes after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    /** MicroEmulator's file record store lives under user.home, so it outlasts a start of the game. */
    @BeforeClass
    public static void fileStore() {
        // Deleting the stored files means each run of this class starts without saved preferences.
        // A missing directory gives an empty loop.
        File home = new File("target", "save-home").getAbsoluteFile();
        File suite = new File(home, ".microemulator/suite-null");
        for (String name : suite.exists() ? suite.list() : new String[0]) {
            new File(suite, name).delete();
        }
        System.setProperty("user.home", home.getPath());
    }

    static void start() throws Exception {
        Emu.start("--rms", "file", "Game");
        assertTrue(Emu.waitFor("formKind", 15, 10000));
    }

    static void toMainMenu() throws Exception {
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 0, 10000));
    }

    static void exit() throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet();
        Emu.press(Emu.DOWN, 5);
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.LEFT_SOFT);
        // Polls up to 100 times at 50 ms, about 5 s. It compares by identity, so an instance from
        // a later start counts as a different MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(50);
        }
        assertTrue("game ended", MIDletBridge.getCurrentMIDlet() != game);
    }

    static byte[] record() throws Exception {
        // Passing false makes the open throw if the store was never created, rather than creating
        // an empty one.
        RecordStore store = RecordStore.openRecordStore("ppmaniaPrefs", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static byte sum(byte[] record) {
        byte sum = 0;
        // Starting at 1 skips the checksum byte. Byte addition wraps, so bytes 100 and 100 sum to
        // -56.
        for (int i = 1; i < record.length; i++) {
            sum += record[i];
        }
        return sum;
    }

    @Test
    public void vibrationSetInOptionsIsReadBackOnTheNextStart() throws Exception {
        start();
        toMainMenu();
        boolean vibration = Emu.b("vibrationEnabled");
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(!vibration, Emu.b("vibrationEnabled"));
        Emu.press(Emu.RIGHT_SOFT);
        exit();
        start();
        assertEquals(!vibration, Emu.b("vibrationEnabled"));
        toMainMenu();
        exit();
    }

    @Test
    public void recordFailingItsChecksumIsReplacedByTheCurrentValues() throws Exception {
        start();
        toMainMenu();
        exit();
        byte[] bad = record();
        // Clears the vibration byte, then sets byte 0 to the correct sum plus one, so only the
        // checksum marks the record as bad.
        bad[2] = 0;
        bad[0] = (byte) (sum(bad) + 1);
        RecordStore store = RecordStore.openRecordStore("ppmaniaPrefs", false);
        store.setRecord(1, bad, 0, bad.length);
        store.closeRecordStore();
        start();
        assertTrue("vibration byte of the bad record not taken", Emu.b("vibrationEnabled"));
        byte[] now = record();
        // After rejecting the record, the game rewrote it from its current values, with a matching
        // checksum and vibration byte 1.
        assertEquals(sum(now), now[0]);
        assertEquals(1, now[2]);
        toMainMenu();
        exit();
    }
}
