import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless host, as the README's start does, and plays it by keys. */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Object game;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--propertiesjad", "game.jad", "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet"});
        game = MIDletBridge.getCurrentMIDlet().getClass().getField("game").get(null);
    }

    /** Starts the game again in the same host, as a phone does after it was left: the in-memory records are kept. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass().getField("game").get(null);
    }

    /** A tap: the key is held until the game has read the key queue once, then released. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object head = get("keyQueueHead");
        display.keyPressed(key);
        for (long end = System.currentTimeMillis() + 1000; get("keyQueueHead").equals(head) && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        display.keyReleased(key);
        Thread.sleep(250);
    }

    /** The state on top of the game's state stack. */
    static int top() throws Exception {
        return ((int[]) get("stateStack"))[(Integer) get("stateDepth")];
    }

    /** Waits until state is on top; false when it is not there within ms. */
    static boolean waitFor(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (top() == state) {
                return true;
            }
        }
        return false;
    }

    static Object get(String name) throws Exception {
        Field field = game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }
}
