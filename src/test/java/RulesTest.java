import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Classic level 2 has a crossing, a wrapping row, the bonus cell, one-way and slow pipes and a bomb. */
public class RulesTest {
    /** Level 1 is won by the test key ('0' with cfgCheats), then level 2 is played. */
    static void openLevelTwo() throws Exception {
        PlayTest.openLevelOne(Emu.withProperties("cfgCheats: 1\n"));
        PlayTest.toPlay();
        // 48 is the code of the '0' key.
        Emu.press(48);
        assertTrue(Emu.waitFor("state", 2, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("formKind", 17, 5000) && Emu.waitFor("state", 1, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("animStep", 20, 10000));
        assertEquals(2, Emu.i("levelNumber"));
    }

    @Test
    public void bombGoesOffThenWaterWrapsOntoTheBonusCellAndCrossesItsOwnPath() throws Exception {
        openLevelTwo();
        // A pipe placed on the bomb cell arms it; 5 s of game time later the cell is cleared. The
        // countdown runs meanwhile and the water is far off.
        int c = Emu.i("bombCol"), r = Emu.i("bombRow");
        PlayTest.moveTo(c, r);
        Emu.press(Emu.FIRE);
        assertTrue(PlayTest.type(c, r) != 31);
        long armed = ((Long) Emu.get("bombTime")).longValue();
        assertTrue("armed", armed >= 0);
        // Waits until 4800 ms of game time, just short of 5 s, so the still-armed check comes
        // before the bomb goes off.
        while (Emu.i("gameTime") - armed < 4800) {
            Thread.sleep(20);
        }
        assertEquals("still armed", armed, ((Long) Emu.get("bombTime")).longValue());
        assertTrue("gone off", Emu.waitFor("bombCol", -1, 1000));
        assertEquals(31, PlayTest.type(c, r));
        assertEquals(-1L, ((Long) Emu.get("bombTime")).longValue());

        c = Emu.i("bonusCol");
        r = Emu.i("bonusRow");
        assertEquals("the bonus cell is at the end of a wrapping row", 1, ((byte[]) Emu.get("rowWraps"))[r]);
        int[][] need = PlayTest.path();
        int[] spare = PlayTest.spareCell(need);
        PlayTest.build(need, spare);
        // A spare cell that is no longer free holds an unused pipe, whose clearing costs 50
        // points.
        int cleared = PlayTest.type(spare[0], spare[1]) == 31 ? 0 : 50;
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("won", Emu.waitFor("exitCode", 1, 10000));
        // Bits 6 and 7 of a cell mark water.
        assertTrue("water in the bonus cell", (((int[][]) Emu.get("cells"))[c][r] & 192) != 0);
        assertEquals(-1, Emu.i("bonusCol"));
        // The crossing is filled twice. Each fill scores 50, or 100 past the required count; the
        // one-way pipe on the bonus cell adds 200 and the cell 1000, the second pass through the
        // crossing 500; slow pipes score as others. An unused spare pipe is cleared for 50.
        int n = PlayTest.pathLength(need) + 1, required = Emu.i("pipesRequired"), fill = 0;
        assertEquals(n, Emu.i("pipesFilled"));
        for (int k = 0; k < n; k++) {
            // Fill k counts 100 only past the required count. With 10 required and 14 fills, k =
            // 11, 12 and 13 give 300, plus 11 × 50, for 850.
            fill += k > required ? 100 : 50;
        }
        assertEquals(fill + 200 + 1000 + 500 - cleared, Emu.i("currentScore"));
    }
}
