import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeSelectTest {
    private static String dialogText() throws Exception {
        StringBuilder s = new StringBuilder();
        for (String line : (String[]) Emu.get("dialogLines")) {
            // Lines are joined with single spaces, so the wrapped dialog compares equal to its
            // unwrapped text entry.
            s.append(s.length() > 0 ? " " : "").append(line);
        }
        return s.toString();
    }

    /** Play, mode select with its locked modes, level select of Classic, and the level it starts. */
    @Test
    public void playGoesThroughModeAndLevelSelectToTheChosenLevel() throws Exception {
        Emu.start();
        assertTrue(Emu.waitFor("formKind", 15, 20000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 10000));
        // The right soft key answers the sound question with no sound.
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("subState", 20, 20000) && Emu.waitFor("state", 1, 10000));
        String[][] texts = (String[][]) Emu.get("texts");
        // headless MicroEmulator keeps the record store in memory: no saved progress, only
        // Classic is unlocked and only its level 1
        assertEquals(0, Emu.i("unlockCount"));

        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("formKind", 16, 2000));
        String[][] rows = (String[][]) Emu.get("labelTable");
        for (int mode = 0; mode < 4; mode++) {
            // Row 31 of texts holds the mode names in menu order.
            assertEquals(texts[31][mode], rows[mode][0]);
        }
        // each locked mode shows its notice and stays on mode select
        for (int mode = 1; mode < 4; mode++) {
            Emu.press(Emu.DOWN);
            Emu.press(Emu.LEFT_SOFT);
            assertTrue(Emu.waitFor("state", 2, 2000));
            // Row 66 holds the lock notices for modes 1 to 3, at index mode - 1.
            assertEquals(texts[66][mode - 1], dialogText());
            Emu.press(Emu.LEFT_SOFT);
            assertTrue(Emu.waitFor("state", 1, 2000));
            assertEquals(16, Emu.i("formKind"));
        }

        // After three DOWNs the cursor is on row 3, so three UPs return it to Classic.
        Emu.press(Emu.UP, 3);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("formKind", 17, 2000));
        assertEquals(texts[31][0], Emu.get("currentTitle"));
        assertEquals(0, Emu.i("cursorIndex"));
        // the cursor stays on the unlocked row
        Emu.press(Emu.DOWN);
        // Level 2 is locked, so DOWN leaves the cursor on level 1.
        assertEquals(0, Emu.i("cursorIndex"));

        Emu.press(Emu.LEFT_SOFT);
        // Classic shows a story page before level 1
        assertTrue(Emu.waitFor("formKind", 19, 5000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("subState", 42, 15000));
        assertEquals(1, Emu.i("levelNumber"));
        assertEquals(0, Emu.i("gameMode"));
    }
}
