/*
 * MIDlet entry point that publishes itself and a newly created GameCanvas through static fields,
 * activates that canvas on every startApp, and on destroy clears the current displayable before
 * reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameCanvas game;
    public static GameMidlet instance;
    public volatile boolean started;
    public static volatile boolean initialized = false;
    public static volatile boolean paused;

    public GameMidlet() {
        instance = this;
        game = new GameCanvas();
        // Assign Display to Midlet
        Display.getDisplay(this);
    }

    public final void startApp() {
        if (game != null) {
            game.activate();
        }
    }

    public final void pauseApp() {
        notifyPaused();
        // The flag is set only after notifyPaused has reported the paused state.
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
