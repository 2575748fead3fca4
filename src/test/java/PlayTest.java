import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plays level 1 of Classic (mode 0) by keys; the helpers are shared with ScoringTest. */
public class PlayTest {
    /**
     * Directions are 0 up, 1 down, 2 right and 3 left, so d ^ 1 is the opposite side.
     */
    static final int[] DX = {0, 0, 1, -1}, DY = {-1, 1, 0, 0};
    /**
     * Arrow key codes, distinct from the number keys UP (50) and DOWN (56).
     */
    static final int ARROW_UP = -1, ARROW_DOWN = -2;

    static int type(int c, int r) throws Exception {
        // The low 6 bits hold the cell type: 0 to 3 a start piece by its direction, 4 to 7 the
        // exit, and 31 a free cell. The upper bits mark water.
        return ((int[][]) Emu.get("cells"))[c][r] & 63;
    }

    /** Start-up (Emu.start args), Play, Classic, level 1, its story screen; returns on its first frame. */
    static void openLevelOne(String... args) throws Exception {
        Emu.start(args);
        assertTrue(Emu.waitFor("formKind", 15, 15000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 5000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("subState", 20, 10000) && Emu.waitFor("formKind", 0, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("formKind", 16, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("formKind", 17, 5000));
        Emu.press(Emu.FIRE);
        assertTrue("story screen before level 1", Emu.waitFor("formKind", 19, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("subState", 42, 10000));
    }

    /** Tutorial text (a key goes on), the title, then play with the countdown running. */
    static void toPlay() throws Exception {
        assertTrue("tutorial text", Emu.waitFor("animStep", 1, 5000));
        Emu.press(Emu.FIRE);
        assertTrue("title", Emu.waitFor("animStep", 10, 3000));
        assertTrue("countdown", Emu.waitFor("animStep", 20, 6000));
        assertTrue(Emu.i("gameTime") < Emu.i("flowStartTime"));
    }

    /** The path from the start piece to the exit (it may cross and wrap), read from the board and pipe list. */
    static int[][] path() throws Exception {
        int cols = Emu.i("boardCols"), rows = Emu.i("boardRows"), c = 0, r = 0;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                // The last start piece found is used, so the board must hold exactly one.
                if (type(x, y) < 4) {
                    c = x;
                    r = y;
                }
            }
        }
        byte[] logic = (byte[]) Emu.get("logicData"), list = (byte[]) Emu.get("pipeList");
        int[][] need = new int[cols][rows];
        int d = type(c, r);
        // floorMod wraps the walk, so column -1 becomes cols - 1. The walk goes on while the next
        // cell is free, and each newly reached cell takes the next pipe of pipeList.
        for (int n = 0; type(c = Math.floorMod(c + DX[d], cols), r = Math.floorMod(r + DY[d], rows)) == 31;) {
            if (need[c][r] == 0) {  // a crossing is passed twice
                need[c][r] = list[n++];
            }
            // The logic byte packs four 2-bit exit sides, one per entry side, and water moving in
            // d enters through side d ^ 1. For d = 2, the shift is 6, so bits 6 and 7 are read.
            d = (logic[need[c][r]] & 255) >> 2 * (d ^ 1) & 3;  // exit side for the flow entering it
        }
        // The walk stops at the first cell that is not free, and that cell must be the exit.
        assertTrue("path ends at the exit", type(c, r) >= 4 && type(c, r) < 8);
        return need;
    }

    /**
     * Counts distinct cells, so a crossing passed twice counts once.
     */
    static int pathLength(int[][] need) {
        int n = 0;
        for (int[] col : need) {
            for (int p : col) {
                n += p != 0 ? 1 : 0;
            }
        }
        return n;
    }

    static void moveTo(int c, int r) throws Exception {
        int cols = Emu.i("boardCols"), rows = Emu.i("boardRows");
        int dx = Math.floorMod(c - Emu.i("cursorCol"), cols);
        int dy = Math.floorMod(r - Emu.i("cursorRow"), rows);
        // The cursor wraps, so the shorter way round is taken; arrows for rows, 4/6 for columns.
        Emu.press(dx * 2 > cols ? Emu.LEFT : Emu.RIGHT, dx * 2 > cols ? cols - dx : dx);
        Emu.press(dy * 2 > rows ? ARROW_UP : ARROW_DOWN, dy * 2 > rows ? rows - dy : dy);
        assertEquals(c, Emu.i("cursorCol"));
        assertEquals(r, Emu.i("cursorRow"));
    }

    /** Places tray pipes until the path is built; pipes it does not need go to spare (x, y). */
    static void build(int[][] need, int[] spare) throws Exception {
        while (true) {
            // next is the head of the tray. 99 exceeds any distance on the board.
            int next = ((byte[]) Emu.get("tileQueue"))[Emu.i("queueRead")], best = 99;
            int[] to = spare, cur = {Emu.i("cursorCol"), Emu.i("cursorRow")};
            boolean done = true;
            for (int x = 0; x < need.length; x++) {
                for (int y = 0; y < need[x].length; y++) {
                    // The path is done once every needed cell holds a pipe.
                    done &= need[x][y] == 0 || type(x, y) != 31;
                    int dist = Math.abs(x - cur[0]) + Math.abs(y - cur[1]);
                    // The nearest free cell that needs this pipe is chosen. If none does, the pipe
                    // goes to the spare cell.
                    if (need[x][y] == next && type(x, y) == 31 && dist < best) {
                        best = dist;
                        to = new int[] {x, y};
                    }
                }
            }
            if (done) {
                return;
            }
            moveTo(to[0], to[1]);
            Emu.press(Emu.FIRE);
            assertEquals(next, type(to[0], to[1]));
        }
    }

    /** A free cell off the path, next to it. */
    static int[] spareCell(int[][] need) throws Exception {
        for (int x = 0; x < need.length; x++) {
            for (int y = 0; y < need[x].length; y++) {
                // Only free cells off the path are tried. The bounds check skips wrapped
                // neighbours, so the spare lies beside the path on the board itself.
                for (int d = 0; d < 4 && need[x][y] == 0 && type(x, y) == 31; d++) {
                    int c = x + DX[d], r = y + DY[d];
                    if (c >= 0 && r >= 0 && c < need.length && r < need[x].length && need[c][r] != 0) {
                        return new int[] {x, y};
                    }
                }
            }
        }
        throw new AssertionError("no spare cell");
    }

    @Test
    public void levelOneIsWonByKeysAndLeadsToLevelTwo() throws Exception {
        openLevelOne();
        toPlay();
        // The cursor starts next to the start piece, on the top row, and wraps to the bottom one.
        Emu.press(ARROW_UP, Emu.i("cursorRow") + 1);
        assertEquals(Emu.i("boardRows") - 1, Emu.i("cursorRow"));
        int[][] need = path();
        build(need, spareCell(need));
        // The left soft key speeds the water up and ends the countdown; at the normal pace the
        // countdown alone would last a minute.
        Emu.press(Emu.LEFT_SOFT);
        // exitCode 1 marks a won level.
        assertTrue("won", Emu.waitFor("exitCode", 1, 10000));
        assertTrue(Emu.waitFor("state", 2, 5000));
        int score = Emu.i("currentScore");
        assertTrue(score > 0);
        int n = pathLength(need), required = Emu.i("pipesRequired");
        assertEquals(n, Emu.i("pipesFilled"));
        assertEquals(2, Emu.i("levelNumber"));
        String[] lines = (String[]) Emu.get("dialogLines");
        assertEquals("Score: " + score, lines[0]);
        // One star for each of 2, 5 and 8 pipes filled beyond the required count.
        int stars = 0;
        // Margins of 2, 5 and 8 are checked. With 10 required and 15 filled, that gives 2 stars.
        for (int margin = 2; margin <= 8; margin += 3) {
            stars += n >= required + margin ? 1 : 0;
        }
        assertEquals(((String[][]) Emu.get("texts"))[56][stars], lines[2]);
        Emu.press(Emu.FIRE);
        assertTrue("level select", Emu.waitFor("formKind", 17, 5000) && Emu.waitFor("state", 1, 5000));
        // Only level 1 has a best score among the 20 levels.
        int[] best = new int[20];
        best[0] = score;
        assertArrayEquals(best, (int[]) Emu.get("levelScoresMode0"));
        assertEquals("level 2 unlocked and selected", 1, Emu.i("cursorIndex"));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("animStep", 10, 10000));
        assertEquals(2, Emu.i("levelNumber"));
        assertEquals(0, Emu.i("exitCode"));
    }
}
