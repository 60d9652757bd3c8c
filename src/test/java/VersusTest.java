import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J4, J5 and J6: versus against the phone and two players on one phone, through the character
 * select, the rule sets and the versus screen into play; who breaks is settled by the lag (8-ball)
 * or by a coin toss (UK rules). Two players also pass the cue ball in hand after a foul (J7).
 * (In PlayTest's JVM these would take it past a minute.)
 */
public class VersusTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
        // A first versus game starts with the two warm-up lessons of J10 (LessonsTest); played
        // once, a saved setting leaves them out. Here they are left out from the start.
        Play.set("trainingMode", Boolean.FALSE);
    }

    @Before
    public void backToTheMenu() throws Exception {
        Play.check("main menu", PlayTest.toMenu());
    }

    @Test
    public void againstThePhoneTheLagDecidesWhoBreaks() throws Exception {
        Play.check("versus", Play.menu(2, 38, 5000));
        Play.check("against the phone", Play.select(0) && Play.tap(Host.FIRE, 32, 5000));
        assertEquals("against the phone", 3, Play.num("gameType"));
        assertArrayEquals("the player, then the phone", new int[] {-1, 0}, (int[]) Host.get("playerTypes"));
        chooseCharacters();
        Play.check("8-ball", Play.select(0) && Play.tap(Host.FIRE, 60, 10000));
        assertEquals("8-ball", 0, Play.num("ruleSet"));
        Play.check("the lag", Play.change(Host.FIRE) && Play.waitBase(3, 10000));
        // The phone lags first; its ball stops where the coin then marks it.
        Play.check("the player's lag", Play.play("3 16", 20000));
        assertTrue("the phone's lag stands", ((Boolean) Host.get("coinShown")).booleanValue());
        assertEquals("the player's lag", 0, Play.num("currentPlayer"));
        Play.check("power", Play.tap(Host.FIRE, 17, 3000));
        // Firm enough to reach the far cushion and roll back (the gauge swings on from here).
        Play.set("powerLevel", Integer.valueOf(14000));
        Play.check("the stroke", Play.change(Host.FIRE));
        Play.check("the frame", waitForAim(20000));
        assertEquals("the frame is played", 4, Play.num("playKind"));
        assertEquals("the winner of the lag breaks", Play.num("winner"), Play.num("currentPlayer"));
    }

    @Test
    public void twoPlayersTossACoinForTheBreakInUkRules() throws Exception {
        Play.check("versus", Play.menu(2, 38, 5000));
        Play.check("two players", Play.select(1) && Play.tap(Host.FIRE, 32, 5000));
        assertEquals("two players", 2, Play.num("gameType"));
        assertArrayEquals("both sides played by keys", new int[] {-1, -1}, (int[]) Host.get("playerTypes"));
        chooseCharacters();
        Play.check("UK rules", Play.select(1) && Play.tap(Host.FIRE, 60, 10000));
        assertEquals("UK rules", 1, Play.num("ruleSet"));
        Play.check("the call", Play.tap(Host.FIRE, 28, 10000));
        assertEquals("heads or tails?", 43, Play.num("dialogTextId"));
        Play.check("heads", Play.select(0) && Play.tap(Host.FIRE, 72, 3000));
        assertEquals("the call", 0, Play.num("tossCall"));
        for (long end = System.currentTimeMillis() + 10000; !((Boolean) Host.get("tossResultShown")).booleanValue() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Animation 4 follows a coin of 0, animation 2 a coin of 1.
        int coin = ((Number) PlayTest.get(Host.get("coinSprite"), "animIndex")).intValue() == 4 ? 0 : 1;
        Play.check("the frame", waitForAim(10000));
        assertEquals("UK rules are played", 1, Play.num("gameMode"));
        int breaker = coin == 0 ? 0 : 1;
        assertEquals("the side that called right breaks", breaker, Play.num("currentPlayer"));

        // The break is taken as played; the cue ball runs into the bottom right pocket, a foul:
        // the other side places it by hand (in the D) and aims.
        Play.set("breakDone", Boolean.TRUE);
        PlayTest.place(0, 124, 200);
        Host.press('#');
        PlayTest.shoot(8000);
        Play.check("ball in hand", Play.play("8", 20000));
        assertEquals("the other side", 1 - breaker, Play.num("currentPlayer"));
        Object cue = PlayTest.ball(0);
        int x = ((Integer) PlayTest.get(cue, "posX")).intValue();
        Host.press(Host.LEFT);
        assertTrue("the ball moves left", ((Integer) PlayTest.get(cue, "posX")).intValue() < x);
        Play.check("placed", Play.tap(Host.FIRE, 9, 5000));
    }

    @Test
    public void aSecondMatchOfTheHostThroughTheCharacterSelectIsWonAndItsWinScreenLeadsOn() throws Exception {
        // The host's first match: a quick match, left at once.
        Play.check("quick match", Play.menu(0, 40, 10000) && PlayTest.toMenu());
        Play.check("versus", Play.menu(2, 38, 5000));
        Play.check("two players", Play.select(1) && Play.tap(Host.FIRE, 32, 5000));
        chooseCharacters();
        Play.check("UK rules", Play.select(1) && Play.tap(Host.FIRE, 60, 10000));
        Play.check("the call", Play.tap(Host.FIRE, 28, 10000) && Play.select(0) && Play.tap(Host.FIRE, 72, 3000));
        Play.check("the frame", waitForAim(10000));
        assertTrue("the reaction pictures are loaded", Host.get("popupImage") != null && ((Object[]) Host.get("reactionSprites"))[0] != null);
        // As in PlayTest: the side to play has potted its group and the black lies before a pocket.
        Play.set("breakDone", Boolean.TRUE);
        Play.set("openTable", Boolean.FALSE);
        int side = Play.num("currentPlayer");
        int[] masks = (int[]) Host.get("playerMasks");
        masks[side << 2] = masks[(side << 2) + 1] = 1 << 8;
        PlayTest.place(0, 85, 198);
        PlayTest.place(8, 105, 218);
        // Aimed straight at the black, as the target keys aim.
        int[] aim = (int[]) Host.get("shotVector");
        aim[0] = 20 << 14;
        aim[1] = -20 << 14;
        PlayTest.shoot(8000);
        Play.check("win screen", Play.play("7", 20000));
        assertEquals("the side that potted the black wins", side, Play.num("winner"));
        Play.check("the win screen leads on", Play.change(Host.FIRE));
    }

    /** Side 0 takes the first character, side 1 the one the list offers next; then the rule sets. */
    private static void chooseCharacters() throws Exception {
        Play.check("character of side 0", Play.tap(Host.FIRE, 33, 3000) && Play.waitTop(32, 3000));
        assertEquals("side 1 chooses", 1, Play.num("currentPlayer"));
        Play.check("character of side 1", Play.tap(Host.FIRE, 33, 3000) && Play.waitTop(36, 3000));
        int[] characters = (int[]) Host.get("playerCharacters");
        assertTrue("two characters", characters[0] != characters[1]);
    }

    /** Closes messages until a side aims at the table (the player's 9 or the phone's 44). */
    private static boolean waitForAim(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int top = Host.top();
            if (((int[]) Host.get("stateStack"))[0] == 4 && (top == 9 || top == 44)) {
                Play.settle();
                return true;
            }
            if (top == 40 || top == 72 && ((Boolean) Host.get("tossResultShown")).booleanValue()) {
                Host.press(Host.FIRE);
            }
        }
        return false;
    }
}
