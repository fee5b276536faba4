package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * A MIDlet can be started again after pauseApp, so startApp builds the canvas only on the first
 * call; instance must be set before GameCanvas is constructed.
 */
public class Twin extends MIDlet {

    /** The running MIDlet instance. */
    public static Twin instance = null;

    /** The game canvas to draw the game, pass off to the Display instance. */
    public GameCanvas canvas = null;

    /** Handles displaying of this game's canvas onto the phone's screen. */
    public Display display = null;

    /** Called by the application manager to start or restart the MIDlet. */
    public final void startApp() {
        // If this is the first time starting.
        if (canvas == null) {
            // Remember this MIDlet instance.
            instance = this;

            // Create the game canvas.
            canvas = new GameCanvas();

            // Get the display of this MIDlet.
            display = Display.getDisplay(instance);

            // Set the first displayable (canvas) for the display.
            display.setCurrent(canvas);
        }
    }

    /** This method is called on the MIDlet to temporarily stop the canvas. */
    public final void pauseApp() {
        // Pause the game.
        canvas.pauseGame();
    }

    /** This method is called by the application manager to stop the MIDlet. */
    public final void destroyApp(boolean unconditional) {
        // Clear the display.
        display.setCurrent(null);

        // Notifies the application manager that this MIDlet has been destroyed.
        notifyDestroyed();
    }
}
