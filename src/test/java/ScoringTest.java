import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loss, retry and scoring rules a level of Classic rests on. */
public class ScoringTest {
    @Test
    public void lossOffersRetryAndReplacingAPipeCostsTwentyAfterTheCountdown() throws Exception {
        PlayTest.openLevelOne();
        PlayTest.toPlay();
        // Speeding up at once lets the water leave the start piece into an empty cell: it stops
        // and the level is lost, with a retry offered.
        Emu.press(Emu.LEFT_SOFT);
        // exitCode 3 marks the loss, and the retry question then shows as state 2.
        assertTrue("lost", Emu.waitFor("exitCode", 3, 8000));
        assertTrue(Emu.waitFor("state", 2, 3000));
        assertEquals("Retry?", ((String[]) Emu.get("dialogLines"))[0]);
        Emu.press(Emu.FIRE);

        // The retry replays level 1 from its tutorial text on the loaded board.
        PlayTest.toPlay();
        assertEquals(1, Emu.i("levelNumber"));
        assertEquals(0, Emu.i("currentScore"));
        int[][] need = PlayTest.path();
        int[] spare = PlayTest.spareCell(need);
        PlayTest.build(need, spare);
        PlayTest.moveTo(spare[0], spare[1]);
        // The spare cell gets a pipe during the countdown if no unneeded one went there.
        if (PlayTest.type(spare[0], spare[1]) == 31) {
            Emu.press(Emu.FIRE);
        }
        Emu.press(Emu.LEFT_SOFT);
        // Once the water has filled a pipe, the spare pipe is replaced while the water runs.
        long end = System.currentTimeMillis() + 3000;
        // Polls at most 3 seconds. A nonzero score marks the end of the countdown, so the
        // replacement costs 20.
        while (Emu.i("currentScore") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Emu.press(Emu.FIRE);
        assertTrue("won", Emu.waitFor("exitCode", 1, 10000));

        // Each filled pipe scores 50, or 100 once more than the required count are filled; the
        // replacement costs 20 and the spare pipe, never filled, is cleared for 50.
        int n = PlayTest.pathLength(need), required = Emu.i("pipesRequired"), fill = 0;
        for (int k = 0; k < n; k++) {
            // k counts from 0, so with required 5 and n 8, six pipes score 50 and two score 100:
            // fill 500, expected 430.
            fill += k > required ? 100 : 50;
        }
        assertEquals(fill - 20 - 50, Emu.i("currentScore"));
    }
}
