/*
 * Drives one Classic level through every way play can be interrupted: another screen taking the
 * display, the platform pausing and restarting the MIDlet, and the in-game pause menu. The test
 * checks the game clock (gameTime), the music track and the state field after each step. It ends
 * with destroyApp, which must save the settings to the record store and end the GameCanvas.run
 * thread. The steps share one running game, so each step starts from the screen the last step
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    /**
     * gameTime is the game clock. The test checks that it stays still while paused and moves again
     * after resuming.
     */
    private static long clock() throws Exception {
        return ((Long) Emu.get("gameTime")).longValue();
    }

    /**
     * Polls up to 100 × 100 ms = 10 s for animStep 20 (play with the countdown running). FIRE
     * answers the tutorial text at animStep 1. It returns true only if state is also 0.
     */
    private static boolean playing() throws Exception {
        for (int i = 0; i < 100 && Emu.i("animStep") != 20; i++) {
            if (Emu.i("animStep") == 1) {
                Emu.press(Emu.FIRE);
            }
            Thread.sleep(100);
        }
        return Emu.i("animStep") == 20 && Emu.i("state") == 0;
    }

    /**
     * Looks through the stack of every live thread for a GameCanvas.run frame, so the test can see
     * whether the game loop has ended after destroyApp.
     */
    private static boolean canvasThreadAlive() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < st.length; i++) {
                if (st[i].getClassName().equals("GameCanvas") && st[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Another screen takes the display and, later, the canvas is made current again. */
    private static void hideAndShow(boolean pauseMidlet) throws Exception {
        // Making a Form current must set the canvas' hidden flag (polled up to 100 × 20 ms) and
        // stop the music (currentTrack −1). Both ways of returning must then show the pause
        // notice, state 3.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        for (int i = 0; i < 100 && !Emu.b("hidden"); i++) {
            Thread.sleep(20);
        }
        assertTrue("hidden", Emu.b("hidden"));
        assertTrue("music stopped", Emu.waitFor("currentTrack", -1, 1000));
        if (pauseMidlet) {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().startApp();
        } else {
            display.setCurrent((Displayable) Emu.canvas);
        }
        assertTrue("pause notice", Emu.waitFor("state", 3, 3000));
    }

    @Test
    public void pauseMenuHideAndMidletLifecycle() throws Exception {
        Emu.start();
        assertTrue(Emu.waitFor("formKind", 15, 10000) && Emu.waitFor("state", 1, 2000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 3000));
        // Sound is turned on here, unlike the other tests, so the test can check that track 0
        // stops and restarts.
        Emu.press(Emu.LEFT_SOFT); // sound on
        assertTrue(Emu.waitFor("subState", 20, 8000) && Emu.waitFor("state", 1, 3000));
        Emu.press(Emu.LEFT_SOFT); // Play
        assertTrue(Emu.waitFor("formKind", 16, 3000));
        Emu.press(Emu.LEFT_SOFT); // Classic
        assertTrue(Emu.waitFor("formKind", 17, 3000));
        Emu.press(Emu.LEFT_SOFT); // level 1
        assertTrue("story", Emu.waitFor("formKind", 19, 5000) && Emu.waitFor("state", 1, 3000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("subState", 42, 8000) && playing());
        assertEquals(0, Emu.i("currentTrack"));

        // Hidden in play: pause notice, music off, clock stopped; the soft key resumes the track.
        hideAndShow(true);
        // The clock is sampled twice 500 ms apart; equal values show that time is frozen while the
        // pause notice is up.
        long t = clock();
        Thread.sleep(500);
        assertEquals(t, clock());
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 0, 2000));
        assertEquals(0, Emu.i("currentTrack"));

        // Minimized and restored with the canvas current: clock stopped, then running; keys act
        // (the pause menu below opens on its key).
        MIDletBridge.getMIDletAccess().pauseApp();
        // The 200 ms sleep gives the pause time to take effect before the clock is sampled.
        Thread.sleep(200);
        t = clock();
        Thread.sleep(500);
        assertEquals(t, clock());
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertTrue("clock runs after restore", clock() > t);

        // Pause menu: clock stopped, sound, vibration, help and back, restart refused, continue.
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 3, 2000) && Emu.waitFor("state", 1, 2000));
        // t is taken on opening the pause menu. It is compared again after the help pages and the
        // refused restart, so the clock must stay still through the whole menu visit.
        t = clock();
        Emu.press(Emu.DOWN);
        // Sound was on, so the first press on this row turns it off and the second turns it back
        // on.
        Emu.press(Emu.LEFT_SOFT);
        assertFalse(Emu.b("soundEnabled"));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.b("soundEnabled"));
        Emu.press(Emu.DOWN);
        boolean vibration = Emu.b("vibrationEnabled");
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(!vibration, Emu.b("vibrationEnabled"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("help topics", Emu.waitFor("formKind", 1, 2000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("help page", Emu.waitFor("formKind", 4, 3000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 1, 2000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 3, 2000));
        // After returning from help the cursor is still on the help row (3), so one Down reaches
        // Restart at row 4.
        Emu.press(Emu.DOWN);
        assertEquals(4, Emu.i("cursorIndex"));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("restart question", Emu.waitFor("state", 2, 2000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("state", 1, 2000));
        assertEquals(3, Emu.i("formKind"));
        assertEquals(t, clock());
        // Five Up presses from row 4 reach Continue only if the cursor stops at row 0 instead of
        // wrapping.
        Emu.press(Emu.UP, 5);
        Emu.press(Emu.LEFT_SOFT); // continue
        assertTrue(Emu.waitFor("state", 0, 2000));
        Thread.sleep(300);
        assertTrue("clock runs again", clock() > t);

        // After the pause menu, hiding still pauses.
        hideAndShow(false);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 0, 2000));

        // Restart asks first and starts the level again.
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 3, 2000) && Emu.waitFor("state", 1, 2000));
        // The reopened menu starts on row 0, as the assertion after four Down presses checks.
        Emu.press(Emu.DOWN, 4);
        assertEquals(4, Emu.i("cursorIndex"));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 2000));
        Emu.press(Emu.LEFT_SOFT);
        // animStep 1 is the tutorial text again, which shows the level has started over.
        assertTrue("restarted", Emu.waitFor("state", 0, 3000) && Emu.waitFor("animStep", 1, 5000));

        // Quit asks first and unwinds to the main menu.
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor("formKind", 3, 2000) && Emu.waitFor("state", 1, 2000));
        Emu.press(Emu.DOWN, 5);
        assertEquals(5, Emu.i("cursorIndex"));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor("state", 2, 2000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("main menu", Emu.waitFor("subState", 20, 5000) && Emu.waitFor("formKind", 0, 3000));
        assertTrue(Emu.waitFor("state", 1, 2000));
        assertEquals(1, Emu.i("waitDepth"));

        // The platform destroys the MIDlet: settings saved, canvas thread ended (MicroEmulator stops
        // the display at once, so a thread waiting in serviceRepaints ends only on its interrupt).
        MIDletBridge.getMIDletAccess().destroyApp(true);
        RecordStore rs = RecordStore.openRecordStore("ppmaniaPrefs", false);
        // Vibration was toggled once in the pause menu, so the saved byte holds the opposite of
        // the first value. For example, starting on, it becomes off and byte 2 of record 1 reads
        // 0.
        assertEquals("saved vibration setting", vibration ? 0 : 1, rs.getRecord(1)[2]);
        rs.closeRecordStore();
        // Polls up to 400 × 25 ms = 10 s for the canvas thread to end.
        for (int i = 0; i < 400 && canvasThreadAlive(); i++) {
            Thread.sleep(25);
        }
        assertTrue(Emu.b("exitRequested"));
        assertFalse(canvasThreadAlive());
    }
}
