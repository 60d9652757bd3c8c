import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5, J6, jobs.md section 3: each rule set judges real shots. A quick match is started by keys and
 * both sides are played by keys; each case writes the rule set, the frame's state and the balls it
 * needs into the game's fields (keys cannot set up a position), then fires the cue ball through
 * the aim, power and stroke states and lets the physics and the rules (state 22) run.
 */
public class RulesTest {
    private static final int CUE = 0;

    @BeforeClass
    public static void quickMatch() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
        Play.check("quick match", Play.tap(Host.FIRE, 40, 10000));
    }

    @Test
    public void breakNeedsFourBallsOnCushionsIn8BallButTwoCushionsInUk() throws Exception {
        // The same break, the cue ball and ball 1 each reaching a cushion: too few for 8-ball,
        // which racks again for the other side; enough for UK 8-ball.
        int player = aim(0, false);
        place(CUE, 50, 200);
        place(1, 90, 204);
        shoot(1, 0, 12000);
        assertNotEquals("8-ball: the other side breaks", player, num("currentPlayer"));
        assertFalse("8-ball: the break is to be played again", (Boolean) get("breakDone"));
        assertEquals("8-ball: ball 1 is racked again", -70 << 14, field(ball(1), "posY"));

        player = aim(1, false);
        place(CUE, 50, 200);
        place(1, 90, 204);
        shoot(1, 0, 12000);
        assertTrue("UK: the break stands", (Boolean) get("breakDone"));
        assertNotEquals("UK: the turn passes", player, num("currentPlayer"));
    }

    @Test
    public void ukFoulGivesTheOpponentTwoVisits() throws Exception {
        int player = aim(1, true);
        place(CUE, 30, 230);
        shoot(-1, 1, 4000);
        assertNotEquals("the cue ball potted passes the turn", player, num("currentPlayer"));
        assertTrue("ball in hand", (Boolean) get("ballInHand"));
        assertEquals("two visits", 2, num("shotsLeft"));

        // The first visit hits its own ball and pots nothing: the side plays on.
        player = aimAtTable();
        place(CUE, 73, 200);
        place(10, 73, 170);
        shoot(0, -1, 3000);
        assertEquals("the second visit", player, num("currentPlayer"));
    }

    @Test
    public void eightBallWrongGroupIsAFoulAndTheBlackPottedEarlyLosesTheFrame() throws Exception {
        int player = aim(0, true);
        place(CUE, 62, 198);
        place(9, 40, 220);
        shoot(-1, 1, 4000);
        assertNotEquals("a stripe potted by solids passes the turn", player, num("currentPlayer"));
        assertTrue("ball in hand", (Boolean) get("ballInHand"));
        assertEquals("no result yet", 0, num("turnResult"));

        player = aim(0, true);
        place(CUE, 62, 198);
        place(8, 40, 220);
        shoot(-1, 1, 4000);
        assertEquals("frame lost", 3, num("turnResult"));
        assertEquals("the shooter did not pass the turn", player, num("currentPlayer"));
    }

    @Test
    public void nineBallPottedOffTheLowestBallWins() throws Exception {
        int player = aim(2, true);
        Play.set("targetBallNumber", Byte.valueOf((byte) 1));
        place(CUE, 65, 195);
        place(1, 48, 212);
        place(9, 36, 224);
        shoot(-1, 1, 5000);
        assertEquals("frame won", 2, num("turnResult"));
        assertEquals("by the shooter", player, num("currentPlayer"));
    }

    /**
     * Brings the game to the aim state with ruleSet (0 8-ball, 1 UK, 2 9-ball), the break played
     * or not, and groups set: solids for the side to play. Returns that side.
     */
    private static int aim(int ruleSet, boolean broken) throws Exception {
        int player = aimAtTable();
        // Balls left about by the cases before go back to their spots in the rack (a ball potted
        // earlier in the frame comes back unseen: the cases pot each ball once a frame).
        for (int number = 1; number < 16; number++) {
            int[] spot = (int[]) field(ball(number), "startPoint");
            place(number, spot[0] >> 14, -spot[1] >> 14);
        }
        Play.set("gameMode", Integer.valueOf(ruleSet));
        Play.set("breakDone", Boolean.valueOf(broken));
        Play.set("openTable", Boolean.FALSE);
        Play.set("pushOut", Boolean.FALSE);
        Play.set("shotsLeft", Byte.valueOf((byte) 1));
        int[] masks = (int[]) get("playerMasks");
        masks[player << 2] = masks[(player << 2) + 1] = 254;
        masks[(1 - player) << 2] = masks[((1 - player) << 2) + 1] = 65024;
        return player;
    }

    /** Reads messages, places a ball in hand and starts a new frame after a result until a side aims. */
    private static int aimAtTable() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The computer's side is played by keys too.
            ((int[]) get("playerTypes"))[1] = -1;
            int top = Host.top();
            if (top == 9) {
                return num("currentPlayer");
            }
            if (top == 40 || top == 8 || top == 28 || top == 61 || top == 7 || top == 64) {
                Host.press(Host.FIRE);
            }
        }
        throw new AssertionError("no aim (states " + Play.stack() + ")");
    }

    /** Fires the cue ball along (dx, dy) (screen px, y down) with power 0..16384 and waits for the judgement. */
    private static void shoot(double dx, double dy, int power) throws Exception {
        final int[] vector = {(int) (dx * 16384 / Math.hypot(dx, dy)), (int) (-dy * 16384 / Math.hypot(dx, dy))};
        final Integer strength = Integer.valueOf(power);
        final boolean[] aiming = {true};
        // The power meter swings while the player aims: the shot's direction and strength are held
        // until the stroke.
        Thread hold = new Thread() {
            public void run() {
                try {
                    while (aiming[0]) {
                        System.arraycopy(vector, 0, (int[]) get("shotVector"), 0, 2);
                        Play.set("shotPower", strength);
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        hold.start();
        try {
            for (int i = 0; i < 5 && Host.top() != 17; i++) {
                Host.press(Host.FIRE);
            }
            for (int i = 0; i < 5 && Host.top() == 17; i++) {
                Host.press(Host.FIRE);
            }
            Play.check("stroke", waitOnStack(19, 5000) || waitOnStack(21, 1));
        } finally {
            aiming[0] = false;
            hold.join();
        }
        Play.check("judged", waitOnStack(22, 15000));
        // The rules run as state 22 is entered: its frame ends before the next one starts.
        for (int frame = num("tick"); num("tick") == frame; Thread.sleep(1)) {
        }
    }

    private static boolean waitOnStack(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(5)) {
            int[] stack = (int[]) get("stateStack");
            for (int i = ((Integer) get("stateDepth")).intValue(); i >= 0; i--) {
                if (stack[i] == state) {
                    return true;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
        }
    }

    private static Object get(String name) throws Exception {
        return Host.get(name);
    }

    private static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private static Object ball(int number) throws Exception {
        return ((Object[]) get("balls"))[number];
    }

    private static Object field(Object actor, String name) throws Exception {
        Field field = actor.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(actor);
    }

    /** Puts a ball on the table at screen px (x, y) of the table. */
    private static void place(int number, int x, int y) throws Exception {
        Object actor = ball(number);
        String[] names = {"posX", "posY", "captured", "finished", "target"};
        Object[] values = {Integer.valueOf(x << 14), Integer.valueOf(-y << 14), Boolean.FALSE, Boolean.FALSE, null};
        for (int i = 0; i < names.length; i++) {
            Field field = actor.getClass().getDeclaredField(names[i]);
            field.setAccessible(true);
            field.set(actor, values[i]);
        }
    }
}
