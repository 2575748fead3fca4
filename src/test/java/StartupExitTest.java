/*
 * Walks the start-up flow from the language screen and sound question to the main menu, then
 * leaves through the exit confirmation. It checks the state, formKind and subState values at each
 * step. It also checks that the sound answer is saved as byte 1 of the ppmaniaPrefs record. isGame
 * tells whether the running MIDlet is still the class named Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartupExitTest {
    private static boolean isGame() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game");
    }

    @Test
    public void startUpToMainMenuThenExitWithConfirmation() throws Exception {
        Emu.start();
        assertTrue("language screen", Emu.waitFor("formKind", 15, 10000) && Emu.waitFor("state", 1, 2000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("sound question", Emu.waitFor("state", 2, 3000));
        assertEquals("/EN_", Emu.get("resourcePrefix"));
        // Answers so that the setting has to change: the answer must reach the field playSound reads.
        boolean sound = !Emu.b("soundEnabled");
        Emu.press(sound ? Emu.LEFT_SOFT : Emu.RIGHT_SOFT);
        assertTrue("splash", Emu.waitFor("subState", 5, 3000));
        assertEquals(sound, Emu.b("soundEnabled"));
        assertTrue("main menu", Emu.waitFor("subState", 20, 8000) && Emu.waitFor("state", 1, 3000));
        assertTrue(Emu.printed().contains("legal.btxt"));
        assertEquals(0, Emu.i("formKind"));

        // The left soft key selects the menu item reached after six downs, which opens the exit
        // question. Answering No with the right soft key must return to menu state 1 with formKind
        // 0 and subState 20.
        Emu.press(Emu.DOWN, 6);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("exit question", Emu.waitFor("state", 2, 3000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue("no stays", Emu.waitFor("state", 1, 3000));
        assertEquals(0, Emu.i("formKind"));
        assertEquals(20, Emu.i("subState"));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 3000));
        Emu.press(Emu.LEFT_SOFT);
        // Answering Yes ends the game. This polls up to about 5 s until the current MIDlet is no
        // longer a Game.
        for (int i = 0; i < 100 && isGame(); i++) {
            Thread.sleep(50);
        }
        assertTrue(Emu.b("exitRequested"));
        assertEquals("exit countdown ran", 0, Emu.i("exitDelay"));
        assertTrue("destroyed", !isGame());
        RecordStore rs = RecordStore.openRecordStore("ppmaniaPrefs", false);
        // Byte 1 holds sound as 1 or 0. Reading it after the game has ended shows the new setting
        // was written.
        assertEquals("saved sound setting", sound ? 1 : 0, rs.getRecord(1)[1]);
        rs.closeRecordStore();
    }
}
