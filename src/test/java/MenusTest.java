import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class MenusTest {
    /** Presses the key and waits for the field to reach the value. */
    static void go(int key, String field, int value) throws Exception {
        Emu.press(key);
        assertTrue(field + " != " + value, Emu.waitFor(field, value, 5000));
    }

    @Test
    public void optionsHelpAwardsAndAboutThroughTheKeys() throws Exception {
        Emu.start();
        assertTrue(Emu.waitFor("formKind", 15, 20000) && Emu.waitFor("state", 1, 5000));
        go(Emu.LEFT_SOFT, "state", 2);
        Emu.press(Emu.RIGHT_SOFT); // no sound
        assertTrue(Emu.waitFor("formKind", 0, 20000) && Emu.waitFor("state", 1, 5000));

        // options: left and right cycle sound (on plays a preview) and vibration
        Emu.press(Emu.DOWN);
        go(Emu.LEFT_SOFT, "formKind", 2);
        // a player busy once, with a volume control at 50: the frame loop starts it at the preset
        // volume, and sound off stops it
        final int[] calls = {0, 0, 50};
        InvocationHandler volume = (p, m, a) -> {
            if (m.getName().equals("setLevel")) {
                calls[2] = ((Integer) a[0]).intValue();
            }
            // Methods returning boolean get false, and all others get the stored level. The proxy
            // ignores that value for void methods such as setLevel.
            return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : (Object) Integer.valueOf(calls[2]);
        };
        final Object control = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class}, volume);
        InvocationHandler busyOnce = (p, m, a) -> {
            // The first start throws and the second succeeds, so calls[0] == 2 shows the game
            // retried the start.
            if (m.getName().equals("start") && calls[0]++ == 0) {
                throw new MediaException("busy");
            }
            calls[1] += m.getName().equals("stop") ? 1 : 0;
            // getControl returns the volume proxy for any control name, and every other method
            // returns null.
            return m.getName().equals("getControl") ? control : null;
        };
        // The array is the canvas' own, so replacing element 0 changes the player the game uses.
        Object[] players = (Object[]) Emu.get("players");
        Object real = players[0];
        players[0] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class}, busyOnce);
        // The preset is read before sound goes on, so the retried start can be checked against it.
        int preset = Emu.i("volumeLevel");
        Emu.press(Emu.RIGHT);
        assertTrue("restarted", calls[0] == 2 && Emu.i("pendingTrack") == -1);
        assertEquals("preset volume", preset, calls[2]);
        Emu.press(Emu.LEFT);
        assertEquals("restarted sound stopped", 1, calls[1]);
        // The emulator's player is put back before the real sound steps below.
        players[0] = real;

        Emu.press(Emu.RIGHT);
        assertTrue(Emu.b("soundEnabled"));
        // The track is either already playing or waiting to start.
        assertTrue(Emu.i("currentTrack") == 0 || Emu.i("pendingTrack") == 0);
        Emu.press(Emu.LEFT);
        assertTrue(!Emu.b("soundEnabled") && Emu.i("currentTrack") == -1);
        Emu.press(Emu.DOWN);
        boolean vibration = Emu.b("vibrationEnabled");
        Emu.press(Emu.RIGHT);
        assertEquals(!vibration, Emu.b("vibrationEnabled"));
        Emu.press(Emu.LEFT);
        assertEquals(vibration, Emu.b("vibrationEnabled"));

        // reset progress asks first, then clears scores, medals and sums
        Emu.press(Emu.DOWN);
        go(Emu.LEFT_SOFT, "state", 2);
        assertEquals("Reset Progress?", Emu.get("dialogTitle"));
        Emu.press(Emu.LEFT_SOFT);
        assertEquals("Reset Progress", Emu.get("dialogTitle"));
        go(Emu.LEFT_SOFT, "state", 1);
        int[] scores = (int[]) Emu.get("levelScoresMode0");
        // Index 19 is the last of 20 levels.
        assertTrue(scores[0] == 0 && ((int[]) Emu.get("levelScoresMode1"))[19] == 0);
        assertTrue(Emu.i("awardMode0") == -1 && Emu.i("awardMode1") == -1);
        assertTrue(Emu.i("scoreSumMode1") == 0 && Emu.i("scoreSumMode0") == 0);
        go(Emu.RIGHT_SOFT, "formKind", 0);
        // Leaving options puts the cursor back on its row, 1.
        assertEquals(1, Emu.i("cursorIndex"));

        // help: a topic page with its title, back to the list on its row
        Emu.press(Emu.DOWN);
        go(Emu.LEFT_SOFT, "formKind", 1);
        Emu.press(Emu.DOWN);
        go(Emu.LEFT_SOFT, "formKind", 4);
        assertEquals("Pipes", Emu.get("currentTitle"));
        assertTrue(((String[]) Emu.get("helpLines"))[0].startsWith("Straight"));
        go(Emu.RIGHT_SOFT, "formKind", 1);
        assertEquals(1, Emu.i("cursorIndex"));

        // awards: each locked one shows its notice (a fresh run has none unlocked)
        Emu.press(Emu.DOWN, 2);
        go(Emu.LEFT_SOFT, "formKind", 18);
        // Score thresholds of the award rows in order. Each locked notice begins with "Score " and
        // its threshold.
        String[] needs = {"30000", "40000", "60000", "50000", "60000", "80000"};
        for (int row = 0; row < 6; row++) {
            go(Emu.LEFT_SOFT, "state", 2);
            assertTrue(((String[]) Emu.get("dialogLines"))[0].startsWith("Score " + needs[row]));
            go(Emu.LEFT_SOFT, "state", 1);
            assertTrue(Emu.i("formKind") == 18 && Emu.i("cursorIndex") == row);
            Emu.press(Emu.DOWN);
        }

        // back two levels: awards, help list, main menu on the rows left
        go(Emu.RIGHT_SOFT, "formKind", 1);
        // Each level returns to the row it was entered from: awards is row 3 of help, and help is
        // row 2 of the main menu.
        assertEquals(3, Emu.i("cursorIndex"));
        go(Emu.RIGHT_SOFT, "formKind", 0);
        assertEquals(2, Emu.i("cursorIndex"));

        // about: the general help page
        Emu.press(Emu.DOWN);
        go(Emu.LEFT_SOFT, "formKind", 4);
        assertEquals("How to Play", Emu.get("currentTitle"));
        assertTrue(((String[]) Emu.get("helpLines"))[0].startsWith("Build"));
        go(Emu.RIGHT_SOFT, "formKind", 0);
        assertEquals(3, Emu.i("cursorIndex"));

        // a width under one glyph wraps one glyph a line
        final Object[] lines = new Object[1];
        // The call runs on a daemon thread with a 3 s join, so a wrap that never ends fails the
        // assertion instead of hanging the test. A timeout or an exception leaves lines[0] null,
        // and the assertion then throws.
        Thread wrap = new Thread(() -> {
            try {
                lines[0] = Emu.canvas.getClass().getMethod("wrapTextWithSpacing", String.class, int.class, int.class, int.class)
                        .invoke(Emu.canvas, "ab", 1, Emu.i("charBase"), Emu.i("charSpacing"));
            } catch (Exception e) {
            }
        });
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(3000);
        // A width of 1 puts "a" and "b" on separate lines.
        assertEquals("ab", ((String[]) lines[0])[0] + ((String[]) lines[0])[1]);
    }
}
