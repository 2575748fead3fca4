import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {

    public GameCanvas canvas;

    public Game() {
        Runtime.getRuntime().gc();
        this.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        // The canvas runs its own loop on this thread; run here stays empty.
        new Thread(this.canvas).start();
    }

    public final void run() {
    }

    public final void startApp() {
        // Set again only when another screen took the display: setting the current canvas anew
        // makes the host deliver a late hideNotify to it.
        if (Display.getDisplay(this).getCurrent() != this.canvas) {
            Display.getDisplay(this).setCurrent(this.canvas);
        } else {
            // The host draws only the current MIDlet, so a paint asked for before this start was
            // lost; a frame waiting on its paint needs one now.
            this.canvas.repaint();
        }
        // Cleared on every start or resume so the canvas thread's loop, flagged by pauseApp,
        // carries on; startApp also runs after a pause, not only at launch.
        this.canvas.hidden = false;
    }

    public final void pauseApp() {
        this.canvas.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        // The canvas is told to wind down before notifyDestroyed, since its thread keeps running
        // otherwise.
        this.canvas.saveSettings();
        this.canvas.exitRequested = true;
        this.canvas.waitSkips = this.canvas.waitDepth;
        this.notifyDestroyed();
    }
}
