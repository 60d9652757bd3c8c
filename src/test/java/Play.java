import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Key sequences that the career, round and lesson tests share. */
final class Play {
    private Play() {
    }

    /** From the start of the game through the sound prompt and the title to the main menu. */
    static boolean toMainMenu() throws Exception {
        return Host.waitFor(1, 15000) && tap(Host.FIRE, 74, 10000) && tap(Host.FIRE, 37, 10000);
    }

    /** One press, then waits for state to be on top. */
    static boolean tap(int key, int state, long ms) throws Exception {
        // A screen may let its first frames pass before it reads keys: a press it did not take is
        // repeated while the screen stays the same.
        for (int i = 0; i < 3; i++) {
            String before = stack();
            Host.press(key);
            if (waitTop(state, ms)) {
                return true;
            }
            if (!stack().equals(before)) {
                return false;
            }
        }
        return false;
    }

    /** Waits until state is on top and has been entered: the game sets a state before it runs its enter phase. */
    static boolean waitTop(int state, long ms) throws Exception {
        if (!Host.waitFor(state, ms)) {
            return false;
        }
        settle();
        return true;
    }

    /** Waits until the game has run two more frames. */
    static void settle() throws Exception {
        int tick = num("tick");
        for (long end = System.currentTimeMillis() + 3000; num("tick") < tick + 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    /** Presses key until the state stack changes (a press the game did not take is repeated). */
    static boolean change(int key) throws Exception {
        String before = stack();
        for (int i = 0; i < 3; i++) {
            Host.press(key);
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (!stack().equals(before)) {
                    settle();
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses key until state is on top, at most times presses. */
    static boolean pressUntil(int key, int state, int times) throws Exception {
        for (int i = 0; Host.top() != state && i < times; i++) {
            Host.press(key);
        }
        return Host.top() == state;
    }

    /** In a menu or dialog: presses DOWN or UP (the shorter way round) until item is selected. */
    static boolean select(int item) throws Exception {
        for (int i = 0; i < 12 && num("menuSelection") != item; i++) {
            int d = item - num("menuSelection");
            Host.press(d > 0 && d <= 5 || d < -5 ? Host.DOWN : Host.UP);
        }
        return num("menuSelection") == item;
    }

    /** In the main menu: turns the wheel to item and opens it, then waits for state. */
    static boolean menu(int item, int state, long ms) throws Exception {
        return select(item) && tap(Host.FIRE, state, ms);
    }

    /** Holds a key until the int field has the value (at most ms), as a player holds it to change a value. */
    static boolean holdUntil(int key, String field, int value, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        for (long end = System.currentTimeMillis() + ms; num(field) != value && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        display.keyReleased(key);
        Thread.sleep(250);
        return num(field) == value;
    }

    /**
     * Plays on until the stack ends with states (e.g. "4 9"): FIRE closes messages (40) and the
     * result screen (7), puts the cue ball in hand where it is (8), takes the default aim (9, 16)
     * and power (17), and answers the round and
     * tip dialogs with their first option; everything else (shots running, the computer playing)
     * is waited for.
     */
    static boolean play(String states, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if ((" " + stack()).endsWith(" " + states)) {
                settle();
                if ((" " + stack()).endsWith(" " + states)) {
                    return true;
                }
                continue;
            }
            int top = Host.top();
            int dialog = num("dialogTextId");
            if (top == 40 || top == 7 || top == 8 || top == 9 || top == 16 || top == 17
                    || top == 28 && (dialog == 22 || dialog == 30 || dialog == 31 || dialog == 41 || dialog == 42 || dialog == 43)) {
                Host.press(Host.FIRE);
            } else {
                Thread.sleep(10);
            }
        }
        return false;
    }

    /** Plays on until the result dialog (28: 24 after a result, 28 after a win of some modes). */
    static boolean shootUntilDialog() throws Exception {
        return play("28", 30000) && (num("dialogTextId") == 24 || num("dialogTextId") == 28);
    }

    /**
     * From the aim (9): shoots with the least power, too weak to reach another ball. The gauge
     * (17) gives the power by the moment FIRE is pressed: it is written once the gauge is left.
     */
    static boolean weakShot() throws Exception {
        if (!tap(Host.FIRE, 17, 3000) || !tap(Host.FIRE, 18, 3000)) {
            return false;
        }
        set("shotPower", Integer.valueOf(0));
        return true;
    }

    /** The warm-up lessons 0 and 1 a first career, round or match starts with: each missed, then "No". */
    static boolean missWarmUp() throws Exception {
        for (int i = 0; i < 2; i++) {
            if (!waitBase(56, 10000) || num("lesson") != i || !shootUntilDialog() || !select(1) || !change(Host.FIRE)) {
                return false;
            }
        }
        return true;
    }

    /** Waits until state is at the bottom of the state stack (the screen under any message or dialog). */
    static boolean waitBase(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (((int[]) Host.get("stateStack"))[0] == state) {
                settle();
                return true;
            }
        }
        return false;
    }

    /** Fails with the state stack in the message when ok is false. */
    static void check(String what, boolean ok) throws Exception {
        if (!ok) {
            throw new AssertionError(what + " (states " + stack() + ")");
        }
    }

    /** Writes a game field (for positions keys cannot reach in reasonable time). */
    static void set(String name, Object value) throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet().getClass().getField("game").get(null);
        Field field = game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /** A byte, short or int field of the game. */
    static int num(String name) throws Exception {
        return ((Number) Host.get(name)).intValue();
    }

    /** The state stack from the bottom to the top, e.g. "4 9". */
    static String stack() throws Exception {
        int[] stack = (int[]) Host.get("stateStack");
        int depth = ((Integer) Host.get("stateDepth")).intValue();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i <= depth; i++) {
            text.append(i == 0 ? "" : " ").append(stack[i]);
        }
        return text.toString();
    }
}
