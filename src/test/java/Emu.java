import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless runtime, as a user would start it, presses keys
 * through the emulated display and reads the canvas' fields and what the game prints.
 */
public final class Emu {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static Object canvas;

    /** Starts the game; args are MicroEmulator's (default just the MIDlet class). Called again, starts it anew. */
    public static void start(String... args) throws Exception {
        // Everything the game prints also goes to System.err, so it stays visible while tests
        // search it through printed(); autoflush keeps the buffer current after each println.
        PrintStream both = new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                System.err.write(b, off, len);
            }
        };
        System.setOut(both);
        // The MIDlet running before this start is noted so the wait below ends only once Headless
        // has created a new one, for up to 200 × 50 ms = 10 s. If none appears in time, canvas is
        // read from the old MIDlet.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.length > 0 ? args : new String[] {"Game"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == old; i++) {
            Thread.sleep(50);
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet class must declare a public field named canvas, because getField finds public
        // fields only.
        canvas = midlet.getClass().getField("canvas").get(midlet);
    }

    /** MicroEmulator's arguments that start the game with the application properties of a JAD. */
    public static String[] withProperties(String properties) throws Exception {
        // FileWriter does not create directories, so target must already exist.
        File jad = new File("target", "game.jad");
        FileWriter w = new FileWriter(jad);
        w.write(properties);
        w.close();
        return new String[] {"Game", "--propertiesjad", jad.getPath()};
    }

    public static String printed() {
        return out.toString();
    }

    public static Object get(String name) throws Exception {
        Field f = canvas.getClass().getField(name);
        return f.get(canvas);
    }

    public static int i(String name) throws Exception {
        // Number accepts any numeric field, including a long such as gameTime, which intValue
        // truncates.
        return ((Number) get(name)).intValue();
    }

    public static boolean b(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Each event gets 150 ms before the next one, so the canvas thread handles it before the
        // test reads fields.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits up to ms for the int field to reach the value; returns whether it did. */
    public static boolean waitFor(String name, int value, long ms) throws Exception {
        // With ms of zero or less the field is never read and the result is false, even if it
        // already holds the value.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (i(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
