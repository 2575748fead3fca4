/*
 * Checks the main menu's More Games row under two sets of JAD properties: one shows a configured
 * message in a dialog, the other hands a URL to the platform and sets exitRequested. Each case
 * calls startAndOpenMoreGames, which starts a new game through Emu.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
    /** Starts the game with the application properties of a JAD and opens the more-games row. */
    static void startAndOpenMoreGames(String properties) throws Exception {
        Emu.start(Emu.withProperties(properties));
        assertTrue(Emu.waitFor("formKind", 15, 10000));
        // Left soft leaves the first screen (formKind 15) and right soft answers the sound
        // question that follows, as in the other tests, so the main menu (formKind 0) comes next.
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 0, 10000));
        String[][] rows = (String[][]) Emu.get("labelTable");
        // The row count and label are asserted first because the four Down presses below reach
        // More Games only if it is row 4.
        assertEquals(6, rows.length);
        assertEquals("More Games", rows[4][0]);
        Emu.press(Emu.DOWN, 4);
        Emu.press(Emu.LEFT_SOFT);
    }

    @Test
    public void moreGamesShowsTheMessageOrFollowsTheLink() throws Exception {
        startAndOpenMoreGames("cfgMoreGames: 1\ncfgMoreGamesShowMessage: 1\ncfgMoreGamesMessageID: 1\n");
        assertEquals(2, Emu.i("state"));
        // Message 1 of the "mg" table, wrapped to the dialog.
        assertEquals("More games coming soon.", String.join(" ", (String[]) Emu.get("dialogLines")));
        Emu.press(Emu.RIGHT_SOFT);
        assertEquals(1, Emu.i("state"));
        // Down and two left soft presses pick the row below More Games and confirm it, which ends
        // the game. The loop then polls up to 100 × 50 ms = 5 s for MIDletBridge to report a
        // different MIDlet.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.LEFT_SOFT);
        Object game = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(50);
        }
        assertTrue("game ended", MIDletBridge.getCurrentMIDlet() != game);

        startAndOpenMoreGames("cfgMoreGames: 1\ncfgMoreGamesGoToURL: 1\ncfgMoreGamesURL: http://example.com/games\n");
        // The platform request is handed to the device, and the game closes for it.
        for (int i = 0; i < 40 && !Emu.printed().contains("following URL: http://example.com/games"); i++) {
            Thread.sleep(50);
        }
        assertTrue(Emu.printed().contains("following URL: http://example.com/games"));
        assertTrue(Emu.b("exitRequested"));
    }
}
