import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {
    static String text() throws Exception {
        return (String) Emu.get("inputText");
    }

    /** One answer: '0' (the test key) wins the level in play, screens and dialogs get the left soft key. */
    static boolean step(boolean win, long end) throws Exception {
        // Every loop that calls step shares one deadline, so a flow that never reaches the
        // expected screen fails instead of looping forever.
        assertTrue("flow stalled", System.currentTimeMillis() < end);
        Thread.sleep(40);
        if (Emu.i("state") != 0) {
            Emu.press(Emu.LEFT_SOFT);
        } else if (win && Emu.i("subState") == 42 && Emu.i("exitCode") == 0) {
            Emu.press(48);
            return true;
        }
        return false;
    }

    @Test
    public void endlessScoreGetsANameAndItsRank() throws Exception {
        // cfgCheats makes '0' win the level in play with 5000 points.
        Emu.start(Emu.withProperties("cfgCheats: 1\n"));
        assertTrue(Emu.waitFor("formKind", 15, 10000));
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 0, 10000));
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.DOWN, 2);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals("Endless is locked at first", 2, Emu.i("state"));
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.UP, 2);
        Emu.press(Emu.LEFT_SOFT);
        // Finishing Classic level 10 unlocks Endless.
        long end = System.currentTimeMillis() + 60000;
        // Waits until Endless is unlocked and the flow is back on level select, formKind 17.
        while (Emu.i("unlockCount") < 2 || Emu.i("state") != 1 || Emu.i("formKind") != 17) {
            step(true, end);
        }
        Emu.press(Emu.RIGHT_SOFT);
        Emu.press(Emu.DOWN, 2);
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.LEFT_SOFT);
        // Four Endless wins at 5000 points each give the 20000 asserted below.
        for (int wins = 0; wins < 4;) {
            wins += step(true, end) ? 1 : 0;
        }
        assertEquals(2, Emu.i("gameMode"));
        assertEquals(20000, Emu.i("currentScore"));
        // The next level is played; faster water on its empty board loses it.
        while (Emu.i("state") != 0 || Emu.i("subState") != 42 || Emu.i("animStep") != 20) {
            step(false, end);
        }
        Emu.press(Emu.LEFT_SOFT);
        // formKind 6 is the name entry.
        assertTrue(Emu.waitFor("formKind", 6, 10000));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("B", text());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals("Bcd", text());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        // The name holds at most three letters, so a fourth replaces the last one: "Bcd" becomes
        // "Bce".
        assertEquals("Bce", text());
        // Bottom row: confirm on the left half, delete on the right.
        Emu.press(Emu.UP);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals("Bc", text());
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertEquals(2, Emu.i("state"));
        // The name is stored upper case, and the new 20000 ranks above the older equal score of
        // BOB.
        assertArrayEquals(new String[] {"PIP", "BC", "BOB"}, (String[]) Emu.get("highScoreNames"));
        assertArrayEquals(new int[] {35000, 20000, 20000}, (int[]) Emu.get("highScores"));
        assertArrayEquals("no retry in Endless", new String[] {"PIP:", "BC:", "BOB:"}, (String[]) Emu.get("dialogLines"));
        // After a lost level the flow goes back to the mode select screen.
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("formKind", 16, 5000));
    }
}
