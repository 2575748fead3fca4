/*
 * Starts the game and checks that it reaches subState 4 and prints the Textos.btxt filename.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void canvasThreadRunsTheStartUpFlow() throws Exception {
        Emu.start();
        assertTrue("start-up flow left state 0", Emu.waitFor("subState", 4, 10000));
        assertTrue(Emu.printed().contains("Filename: /Textos.btxt"));
    }
}
